/*
 * Shows a full-screen, transparent guide overlay whose guide image can be shifted right by a
 * caller-given margin, and a tap anywhere closes it. When setShowLeader2 enabled it, the tap also
 * shows MarkLeader2Dialog, but only if the stored MySPUtils flag says it has not yet been shown,
 * setting that flag first. Both settings are saved with the fragment state, so a recreated dialog
 * behaves the same.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirovio.check.R;
import com.mirovio.check.utils.MySPUtils;

public class MarkLeaderDialog extends DialogFragment {

    private boolean showLeader2;    // 是否显示第二个向导

    private int leftMargin = 0;     // 图标额外的左边距

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog made again by the system takes back the settings saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showLeader2 = savedInstanceState.getBoolean("showLeader2");
            leftMargin = savedInstanceState.getInt("leftMargin");
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.dialog_mark_leader, container);

        ImageView ivLeader = view.findViewById(R.id.iv_leader);
        // Only a positive value is added to the layout's margin; zero or negative keeps the layout
        // position.
        if (leftMargin > 0) {
            ((RelativeLayout.LayoutParams)ivLeader.getLayoutParams()).leftMargin += leftMargin;
            ivLeader.requestLayout();
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (showLeader2) {
                    MySPUtils spUtils = new MySPUtils(v.getContext());
                    if (!spUtils.getIsMarkLeader2()) {  // 尚未显示过,弹出引导提示框2
                        // The flag is stored before the second dialog is shown, so later taps skip
                        // it.
                        spUtils.setIsMarkLeader2(true);

                        MarkLeader2Dialog markLeader2Dialog = new MarkLeader2Dialog();
                        // Shown through the same fragment manager right after this dialog is
                        // dismissed.
                        markLeader2Dialog.show(getFragmentManager(), "markLeaderDialog2");
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreateView.
        outState.putBoolean("showLeader2", showLeader2);
        outState.putInt("leftMargin", leftMargin);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Full-size transparent window so the guide layout covers the screen; any exception is
            // only printed.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra pixels added to the guide image's left margin; takes effect only if set before the
     * view is created.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setShowLeader2(boolean showLeader2) {
        this.showLeader2 = showLeader2;
    }
}
