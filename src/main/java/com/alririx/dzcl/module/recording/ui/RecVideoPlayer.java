/*
 * Shows a live preview from a recorder reached over Wi-Fi, and sends it recording, photo, audio
 * and camera commands. The preview comes from one of two sources. When
 * VLCApplication.getWifiSsid() returns 1, LibVLC plays an RTSP stream into the SurfaceView;
 * otherwise DataLoadingTask opens an MJPEG stream on port 8192 and hands it to the MjpegView. Each
 * command is a Volley GET to VLCApplication.DVR_IP with custom=1 and a cmd code, and its XML reply
 * is converted by XmlToJson and judged by Function.Status being 0 or Function.Value being 1.
 * Recording runs checkSDAndStartRec, startRec, a startRecTap method and countRecTime, while
 * stopping runs checkSDAndStopRec, stopRec and a stopRecTap method, all sharing recState,
 * recBtnState, minute and second. Timers and a status socket on port 3333 post integer codes to
 * timerHandler, so clock ticks, preview reloads and recorder notifications reach the views on that
 * handler's thread.
 */
package com.alririx.dzcl.module.recording.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.dzcl.R;
import com.alririx.dzcl.base.BaseActivity;
import com.alririx.dzcl.common.utils.PreferenceUtil;
import com.alririx.dzcl.common.utils.XmlToJson;
import com.alririx.dzcl.module.files_manager.FilesManager;
import com.alririx.dzcl.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * 录像播放界面
 */

public class RecVideoPlayer extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {

