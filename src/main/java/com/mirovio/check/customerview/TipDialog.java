/*
 * A title-less dialog built in code: a white vertical layout holding a message TextView and an
 * orange "got it" text that dismisses the dialog. Callers create it with a theme and then fill the
 * message through setMessage.
 */
package com.mirovio.check.customerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：显示试卷偏好设置中的提示文字，点“知道了”关闭
 */
public class TipDialog extends Dialog {

    private TextView tv_message;

    public TipDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // Padding is 20dp, converted with the screen density, for example 40px at density 2. The
        // bottom padding is halved because the button adds its own bottom padding.
        int pad = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // The minimum width of 280dp keeps short messages from shrinking the dialog to the width
        // of the text.
        layout.setMinimumWidth((int) (280 * density));
        layout.setPadding(pad, pad, pad, pad / 2);

        tv_message = new TextView(context);
        tv_message.setTextColor(Color.parseColor("#333333"));
        tv_message.setTextSize(16);
        layout.addView(tv_message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tv_sure = new TextView(context);
        tv_sure.setText("知道了");
        tv_sure.setTextColor(Color.parseColor("#FF8800"));
        tv_sure.setTextSize(16);
        // The button text is aligned to the end edge, and its top padding of 20dp separates it
        // from the message.
        tv_sure.setGravity(Gravity.END);
        tv_sure.setPadding(0, pad, 0, pad / 2);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(tv_sure, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * Can be called before or after show, since tv_message is created in the constructor.
     */
    public void setMessage(String msg) {
        tv_message.setText(msg);
    }
}
