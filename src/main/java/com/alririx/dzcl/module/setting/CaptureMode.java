/*
 * Capture-size choice for ChoiceSetting: three rows stored under "capture" as "0" to "2", default
 * "0", and sent as cmd 1002. Each value equals its row index, which is what goes out as par.
 */
package com.alririx.dzcl.module.setting;

import com.alririx.dzcl.R;

/**
 * 拍照尺寸设置
 */
public class CaptureMode extends ChoiceSetting {
    protected int titleId() {
        return R.string.captureMode;
    }

    protected String[] labels() {
        return new String[]{"12M", "10M", "8M"};
    }

    protected String[] values() {
        return new String[]{"0", "1", "2"};
    }

    protected String key() {
        return "capture";
    }

    protected String defaultValue() {
        return "0";
    }

    protected int cmd() {
        return 1002;
    }
}
