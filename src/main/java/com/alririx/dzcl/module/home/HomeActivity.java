package com.alririx.dzcl.module.home;

import android.content.Intent;
import android.view.View;

import com.alririx.dzcl.R;
import com.alririx.dzcl.base.BaseActivity;
import com.alririx.dzcl.module.recording.ui.RecVideoPlayer;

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

    public void openPhoto(View view) {//拍照
        openPlayer("photo");
    }

    private void openPlayer(String recOrPhoto) {
        Intent intent = new Intent(this, RecVideoPlayer.class);
        intent.putExtra("recOrPhoto", recOrPhoto);
        startActivity(intent);
    }
}
