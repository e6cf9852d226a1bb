/*
 * Home screen whose two entry points open RecVideoPlayer with the extra recOrPhoto set to "video"
 * or "photo". The photo path first queues cmd 3001 with par 0 to the recorder. It then opens the
 * player without waiting for the reply, so the mode switch and the new screen proceed side by
 * side. A non-zero Status, an unreadable reply or a network error only shows the switchModeFail
 * toast.
 */
package com.alririx.dzcl.module.home;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.alririx.dzcl.R;
import com.alririx.dzcl.base.BaseActivity;
import com.alririx.dzcl.common.utils.XmlToJson;
import com.alririx.dzcl.module.recording.ui.RecVideoPlayer;

import org.json.JSONException;
import org.videolan.libvlc.VLCApplication;

/**
 * 首页：进入录像或拍照的实时预览
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected int setViewId() {
        return R.layout.home;
    }

    @Override
    protected void findView() {
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
    }

    public void openVideo(View view) {//录像
        openPlayer("video");
    }

    /**
     * 拍照界面要求记录仪处于拍照模式（返回首页时它再切回视频模式），所以先切换模式。
     */
    public void openPhoto(View view) {//拍照
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // A reply without Function or Status throws JSONException and reaches
                            // the same toast as a non-zero Status such as 1.
                            if (XmlToJson.convertXml2Json(s).getJSONObject("Function").getInt("Status") == 0) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(HomeActivity.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HomeActivity.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Timeout of 500000 ms and no retries, so the mode command is sent at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
        // Called right after queuing, not from onResponse, so the player opens even when the
        // switch later fails.
        openPlayer("photo");
    }

    private void openPlayer(String recOrPhoto) {
        Intent intent = new Intent(this, RecVideoPlayer.class);
        intent.putExtra("recOrPhoto", recOrPhoto);
        startActivity(intent);
    }
}
