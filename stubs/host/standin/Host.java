// Stand-in for the phone (the host program, not rebuilt): runs the app in Robolectric from its
// launcher and does the host's part for the commands read one a line from standard input:
// wifi NAME, tap ID-or-text, back, rotate, home, return, lowmemory, wait SECONDS, screen,
// shot FILE, quit. Screens the app starts are opened and finished ones closed, as the phone would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the app starts, so it never waits on a permission
        // prompt; on a current phone, fine location is a runtime permission the user must allow,
        // while wifi-state access comes with the install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(Duration.ofMillis(300));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "wifi": wifi(arg); break;
                case "tap": tap(arg); break;
                case "back": back(); break;
                case "rotate": rotate(); break;
                case "home": top().pause().stop(); break;
                case "return": top().restart().resume(); break;
                // Only the Application, and any callbacks registered with it, hear of low memory
                // here; a phone also tells each live activity, service and content provider.
                case "lowmemory": app.onLowMemory(); break;
                case "wait": settle(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000))); break;
                case "screen": screen(); break;
                case "shot": shot(arg); break;
                case "quit": return;
                default: System.out.println("unknown command: " + parts[0]);
            }
            settle(Duration.ofMillis(300));
            if (stack.isEmpty()) {
                System.out.println("(the app has no screen left)");
                return;
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && !top().get().isFinishing()) {
            top().pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Opens the screens the app started and closes the ones it finished. */
    private void sync() throws ClassNotFoundException {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            open(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) c.pause().stop();
                c.destroy();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) top().restart().resume();
            }
        }
    }

    /** Lets time pass: the main looper runs, its clock kept with the real one. */
    private void settle(Duration duration) throws Exception {
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sync();
        }
    }

    private void wifi(String name) {
        WifiManager manager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        WifiInfo info = null;
        if (!name.isEmpty()) {
            info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(name);
        }
        shadowOf(manager).setConnectionInfo(info);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(top().get().getWindow().getDecorView());
        return roots;
    }

    private void views(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void tap(String target) {
        List<View> all = new ArrayList<>();
        for (View root : roots()) views(root, all);
        View found = null;
        for (View v : all) {
            if (target.equals(idName(v)) || v instanceof TextView && ((TextView) v).getText().toString().equals(target)) {
                found = v;
                break;
            }
        }
        for (int i = 0; found == null && i < all.size(); i++) {
            if (all.get(i) instanceof TextView && ((TextView) all.get(i)).getText().toString().contains(target)) found = all.get(i);
        }
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        if (found == null || !found.isClickable()) {
            System.out.println("nothing to tap: " + target);
        } else if (!found.isEnabled()) {
            System.out.println("not enabled: " + target);
        } else {
            found.performClick();
        }
    }

    private void back() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.onBackPressed();
                return;
            }
        }
        top().get().onBackPressed();
    }

    private void rotate() {
        // Only moves the top activity into the orientation it requested and does nothing for one
        // that requested none; a phone with auto-rotate on would turn an activity with no
        // requested orientation along with the device and keep a locked one as it is.
        int requested = top().get().getRequestedOrientation();
        Configuration config = new Configuration(top().get().getResources().getConfiguration());
        if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            config.orientation = Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers("+land");
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            config.orientation = Configuration.ORIENTATION_PORTRAIT;
            RuntimeEnvironment.setQualifiers("+port");
        } else {
            System.out.println("no orientation asked for");
            return;
        }
        top().configurationChange(config);
    }

    private void screen() {
        System.out.println("screen: " + top().get().getClass().getSimpleName());
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            if (r < roots.size() - 1) System.out.println("dialog:");
            List<View> all = new ArrayList<>();
            views(roots.get(r), all);
            for (View v : all) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString()
                        : v.getContentDescription() != null ? "[" + v.getContentDescription() + "]" : "";
                if (!text.isEmpty()) {
                    String id = idName(v);
                    System.out.println("  " + (id != null ? id + ": " : "") + text);
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void shot(String file) throws Exception {
        List<View> roots = roots();
        View screen = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (int r = roots.size() - 2; r >= 0; r--) {
            View d = roots.get(r);
            canvas.save();
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
