/*
 * Each device command is sent as a GET to VLCApplication.DVR_IP, and its XML reply is turned by
 * XmlToJson into JSON and read from its Function object. The handlers that send a command open a
 * KProgressHUD first, and every reply path of that request closes it again. Factory reset is a
 * chain: the reset request, then a one-second Timer, then closeHandler on the main thread, then
 * getDvrState, which rewrites every view and preference key from the device's status list. SD
 * formatting is also a chain of two requests, and the HUD stays up across both. Image size,
 * segment length, gravity, capture mode and language are changed on other screens started from
 * here.
 */
package com.alririx.dzcl.module.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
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
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Settings screen for the recorder at VLCApplication.DVR_IP. Each device change is a Volley GET
 * queued on VLCApplication.queue, and confirmed results are mirrored into PreferenceUtil, which
 * onResume reads to fill the views.
 */
public class RecSetting extends BaseActivity {
    /**
     * Its listener in setVoice sends the audio command to the device, and the failure paths flip
     * it back so it keeps showing the device's real state.
     */
    private ShSwitchView voiceSet;
    /**
     * Only stores the "automatic" preference in the app. Its listener sends no request to the
     * device.
     */
    private ShSwitchView automaticSwitchover;
    private TextView subsectionShow;
    private TextView gravityInductionShow;
    private TextView pictureShow;
    private Configuration config;         // Configuration对象
    private Resources resources;          // 获取Resources对象
    private DisplayMetrics dm;            // 取得窗口属性
    /**
     * Set only by the version reply when its Status is 0, together with dvr_version_number. On any
     * other reply both labels keep their layout text.
     */
    private TextView app_version_number;
    private TextView dvr_version_number;
    /**
     * Filled in getDvrVersionNumber before the request is queued, and read later inside that
     * request's reply callback.
     */
    private PackageInfo packageInfo;
    /**
     * Replaced by every showTipDialog call. restoreFactorySettings and formatSD attach their
     * button listeners to this field right after the call, so those two steps must stay in that
     * order.
     */
    private NormalDialog dialog;
    private String[] mStringBts;
    /**
     * Holds the most recent HUD created by showProgress. The reply callbacks dismiss whatever this
     * field holds when they run.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity, which
     * is the main thread. That lets the Timer thread in restoreFactorySettings start getDvrState,
     * and its view updates, on the UI thread. The message's what value is never read.
     */
    Handler closeHandler = new Handler(){//恢复出厂后读取设备状态
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getDvrState();
        }
    };
    @Override
    protected int setViewId() {
        return R.layout.daza_setting;//设置界面
    }

    @Override
    protected void findView() {
       voiceSet = (ShSwitchView) findViewById(R.id.voice_setting);//声音设置开关
       automaticSwitchover = (ShSwitchView) findViewById(R.id.automatic_switchover);//自动切换短序开关
       pictureShow = (TextView) findViewById(R.id.picture_show);//图像显示
       subsectionShow = (TextView) findViewById(R.id.subsection_show);//分段显示
       gravityInductionShow = (TextView) findViewById(R.id.gravity_induction_show);//重力感应
       app_version_number = (TextView) findViewById(R.id.app_version_number);//APP版本号**
       dvr_version_number = (TextView) findViewById(R.id.dvr_version_number);//DVR版本号**
    }

    @Override
    protected void init() {
        resources = getResources(); // 添加配置
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // The two button labels are confirm, then cancel. setOnBtnClickL gets its listeners in the
        // same order, so the first listener handles confirm.
        mStringBts = new String[2];
        mStringBts[0] = RecSetting.this.getString(R.string.queding);
        mStringBts[1] = RecSetting.this.getString(R.string.quxiao);
        //初始声音设置
        if(PreferenceUtil.getString("audio","on").equals("on")){
            voiceSet.setOn(true);
        }else{
            voiceSet.setOn(false);
        }
        //初始短序自动切换设置
        if(PreferenceUtil.getString("automatic","on").equals("on")){
            automaticSwitchover.setOn(true);
        }else{
            automaticSwitchover.setOn(false);
        }
        // Sends the version request. Its labels are filled later, when the reply arrives.
        getDvrVersionNumber();
    }

    /**
     * Looks up the app's own version first, then asks the device for its version string. Both
     * labels are written in the same success branch of the reply.
     */
    private void getDvrVersionNumber() {
        //获取APP版本号
        PackageManager manager = this.getPackageManager();
        try {
            packageInfo = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Leaves out ":80", which is the HTTP default port, so this request reaches the same port
        // as the other requests in this class.
        StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3012",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The code expects the converted reply to hold a "Function" object with an
                        // integer "Status". If either is missing, the getter throws JSONException,
                        // which the catch turns into the "no version" toast.
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            JSONObject jobj = json.getJSONObject("Function");
                            int status = jobj.getInt("Status");
                            // Status 0 counts as success. Any other value shows the same toast as
                            // a reply that cannot be parsed.
                            switch (status){
                                case 0:
                                    dvr_version_number.setText(jobj.getString("String"));//设置DVR版本号
                                    app_version_number.setText("Ver "+packageInfo.versionName);//设置APP版本号
                                    break;
                                default:
                                    Toast.makeText(RecSetting.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RecSetting.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // This runs on a network failure or a timeout, so the user gets the
                // connection-failed toast instead of the version toast.
                Toast.makeText(RecSetting.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        }) ;
        // Volley's DefaultRetryPolicy here means a 500000 ms (about 500 s) timeout and 0 retries.
        // A device that does not answer leaves the callback pending that long, and the same policy
        // is used for every request in this class.
        fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the shared queue, and Volley delivers its callbacks on the main
        // thread, so they can touch the views directly.
        VLCApplication.queue.add(fileRequest);
    }

    @Override
    protected void initEvents() {
        //设置声音
        setVoice();
        //设置自动切换短序开关
        modeSwitchover();
    }


    /**
     * The stored "on" or "off" is what init reads on the next start. getDvrState also forces it
     * back to "on" after a factory reset.
     */
    private void modeSwitchover() {
        automaticSwitchover.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn){
                    PreferenceUtil.commitString("automatic","on");
                }else{
                    PreferenceUtil.commitString("automatic","off");
                }
            }
        });
    }

    //提示框
    private void showTipDialog(String content) {
        // A new dialog is made on every call. The caller must add the button listeners to the
        // returned field, because no listener is set here.
        dialog = new NormalDialog(this);
        dialog.title(this.getString(R.string.tip))//
                .isTitleShow(true)//
                .cornerRadius(5)
                .content(content)//
                .contentGravity(Gravity.CENTER)//
                .btnTextSize(15.5f, 15.5f)//
                .widthScale(0.85f)//
                .btnText(mStringBts);
        dialog.show();
        // Taps outside the dialog do not close it, so only the confirm or cancel button can close
        // it.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showProgress(String content) {
        // Each call makes a new HUD and replaces the field. A reply callback that runs later
        // dismisses the HUD that is current at that time.
        kProgressHUD = KProgressHUD.create(this);
        // Because it is cancellable, the user can close the HUD. Nothing here cancels the queued
        // request when that happens, so its callback still runs and toasts later.
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(content)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    //声音设置
    private void setVoice() {
        // Changing the switch sends the audio command at once: par=1 when it is turned on, par=0
        // when it is turned off. The preference changes only after the device confirms.
        voiceSet.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn){
                    showProgress(RecSetting.this.getString(R.string.vioceNowOpen));
                    // The HUD opened here is closed on every path below: success, a Status other
                    // than 0, a parse error and a network error.
                    StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=1",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    JSONObject json = XmlToJson.convertXml2Json(s.toString());
                                    try {
                                        JSONObject jobj = json.getJSONObject("Function");
                                        int status = jobj.getInt("Status");
                                        switch (status){
                                            // The switch already shows "on", so success only
                                            // stores the preference and shows a toast.
                                            case 0:
                                                kProgressHUD.dismiss();
                                                PreferenceUtil.commitString("audio","on");
                                                Toast.makeText(RecSetting.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                                break;
                                            default:
                                                // The device refused, so the switch is set back to
                                                // off. The "audio" preference keeps its old value.
                                                voiceSet.setOn(false);
                                                kProgressHUD.dismiss();
                                                Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A reply that cannot be parsed counts as a failure, the
                                        // same as a refusal.
                                        voiceSet.setOn(false);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A network failure or a timeout also reverts the switch, so the view
                            // never keeps a state the device did not confirm.
                            voiceSet.setOn(false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    }) ;
                    fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(fileRequest);
                }else{
                    showProgress(RecSetting.this.getString(R.string.vioceNowClose));
                    // Mirrors the "on" branch: success writes "off", and every failure puts the
                    // switch back on.
                    StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=0",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    JSONObject json = XmlToJson.convertXml2Json(s.toString());
                                    try {
                                        JSONObject jobj = json.getJSONObject("Function");
                                        int status = jobj.getInt("Status");
                                        switch (status){
                                            case 0:
                                                kProgressHUD.dismiss();
                                                Toast.makeText(RecSetting.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                                // Written only after the device reports Status 0, so
                                                // init reads the confirmed state on the next start.
                                                PreferenceUtil.commitString("audio","off");
                                                break;
                                            default:
                                                voiceSet.setOn(true);
                                                kProgressHUD.dismiss();
                                                Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        voiceSet.setOn(true);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            voiceSet.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    }) ;
                    fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(fileRequest);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears this flag each time the screen comes back to the foreground.
        PreferenceUtil.commitBoolean("isRecVideoPlayer",false);
        //初始图像尺寸显示
        if(PreferenceUtil.getString("picture","1080").equals("1080")){
            pictureShow.setText("1920*1080p");
        }else{
            pictureShow.setText("1280*720p");
        }
        //初始分段设置
        switch (PreferenceUtil.getString("subsection","3")){
            case "0":subsectionShow.setText(R.string.close);break;
            case "1":subsectionShow.setText(R.string.oneMinutes);break;
            case "3":subsectionShow.setText(R.string.threeMinutes);break;
            case "5":subsectionShow.setText(R.string.fiveMinutes);break;
        }
        //初始重力感应显示
        switch (PreferenceUtil.getString("gravity","mid")){
            case "close":gravityInductionShow.setText(R.string.close);break;
            case "low":gravityInductionShow.setText(R.string.dilinmin);break;
            case "mid":gravityInductionShow.setText(R.string.zhonglinmin);break;
            case "gao":gravityInductionShow.setText(R.string.gaolinmin);break;
        }
    }
    //关闭设置
    public void colseSetting(View view) {
        // Takes a View so it has the signature an android:onClick handler needs.
        finish();
    }
    //恢复出厂设置后读取设备状态
    private void getDvrState() {
        // Called only from closeHandler after a successful reset. It is the one place that reads
        // the device's state and rewrites both the views and the preferences.
        StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80?custom=1&cmd=3014", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                JSONObject jobj = null;
                try {
                    jobj = json.getJSONObject("Function");
                    // Here "Status" is read as an array of values. The positions used below are 2
                    // for resolution, 3 for segment length, 7 for audio and 11 for gravity.
                    JSONArray jarray = jobj.getJSONArray("Status");
                    // The device's codes 0–3 are stored as the minute strings that onResume
                    // matches. For example, a device value of 2 becomes "3" and shows the
                    // three-minute label. A value outside 0–3 changes neither the view nor the
                    // preference.
                    switch (jarray.getInt(3)){
                        case 0://关闭
                            subsectionShow.setText(R.string.close);
                            PreferenceUtil.commitString("subsection","0");
                            break;
                        case 1://1分钟
                            subsectionShow.setText(R.string.oneMinutes);
                            PreferenceUtil.commitString("subsection","1");
                            break;
                        case 2://3分钟
                            subsectionShow.setText(R.string.threeMinutes);
                            PreferenceUtil.commitString("subsection","3");
                            break;
                        case 3://5分钟
                            subsectionShow.setText(R.string.fiveMinutes);
                            PreferenceUtil.commitString("subsection","5");
                            break;
                    }
                    // The sensitivity codes 0–3 become "close", "low", "mid" and "gao". If the
                    // array is shorter than 12 entries, getInt throws after the segment setting
                    // was already written, and the reset is then reported as failed.
                    switch (jarray.getInt(11)){
                        case 0://关闭
                            gravityInductionShow.setText(R.string.close);
                            PreferenceUtil.commitString("gravity","close");
                            break;
                        case 1://低灵敏
                            gravityInductionShow.setText(R.string.dilinmin);
                            PreferenceUtil.commitString("gravity","low");
                            break;
                        case 2://中灵敏
                            gravityInductionShow.setText(R.string.zhonglinmin);
                            PreferenceUtil.commitString("gravity","mid");
                            break;
                        case 3://高灵敏
                            gravityInductionShow.setText(R.string.gaolinmin);
                            PreferenceUtil.commitString("gravity","gao");
                            break;
                    }
                    // Only the value 1 stores "720". Every other value, 0 included, stores "1080".
                    int resolution = jarray.getInt(2);
                        if (resolution == 1) {
                            pictureShow.setText("1280*720p");
                            PreferenceUtil.commitString("picture","720");
                        } else {
                            pictureShow.setText("1920*1080p");
                            PreferenceUtil.commitString("picture","1080");
                        }
                    // Only 1 means on. Setting the switch here updates the view to match the
                    // device after the reset.
                    int audio = jarray.getInt(7);
                        if (audio == 1) {
                            voiceSet.setOn(true);
                            PreferenceUtil.commitString("audio","on");
                        } else {
                            voiceSet.setOn(false);
                            PreferenceUtil.commitString("audio","off");
                        }
                       //车机短序视频自动循环与关闭
                            PreferenceUtil.commitString("automatic","on");
                            // This is not taken from the reply: after every successful reset, the
                            // app's own automatic-switch setting goes back to on.
                            automaticSwitchover.setOn(true);
                    // Closes the HUD opened in restoreFactorySettings, which stayed up through the
                    // reset request and the one-second delay.
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // Values already written before the exception are kept, but the user still
                    // sees the reset-failed toast.
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
            }
        });
        fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(fileRequest);
    }
    /**
     * On confirm, sends the reset command. Only a Status of 0 starts the delayed state read, and
     * every other outcome closes the HUD and shows the failure toast.
     */
    public void restoreFactorySettings(View view) {//恢复出厂设置
        showTipDialog(getString(R.string.factoryReset));
        dialog.setOnBtnClickL(
                new OnBtnClickL() {//左侧确定选项按钮触发事件
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // This HUD stays up until getDvrState or one of the failure paths closes
                        // it.
                        showProgress(RecSetting.this.getString(R.string.factoryResetNow));
                        StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3011", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                                JSONObject jobj = null;
                                try {
                                    jobj = json.getJSONObject("Function");
                                    int status = jobj.getInt("Status");
                                    if(status == 0){
                                        // The delay gives the device a second after confirming the
                                        // reset before its state is read. The Timer runs on its
                                        // own thread, so it hands off to closeHandler instead of
                                        // touching the views itself.
                                        final Timer closeTimer = new Timer();//延迟1秒后读取恢复后的设备状态
                                        closeTimer.schedule(new TimerTask() {
                                            public void run() {
                                                closeHandler.sendEmptyMessage(1);
                                                // Cancelling after the single run ends the Timer's
                                                // background thread.
                                                closeTimer.cancel();
                                            }
                                        }, 1000);
                                    }else{
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                            }
                        }) ;
                        fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        VLCApplication.queue.add(fileRequest);
                    }
                },
                new OnBtnClickL() {//右侧取消选项按钮触发事件
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }
        );
    }
    /**
     * The change is made on PictureSetting. When the user comes back, onResume shows the stored
     * "picture" value.
     */
    public void setPicture(View view) {//图像尺寸设置
        Intent intent = new Intent(RecSetting.this, PictureSetting.class);
        startActivity(intent);
    }

    /**
     * The segment length is shown from the "subsection" key in onResume when this screen returns.
     */
    public void setSubsection(View view) {//分段设置
        Intent intent = new Intent(RecSetting.this, VideoSegmentation.class);
        startActivity(intent);
    }

    /**
     * The gravity label is shown from the "gravity" key in onResume when this screen returns.
     */
    public void gravitySetting(View view) {//重力感应设置
        Intent intent = new Intent(RecSetting.this, GravityInduction.class);
        startActivity(intent);
    }

    /**
     * A two-step chain: the first request must answer with Value 1 before formatNow sends the
     * format command. The HUD opened here is closed by whichever step ends the chain.
     */
    public void formatSD(View view) {//格式化SD卡
        showTipDialog(getString(R.string.formatSDCard));
        dialog.setOnBtnClickL(
                new OnBtnClickL() {//左侧确定选项按钮触发事件
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        showProgress(RecSetting.this.getString(R.string.formatSDCardNow));

                        StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3024", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                                JSONObject jobj = null;
                                try {
                                    jobj = json.getJSONObject("Function");
                                    // This step reads "Value" rather than "Status", and it goes on
                                    // only when that value is 1.
                                    int status = jobj.getInt("Value");
                                    if(status == 1){
                                        // The HUD is not closed here. formatNow closes it on each
                                        // of its own outcomes.
                                        formatNow();
                                    }else{
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                            }
                        }) ;
                        fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        VLCApplication.queue.add(fileRequest);
                    }
                },
                new OnBtnClickL() {//右侧取消选项按钮触发事件
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Sends the format command with par=1. Status 0 is reported as success, and anything else,
     * including a parse or network error, as failure.
     */
    private void formatNow() {
        StringRequest fileRequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3010&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                JSONObject jobj = null;
                try {
                    jobj = json.getJSONObject("Function");
                    int status = jobj.getInt("Status");
                    if(status == 0){
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardSuccess, Toast.LENGTH_SHORT).show();
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
            }
        }) ;
        fileRequest.setRetryPolicy(new DefaultRetryPolicy( 500000 ,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(fileRequest);
    }

    /**
     * Opens the CaptureMode screen. Nothing on this screen shows the capture mode.
     */
    public void setCaptureMode(View view) {//拍照模式设置
        Intent intent = new Intent(RecSetting.this, CaptureMode.class);
        startActivity(intent);
    }

    /**
     * Opens the LanguageSettings screen. Nothing on this screen shows the language.
     */
    public void setLanguage(View view) {//语言设置
        Intent intent = new Intent(RecSetting.this, LanguageSettings.class);
        startActivity(intent);
    }

    /**
     * Left empty: the views are filled by init, onResume, getDvrVersionNumber and getDvrState.
     */
    @Override
    protected void loadData() {

    }

}
