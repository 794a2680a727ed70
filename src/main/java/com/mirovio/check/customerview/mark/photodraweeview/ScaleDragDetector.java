/*
 * Turns raw touch events into scale, drag and fling callbacks on an OnScaleDragGestureListener.
 * Each event first goes to a ScaleGestureDetector for pinch steps. The centroid of the fingers is
 * then computed and drives dragging: once the centroid moves past the touch slop, each move
 * reports its delta. On lift, a velocity at or above the minimum fling speed is reported, negated.
 * A VelocityTracker lives from ACTION_DOWN until up or cancel.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 缩放、拖动与惯性滑动检测
 * 拖动超过 touch slop 后回调 onDrag；抬起时速度足够则回调 onFling，速度取反（FlingRunnable 使用取反后的偏移坐标）
 */
public class ScaleDragDetector {

    private final ScaleGestureDetector mScaleDetector;
    private final OnScaleDragGestureListener mListener;
    /**
     * Touch slop and minimum fling velocity come from ViewConfiguration and are already scaled to
     * the device density.
     */
    private final float mTouchSlop;
    private final float mMinimumVelocity;

    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    /**
     * The centroid at the last reported drag step or finger-count change. Move deltas are measured
     * from it.
     */
    private float mLastTouchX, mLastTouchY;

    public ScaleDragDetector(Context context, OnScaleDragGestureListener listener) {
        mListener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mListener.onScaleEnd();
            }
        });
    }

    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event first, whatever the drag state.
        mScaleDetector.onTouchEvent(ev);

        // 多指时取各手指的平均位置，手指数变化时重新记录起点
        float x = 0, y = 0;
        int count = ev.getPointerCount();
        // On ACTION_POINTER_UP the lifting finger is left out. Example: fingers at x = 100 and
        // 200, and the second lifts, so the centroid becomes 100 rather than 150.
        int skip = (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) ? ev.getActionIndex() : -1;
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (i == skip) {
                continue;
            }
            x += ev.getX(i);
            y += ev.getY(i);
            n++;
        }
        if (n > 0) {
            x /= n;
            y /= n;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new tracker is obtained for each gesture and receives the down event as its
                // first sample.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mLastTouchX = x;
                mLastTouchY = y;
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Re-anchoring when a finger is added or lifted stops the centroid jump from being
                // reported as a drag.
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mIsDragging) {
                    // The slop test uses the straight-line distance. With slop 16, a move of (10,
                    // 12) gives about 15.6 and does not start a drag, while (10, 13) gives about
                    // 16.4 and does. The first reported delta includes that whole distance.
                    mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    mListener.onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Once a drag has started, its moves are fed to the tracker, so the fling
                    // velocity reflects drag motion.
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging && mVelocityTracker != null) {
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mVelocityTracker.addMovement(ev);
                    // Velocity is computed in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity();
                    float vY = mVelocityTracker.getYVelocity();
                    // A fling needs either axis, not their combined speed, to reach the minimum
                    // velocity.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                        // Both velocities are negated before being passed on, together with the
                        // final centroid.
                        mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
                    }
                }
                // Every gesture end clears the drag flag and recycles the tracker, so the next
                // ACTION_DOWN starts clean.
                mIsDragging = false;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
