/*
 * Tap handling for an Attacher. A single tap is routed to the photo or view tap listener according
 * to whether it falls inside the displayed image rectangle. A double tap steps the scale through
 * the attacher's medium, maximum and minimum levels, zooming animated around the tap point.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 默认的单击/双击处理：单击图片内回调 onPhotoTap（View 坐标），图片外回调 onViewTap；
 * 双击按 最小 -> 中等 -> 最大 依次缩放
 */
public class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    private Attacher mAttacher;

    public DefaultOnDoubleTapListener(Attacher attacher) {
        mAttacher = attacher;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        View view = mAttacher.getDraweeView();
        if (view == null) {
            // Without an attached view there is nothing to report, so the tap is left unconsumed.
            return false;
        }
        float x = e.getX(), y = e.getY();
        RectF displayRect = mAttacher.getDisplayRect();
        if (displayRect != null && displayRect.contains(x, y) && mAttacher.getOnPhotoTapListener() != null) {
            // x and y are the raw view coordinates of the event, not positions relative to the
            // image.
            mAttacher.getOnPhotoTapListener().onPhotoTap(view, x, y);
            return true;
        }
        // If there is a photo listener and the tap is outside the image, or there is no photo
        // listener, the tap goes to the view listener when one is set.
        if (mAttacher.getOnViewTapListener() != null) {
            mAttacher.getOnViewTapListener().onViewTap(view, x, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float scale = mAttacher.getScale();
        float x = e.getX(), y = e.getY();
        // 动画结束时的比例带有浮点误差，按 1% 的容差比较
        if (scale < mAttacher.getMediumScale() * 0.99f) {
            mAttacher.setScale(mAttacher.getMediumScale(), x, y, true);
        } else if (scale < mAttacher.getMaximumScale() * 0.99f) {
            mAttacher.setScale(mAttacher.getMaximumScale(), x, y, true);
        } else {
            mAttacher.setScale(mAttacher.getMinimumScale(), x, y, true);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
