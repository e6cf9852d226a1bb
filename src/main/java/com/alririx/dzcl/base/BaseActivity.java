/*
 * Gives each subclass screen one fixed creation order: apply the saved language to the resources,
 * inflate the layout from setViewId, then call findView, init, initEvents and loadData in that
 * order. Each step can therefore rely on the views and fields set by the steps before it.
 * applyLanguage is static so a caller can reapply it to any Resources after the language
 * preference changes.
 */
package com.alririx.dzcl.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.alririx.dzcl.common.utils.PreferenceUtil;

import java.util.Locale;

/**
 * 所有界面的基类：先设置布局，再依次 findView、init、initEvents、loadData。
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the chosen locale's strings.
        // PreferenceUtil.init must already have run, since the language is read through its static
        // field.
        applyLanguage(getResources());
        setContentView(setViewId());
        findView();
        init();
        initEvents();
        loadData();
    }

    /**
     * 按 language 设置切换资源的语言：english、chinese，其余为德语。
     */
    public static void applyLanguage(Resources resources) {
        Configuration config = resources.getConfiguration();
        // Falls back to "chinese" when nothing is saved; any stored value other than the two
        // tested here, such as "german", selects German.
        String lan = PreferenceUtil.getString("language", "chinese");
        if (lan.equals("english")) {
            config.locale = Locale.ENGLISH;
        } else if (lan.equals("chinese")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            config.locale = Locale.GERMAN;
        }
        // Writes the changed locale back into the given Resources, so strings looked up after this
        // call come from that locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    protected abstract int setViewId();

    protected abstract void findView();

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
