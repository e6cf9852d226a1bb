/*
 * Template screen for a setting with a single answer. Subclasses supply title, labels, stored
 * values, preference key, default and recorder command. init builds one clickable row per label
 * and ticks the row whose value equals the stored one, and a tap calls choose. labels and values
 * are parallel arrays, so values needs at least as many entries as labels.
 */
package com.alririx.dzcl.module.setting;

import android.view.View;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * 单项选择的设置界面：列出选项并标出已保存的一项；选中后发送给记录仪（par 为选项序号），
 * Status 为 0 时保存并关闭，否则提示失败，保存的值不变。
 */
public abstract class ChoiceSetting extends BaseActivity {
    private TextView settingTitle;
    private LinearLayout choices;

    protected abstract int titleId();

    protected abstract String[] labels();

    /** 每个选项保存到设置中的值 */
    protected abstract String[] values();

    protected abstract String key();

    protected abstract String defaultValue();

    protected abstract int cmd();

    @Override
    protected int setViewId() {
        return R.layout.setting_choice;
    }

    @Override
    protected void findView() {
        settingTitle = (TextView) findViewById(R.id.setting_title);
        choices = (LinearLayout) findViewById(R.id.choices);
    }

    @Override
    protected void init() {
        settingTitle.setText(titleId());
        // Read once when the rows are built; a stored value that matches none of values leaves
        // every row unticked.
        String stored = PreferenceUtil.getString(key(), defaultValue());
        String[] labels = labels();
        for (int i = 0; i < labels.length; i++) {
            TextView choice = (TextView) getLayoutInflater().inflate(R.layout.setting_choice_item, choices, false);
            // values() is built afresh for each row; a values array shorter than labels throws
            // here.
            choice.setText(values()[i].equals(stored) ? "✓ " + labels[i] : labels[i]);
            // Copied into a final local so each anonymous listener captures its own row's index.
            final int index = i;
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                }
            });
            choices.addView(choice);
        }
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
    }

    protected void choose(final int index) {
        // par is the row index, not the stored value. For example, VideoSegmentation's
        // three-minute row sends par=2 but stores "3".
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=" + cmd() + "&par=" + index,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s);
                        try {
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                // Committing only in the success branch keeps the saved preference
                                // in step with what the recorder accepted.
                                PreferenceUtil.commitString(key(), values()[index]);
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ChoiceSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ChoiceSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Timeout of 500000 ms with no retries, so a choice is sent once per tap.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    public void closeChoice(View view) {
        finish();
    }
}