    private Button fullScreen, switch_camera, close_voice, open_voice, exit_fullScreen;
    private TextView load_data, load_time, rec_minute, rec_second;
    private ProgressBar mLoadingView;
    private SurfaceView showRtsp;
    /**
     * Scaling modes for changeSurfaceSize, which picks one through mCurrentSize.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    /**
     * No code in this class reassigns this after its initializer, so changeSurfaceSize takes the
     * best-fit branch.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * LibVLC instance obtained in init. It plays the RTSP preview into the surface that
     * surfaceCreated and surfaceChanged attach.
     */
    private LibVLC rtspPlayer;
    /**
     * Frame size and sample aspect ratio from the LibVLC callbacks and surfaceChanged, read by
     * changeSurfaceSize to size the SurfaceView.
     */
    private int mVideoHeight, mVideoWidth, mVideoVisibleHeight, mVideoVisibleWidth, mSarNum,
            mSarDen;
    /**
     * Message codes understood by mHandler. Only HANDLER_BUFFER_END and HANDLER_SURFACE_SIZE are
     * sent from this class.
     */
    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;
    private SurfaceHolder mSurfaceHolder;
    private MjpegView httpPlayer;
    /**
     * loadTimer posts 1 each second for the date and time labels, and recTimer posts 2 or 3 each
     * second for the recording clock. refreshTimer posts 5 each second to reload the HTTP preview,
     * and modeTimer fires once after 10 s with code 4.
     */
    private Timer loadTimer, recTimer, refreshTimer, modeTimer;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    private KProgressHUD kProgressHUD;
    /**
     * Two button labels read from string resources in init and given to every NormalDialog that
     * showTipDialog builds. The first label is on the button that goes ahead, the second on the
     * one that only dismisses.
     */
    private String[] mStringBts;
    private NormalDialog dialog;
    private LinearLayout video_start, video_stop, rec_time, start_take_photo, take_photo;
    /**
     * minute and second hold the on-screen recording clock. subsection is the segment length in
     * minutes set by countRecTime, where 0 means the minute count never wraps.
     */
    private int minute, second, subsection;
    /**
     * True while the layout shows the recording state (video_start visible). The startRecTap
     * methods and onResume set it, and the stopRecTap methods clear it; startRecTap1, startRecTap2
     * and stopRecTap2 check it first, so repeated start or stop events change the UI once.
     */
    private boolean recBtnState = false;
    /**
     * Becomes 1 once settings or the file manager has been opened from here, and nothing sets it
     * back to 0. After that, each onResume in video mode that finds recBtnState false asks the
     * recorder to record again.
     */
    int oneCome = 0;
    /**
     * Intent extra read in init. The value "video" enables recording; any other value leaves the
     * screen in photo-only mode.
     */
    private String recOrPhoto;
    private RelativeLayout foot, head;
    private View view;
    private SoundPool sp;//声明一个SoundPool
    /**
     * Maps the keys 1, 2 and 3 used by playSound to the SoundPool ids of the shutter,
     * start-recording and stop-recording sounds loaded in init.
     */
    private HashMap<Integer, Integer> spMap;
    /**
     * 1 means recBtnTap starts or stops recording and photoBtnTap first switches the recorder to
     * photo mode. 0 means photoBtnTap takes a picture and recBtnTap first switches the recorder
     * back with switchVideoMode.
     */
    private int recState = 1;
    private ImageView lockRec;
    private long lastTime;//上一次按下的时间
    /**
     * Together with lastTime, lets onBackPressed require a second press within 2 s before exiting.
     */
    private boolean isFirst = true;
    /**
     * The connection to the recorder's notifications on port 3333, opened by connectSocket.
     */
    private Socket statusSocket;
    /**
     * Created during activity construction, so it belongs to the main thread's looper. Timer
     * threads and the socket thread post codes here so that every view change they cause runs on
     * that thread. The codes are: 1 date and time, 2 and 3 clock ticks, 4 return to video mode, 5
     * reload the HTTP preview, 6 show the lock icon, 7 recording stopped, and 8 recording started.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 刷新日期时间
                case 1:
                    // Refreshed once per second by loadTimer from the phone clock, not from the
                    // recorder.
                    load_data.setText(getPhoneDate());
                    load_time.setText(getPhoneTime());
                    break;
                // 不分段录像计时
                case 2:
                    // Unsegmented tick. second is raised before it is shown, so after
                    // countRecTime(0, 0) the first tick shows 01. The minute label changes only
                    // when second reaches 60, and minute grows without an upper limit.
                    rec_time.setVisibility(View.VISIBLE);
                    second++;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    // The count rolls over once second reaches 60, e.g. 0:59 becomes 1:00.
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute += 1;
                        if (minute < 10) {
                            rec_minute.setText("0" + minute);
                        } else {
                            rec_minute.setText(minute + "");
                        }
                        //每满一分钟停止显示锁定录像的UI
                        lockRec.setVisibility(View.GONE);
                    }
                    break;
                // 分段录像计时
                case 3:
                    // Segmented tick. minute wraps to 0 once it reaches subsection. With
                    // subsection 3, the tick after 2:59 shows 03:00; on the next tick minute 3 is
                    // not below 3, so it resets, hides lockRec, and shows 00:01. The minute always
                    // gets a single leading "0", which gives two digits only while minute is below
                    // 10.
                    rec_time.setVisibility(View.VISIBLE);
                    if (minute >= subsection) {
                        lockRec.setVisibility(View.GONE);
                        minute = 0;
                    }
                    rec_minute.setText("0" + minute);
                    second++;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute += 1;
                        rec_minute.setText("0" + minute);
                    }
                    break;
                case 4:
                    //切换视频模式
                    switchVideoMode();
                    // modeTimer is a one-shot, so cancelling it here only stops its thread.
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    break;
                case 5:
                    //刷新HTTP预览画面
                    playHttp();
                    break;
                case 6://锁定录像
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                case 7://当录像状态改变时
                    // Codes 7 and 8 come from the status socket, and 7 also comes from
                    // refreshTimer when getWifiSsid() returns 0. stopRecTap2 and startRecTap2
                    // check recBtnState, so a notification matching the current UI state changes
                    // nothing.
                    stopRecTap2();
                    break;
                case 8://当录像状态改变时
                    startRecTap2();
                    break;
            }
        }
    };
    /**
     * The camera code that the next switchCamera sends. It advances 0, 1, 2, 3 and back to 0 only
     * after the recorder accepts a switch.
     */
    int switchCameraOrder = 0;

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    @Override
    protected void findView() {
        fullScreen = (Button) findViewById(R.id.fullScreen);
        switch_camera = (Button) findViewById(R.id.switch_camera);
        load_data = (TextView) findViewById(R.id.load_data);
        load_time = (TextView) findViewById(R.id.load_time);
        rec_minute = (TextView) findViewById(R.id.rec_minute);
        rec_second = (TextView) findViewById(R.id.rec_second);
        close_voice = (Button) findViewById(R.id.close_voice);
        open_voice = (Button) findViewById(R.id.open_voice);
        exit_fullScreen = (Button) findViewById(R.id.exit_fullScreen);
        foot = (RelativeLayout) findViewById(R.id.foot);
        head = (RelativeLayout) findViewById(R.id.head);
        view = findViewById(R.id.tag_view);
        mLoadingView = (ProgressBar) findViewById(R.id.video_loading_progress);
        showRtsp = (SurfaceView) findViewById(R.id.show_rtsp);
        httpPlayer = (MjpegView) findViewById(R.id.http_player);
        video_start = (LinearLayout) findViewById(R.id.video_start);
        video_stop = (LinearLayout) findViewById(R.id.video_stop);
        rec_time = (LinearLayout) findViewById(R.id.rec_time);
        start_take_photo = (LinearLayout) findViewById(R.id.start_take_photo);
        take_photo = (LinearLayout) findViewById(R.id.take_photo);
        lockRec = (ImageView) findViewById(R.id.lockRec);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Wires up preview, sounds, timers and recorder sync, then starts recording in video mode.
     * backstage_rec is reset to 0 first, so the onResume that follows creation skips its backstage
     * branch unless something sets the flag again.
     */
    @Override
    protected void init() {
        //初始化是否自动录像禁用
        PreferenceUtil.commitInt("backstage_rec", 0);
        // Filled before any dialog can open, because showTipDialog passes this array to every
        // dialog.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        //隐藏切换摄像头
        if (VLCApplication.getWifiSsid() == 1) {
            switch_camera.setVisibility(View.GONE);
        }
        if (VLCApplication.getWifiName()) {
            switch_camera.setVisibility(View.GONE);
        }
        // With maxStreams 1, SoundPool plays at most one of the three clips at a time.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);//初始化
        spMap = new HashMap<>();
        spMap.put(1, sp.load(this, R.raw.xiangjishengyin, 1));
        spMap.put(2, sp.load(this, R.raw.begin_record, 1));
        spMap.put(3, sp.load(this, R.raw.end_record, 1));
        // First tick after 1 s, then one every second until onDestroy or backToHome cancels it.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
        resources = getResources(); //这里获取到本地的Resources
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // Time sync runs only when getWifiSsid() is nonzero. The HUD shown here is dismissed by
        // whichever step ends the chain getDvrState, setDVRData and setDVRTime.
        if (VLCApplication.getWifiSsid() != 0) {
            //同步dvr时间
            showProgress(getString(R.string.synchronizationTimeNow));
            getDvrState();
        }
        try {
            // The preview is played at volume 0, so the phone stays silent while the recorder's
            // sound setting is handled separately by setVoice.
            rtspPlayer = Util.getLibVlcInstance();
            rtspPlayer.setVolume(0);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        //设置显示视频的SurfaceView
        mSurfaceHolder = showRtsp.getHolder();
        // Surface pixel format for LibVLC's video output.
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // mUiVisibility starts at -1, which matches no visibility flag value, so the first
        // visibility change always re-runs setSurfaceSize with the stored video size. Later
        // changes do so only when the value really differs.
        if (Util.isICSOrLater()) {
            View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == mUiVisibility) {
                        return;
                    }
                    setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                    mUiVisibility = visibility;
                }
            };
            View rootLayout = getWindow().getDecorView().findViewById(android.R.id.content);
            rootLayout.setOnSystemUiVisibilityChangeListener(listener);
        }
        // The callback lets surfaceCreated attach the surface to rtspPlayer once the SurfaceView
        // has one.
        mSurfaceHolder.addCallback(this);
        EventHandler em = EventHandler.getInstance();
        // mVlcHandler gets LibVLC playback events and hides the loading spinner. onDestroy and
        // backToHome remove it again.
        em.addHandler(mVlcHandler);
        //设置HTTP视频显示的比例尺寸
        httpPlayer.setDisplayMode(MjpegView.SIZE_RESOLUTION);
        //是否显示FPS
        httpPlayer.showFps(false);
        // The launching Intent must carry this extra, because equals is called on it below.
        recOrPhoto = getIntent().getStringExtra("recOrPhoto");
        //设置音量键控制播放音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (recOrPhoto.equals("video")) {
            // Video mode starts recording with action 1, which takes the startRecTap1 path and
            // reads the elapsed time from the recorder instead of starting from zero.
            if (VLCApplication.getWifiSsid() != 0) {
                //开始录像
                checkSDAndStartRec(1);
            } else {
                Toast.makeText(this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Photo-only mode hides the audio and record controls and sets recState to 0, so
            // photoBtnTap takes pictures directly.
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;
        }
        //开始播放实时预览视频
        if (recOrPhoto.equals("video")) {
            // The RTSP SurfaceView is used only when getWifiSsid() is 1. Every other network, and
            // photo-only mode, uses the MJPEG view.
            if (VLCApplication.getWifiSsid() == 1) {
                showRtsp.setVisibility(View.VISIBLE);
                showLoading();
                playRtsp();
            } else {
                //显示httpPlayer
                httpPlayer.setVisibility(View.VISIBLE);
                playHttp();
            }
        } else {
            httpPlayer.setVisibility(View.VISIBLE);
            playHttp();
        }
    }

