/*
 * A title-less dialog whose whole content is an indeterminate ProgressBar on a transparent window
 * background.
 */
package com.mirovio.check.customerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Progress dialog of the network calls: a spinner on a clear background.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // A touch outside does not dismiss it, so it stays until the owner closes it. The back key
        // is left at the Dialog default.
        setCanceledOnTouchOutside(false);
    }
}
