package com.mirovio.check.customerview.mark.photodraweeview;

/**
 * A callback to be invoked when the scale of the Photo changes.
 */
public interface OnScaleChangeListener {

    /**
     * A callback to receive the scale change and its focus point.
     */
    void onScaleChange(float scale, float focusX, float focusY);

}
