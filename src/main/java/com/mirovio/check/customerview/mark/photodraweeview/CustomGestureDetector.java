/*
 * Wraps a ScaleGestureDetector and forwards each step's scale factor and focus point to the given
 * listener. The owner must pass every touch event to onTouchEvent.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 双指缩放检测，把每一步的缩放比例交给 OnGestureListener.onScale
 */
public class CustomGestureDetector {

    private final ScaleGestureDetector mDetector;

    public CustomGestureDetector(Context context, final OnGestureListener listener) {
        mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // A NaN or infinite factor is not passed on. Returning false lets the detector
                // keep accumulating the span change until a usable step arrives.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        // It always reports the event as consumed, whatever the detector did with it.
        return true;
    }
}
