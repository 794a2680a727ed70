/*
 * Extends the library's image view with three additions. setImage(ImageSource) records the shown
 * URI in a public field before passing on the wrapped source. A gesture detector fed from
 * onTouchEvent reports confirmed single taps. The state listener is adapted so that each scale or
 * center change also carries the view position of the image's top-left corner. The local listener
 * is kept in a field, and the library gets an adapter that reads that field, so passing null
 * clears both.
 */
package com.mirovio.check.customerview.mark.subscaleview;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 大图显示控件：图片的分块解码、缩放和拖动由 subsampling-scale-image-view 库完成，
 * 这里补充当前图片的 uri、单击回调，以及带图片原点（图片左上角在 View 中的位置）的状态回调
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    //当前显示图片的uri
    public Uri uri;

    private OnStateChangedListener onStateChangedListener;
    private GestureDetector tapDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The detector only observes. onTouchEvent ignores its result, so taps never stop the
        // library's own zoom and pan handling.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onStateChangedListener != null) {
                    onStateChangedListener.onSingleTapConfirmed(e);
                }
                return true;
            }
        });
    }

    public void setImage(ImageSource imageSource) {
        uri = imageSource.getUri();
        setImage(imageSource.getSource());
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
        // A null listener also clears the library's listener, so no adapter is left calling back.
        setOnStateChangedListener(listener == null ? null
                : new com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                // sourceToViewCoord(0, 0) maps the image's top-left source pixel to view
                // coordinates. When it yields null, the callback is skipped rather than being
                // passed a null origin.
                PointF imageOrigin = sourceToViewCoord(0, 0);
                if (onStateChangedListener != null && imageOrigin != null) {
                    onStateChangedListener.onScaleChanged(newScale, imageOrigin, origin);
                }
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                PointF imageOrigin = sourceToViewCoord(0, 0);
                if (onStateChangedListener != null && imageOrigin != null) {
                    onStateChangedListener.onCenterChanged(newCenter, imageOrigin, origin);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first. The library then handles the event and decides
        // the return value.
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * 缩放、移动与单击的回调；origin 为图片左上角在 View 中的坐标
     */
    public interface OnStateChangedListener {

        void onScaleChanged(float newScale, PointF origin, int originEvent);

        void onCenterChanged(PointF newCenter, PointF origin, int originEvent);

        void onSingleTapConfirmed(MotionEvent event);
    }
}
