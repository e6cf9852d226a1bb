/*
 * Gravity-sensor sensitivity choice: four rows from off to high, stored under "gravity" as
 * "close", "low", "mid" and "gao", default "mid". The choice is sent as cmd 2011 with par 0 to 3
 * in that order.
 */
package com.alririx.dzcl.module.setting;

import com.alririx.dzcl.R;

/**
 * 重力感应灵敏度设置
 */
public class GravityInduction extends ChoiceSetting {
    protected int titleId() {
        return R.string.gravityInduction;
    }

    protected String[] labels() {
        return new String[]{getString(R.string.close), getString(R.string.dilinmin), getString(R.string.zhonglinmin), getString(R.string.gaolinmin)};
    }

    protected String[] values() {
        return new String[]{"close", "low", "mid", "gao"};
    }

    protected String key() {
        return "gravity";
    }

    protected String defaultValue() {
        return "mid";
    }

    protected int cmd() {
        return 2011;
    }
}
