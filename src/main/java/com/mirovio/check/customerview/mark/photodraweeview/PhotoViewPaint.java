/*
 * Shows a red, round-capped stroke over an image and can turn that stroke into a bitmap cropped to
 * its bounds. start stores a source path and an image matrix, clears the visible path and shows
 * the view. doInvalidate then copies the path through the matrix into drawPath and redraws, so
 * start must be called before it. sure crops drawPath into a bitmap and calls stop, which hides
 * the view and clears drawPath.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class PhotoViewPaint extends View {

    private Paint linePaint;

    private Path path;

    private Path drawPath;

    private float strokeWidth;

    private Matrix imageMatrix;

    public PhotoViewPaint(Context context) {
        super(context);
        init(context);
    }

    public PhotoViewPaint(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoViewPaint(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        // The stroke is two density-independent pixels wide: at density 3.0 it is 6px. sure also
        // uses this value as the padding around the crop.
        strokeWidth = context.getResources().getDisplayMetrics().density * 2;
        linePaint.setStrokeWidth(strokeWidth);
        drawPath = new Path();
    }

    public void doInvalidate(){
        if(getVisibility() == VISIBLE) {
            drawPath.reset();
            // drawPath is rebuilt on each call from the source path mapped through imageMatrix, so
            // it is in view coordinates while the caller's path is left as it was.
            drawPath.addPath(path, imageMatrix);
            invalidate();
        }
    }

    public Bitmap sure() {
        try {
            if (getVisibility() != VISIBLE) {
                return null;
            }
            RectF r = new RectF();
            drawPath.computeBounds(r, true);
            Matrix matrix = new Matrix();
            // Moves the path so its bounds start at (strokeWidth, strokeWidth), leaving a margin
            // of one stroke width on every side. With bounds at left 100, top 50, size 200x80 and
            // stroke 6, the shift is (-94, -44). The bitmap is then 212x92, because 212.5 is
            // truncated to 212.
            matrix.setTranslate(-r.left + strokeWidth, -r.top + strokeWidth);
            drawPath.transform(matrix);
            int width = 0;
            try {
                width = (int) (r.width() + strokeWidth * 2 + 0.5);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            int height = 0;
            try {
                height = (int) (r.height() + strokeWidth * 2 + 0.5);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawPath(drawPath, linePaint);
                // drawPath was shifted in place above, so it is cleared and the view hidden once
                // the bitmap exists. If createBitmap throws, this step is skipped and the view
                // stays visible.
                stop();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public void start(Path path, Matrix imageMatrix) {
        this.path = path;
        this.imageMatrix = imageMatrix;
        // Cleared so that nothing shows until doInvalidate maps the new path.
        drawPath.reset();
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }


    public void stop(){
        // drawPath is cleared only when the view changes to GONE; calling stop on a view that is
        // already gone does nothing.
        if(getVisibility() != GONE) {
            setVisibility(GONE);
            drawPath.reset();
        }
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(drawPath, linePaint);
    }
}
