/*
 * Picture-size choice stored under "picture" as "1080" or "720", default "1080", and sent as cmd
 * 2002 with par 0 for 1080 and 1 for 720.
 */
package com.alririx.dzcl.module.setting;

import com.alririx.dzcl.R;

/**
 * 图像尺寸设置
 */
public class PictureSetting extends ChoiceSetting {
    protected int titleId() {
        return R.string.pictureSize;
    }

    protected String[] labels() {
        return new String[]{"1920*1080p", "1280*720p"};
    }

    protected String[] values() {
        return new String[]{"1080", "720"};
    }

    protected String key() {
        return "picture";
    }

    protected String defaultValue() {
        return "1080";
    }

    protected int cmd() {
        return 2002;
    }
}
