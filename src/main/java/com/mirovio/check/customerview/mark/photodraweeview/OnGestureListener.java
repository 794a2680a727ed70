/*
 * Callback contract for drag, fling and scale gestures, carrying movement deltas, fling velocities
 * and scale focus points.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

/**
 * PhotoDraweeView的拖动监听接口
 *
 */
public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
