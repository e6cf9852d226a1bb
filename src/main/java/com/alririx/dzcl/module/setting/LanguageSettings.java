/*
 * Language choice whose stored values "chinese", "english" and "german" are the strings
 * applyLanguage reads. choose skips the recorder request, so cmd is never used. Instead it commits
 * the value, reapplies the locale to the application's and this activity's resources, and closes.
 */
package com.alririx.dzcl.module.setting;

import com.alririx.dzcl.R;
import com.alririx.dzcl.common.utils.PreferenceUtil;

/**
 * 语言设置：只保存在手机上，不发送给记录仪
 */
public class LanguageSettings extends ChoiceSetting {
    protected int titleId() {
        return R.string.languageSetting;
    }

    protected String[] labels() {
        return new String[]{"中文", "English", "Deutsch"};
    }

    protected String[] values() {
        return new String[]{"chinese", "english", "german"};
    }

    protected String key() {
        return "language";
    }

    protected String defaultValue() {
        return "chinese";
    }

    protected int cmd() {
        return 0;
    }

    @Override
    protected void choose(int index) {
        PreferenceUtil.commitString(key(), values()[index]);
        // Both are updated because the application context and the activity can hold separate
        // Resources objects; screens created later apply the language again in their own onCreate.
        applyLanguage(getApplicationContext().getResources());
        applyLanguage(getResources());
        finish();
    }
}
