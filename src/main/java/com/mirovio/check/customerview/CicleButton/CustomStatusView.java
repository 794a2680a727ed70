/*
 * Draws a white round-capped stroke that is either a spinning arc or a circle that closes and then
 * a tick. loadLoading and loadSuccess each cancel any running animation, switch state and start a
 * ValueAnimator. That animator writes startAngle or successProgress and calls invalidate, and
 * onDraw reads those fields. A listener set through setSubmitAnimListener is attached only to
 * success animations started after it is set.
 */
package com.mirovio.check.customerview.CicleButton;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 提交按钮上的状态控件：loadLoading() 显示转圈，loadSuccess() 画圆再画对勾，
 * 成功动画结束时回调 setSubmitAnimListener 设置的监听
 */
public class CustomStatusView extends View {

    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_SUCCESS = 2;

    /**
     * Selects what onDraw paints. In STATE_NONE nothing is drawn.
     */
    private int state = STATE_NONE;
    private Paint paint;
    private RectF rect = new RectF();
    private Path tickPath = new Path();
    private Path tickDst = new Path();

    // 转圈时圆弧起始角度
    private float startAngle;
    // 成功动画进度 0-1：前半段画圆，后半段画对勾
    private float successProgress;

    private ValueAnimator loadingAnimator;
    private ValueAnimator successAnimator;
    private Animator.AnimatorListener submitAnimListener;

    public CustomStatusView(Context context) {
        this(context, null);
    }

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3dp, for example 6px on a density-2 screen. onDraw also uses it as the
        // inset of the circle.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setSubmitAnimListener(Animator.AnimatorListener listener) {
        this.submitAnimListener = listener;
    }

    public void loadLoading() {
        // The loading animator runs from 0 to 360 over 800 ms with linear timing and repeats
        // forever. The 100-degree arc therefore turns once every 0.8 s until it is cancelled.
        cancelAnimators();
        state = STATE_LOADING;
        loadingAnimator = ValueAnimator.ofFloat(0, 360);
        loadingAnimator.setDuration(800);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        loadingAnimator.start();
    }

    public void loadSuccess() {
        cancelAnimators();
        state = STATE_SUCCESS;
        // successProgress is reset before the animator starts, so a replay begins from an empty
        // circle rather than the last frame.
        successProgress = 0;
        successAnimator = ValueAnimator.ofFloat(0, 1);
        successAnimator.setDuration(600);
        successAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                successProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The listener is attached here, not in setSubmitAnimListener, so it must be set before
        // loadSuccess to hear this run's end.
        if (submitAnimListener != null) {
            successAnimator.addListener(submitAnimListener);
        }
        successAnimator.start();
    }

    private void cancelAnimators() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        if (successAnimator != null) {
            // Listeners are removed before cancel. ValueAnimator.cancel would otherwise deliver
            // cancel and end callbacks to submitAnimListener for an interrupted success run.
            successAnimator.removeAllListeners();
            successAnimator.cancel();
            successAnimator = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // 隐藏时停止转圈
        if (visibility != VISIBLE && loadingAnimator != null) {
            // The animator is only cancelled here, and state stays LOADING. Calling loadLoading
            // again starts a fresh one.
            loadingAnimator.cancel();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float strokeWidth = paint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side minus one stroke width, so the stroke stays inside
        // the view. For a 100x80 view with a 6px stroke, r = 40 - 6 = 34. Very small views give r
        // <= 0 and draw nothing.
        float r = size / 2f - strokeWidth;
        if (r <= 0) return;
        rect.set(cx - r, cy - r, cx + r, cy + r);
        if (state == STATE_LOADING) {
            canvas.drawArc(rect, startAngle, 100, false, paint);
        } else if (state == STATE_SUCCESS) {
            // The circle grows from the top (-90 degrees) over the first half of the progress. At
            // p = 0.25 the sweep is 360 * 0.5 = 180 degrees, and from p = 0.5 onward it is the
            // full circle.
            canvas.drawArc(rect, -90, 360 * Math.min(1f, successProgress * 2), false, paint);
            if (successProgress > 0.5f) {
                tickPath.reset();
                tickPath.moveTo(cx - r * 0.5f, cy);
                tickPath.lineTo(cx - r * 0.1f, cy + r * 0.4f);
                tickPath.lineTo(cx + r * 0.5f, cy - r * 0.35f);
                PathMeasure measure = new PathMeasure(tickPath, false);
                tickDst.reset();
                // The tick is drawn in proportion over the second half. At p = 0.75 the segment
                // covers (0.75 - 0.5) * 2 = half of the measured tick length, and at p = 1 it
                // covers all of it.
                measure.getSegment(0, measure.getLength() * (successProgress - 0.5f) * 2, tickDst, true);
                canvas.drawPath(tickDst, paint);
            }
        }
    }
}
