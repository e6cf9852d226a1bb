package com.alririx.dzcl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.videolan.libvlc.VLCApplication;

import standin.Recorder;

/** Runs the app in Robolectric against the stand-in recorder on 127.0.0.1, on the recorder's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public abstract class DvrTestCase {
    protected Recorder dvr;
    protected Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startRecorder() throws Exception {
        dvr = new Recorder("127.0.0.1", true);
        dvr.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // Default network for every test; a test can call wifi again to change it.
        wifi("DAZA_CARDV");
    }

    @After
    public void stopRecorder() {
        // Each controller is taken through pause, stop and destroy; one that throws is skipped so
        // the remaining ones still close.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // The last screen's stop scheduled the background recording; it must not reach the next test.
        try {
            // Read by reflection; a renamed or absent field turns into an AssertionError instead
            // of being ignored.
            Field timer = VLCApplication.class.getDeclaredField("modeTimer");
            timer.setAccessible(true);
            if (timer.get(app) != null) ((Timer) timer.get(app)).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        dvr.stop();
    }

    protected void wifi(String name) {
        // The shadow WifiManager returns this WifiInfo from getConnectionInfo, so
        // DeviceUtil.getWIFISSID reports the given name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so BaseActivity.onCreate,
        // including its loadData, has finished when this returns.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Recorded so stopRecorder can tear it down even when the test fails.
        opened.add(c);
        return c;
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type)).get();
    }

    /** Runs the main looper until the condition holds, at most ms milliseconds. */
    protected boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each round sleeps 10 ms of real time for work on other threads, then advances the paused
        // main looper 10 ms so callbacks posted to it run.
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed check, so the condition is always
            // evaluated at least once; a timeout returns false rather than throwing.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    protected void settle(long ms) throws InterruptedException {
        // A condition that never holds makes this run the looper for the full ms and then return.
        waitFor(() -> false, ms);
    }

    protected boolean toastShown(int text, long ms) throws InterruptedException {
        String expected = app.getString(text);
        // The resource is resolved to text first, and showedToast matches against every toast
        // shown so far, not only the latest.
        return waitFor(() -> ShadowToast.showedToast(expected), ms);
    }

    protected boolean sent(String command) {
        // Iterates while holding the list's lock; matching is by substring, so "cmd=300" would
        // match both cmd=3001 and cmd=3015.
        synchronized (dvr.received) {
            for (String q : dvr.received) {
                if (q.contains(command)) return true;
            }
        }
        return false;
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the left (confirm) or right button of the dialog shown last. */
    protected static void dialogButton(boolean confirm) {
        // Only the most recent dialog is searched; with fewer than two buttons, asking for the
        // second one throws IndexOutOfBoundsException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<Button> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), buttons);
        buttons.get(confirm ? 0 : 1).performClick();
    }

    private static void collect(View v, List<Button> out) {
        // Depth-first pre-order, so buttons are listed in the order they appear in the view tree.
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    protected Intent nextStarted() {
        // Takes the next intent from the queue of started activities; repeated calls return later
        // ones, and null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }
}
