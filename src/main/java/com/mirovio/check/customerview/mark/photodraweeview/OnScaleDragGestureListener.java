/*
 * Callback contract for scale, drag and fling gestures, plus an onScaleEnd call that
 * OnGestureListener does not have.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

/**
 * Callback for scale, drag and fling gestures.
 */
public interface OnScaleDragGestureListener {

    void onScale(float scaleFactor, float focusX, float focusY);

    void onScaleEnd();

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);
}
