/*
 * Contract of a zoomable image controller: minimum, medium and maximum scale levels, the current
 * scale, and setScale with an optional focal point and animation. It also covers listener setters
 * for taps, long clicks and scale changes, and update for sizes.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.view.GestureDetector;
import android.view.View;

/**
 * 缩放控制接口，Attacher 与 PhotoDraweeView 共同实现
 */
public interface IAttacher {

    float getMinimumScale();

    float getMediumScale();

    float getMaximumScale();

    float getScale();

    void setScale(float scale);

    void setScale(float scale, float focalX, float focalY, boolean animate);

    void setOrientation(int orientation);

    void setZoomTransitionDuration(long milliseconds);

    void setAllowParentInterceptOnEdge(boolean allow);

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener);

    void setOnScaleChangeListener(OnScaleChangeListener listener);

    void setOnLongClickListener(View.OnLongClickListener listener);

    void setOnPhotoTapListener(OnPhotoTapListener listener);

    void setOnViewTapListener(OnViewTapListener listener);

    /**
     * These two getters let DefaultOnDoubleTapListener route single taps to whichever listener has
     * been set.
     */
    OnPhotoTapListener getOnPhotoTapListener();

    OnViewTapListener getOnViewTapListener();

    void update(int width, int height, float initScale, int imageInfoWidth, int imageInfoHeight, int originalWidth, int originalHeight);
}
