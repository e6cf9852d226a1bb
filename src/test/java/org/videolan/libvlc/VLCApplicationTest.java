/*
 * Tests the application object VLCApplication: the language applied at start, background recording
 * when the app leaves the foreground, and how the Wi-Fi name picks the kind of recorder.
 */
package org.videolan.libvlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.alririx.dzcl.DvrTestCase;
import com.alririx.dzcl.R;
import com.alririx.dzcl.common.utils.PreferenceUtil;
import com.alririx.dzcl.module.recording.ui.RecVideoPlayer;
import com.alririx.dzcl.module.setting.RecSetting;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class VLCApplicationTest extends DvrTestCase {

    @Test
    public void startAppliesTheStoredLanguage() {
        PreferenceUtil.commitString("language", "english");
        // onCreate is called again by hand to reapply the stored language; a set_locale entry in
        // the default preferences then wins over language "english" and gives German text.
        app.onCreate();
        assertEquals("Cancel", app.getString(R.string.quxiao));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_locale", "de-AT").commit();
        app.onCreate();
        assertEquals("Abbrechen", app.getString(R.string.quxiao));
    }

    @Test
    public void backgroundStartsRecordingAndReturnReopensTheLiveView() throws Exception {
        ActivityController<RecSetting> settings = open(RecSetting.class, new Intent(app, RecSetting.class));
        settings.pause().stop();
        // 13000 ms covers the ten-second delay before background recording, after which
        // backstage_rec and automatic_rec must both be 1.
        assertTrue(waitFor(() -> PreferenceUtil.getInt("backstage_rec", 0) == 1, 13000));
        assertTrue(dvr.recording);
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", 0));
        // Coming back must start RecVideoPlayer in video mode.
        settings.restart();
        Intent reopen = nextStarted();
        assertEquals(RecVideoPlayer.class.getName(), reopen.getComponent().getClassName());
        assertEquals("video", reopen.getStringExtra("recOrPhoto"));
    }

    @Test
    public void returnWithinTenSecondsCancelsTheBackgroundRecording() throws Exception {
        ActivityController<RecSetting> settings = open(RecSetting.class, new Intent(app, RecSetting.class));
        settings.pause().stop();
        // The return comes after 1 s and the check after a further 10.5 s, so it runs 11.5 s after
        // leaving, past the ten seconds; no recording and no cmd=3001 means the return cancelled
        // it.
        settle(1000);
        settings.restart();
        settle(10500);
        assertFalse(dvr.recording || sent("cmd=3001"));
    }

    @Test
    public void wifiNameDecidesTheKindOfRecorder() {
        String[] names = {"DAZA DVR", "DAZA_CARDV", "JAC_DVR_01", "HomeNet"};
        // DAZA DVR gives kind 1, DAZA_CARDV and JAC_DVR_01 give 2, and HomeNet gives 0;
        // getWifiName is true only for JAC_DVR_01. The name is the assertion message, so a failure
        // shows which one broke.
        int[] kinds = {1, 2, 2, 0};
        boolean[] named = {false, false, true, false};
        for (int i = 0; i < names.length; i++) {
            wifi(names[i]);
            assertEquals(names[i], kinds[i], VLCApplication.getWifiSsid());
            assertEquals(names[i], named[i], VLCApplication.getWifiName());
        }
    }
}
