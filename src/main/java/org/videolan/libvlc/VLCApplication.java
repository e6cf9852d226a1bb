/*
 * Sets up shared process-wide state when the app starts: preference defaults, static file lists, a
 * Volley request queue, the image loader and the UI locale. A lifecycle callback counts started
 * activities. When the count falls to zero, a 10-second timer may send two chained HTTP GET
 * commands to the recorder at DVR_IP. The second command runs only if the first returns Status 0,
 * and a Status 0 reply to it stores preference flags. Coming back to the foreground cancels the
 * timer and, depending on those flags, opens RecVideoPlayer. Static helpers sort the current Wi-Fi
 * SSID into groups by substring.
 */
package org.videolan.libvlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alririx.dzcl.R;
import com.alririx.dzcl.common.utils.DeviceUtil;
import com.alririx.dzcl.common.utils.PreferenceUtil;
import com.alririx.dzcl.common.utils.XmlToJson;
import com.alririx.dzcl.module.recording.ui.RecVideoPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VLCApplication extends Application {
    public final static String TAG = "VLC/VLCApplication";

    /**
     * Created in onCreate, so it is null until the application has started; startRec and its
     * caller add requests to it.
     */
    public static RequestQueue queue;

    public static WifiManager wifiManager;

    /**
     * These three lists are static and shared by the whole process; onCreate replaces them with
     * new empty lists.
     */
    public static ArrayList<Object> dvrVideoList;
    public static ArrayList<Object> dvrPhotoList;
    public static ArrayList<Object> lockVideoList;
    public static boolean noOneFile = true;

    public static String VIDEO_URL;

    /**
     * The recorder's address: the system property dvr.ip, or 192.168.1.254 when it is not set.
     */
    public static final String DVR_IP = System.getProperty("dvr.ip", "192.168.1.254");

    /**
     * Number of activities started but not yet stopped; zero means no activity of the app is
     * visible.
     */
    public int count = 0;
    /**
     * A new Timer is made on each switch to the background, replacing any earlier one in this
     * field.
     */
    private Timer modeTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceUtil.init(this);

        // Resets the flags at each process start, so a backstage_rec of 1 stored by an earlier run
        // cannot open the player on the first foreground.
        PreferenceUtil.commitInt("backstage_rec", 0);
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity act, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity act) {
                //count大于0说明切到了前台
                if (count == 0) {
                    // Cancels a pending timer, so returning within 10 seconds of leaving sends no
                    // recorder commands; cancelling an already cancelled Timer is harmless.
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    // The player opens only when startRec has stored backstage_rec = 1 and
                    // isRecVideoPlayer has been set to false after onCreate stored true.
                    if (PreferenceUtil.getInt("backstage_rec", 0) == 1 && !PreferenceUtil.getBoolean("isRecVideoPlayer", true)) {
                        Intent intent = new Intent(getAppContext(), RecVideoPlayer.class);
                        intent.putExtra("recOrPhoto", "video");
                        // 从Application启动Activity需要新的任务栈
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    Log.v("vergo", "**********切到前台**********");
                }

                // Incremented after the check, so only the first start from zero counts as coming
                // to the foreground.
                count++;
            }

            @Override
            public void onActivityResumed(Activity act) {
            }

            @Override
            public void onActivityPaused(Activity act) {
            }

            @Override
            public void onActivityStopped(Activity act) {
                // When activity A opens B, Android calls B's onStart before A's onStop, so the
                // count goes 1 → 2 → 1 and never reaches zero during in-app navigation.
                count--;
                //后台运行
                if (count == 0) {
                    automaticStartRec();
                    Log.v("vergo", "**********切到后台**********");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity act, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity act) {
            }
        });

        dvrVideoList = new ArrayList<>();
        dvrPhotoList = new ArrayList<>();
        lockVideoList = new ArrayList<>();

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nophotos) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.photo_error) // 设置图片加载失败时显示的图片
                .showImageForEmptyUri(R.drawable.photo_error) // 设置图片Uri为空或是错误的时候显示的图片
                .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                .resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .imageScaleType(ImageScaleType.EXACTLY)// 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .displayer(new FadeInBitmapDisplayer(300)) // 设置图片渐显的时间
                .build();
        // 初始化ImageLoader
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(480, 800).threadPoolSize(5)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        queue = Volley.newRequestQueue(this);

        //语言设置
        Resources resources = getResources();
        Configuration setting = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Defaults to "chinese"; any stored value other than "english" or "chinese" selects
        // German.
        String lan = PreferenceUtil.getString("language", "chinese");
        if (lan.equals("english")) {
            setting.locale = Locale.ENGLISH;
            resources.updateConfiguration(setting, dm);
        } else if (lan.equals("chinese")) {
            setting.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(setting, dm);
        } else {
            setting.locale = Locale.GERMAN;
            resources.updateConfiguration(setting, dm);
        }

        // A second, independent locale setting read from the default preferences; it runs later,
        // so when present it overrides the locale set above. An empty value skips it.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(VLCApplication.this);
        String locale = mPrefs.getString("set_locale", "");
        if (locale != null && !locale.equals("")) {
            Locale loc = null;
            // Examples: "zh-TW" gives traditional Chinese, "zh-HK" gives Locale.CHINA, "bn" gives
            // bn_IN, and "fr-CA" keeps only "fr" because the part after the first '-' is dropped.
            if (locale.equals("zh-TW")) {
                loc = Locale.TRADITIONAL_CHINESE;
            } else if (locale.startsWith("zh")) {
                loc = Locale.CHINA;
            } else if (locale.equals("pt-BR")) {
                loc = new Locale("pt", "BR");
            } else if (locale.equals("bn-IN") || locale.startsWith("bn")) {
                loc = new Locale("bn", "IN");
            } else {
                if (locale.contains("-")) {
                    String language = locale.substring(0, locale.indexOf('-'));
                    loc = new Locale(language);
                } else
                    loc = new Locale(locale);
            }
            Locale.setDefault(loc);
            Configuration config = new Configuration();
            config.locale = loc;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Set last, so getAppContext returns null until onCreate has finished.
        instance = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "System is running low on memory");

        // Frees cached bitmaps when the system reports low memory.
        BitmapCache.getInstance().clear();
    }

    private static VLCApplication instance;

    /**
     * @return the main context of the Application
     */
    public static Context getAppContext() {
        return instance;
    }

    /**
     * @return the main resources from the Application
     */
    public static Resources getAppResources() {
        // Returns null instead of failing when called before onCreate has set the instance.
        if (instance == null)
            return null;
        return instance.getResources();
    }

    /**
     * Sends the second recorder command. The XML reply is converted to JSON, and a Function.Status
     * of 0 stores automatic_rec = 1 and backstage_rec = 1. A parse error is only printed, and a
     * network error is ignored, so both flags stay unchanged.
     */
    private void startRec() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + DVR_IP + ":80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                PreferenceUtil.commitInt("backstage_rec", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // One attempt with no retries, waiting up to 500000 ms (500 s) for the reply.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));
        queue.add(request);
    }

    /**
     * Sends the first recorder command and calls startRec only when the reply's Function.Status is
     * 0, so the second command is never sent after a failed first one.
     */
    private void automaticSwitchVideoModeAndStartRec() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + DVR_IP + ":80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                startRec();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));
        queue.add(request);
    }

    /**
     * Runs once, 10 s after the app goes to the background, on the Timer's own thread rather than
     * the main thread.
     */
    private void automaticStartRec() {
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once startRec has stored automatic_rec = 1, later switches to the background
                // send no requests.
                if (PreferenceUtil.getInt("automatic_rec", 0) == 0) {
                    automaticSwitchVideoModeAndStartRec();
                }
                // Cancels the timer from inside its own task so its thread ends after this single
                // run.
                if (modeTimer != null){
                    modeTimer.cancel();
                }
            }
        }, 10 * 1000);
    }

    /**
     * Returns 1 for the first SSID group, 2 for the second and 0 for no match; the first group is
     * checked first. For example "HAVAL_DVR_01" gives 2. Relies on the application instance
     * already being set.
     */
    public static int getWifiSsid() {
        int _ssid = 0;
        String wifissid = DeviceUtil.INSTANCE.getWIFISSID(VLCApplication.getAppContext());
        if (wifissid.contains("ACV_DVR") || wifissid.contains("DAZA DVR") || wifissid.contains("Z900_")) {
            _ssid = 1;
        } else if (wifissid.contains("HAVAL_DVR") || wifissid.contains("DAZA_CARDV") || wifissid.contains("JAC_DVR") ||
                wifissid.contains("WEY_DVR") || wifissid.contains("DPCA")) {
            _ssid = 2;
        }

        return _ssid;
    }

    /**
     * Matches only part of getWifiSsid's group 2: "DAZA_CARDV" gives 2 there but false here.
     */
    public static boolean getWifiName() {
        String wifissid = DeviceUtil.INSTANCE.getWIFISSID(VLCApplication.getAppContext());
        return wifissid.contains("HAVAL_DVR") || wifissid.contains("JAC_DVR") ||
                wifissid.contains("WEY_DVR") || wifissid.contains("DPCA");
    }
}
