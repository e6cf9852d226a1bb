/*
 * Drives the live-view screen RecVideoPlayer against the dvr recorder object: opening in video or
 * photo mode, the record, photo, audio, camera and full-screen buttons, the ways to settings and
 * files, back handling, notification connections, the recording clock and Wi-Fi checks. player()
 * opens the screen through an ActivityController kept in the field controller, which rotate() and
 * the lifecycle passes reuse, so those work only after player() or recording(). recording() is the
 * common start for button tests: it waits for the sync toast and a running recording, so clicks
 * act on a settled screen.
 */
package com.alririx.dzcl.module.recording.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.alririx.dzcl.DvrTestCase;
import com.alririx.dzcl.R;
import com.alririx.dzcl.common.utils.PreferenceUtil;
import com.alririx.dzcl.module.files_manager.FilesManager;
import com.alririx.dzcl.module.setting.RecSetting;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecVideoPlayerTest extends DvrTestCase {
    /**
     * Set by each player() call, so only the screen opened last is reachable through it.
     */
    private ActivityController<RecVideoPlayer> controller;

    private RecVideoPlayer player(String recOrPhoto) {
        controller = open(RecVideoPlayer.class, new Intent(app, RecVideoPlayer.class).putExtra("recOrPhoto", recOrPhoto));
        return controller.get();
    }

    /** A video screen whose sync and recording start have finished. */
    private RecVideoPlayer recording() throws Exception {
        RecVideoPlayer p = player("video");
        // The 5000 ms bound covers both the time sync and the start of recording; video_start is
        // the button shown while recording.
        assertTrue(waitFor(() -> dvr.recording && shown(p, R.id.video_start) && hudGone(), 5000));
        assertTrue(toastShown(R.string.synchronizationTimeSuccess, 3000));
        return p;
    }

    /**
     * Reads the newest dialog, so some dialog must have been shown first; the check is that this
     * dialog has closed.
     */
    private static boolean hudGone() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    private void startedElapsed(long seconds) {
        dvr.event("start");
        // Written after the start event so that the given value is the one the screen sees. For
        // example, 125 s shows as minute 02.
        dvr.recordingSince = System.currentTimeMillis() - seconds * 1000;
    }

    private Intent started() throws Exception {
        // A one-element array lets the lambda store what it polled; the wait's result is ignored,
        // so this returns null when nothing started within 3000 ms.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null, 3000);
        return next[0];
    }

    @Test
    public void videoOpenSyncsSettingsDateAndTimeAndResumesTheClock() throws Exception {
        dvr.cyclic = 0;
        dvr.audio = 0;
        // 125 s elapsed is 2 min 5 s, which is why rec_minute must read 02 below.
        startedElapsed(125);
        RecVideoPlayer p = player("video");
        assertTrue(toastShown(R.string.synchronizationTimeSuccess, 5000));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, dvr.date);
        // The time sync is checked by the request prefix only, as the time string after str=
        // changes on every run.
        assertTrue(sent("cmd=3006&str="));
        // cyclic 0 and audio 0 on the recorder come back as subsection "0" and audio "off" in
        // preferences, and close_voice showing marks audio as off.
        assertEquals("0", PreferenceUtil.getString("subsection", ""));
        assertEquals("off", PreferenceUtil.getString("audio", ""));
        assertTrue(shown(p, R.id.close_voice));
        assertTrue(waitFor(() -> text(p, R.id.rec_minute).equals("02") && shown(p, R.id.rec_time), 3000));
        assertTrue(sent("cmd=3024") && sent("cmd=2001&par=1") && sent("cmd=2016"));
        assertTrue(waitFor(() -> text(p, R.id.load_data).equals(today) && !text(p, R.id.load_time).isEmpty(), 2000));
        assertTrue(shown(p, R.id.http_player));
        // The preview must be an MjpegView that is actually streaming, not merely visible.
        assertTrue(waitFor(() -> p.findViewById(R.id.http_player) instanceof MjpegView
                && ((MjpegView) p.findViewById(R.id.http_player)).isStreaming(), 3000));
    }

    @Test
    public void photoOpenHidesRecordButtons() throws Exception {
        RecVideoPlayer p = player("photo");
        // A fixed 500 ms wait, since the checks are for things not happening: no record button and
        // no cmd=2001 request.
        settle(500);
        assertFalse(shown(p, R.id.video_start) || shown(p, R.id.video_stop));
        assertTrue(shown(p, R.id.http_player));
        assertFalse(sent("cmd=2001"));
    }

    @Test
    public void recordButtonStopsAndStartsTheRecording() throws Exception {
        RecVideoPlayer p = recording();
        // While recording the visible button is video_start, so tapping it stops; video_stop then
        // starts again.
        p.findViewById(R.id.video_start).performClick();
        assertTrue(waitFor(() -> !dvr.recording && shown(p, R.id.video_stop) && !shown(p, R.id.rec_time), 3000));
        p.findViewById(R.id.video_stop).performClick();
        assertTrue(waitFor(() -> dvr.recording && shown(p, R.id.video_start), 3000));
    }

    @Test
    public void failedStartFromTheRecordButtonLeavesItUsable() throws Exception {
        RecVideoPlayer p = recording();
        p.findViewById(R.id.video_start).performClick();
        assertTrue(waitFor(() -> !dvr.recording && shown(p, R.id.video_stop) && p.findViewById(R.id.video_stop).isEnabled(), 3000));
        // First failure: no card gives noSDCard. Second: the card is back but dvr.mode 0 gives
        // startRecFail. After each one, video_stop must stay enabled so the start can be tried
        // again.
        dvr.card = false;
        p.findViewById(R.id.video_stop).performClick();
        assertTrue(toastShown(R.string.noSDCard, 3000));
        assertTrue(p.findViewById(R.id.video_stop).isEnabled());
        dvr.card = true;
        dvr.mode = 0;
        p.findViewById(R.id.video_stop).performClick();
        assertTrue(toastShown(R.string.startRecFail, 3000));
        assertTrue(p.findViewById(R.id.video_stop).isEnabled());
    }

    @Test
    public void photoButtonSwitchesModeTakesAPhotoAndReturnsToVideoAfterTenSeconds() throws Exception {
        RecVideoPlayer p = recording();
        // The first tap must switch dvr.mode to 0 and stop recording; the second tap must put a
        // file in the PHOTO folder.
        p.findViewById(R.id.take_photo).performClick();
        assertTrue(waitFor(() -> dvr.mode == 0 && !dvr.recording && hudGone(), 3000));
        p.findViewById(R.id.take_photo).performClick();
        assertTrue(waitFor(() -> dvr.files.stream().anyMatch(f -> f.folder.equals("PHOTO")) && hudGone(), 3000));
        // 13000 ms allows the ten-second return to dvr.mode 1 with recording, plus a margin.
        assertTrue(waitFor(() -> dvr.mode == 1 && dvr.recording && shown(p, R.id.video_start), 13000));
    }

    @Test
    public void audioButtonTurnsRecordingAudioOffAndOn() throws Exception {
        RecVideoPlayer p = recording();
        p.findViewById(R.id.open_voice).performClick();
        // open_voice shows while audio is on; tapping it sets recorder audio to 0 and shows
        // close_voice, and the reverse tap stores "on".
        assertTrue(waitFor(() -> dvr.audio == 0 && shown(p, R.id.close_voice), 3000));
        p.findViewById(R.id.close_voice).performClick();
        assertTrue(waitFor(() -> dvr.audio == 1 && shown(p, R.id.open_voice), 3000));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
    }

    @Test
    public void cameraSwitchCyclesThroughFourCameras() throws Exception {
        RecVideoPlayer p = recording();
        // Five taps: the camera goes 0, 1, 2, 3 and the fifth tap wraps to 0. Cameras 1 and 3
        // share the pipCamera toast, so the camera number and the toast text are both checked.
        int[] cameras = {0, 1, 2, 3, 0};
        int[] toasts = {R.string.frontCamera, R.string.pipCamera, R.string.afterCamera, R.string.pipCamera, R.string.frontCamera};
        for (int i = 0; i < cameras.length; i++) {
            // The count is taken before the tap, so waiting for a larger count means this tap's
            // toast has appeared, not an earlier one.
            int before = ShadowToast.shownToastCount();
            p.findViewById(R.id.switch_camera).performClick();
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() > before, 3000));
            assertEquals(cameras[i], dvr.camera);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    private void rotate(int orientation) {
        // Copies the current configuration, changes only the orientation, and delivers it through
        // the controller the way a device rotation would.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        RecVideoPlayer p = recording();
        p.findViewById(R.id.fullScreen).performClick();
        // The button only asks for landscape; the test rotates by itself, and only then must head
        // and foot be hidden and the player's top margin be 0.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertFalse(shown(p, R.id.head) || shown(p, R.id.foot));
        assertTrue(shown(p, R.id.exit_fullScreen));
        assertEquals(0, ((RelativeLayout.LayoutParams) p.findViewById(R.id.http_player).getLayoutParams()).topMargin);
        p.findViewById(R.id.exit_fullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertTrue(shown(p, R.id.head) && shown(p, R.id.fullScreen));
        // Back in portrait the player sits below the header again, so its top margin is positive.
        assertTrue(((RelativeLayout.LayoutParams) p.findViewById(R.id.http_player).getLayoutParams()).topMargin > 0);
    }

    @Test
    public void settingsWhileRecordingAsksStopsOpensAndRecordsAgainOnReturn() throws Exception {
        RecVideoPlayer p = recording();
        p.enterSetting(null);
        assertEquals(app.getString(R.string.settingTip), dialogContent());
        dialogButton(true);
        assertEquals(RecSetting.class.getName(), started().getComponent().getClassName());
        assertFalse(dvr.recording);
        // Stopping and restarting the controller is the return from settings; recording must start
        // again within 5000 ms.
        controller.pause().stop().restart().resume();
        assertTrue(waitFor(() -> dvr.recording && shown(p, R.id.video_start), 5000));
    }

    @Test
    public void filesManagerWhileRecordingAsksStopsAndOpens() throws Exception {
        RecVideoPlayer p = recording();
        p.enterFilesManager(null);
        assertEquals(app.getString(R.string.filesManager), dialogContent());
        dialogButton(true);
        assertEquals(FilesManager.class.getName(), started().getComponent().getClassName());
        assertFalse(dvr.recording);
    }

    private static String dialogContent() {
        // Expects the message TextView at index 1 inside the first child of the dialog's content;
        // a change to that dialog layout breaks dialogContent.
        android.view.ViewGroup box = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        return ((android.widget.TextView) box.getChildAt(1)).getText().toString();
    }

    @Test
    public void backToHomeLeavesAtOnceInVideoModeAndAfterVideoModeInPhotoMode() throws Exception {
        RecVideoPlayer video = recording();
        // In video mode the screen finishes at once. In photo mode, with dvr.mode 0, it finishes
        // only after the recorder is back at mode 1, hence the wait.
        video.backToHome(null);
        assertTrue(video.isFinishing());
        dvr.mode = 0;
        RecVideoPlayer photo = player("photo");
        photo.backToHome(null);
        assertTrue(waitFor(photo::isFinishing, 3000));
        assertEquals(1, dvr.mode);
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        RecVideoPlayer p = player("photo");
        p.onBackPressed();
        assertTrue(toastShown(R.string.zaiantuichu, 100));
        // A second press within two seconds calls System.exit. This manager turns the exit into a
        // SecurityException carrying the status, and allows every other permission so the run can
        // go on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            p.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            // Status 1 is the exit code the screen must use.
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Cleared in finally so the override does not outlive this test, whether it passes or
            // fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void recorderNotificationsLockAndStopTheRecordingUi() throws Exception {
        RecVideoPlayer p = recording();
        // The lock event is sent again on every check, so events sent before the notification
        // connection is open are retried rather than lost.
        assertTrue(waitFor(() -> {
            dvr.event("lock");
            return shown(p, R.id.lockRec);
        }, 5000));
        dvr.event("stop");
        assertTrue(waitFor(() -> shown(p, R.id.video_stop) && !shown(p, R.id.rec_time), 3000));
        dvr.event("start");
        assertTrue(waitFor(() -> shown(p, R.id.video_start) && shown(p, R.id.rec_time), 3000));
    }

    @Test
    public void oneNotificationConnectionAtATimeReopenedAfterTheRecorderDropsIt() throws Exception {
        recording();
        // dvr.listeners holds the open notification sockets: one after start, and still one after
        // two resume cycles.
        assertTrue(waitFor(() -> dvr.listeners.size() == 1, 3000));
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume();
        settle(500);
        assertEquals(1, dvr.listeners.size());
        // Iterated under the list's monitor while each socket is closed, which is the recorder
        // dropping the connection.
        synchronized (dvr.listeners) {
            for (Socket s : dvr.listeners) s.close();
        }
        settle(500);
        // After the drop, one resume must open exactly one new connection, and destroy must leave
        // none.
        controller.pause().stop().restart().resume();
        assertTrue(waitFor(() -> dvr.listeners.size() == 1, 3000));
        controller.pause().stop().destroy();
        assertTrue(waitFor(dvr.listeners::isEmpty, 3000));
    }

    @Test
    public void clockMinuteHasSixtySeconds() throws Exception {
        dvr.cyclic = 0;
        // With 57 s elapsed the clock must reach 00:59 and then 01:00, so seconds run from 00 to
        // 59 and the sixtieth rolls into minute 01.
        startedElapsed(57);
        RecVideoPlayer p = player("video");
        assertTrue(waitFor(() -> text(p, R.id.rec_second).equals("59"), 5000));
        assertTrue(waitFor(() -> text(p, R.id.rec_minute).equals("01") && text(p, R.id.rec_second).equals("00"), 2500));
    }

    @Test
    public void segmentedClockRestartsAfterOneMinuteSegment() throws Exception {
        dvr.cyclic = 1;
        // With cyclic 1 (one-minute segments, as the settings tests show), starting from 58 s the
        // clock reaches minute 01 at 60 s, then must read 00:01 one second later, counting from
        // the new segment.
        startedElapsed(58);
        RecVideoPlayer p = player("video");
        assertTrue(waitFor(() -> text(p, R.id.rec_minute).equals("01"), 5000));
        assertTrue(waitFor(() -> text(p, R.id.rec_minute).equals("00") && text(p, R.id.rec_second).equals("01"), 2500));
    }

    @Test
    public void rtspPreviewForTheFirstGroupHidesTheSpinnerWhenPlaying() throws Exception {
        // getWifiSsid maps "DAZA DVR" to kind 1 (see VLCApplicationTest); for it the screen uses
        // the RTSP preview and hides the camera switch.
        wifi("DAZA DVR");
        RecVideoPlayer p = player("video");
        assertTrue(shown(p, R.id.show_rtsp));
        assertFalse(shown(p, R.id.switch_camera));
        assertTrue(waitFor(() -> !shown(p, R.id.video_loading_progress), 2000));
    }

    @Test
    public void withoutCardRecordingDoesNotStart() throws Exception {
        // Without a card the automatic start must fail with noSDCard and leave the recorder idle.
        dvr.card = false;
        player("video");
        assertTrue(toastShown(R.string.noSDCard, 3000));
        assertFalse(dvr.recording);
    }

    @Test
    public void refusedStartShowsItsFailure() throws Exception {
        // With dvr.mode 0 the recorder refuses the start.
        dvr.mode = 0;
        player("video");
        assertTrue(toastShown(R.string.startRecFail, 3000));
        assertFalse(dvr.recording);
    }

    @Test
    public void withoutRecorderWifiNothingIsSent() throws Exception {
        // "HomeNet" maps to kind 0; opening and enterSetting must both only toast, and no request
        // may reach dvr during the 500 ms settle.
        wifi("HomeNet");
        RecVideoPlayer p = player("video");
        assertTrue(toastShown(R.string.noDvrWifiConnect, 100));
        // Reset so that the second toastShown sees only the toast from enterSetting.
        ShadowToast.reset();
        p.enterSetting(null);
        assertTrue(toastShown(R.string.noDvrWifiConnect, 100));
        settle(500);
        assertTrue(dvr.received.isEmpty());
    }

    @Test
    public void leavingRecorderWifiStopsTheRecordingUi() throws Exception {
        RecVideoPlayer p = recording();
        // Leaving the recorder's network must flip the screen to its stopped button.
        wifi("HomeNet");
        assertTrue(waitFor(() -> shown(p, R.id.video_stop), 3000));
    }
}
