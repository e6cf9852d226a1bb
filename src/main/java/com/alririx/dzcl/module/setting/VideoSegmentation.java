/*
 * Segment-length choice stored under "subsection" as "0", "1", "3" or "5", default "3". It is sent
 * as cmd 2003 with the row index, so stored minutes and par differ for the three- and five-minute
 * rows.
 */
package com.alririx.dzcl.module.setting;

import com.alririx.dzcl.R;

/**
 * 录像分段设置
 */
public class VideoSegmentation extends ChoiceSetting {
    protected int titleId() {
        return R.string.videoSegmentation;
    }

    protected String[] labels() {
        return new String[]{getString(R.string.close), getString(R.string.oneMinutes), getString(R.string.threeMinutes), getString(R.string.fiveMinutes)};
    }

    protected String[] values() {
        return new String[]{"0", "1", "3", "5"};
    }

    protected String key() {
        return "subsection";
    }

    protected String defaultValue() {
        return "3";
    }

    protected int cmd() {
        return 2003;
    }
}