    private void getDvrState() {
        // Reads the recorder's settings as an array at Function.Status and copies four of them
        // into preferences that countRecTime, setVoice and onResume read later. A JSONArray
        // shorter than the highest index read makes getInt throw JSONException, which ends sync
        // with the failure toast.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80?" + "custom=1" + "&cmd=" + "3014", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is XML, and XmlToJson converts it into the JSONObject whose Function
                // element is read below.
                JSONObject json = XmlToJson.convertXml2Json(response.toString());
                try {
                    //录像时长
                    JSONArray jsonArray = json.getJSONObject("Function").getJSONArray("Status");
                    // Device values 0 to 3 are stored as the strings "0", "1", "3" and "5", which
                    // countRecTime then turns into 0, 1, 3 and 5 minutes. A value outside 0 to 3
                    // leaves the stored preference unchanged.
                    switch (jsonArray.getInt(3)) {
                        case 0://关闭
                            PreferenceUtil.commitString("subsection", "0");
                            break;
                        case 1://1分钟
                            PreferenceUtil.commitString("subsection", "1");
                            break;
                        case 2://3分钟
                            PreferenceUtil.commitString("subsection", "3");
                            break;
                        case 3://5分钟
                            PreferenceUtil.commitString("subsection", "5");
                            break;
                    }
                    //碰撞灵敏度
                    switch (jsonArray.getInt(11)) {
                        // Index 11 maps 0 to 3 onto the stored gravity strings "close", "low",
                        // "mid" and "gao". Any other value leaves the preference as it was.
                        case 0://关闭
                            PreferenceUtil.commitString("gravity", "close");
                            break;
                        case 1://低
                            PreferenceUtil.commitString("gravity", "low");
                            break;
                        case 2://中
                            PreferenceUtil.commitString("gravity", "mid");
                            break;
                        case 3://高
                            PreferenceUtil.commitString("gravity", "gao");
                            break;
                    }
                    //分辨率
                    if (jsonArray.getInt(2) == 1) {
                        // Index 2 equal to 1 stores "720"; every other value stores "1080".
                        PreferenceUtil.commitString("picture", "720");
                    } else {
                        PreferenceUtil.commitString("picture", "1080");
                    }
                    //录像时开启录音
                    if (jsonArray.getInt(7) == 1) {
                        // Index 7 sets both the visible audio icon and the "audio" preference, so
                        // setVoice's next tap sends the opposite of what the recorder reported.
                        open_voice.setVisibility(View.VISIBLE);
                        close_voice.setVisibility(View.GONE);
                        PreferenceUtil.commitString("audio", "on");
                    } else {
                        open_voice.setVisibility(View.GONE);
                        close_voice.setVisibility(View.VISIBLE);
                        PreferenceUtil.commitString("audio", "off");
                    }
                    // The settings are stored before the date is sent. setDVRData continues the
                    // chain only on a successful parse, and the catch below ends it.
                    setDVRData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        // The timeout is 50 × 10000 = 500000 ms with 0 retries and backoff 1.0, so a silent
        // recorder holds the HUD for up to 500 s. Every request in this class uses the same
        // policy.
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    private void setDVRData() {
        String SynDate = getPhoneDate();
        // Sends the phone's date as yyyy-MM-dd in the str parameter. Status 0 moves on to
        // setDVRTime; any other reply or error dismisses the HUD and reports failure.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3005" + "&str=" + SynDate,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                setDVRTime();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    private void setDVRTime() {
        String SynTime = getPhoneTime();
        // Last step of the sync chain. Sends the phone's time as HH:mm:ss, and every branch
        // dismisses the HUD that init showed.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3006" + "&str=" + SynTime,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * The first press shows a toast and stamps lastTime. A press within 2000 ms of that stamp ends
     * the whole process through System.exit(1). A later press shows the toast again and restarts
     * the window: presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms open a new window
     * from 2500.
     */
    @Override
    public void onBackPressed() {
        // 点击两次退出程序
        if (isFirst) {
            Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            if (System.currentTimeMillis() - lastTime <= 2000) {
                System.exit(1);
            } else {
                Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 建立Socket连接,获取服务器发送的消息
     */
    private void connectSocket() throws IOException {
        // A new connection only when the last one has ended; onDestroy closes the open one.
        if (statusSocket != null && !statusSocket.isClosed()) {
            return;
        }
        // The field is set before the thread starts. A new unconnected Socket reports isClosed()
        // as false, so a second onResume during the connect returns early instead of opening a
        // second connection.
        final Socket socket = statusSocket = new Socket();
        // Connecting and the blocking read loop run off the main thread. The socket is closed
        // however the loop ends, so the next onResume sees isClosed() true and opens a new one.
        new Thread() {
            public void run() {
                try {
                    connectTcpSocket(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads notifications from the recorder and turns the status codes they carry into
     * timerHandler codes. It runs until the stream ends or reading fails.
     */
    protected void connectTcpSocket(Socket socket) throws IOException {
        // java.net.Socket opens a TCP stream. The loop below blocks on it, and ends when the
        // recorder closes it or on an IOException, which connectSocket catches on its own thread.
        socket.connect(new InetSocketAddress(VLCApplication.DVR_IP, 3333));
        InputStream inputStream = socket.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        while (true) {
            // A null from readLine means the recorder closed the stream, which ends the loop and
            // lets the caller close the socket.
            String first = reader.readLine();
            if (first == null) {
                return;
            }
            // Each notification is taken as four lines joined together, and the Status tests below
            // search that joined text.
            String line = first + reader.readLine() + reader.readLine() + reader.readLine();
            //判断是碰撞锁定
            if (line.contains("<Status>14</Status>")) {
                // Tested in order, so only the first matching status acts. Status 14 posts 6,
                // statuses 10 and 6 post 7, status 9 posts 8, and anything else is ignored.
                new Thread() {
                    public void run() {
                        //锁定录像
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (line.contains("<Status>10</Status>")) {
                new Thread() {
                    public void run() {
                        //录像关闭
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (line.contains("<Status>9</Status>")) {
                new Thread() {
                    public void run() {
                        //录像启动
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (line.contains("<Status>6</Status>")) {
                new Thread() {
                    public void run() {
                        //录像停止
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            }
        }
    }

    /**
     * Restarts the RTSP preview from the recorder's address. It is called on many recovery paths
     * even when the SurfaceView is hidden.
     */
    private void playRtsp() {
        rtspPlayer.playMyMRL("rtsp://" + VLCApplication.DVR_IP + "/XXXX.mov");
        rtspPlayer.setPosition(50);
    }

    // 1:点击录像按钮开始录像;2:切换视频模式
    private void checkSDAndStartRec(final int action) {
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3024", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try {
                    if (json.getJSONObject("Function").getInt("Value") == 1) {
                        startRec(action);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * refreshTimer is nulled as well as cancelled, because onResume creates a new one only when
     * the field is null. Both previews are stopped here and restarted by onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
    }

    /**
     * Closing statusSocket also makes the socket thread's blocked readLine throw, which ends that
     * thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rtspPlayer.stop();
        if (rtspPlayer != null) {
            EventHandler em = EventHandler.getInstance();
            em.removeHandler(mVlcHandler);
        }
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (recTimer != null) {
            recTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        if (httpPlayer != null && httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        showRtsp.setKeepScreenOn(false);
        httpPlayer.setKeepScreenOn(false);
        if (statusSocket != null) {
            try {
                statusSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 1：点击录像按钮;2:再切换视频模式
     */
    private void startRec(final int type) {
        // Sends par=1 with cmd 2001. On Status 0 it stores automatic_rec as 1 and branches on
        // type. Type 1 resumes the clock from the recorder's elapsed time; type 2 restores the
        // preview, re-enables both buttons and starts the clock at 0:00.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "2001" + "&par=" + "1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                //开启自动录像
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                // Neither type 1 nor type 2 re-enables buttons or dismisses the
                                // HUD before this point. Type 2 does both itself here and in
                                // startRecTap2.
                                switch (type) {
                                    case 1:
                                        startRecTap1();
                                        break;
                                    case 2:
                                        if (VLCApplication.getWifiSsid() == 1) {
                                            httpPlayer.setVisibility(View.GONE);
                                            showRtsp.setVisibility(View.VISIBLE);
                                            playRtsp();
                                        } else {
                                            playHttp();
                                        }
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        startRecTap2();
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * Starts the clock at 0:00 and dismisses the HUD. The recBtnState check means a start
     * notification from the socket arriving after startRec has already run does not start a second
     * recTimer.
     */
    private void startRecTap2() {
        if (recBtnState == false) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * Marks recording at once, but the clock starts only when getFinishRecTime's reply arrives. If
     * that request fails, the clock stays hidden.
     */
    private void startRecTap1() {
        if (recBtnState == false) {
            getFinishRecTime();
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
        }
    }

    /**
     * 获取已录像时间
     */
    private void getFinishRecTime() {
        // Asks the recorder how long it has been recording, as seconds in Function.Value. The
        // clock then starts from that point instead of from zero.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?" + "custom=1" + "&cmd=" + "2016", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try {
                    // Splits the seconds with integer division and remainder: 135 gives 2 minutes
                    // and 15 seconds, so countRecTime(2, 15) shows 02:15 at the next tick.
                    int time = json.getJSONObject("Function").getInt("Value");
                    // These locals shadow the minute and second fields. The fields themselves are
                    // set only inside countRecTime.
                    int minute = time / 60;
                    int second = time % 60;
                    countRecTime(minute, second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error only logs here, so the clock does not start.
                Log.e("state", "获取录像状态失败");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 记录时间
     */
    private void countRecTime(int min, int sec) {
        // Any previous recTimer must already be cancelled, because this method replaces the only
        // reference to it. stopRec, the stopRecTap methods and onResume cancel it, and the
        // recBtnState checks keep the startRecTap methods from calling this twice.
        subsection = 5;
        // Maps the stored subsection string to the minute length of the on-screen segment clock:
        // "0" gives 0 (unsegmented), "1" gives 1, "3" gives 3 and "5" gives 5. The preference
        // default "5" therefore gives 5 minutes, and any other string keeps 5.
        switch (PreferenceUtil.getString("subsection", "5")) {
            case "0":
                subsection = 0;
                break;
            case "1":
                subsection = 1;
                break;
            case "3":
                subsection = 3;
                break;
            case "5":
                subsection = 5;
                break;
        }
        // subsection 0 selects tick code 2, where minute grows without bound. Any other value
        // selects code 3, where minute wraps at subsection.
        if (subsection == 0) {
            minute = min;
            second = sec;
            // The unsegmented tick writes the minute only when it rolls over, so it is shown here.
            rec_minute.setText(minute < 10 ? "0" + minute : minute + "");
            // Sets the minute label now because code 2 rewrites it only at a rollover: 7 shows
            // "07", 12 shows "12". The seconds label is rewritten on the first tick 1 s later.
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {
            minute = min;
            second = sec;
            // Code 3 rewrites the minute label on every tick, so this branch leaves it for the
            // first tick.
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);
        }
    }

    /**
     * 获取实时手机时间
     */
    private String getPhoneDate() {
        // Formats the current time with Latin digits whatever the phone's locale. The result is
        // sent to the recorder as its date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date string feeds both the on-screen label and setDVRData.
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        return str;
    }

    /**
     * 手机系统时间
     */
    private String getPhoneTime() {
        // 24-hour form with Latin digits, so 2:05:09 PM gives "14:05:09" whatever the locale.
        // loadTimer shows it and setDVRTime sends it to the recorder.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        return str;
    }

    /**
     * HTTP 实时预览视频
     */
    private void playHttp() {
        // Sets the size on the view and starts a new DataLoadingTask. The task replaces whatever
        // stream is playing, so calling this repeatedly reconnects each time.
        httpPlayer.setResolution(1080, 720);
        new DataLoadingTask().execute("http://" + VLCApplication.DVR_IP + ":8192");
    }

    /**
     * HTTP缓冲数据
     */
    public class DataLoadingTask extends AsyncTask<String, Void, MjpegInputStream> {

        /**
         * Runs on the main thread before the download, and stops the current stream so only the
         * new one feeds httpPlayer.
         */
        @Override
        protected void onPreExecute() {
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }

        @Override
        protected MjpegInputStream doInBackground(String... url) {
            MjpegInputStream mis = null;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                // Connect and socket-read timeouts are both 10 s, so an unreachable recorder ends
                // this attempt within about 10 s.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
                HttpGet httpGet = new HttpGet(URI.create(url[0]));
                HttpResponse res = httpClient.execute(httpGet);
                // A 401 reply, a protocol error or an I/O error all return null, and onPostExecute
                // then leaves httpPlayer stopped until the next playHttp.
                if (res.getStatusLine().getStatusCode() == 401) {
                    return null;
                }
                mis = new MjpegInputStream(res.getEntity().getContent());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return mis;
        }

        /**
         * Back on the main thread; only a stream that actually opened becomes the view's source.
         */
        @Override
        protected void onPostExecute(MjpegInputStream result) {
            if (result != null) {
                result.setSkip(1);
                httpPlayer.setSource(result);
            }
        }
    }

    /**
     * In photo mode the recorder is first sent the same par=1 cmd 3001 request that
     * switchVideoMode uses, and the screen closes only when that returns Status 0. Otherwise the
     * previews restart and the screen stays. In video mode everything is released and the activity
     * finishes at once.
     */
    public void backToHome(View view) {
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        // recState 0 also covers photo-only mode opened without "video", so leaving that screen
        // depends on the recorder accepting the request.
        if (recState == 0) {
            showProgress(getString(R.string.backToHomeNow));
            StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3001" + "&par=" + "1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try {
                                if (json.getJSONObject("Function").getInt("Status") == 0) {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    rtspPlayer.stop();
                                    if (rtspPlayer != null) {
                                        EventHandler em = EventHandler.getInstance();
                                        em.removeHandler(mVlcHandler);
                                    }
                                    if (loadTimer != null) {
                                        loadTimer.cancel();
                                    }
                                    if (recTimer != null) {
                                        recTimer.cancel();
                                    }
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                    }
                                    if (modeTimer != null) {
                                        modeTimer.cancel();
                                    }
                                    if (httpPlayer != null && httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                    showRtsp.setKeepScreenOn(false);
                                    httpPlayer.setKeepScreenOn(false);
                                    // The release steps above match onDestroy, which runs again
                                    // after finish.
                                    finish();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    playRtsp();
                                    playHttp();
                                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    playRtsp();
                    playHttp();
                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
            VLCApplication.queue.add(request);
        } else {
            // Same release as the success branch above, with no request sent.
            rtspPlayer.stop();
            if (rtspPlayer != null) {
                EventHandler em = EventHandler.getInstance();
                em.removeHandler(mVlcHandler);
            }
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (httpPlayer != null && httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            showRtsp.setKeepScreenOn(false);
            httpPlayer.setKeepScreenOn(false);
            finish();
        }
    }

    /**
     * Each call builds a new HUD and replaces kProgressHUD. A dismiss in a later callback reaches
     * only the most recent one.
     */
    private void showProgress(String title) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(title);
        // Cancellable, so the user can close the spinner with back while a request is still
        // pending.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * 设置录像声音
     */
    public void setVoice(View view) {
        // Reads the last confirmed state, with "on" as the default. "off" sends par=1 and anything
        // else sends par=0 with cmd 2007, and the stored value and icons change only on Status 0.
        if (PreferenceUtil.getString("audio", "on").equals("off")) {
            showProgress(getString(R.string.vioceNowOpen));
            //设置打开录像声音
            StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "2007" + "&par=" + "1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try {
                                if (json.getJSONObject("Function").getInt("Status") == 0) {
                                    open_voice.setVisibility(View.VISIBLE);
                                    close_voice.setVisibility(View.GONE);
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    // Written only after the recorder accepts, so the preference
                                    // follows the recorder's last confirmed setting rather than
                                    // the tap.
                                    PreferenceUtil.commitString("audio", "on");
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
            VLCApplication.queue.add(request);
        } else {
            showProgress(getString(R.string.vioceNowClose));
            //设置关闭录像声音
            StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "2007" + "&par=" + "0",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try {
                                if (json.getJSONObject("Function").getInt("Status") == 0) {
                                    open_voice.setVisibility(View.GONE);
                                    close_voice.setVisibility(View.VISIBLE);
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    PreferenceUtil.commitString("audio", "off");
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
            VLCApplication.queue.add(request);
        }
    }

    /**
     * Runs on first show and on each return from settings, the file manager or the background. It
     * restores icons, timers and the preview, reopens the status socket and may restart recording.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //设置录像声音
        if (PreferenceUtil.getString("audio", "on").equals("on")) {
            open_voice.setVisibility(View.VISIBLE);
            close_voice.setVisibility(View.GONE);
        } else {
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.VISIBLE);
        }
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        // Built only when onStop has cleared the field. Besides reloading the preview each second,
        // it posts 7 once getWifiSsid() returns 0 and then cancels itself. The field stays
        // non-null after that cancel, so only the next onStop lets a new timer start.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(5);
                    if (VLCApplication.getWifiSsid() == 0) {//手机连接的不是DVR wifi,停止录像
                        timerHandler.sendEmptyMessage(7);
                        refreshTimer.cancel();
                    }
                }
            }, 1000, 1000);
        }
        //关闭锁定录像UI
        lockRec.setVisibility(View.GONE);

        showRtsp.setKeepScreenOn(true);
        httpPlayer.setKeepScreenOn(true);
        // When backstage_rec is 1, the clock is resynced from the recorder and the recording UI is
        // shown without sending a start command. The flag is then reset to 0 so this runs once per
        // setting.
        if (PreferenceUtil.getInt("backstage_rec", 0) == 1) {
            if (recOrPhoto.equals("video") && recState != 0) {
                if (recTimer != null) {
                    recTimer.cancel();
                }
                getFinishRecTime();
                video_start.setVisibility(View.VISIBLE);
                video_stop.setVisibility(View.GONE);
                recBtnState = true;
                if (VLCApplication.getWifiSsid() == 1) {
                    httpPlayer.setVisibility(View.GONE);
                    showRtsp.setVisibility(View.VISIBLE);
                    playRtsp();
                } else {
                    playHttp();
                }
            }
            // Reset even when the branch above was skipped, for photo mode or recState 0.
            PreferenceUtil.commitInt("backstage_rec", 0);
        }

        //获取是否录像状态
        if (recOrPhoto.equals("video")) {
            try {
                // This runs on every resume in video mode, and opens a connection when none is
                // open.
                connectSocket();
            } catch (IOException e) {

            }
            // Once settings or the file manager has been visited, coming back while not recording
            // switches the recorder to video mode and starts recording again. The HUD shown here
            // is dismissed by the failure paths or by startRecTap2.
            if (oneCome == 1) {
                if (!recBtnState) {
                    showProgress(getString(R.string.recNowOpen));
                    toVideoModeAndStartRec();
                }
            }
        }
        // Restarts whichever preview onStop stopped. Both are tried, whatever the network.
        if (!rtspPlayer.isPlaying()) {
            playRtsp();
        }
        if (!httpPlayer.isStreaming()) {
            playHttp();
        }
    }

    /**
     * Sends par=1 with cmd 3001. On Status 0 it sets recState to 1 and continues with
     * checkSDAndStartRec(2).
     */
    private void toVideoModeAndStartRec() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3001" + "&par=" + "1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                recState = 1;
                                checkSDAndStartRec(2);
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(View view) {
        // The request carries the current switchCameraOrder. On Status 0 the toast names the
        // camera for that code and the order advances; on failure the order stays, so the next tap
        // resends the same code.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?" + "custom=1" + "&cmd=" + "3028" + "&par=" + switchCameraOrder, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try {
                    if (json.getJSONObject("Function").getInt("Status") == 0) {
                        switch (switchCameraOrder) {
                            case 0:
                                Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Wraps after 3: a first tap sends 0 and shows frontCamera, and the fifth
                        // tap sends 0 again.
                        switchCameraOrder++;
                        if (switchCameraOrder > 3) {
                            switchCameraOrder = 0;
                        }
                    } else {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 是否全屏
     */
    public void setFullScreen(View view) {
        // Only flips the requested orientation. The layout changes happen in
        // onConfigurationChanged; if the orientation is neither landscape nor portrait, nothing
        // happens.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制为横屏
        }
    }

    /**
     * Reapplies the stored language: "english" and "german" set the locale, and any other value,
     * including the default "cn", leaves it. Landscape makes httpPlayer fill the display with no
     * margins and hides the bars; portrait leaves 70 dp above and below and shows them again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String language = PreferenceUtil.getString("language", "cn");
        if (language.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (language.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(width, height);
            ps.setMargins(0, 0, 0, 0);
            httpPlayer.setLayoutParams(ps);
            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(width, height);
                // The 70 dp margins match the space kept for the head and foot bars shown just
                // below.
                ps.setMargins(0, dp2px(70), 0, dp2px(70));
                httpPlayer.setLayoutParams(ps);
                fullScreen.setVisibility(View.VISIBLE);
                exit_fullScreen.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                head.setVisibility(View.VISIBLE);
                foot.setVisibility(View.VISIBLE);
            }
        }
        // Re-sizes the RTSP surface for the new window from the stored video dimensions.
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    private int dp2px(int dp) {
        // Scales by the display density and truncates: at density 3.0, 70 dp gives 210 px, and at
        // 1.5 it gives 105 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 播放声音
     */
    public void playSound(int sound) {
        // Plays a clip at the music stream's current loudness on both channels. sound must be 1, 2
        // or 3; any other key gives null from spMap, and unboxing it throws.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值
        // For example, a current volume of 9 with a maximum of 15 gives 0.6, which is applied to
        // both channels.
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        sp.play(spMap.get(sound), volumnRatio,// 左声道音量
                volumnRatio,// 右声道音量
                1,// 优先级，0为最低
                0,// 循环次数，0无不循环，-1无永远循环
                1);// 回放速度，0.5-2.0之间。1为正常速度
    }

    /**
     * 开启录像、关闭录像
     */
    public void recBtnTap(View view) {
        // Both buttons stay disabled until a callback in the started chain re-enables them. In
        // recording mode the sound plays before the request, so it sounds even if the recorder
        // then refuses.
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        // recState 1 toggles recording through checkSDAndStopRec(2) or checkSDAndStartRec(2).
        // recState 0 calls switchVideoMode, which starts recording once the mode change succeeds.
        if (recState == 1) {
            if (recBtnState) {
                playSound(3);
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                showProgress(getString(R.string.recNowClose));
                checkSDAndStopRec(2);
            } else {
                playSound(2);
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                showProgress(getString(R.string.recNowOpen));
                checkSDAndStartRec(2);
            }
        } else {
            switchVideoMode();
        }
    }

    /**
     * Stops both previews and sends par=1 with cmd 3001. On Status 0 it sets recState to 1,
     * cancels any pending auto-return, shows the RTSP view when getWifiSsid() is 1, and goes on to
     * checkSDAndStartRec(2). It runs from recBtnTap in photo mode and from timer code 4.
     */
    private void switchVideoMode() {
        showProgress(getString(R.string.switchVideoMode));
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3001" + "&par=" + "1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                recState = 1;
                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }
                                // On other networks the HTTP preview restarts later, through
                                // startRec type 2 or the next refreshTimer tick.
                                if (VLCApplication.getWifiSsid() == 1) {
                                    httpPlayer.setVisibility(View.GONE);
                                    showRtsp.setVisibility(View.VISIBLE);
                                    playRtsp();
                                }
                                checkSDAndStartRec(2);
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 1:切换照相前停止录像;2:点击录像按钮停止录像;3:进入设置界面前停止;4:进入文件管理前停止;10:未录像时切换照相
     */
    private void checkSDAndStopRec(final int type) {
        // Function.Value 1 lets the stop go on. Type 10 skips the stop command and goes straight
        // to stopRecTap1's mode change, while types 1 to 4 go through stopRec first.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3024", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try {
                    if (json.getJSONObject("Function").getInt("Value") == 1) {
                        if (type == 10) {
                            stopRecTap1();
                        } else {
                            stopRec(type);
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 1:切换照相前停止录像;2:点击录像按钮停止录像;3:进入设置界面前停止;4:进入文件管理前停止
     */
    private void stopRec(final int type) {
        // The clock is stopped before the stop command is sent, so it freezes at once, and goes on
        // from there when the stop is refused or fails.
        if (recTimer != null) {
            recTimer.cancel();
        }
        // Sends par=0 with cmd 2001. On Status 0 it stores automatic_rec as 0, hides the lock
        // icon, and dispatches on type. Type 1 switches to photo mode, type 2 restores the preview
        // and button state, and types 3 and 4 open settings or the file manager.
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "2001" + "&par=" + "0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                //关闭自动录像
                                PreferenceUtil.commitInt("automatic_rec", 0);
                                lockRec.setVisibility(View.GONE);
                                switch (type) {
                                    case 1:
                                        stopRecTap1();
                                        break;
                                    case 2:
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        playRtsp();
                                        playHttp();
                                        stopRecTap2();
                                        break;
                                    case 3:
                                        // Types 3 and 4 call dismiss without a null check because
                                        // enterSetting and enterFilesManager always call
                                        // showProgress before checkSDAndStopRec(3) or (4).
                                        kProgressHUD.dismiss();
                                        stopRecTap3();
                                        break;
                                    case 4:
                                        kProgressHUD.dismiss();
                                        stopRecTap4();
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                // Resumes from the frozen values: a clock stopped at 1:42 carries
                                // on from 1:42. countRecTime reads the subsection preference
                                // again.
                                countRecTime(minute, second);
                                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                countRecTime(minute, second);
                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * Resets the recording UI and opens the file manager. Setting oneCome makes the next onResume
     * restart recording.
     */
    private void stopRecTap4() { //进入文件管理前停止
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        Intent intent = new Intent(this, FilesManager.class);
        startActivity(intent);
        oneCome = 1;
    }

    /**
     * Same reset as stopRecTap4, but opens RecSetting. oneCome=1 likewise makes the return trip
     * restart recording.
     */
    private void stopRecTap3() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        Intent intent = new Intent(this, RecSetting.class);
        startActivity(intent);
        oneCome = 1;
    }

    /**
     * The recording UI is reset before the mode request, so it shows not recording whatever the
     * reply. It then sends par=0 with cmd 3001, and on Status 0 shows the HTTP view and sets
     * recState to 0.
     */
    private void stopRecTap1() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?" + "custom=1" + "&cmd=" + "3001" + "&par=" + "0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                httpPlayer.setVisibility(View.VISIBLE);
                                showRtsp.setVisibility(View.GONE);
                                playHttp();
                                // From here on, photoBtnTap takes pictures and recBtnTap switches
                                // back first.
                                recState = 0;
                                if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                // recState stays 1 on this path, so the next photo tap tries the
                                // mode change again.
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * 10S后从照相模式自动转回视频模式
     */
    private void automaticReturnVideoMode() {
        // Sends code 4 once after 10000 ms. It replaces modeTimer, so takePhoto cancels the old
        // timer before each new one is scheduled, and entering settings or the file manager
        // cancels it too.
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //切换视频模式
                timerHandler.sendEmptyMessage(4);
            }
        }, 10 * 1000);
    }

    /**
     * UI-only stop with no request to the recorder, used for socket notifications and lost Wi-Fi.
     * The recBtnState check skips it when the UI already shows not recording.
     */
    private void stopRecTap2() {
        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * 拍照
     */
    public void photoBtnTap(View view) {
        // In recording mode the first tap only switches the recorder to photo mode: type 1 stops
        // recording first, type 10 switches directly. In photo mode the tap plays the shutter
        // sound, shows the in-progress layout, and takes the picture.
        if (recState == 1) {
            showProgress(getString(R.string.switchPhotoMode));
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            if (recBtnState) {
                checkSDAndStopRec(1);
            } else {
                checkSDAndStopRec(10);
            }
        } else {
            playSound(1);
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        }
    }

    /**
     * Cancels a pending auto-return so it cannot fire mid-capture, then sends cmd 1001 with both
     * previews stopped. Every outcome restores the layout and previews, and in "video" mode with
     * the "automatic" preference on, which is the default, schedules a new 10 s return. Each photo
     * therefore restarts that count: a photo at 8 s pushes the return to 18 s.
     */
    private void takePhoto() {
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?" + "custom=1" + "&cmd=" + "1001", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try {
                    if (json.getJSONObject("Function").getInt("Status") == 0) {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                            automaticReturnVideoMode();
                        }
                    } else {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                        if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                            automaticReturnVideoMode();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                take_photo.setVisibility(View.VISIBLE);
                start_take_photo.setVisibility(View.GONE);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                playRtsp();
                playHttp();
                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                    automaticReturnVideoMode();
                }
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 10000, 0, 1.0F));
        VLCApplication.queue.add(request);
    }

    /**
     * Stores the dialog in the dialog field so callers can attach button listeners after it is
     * shown.
     */
    private void showTipDialog(String tip) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(tip)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // Taps outside the dialog do not close it; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 进入设置
     */
    public void enterSetting(View view) {
        // While recording, a dialog asks first, and confirming stops previews and runs
        // checkSDAndStopRec(3), which opens settings through stopRec and stopRecTap3. When not
        // recording and getWifiSsid() is nonzero, settings open at once; otherwise only a toast
        // shows.
        if (recBtnState) {
            showTipDialog(getString(R.string.settingTip));
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    // The confirm handler posts its work with runOnUiThread, so the HUD and
                    // players are changed on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            showProgress(getString(R.string.openSettingNow));
                            if (rtspPlayer.isPlaying()) {
                                rtspPlayer.stop();
                            }
                            if (httpPlayer.isStreaming()) {
                                httpPlayer.stopPlayback();
                            }
                            checkSDAndStopRec(3);
                        }
                    });
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        } else if (VLCApplication.getWifiSsid() != 0) {
            // The pending auto-return is cancelled so it cannot send mode commands while another
            // screen is in front.
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            Intent intent = new Intent(this, RecSetting.class);
            startActivity(intent);
            oneCome = 1;
        } else {
            Toast.makeText(this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 进入文件管理
     */
    public void enterFilesManager(View view) {
        // Same flow as enterSetting, but the confirmed stop uses type 4 and the target is
        // FilesManager.
        if (recBtnState) {
            showTipDialog(getString(R.string.filesManager));
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            showProgress(getString(R.string.filesManagerNow));
                            if (rtspPlayer.isPlaying()) {
                                rtspPlayer.stop();
                            }
                            if (httpPlayer.isStreaming()) {
                                httpPlayer.stopPlayback();
                            }
                            checkSDAndStopRec(4);
                        }
                    });
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        } else if (VLCApplication.getWifiSsid() != 0) {
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            Intent intent = new Intent(this, FilesManager.class);
            startActivity(intent);
            oneCome = 1;
        } else {
            Toast.makeText(this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fits the SurfaceView's layout size to the window while the buffer keeps the video's own
     * size. It runs from mHandler after each setSurfaceSize.
     */
    private void changeSurfaceSize() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        boolean isPortrait;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        // Swaps the decor sizes when they disagree with the reported orientation. For example,
        // 1920×1080 reported while in portrait becomes 1080×1920.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            int w = sw;
            sw = sh;
            sh = w;
        }
        // A window not yet laid out has zero width or height, and the resize is skipped.
        if (sw * sh == 0) {
            return;
        }
        double dw = sw, dh = sh;
        double ar, vw;
        // The sample aspect ratio widens or narrows the frame. With 1:1, ar is simply
        // width/height, for example 1280/720 ≈ 1.778.
        double density = (double) mSarNum / (double) mSarDen;
        if (density == 1.0) {
            vw = mVideoWidth;
            ar = (double) mVideoWidth / (double) mVideoHeight;
        } else {
            vw = mVideoWidth * density;
            ar = vw / mVideoHeight;
        }
        double dar = dw / dh;
        switch (mCurrentSize) {
            // Best fit keeps the whole frame visible. On a 1080×1920 portrait window, dar is
            // 0.5625 and is below 1.778, so dh = 1080/1.778 ≈ 607.5 and the view becomes 1080×607.
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // The buffer keeps the video's pixel size while the layout params below set the on-screen
        // size, so the view scales the frame.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = showRtsp.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        showRtsp.setLayoutParams(lp);
        showRtsp.invalidate();
    }

    /**
     * Hands the new surface to LibVLC so RTSP frames have somewhere to draw.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (rtspPlayer != null) {
            mSurfaceHolder = holder;
            rtspPlayer.attachSurface(holder.getSurface(), this);
        }
    }

    /**
     * Reattaches the changed surface. A positive width is also stored as the video size, which the
     * next changeSurfaceSize uses.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
        if (rtspPlayer != null) {
            rtspPlayer.attachSurface(holder.getSurface(), this);
        }
        if (width > 0) {
            mVideoHeight = height;
            mVideoWidth = width;
        }
    }

    /**
     * Detaches so LibVLC no longer draws into a surface that is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (rtspPlayer != null) {
            rtspPlayer.detachSurface();
        }
    }

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Last system UI visibility handled by init's listener; -1 forces the first callback to
     * resize.
     */
    private int mUiVisibility = -1;

    /**
     * Ignores any size with zero area. Otherwise it stores the size and aspect ratio and posts the
     * resize, so changeSurfaceSize runs on mHandler's thread.
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        if (width * height == 0) {
            return;
        }
        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(HANDLER_SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the LibVLC event code from the message bundle's "event" key and hides the loading
     * spinner for the two codes handled; every other event is ignored.
     */
    private Handler mVlcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null) {
                return;
            }
            int event = msg.getData().getInt("event");
            switch (event) {
                // 开始播放，隐藏加载进度
                case LibVLC.EVENT_PLAYING:
                    // Removing before sending leaves only one pending HANDLER_BUFFER_END, even
                    // when several playing events arrive close together.
                    mHandler.removeMessages(HANDLER_BUFFER_END);
                    mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
                    break;
                // 播放出错，隐藏加载进度
                case 266:
                    hideLoading();
                    break;
            }
        }
    };
    /**
     * Runs on the main thread and applies the spinner and surface-size requests posted by the
     * LibVLC callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BUFFER_END:
                    hideLoading();
                    break;
                case HANDLER_BUFFER_START:
                    showLoading();
                    break;
                case HANDLER_SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
            }
        }
    };

    /**
     * LibVLC callback with the decoded and visible sizes. Unlike the four-argument form, it does
     * not skip zero sizes; changeSurfaceSize still returns early when the window has zero area.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        // Removing the pending message first folds a burst of size changes into one
        // changeSurfaceSize call using the latest values.
        mHandler.removeMessages(HANDLER_SURFACE_SIZE);
        mHandler.sendEmptyMessage(HANDLER_SURFACE_SIZE);
    }
}
