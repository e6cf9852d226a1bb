/*
 * Tests the recorder settings screen RecSetting: it shows values stored in preferences, reads the
 * recorder's version, and each choice screen it opens sends the pick to dvr and stores it. pick()
 * carries one choice through: it runs the handler, opens the started screen from its intent, taps
 * a row in R.id.choices, then pauses and resumes the settings screen so the shown values can be
 * checked. The controller field holds the screen that setting() opened last, and pick() relies on
 * it.
 */
package com.alririx.dzcl.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzcl.DvrTestCase;
import com.alririx.dzcl.R;
import com.alririx.dzcl.common.utils.PreferenceUtil;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RecSettingTest extends DvrTestCase {
    private ActivityController<RecSetting> controller;

    private RecSetting setting() {
        controller = open(RecSetting.class, new Intent(app, RecSetting.class));
        return controller.get();
    }

    /** Opens the screen that the handler starts, taps a choice and comes back to the settings. */
    private Activity pick(Runnable handler, Class<? extends Activity> type, int choice) throws Exception {
        handler.run();
        // nextStarted is read once, so the handler must have started the screen by the time it
        // returns.
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = open(type, intent).get();
        ((LinearLayout) screen.findViewById(R.id.choices)).getChildAt(choice).performClick();
        // The result is ignored, because a refused choice leaves the screen open;
        // refusedChoiceKeepsTheStoredValue checks that after the wait runs out.
        waitFor(screen::isFinishing, 3000);
        controller.pause().resume();
        return screen;
    }

    @Test
    public void opensWithStoredValuesAndVersionsAndCloses() throws Exception {
        // Stored codes and what they show: "720" as 1280*720p, "5" as fiveMinutes, "low" as
        // dilinmin, and "off" as the switch turned off.
        PreferenceUtil.commitString("picture", "720");
        PreferenceUtil.commitString("subsection", "5");
        PreferenceUtil.commitString("gravity", "low");
        PreferenceUtil.commitString("audio", "off");
        RecSetting s = setting();
        assertEquals("1280*720p", text(s, R.id.picture_show));
        assertEquals(app.getString(R.string.fiveMinutes), text(s, R.id.subsection_show));
        assertEquals(app.getString(R.string.dilinmin), text(s, R.id.gravity_induction_show));
        assertFalse(((ShSwitchView) s.findViewById(R.id.voice_setting)).isOn());
        // The recorder's version arrives by request, hence the wait; the app's own version is
        // there at once.
        assertTrue(waitFor(() -> text(s, R.id.dvr_version_number).equals("STANDIN-DVR-1.0"), 3000));
        assertEquals("Ver 1.0", text(s, R.id.app_version_number));
        s.colseSetting(null);
        assertTrue(s.isFinishing());
    }

    @Test
    public void withoutRecorderShowsConnectionFailed() throws Exception {
        // With the recorder stopped, the 5000 ms bound is for the request to fail.
        dvr.stop();
        setting();
        assertTrue(toastShown(R.string.lianjieshibai, 5000));
    }

    @Test
    public void audioSwitchTurnsRecorderAudioOff() throws Exception {
        RecSetting s = setting();
        s.findViewById(R.id.voice_setting).performClick();
        assertTrue(toastShown(R.string.vioceCloseSuccess, 3000));
        assertEquals(0, dvr.audio);
        assertEquals("off", PreferenceUtil.getString("audio", ""));
    }

    @Test
    public void automaticSwitchIsStoredOnlyOnThePhone() throws Exception {
        RecSetting s = setting();
        s.findViewById(R.id.automatic_switchover).performClick();
        assertEquals("off", PreferenceUtil.getString("automatic", ""));
        settle(300);
        assertEquals(1, dvr.received.size());
    }

    @Test
    public void factoryResetRereadsTheRecorderState() throws Exception {
        // Non-default recorder values before the reset; afterwards the screen must show subsection
        // "1", oneMinutes and audio on.
        dvr.cyclic = 3;
        dvr.audio = 0;
        RecSetting s = setting();
        s.restoreFactorySettings(null);
        dialogButton(true);
        assertTrue(toastShown(R.string.factoryResetSuccess, 5000));
        assertEquals("1", PreferenceUtil.getString("subsection", ""));
        assertEquals(app.getString(R.string.oneMinutes), text(s, R.id.subsection_show));
        assertTrue(((ShSwitchView) s.findViewById(R.id.voice_setting)).isOn());
    }

    @Test
    public void formatEmptiesTheCardAndFailsWithoutOne() throws Exception {
        // One recording leaves a file, so the format has something to remove.
        dvr.event("start");
        dvr.event("stop");
        RecSetting s = setting();
        s.formatSD(null);
        dialogButton(true);
        assertTrue(toastShown(R.string.formatSDCardSuccess, 3000));
        assertTrue(dvr.files.isEmpty());
        dvr.card = false;
        s.formatSD(null);
        dialogButton(true);
        assertTrue(toastShown(R.string.formatSDCardFail, 3000));
        // Only one cmd=3010 reached dvr, so the attempt without a card fails without sending that
        // request.
        assertEquals(1, dvr.received.stream().filter(q -> q.contains("cmd=3010")).count());
    }

    @Test
    public void pictureSizeReachesRecorderAndSettings() throws Exception {
        RecSetting s = setting();
        // Row 1 gives recorder movieSize 1, the stored value "720" and the label 1280*720p.
        pick(() -> s.setPicture(null), PictureSetting.class, 1);
        assertEquals(1, dvr.movieSize);
        assertEquals("720", PreferenceUtil.getString("picture", ""));
        assertEquals("1280*720p", text(s, R.id.picture_show));
    }

    @Test
    public void segmentLengthReachesRecorderAndSettings() throws Exception {
        RecSetting s = setting();
        // The row index maps straight to cyclic, so row 2 is three minutes, and the picked row is
        // marked with a leading check mark.
        Activity screen = pick(() -> s.setSubsection(null), VideoSegmentation.class, 2);
        assertTrue(((TextView) ((LinearLayout) screen.findViewById(R.id.choices)).getChildAt(2)).getText().toString().startsWith("✓"));
        assertEquals(2, dvr.cyclic);
        assertEquals(app.getString(R.string.threeMinutes), text(s, R.id.subsection_show));
    }

    @Test
    public void gravitySensitivityReachesRecorderAndSettings() throws Exception {
        RecSetting s = setting();
        // Row 3 gives gsensor 3, the stored value "gao" and the gaolinmin label.
        pick(() -> s.gravitySetting(null), GravityInduction.class, 3);
        assertEquals(3, dvr.gsensor);
        assertEquals("gao", PreferenceUtil.getString("gravity", ""));
        assertEquals(app.getString(R.string.gaolinmin), text(s, R.id.gravity_induction_show));
    }

    @Test
    public void captureSizeReachesRecorder() throws Exception {
        RecSetting s = setting();
        // For capture, the row index is used both as the recorder value and as the stored string.
        pick(() -> s.setCaptureMode(null), CaptureMode.class, 2);
        assertEquals(2, dvr.capture);
        assertEquals("2", PreferenceUtil.getString("capture", ""));
    }

    @Test
    public void refusedChoiceKeepsTheStoredValue() throws Exception {
        // With a recording running the recorder refuses the segment change: the choice screen
        // stays open, nothing is stored (the default "none" is read back) and cyclic stays 1.
        dvr.event("start");
        RecSetting s = setting();
        Activity screen = pick(() -> s.setSubsection(null), VideoSegmentation.class, 0);
        assertTrue(toastShown(R.string.settingFail, 100));
        assertFalse(screen.isFinishing());
        assertEquals("none", PreferenceUtil.getString("subsection", "none"));
        assertEquals(1, dvr.cyclic);
    }

    @Test
    public void languageSwitchesTheNextScreens() throws Exception {
        RecSetting s = setting();
        // Before the switch restoreFactory reads in Chinese; after picking row 1, the next
        // settings screen opened reads it in English.
        assertEquals("恢复出厂设置", s.getString(R.string.restoreFactory));
        pick(() -> s.setLanguage(null), LanguageSettings.class, 1);
        assertEquals("english", PreferenceUtil.getString("language", ""));
        assertEquals("Factory reset", setting().getString(R.string.restoreFactory));
        // The language stays on the phone: no request containing cmd=0 is sent.
        assertFalse(sent("cmd=0"));
    }
}
