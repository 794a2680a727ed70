package com.telnorel.teacher;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: Android's Toast.makeText takes a null text (ToastUtil sets the text afterwards); Robolectric's
 * shadow does not, so a null text is handed on as empty.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
