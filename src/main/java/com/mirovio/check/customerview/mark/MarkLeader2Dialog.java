/*
 * A DialogFragment that shows the dialog_mark_leader2 layout across the whole screen. Any tap on
 * the root view dismisses it. onCreateView removes the title and sets full screen, and onStart
 * stretches the window and clears its background.
 */
package com.mirovio.check.customerview.mark;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mirovio.check.R;

/**
 * 第二个向导（分数面板），全屏显示，点击任意位置关闭
 */
public class MarkLeader2Dialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested here, before the inflated view becomes the dialog
        // content, which is when window features must be set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.dialog_mark_leader2, container);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception, for example getDialog() returning null, is printed instead of crashing
        // onStart. The dialog then keeps its default size and background.
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            // The transparent background removes the default dialog frame, so only the layout's
            // own drawing is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
