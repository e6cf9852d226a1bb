// Stand-in for the FlycoDialog library (not served by a registry): a dialog with a title, a
// content text and two buttons labelled by btnText, the left one calling the first listener.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {
    private final TextView title, content;
    private final Button left, right;

    public NormalDialog(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(30, 30, 30, 30);
        title = new TextView(context);
        content = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        left = new Button(context);
        right = new Button(context);
        buttons.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(title);
        box.addView(content);
        box.addView(buttons);
        setContentView(box);
    }

    public NormalDialog title(String text) {
        title.setText(text);
        return this;
    }

    public NormalDialog isTitleShow(boolean show) {
        title.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The radius is ignored here and the corners stay default, unlike FlycoDialog, which rounds
     * the dialog's background.
     */
    public NormalDialog cornerRadius(float radius) {
        return this;
    }

    public NormalDialog content(String text) {
        content.setText(text);
        return this;
    }

    public NormalDialog contentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public NormalDialog btnTextSize(float leftSize, float rightSize) {
        left.setTextSize(TypedValue.COMPLEX_UNIT_SP, leftSize);
        right.setTextSize(TypedValue.COMPLEX_UNIT_SP, rightSize);
        return this;
    }

    /**
     * The scale is ignored here, unlike FlycoDialog, which sizes the dialog to this fraction of
     * screen width.
     */
    public NormalDialog widthScale(float scale) {
        return this;
    }

    public NormalDialog btnText(String... texts) {
        left.setText(texts[0]);
        right.setText(texts[1]);
        return this;
    }

    public void setOnBtnClickL(final OnBtnClickL... listeners) {
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listeners[0].onBtnClick();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listeners[1].onBtnClick();
            }
        });
    }
}
