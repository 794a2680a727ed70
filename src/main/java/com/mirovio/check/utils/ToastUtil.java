/*
 * Shows a short toast with the given text through the application context.
 */
package com.mirovio.check.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void toast(Context context, String toast) {

        Toast lToast = Toast.makeText(context.getApplicationContext(), null, Toast.LENGTH_SHORT);
        lToast.setText(toast);
        lToast.show();
    }
}
