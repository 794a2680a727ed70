/*
 * A TextView that can paint a filled translucent red circle behind its text. setShowBg switches it
 * and redraws.
 */
package com.mirovio.check.customerview.mark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * 可在文字后面绘制浅红色圆形背景的TextView（当前题的分数）
 */
public class CircleBgTextView extends TextView {

    private boolean showBg;
    private Paint bgPaint;

    public CircleBgTextView(Context context) {
        super(context);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.parseColor("#24FF0000"));
        bgPaint.setStyle(Paint.Style.FILL);
    }

    public void setShowBg(boolean showBg) {
        this.showBg = showBg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showBg) {
            // The circle is painted before super.onDraw, so the text lies on top. Its radius is
            // half the shorter side, so it touches the nearer edges and stays centred.
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth(), getHeight()) * 0.5f, bgPaint);
        }
        super.onDraw(canvas);
    }
}
