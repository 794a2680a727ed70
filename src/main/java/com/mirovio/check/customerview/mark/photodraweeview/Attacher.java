/*
 * Adds pinch zoom, drag, fling and tap handling to a Fresco DraweeView through a single Matrix,
 * mMatrix. Gesture callbacks scale or translate that matrix, and checkMatrixBounds clamps it after
 * each change. onTouch is the entry point for every event. It first hands events to the parent
 * MarkView's text overlay when that overlay is visible. Otherwise it records a freehand stroke,
 * hit-tests existing marks through drag, or passes the event to ScaleDragDetector and
 * GestureDetector, or to the big SubsamplingScaleImageView when isBig is set. Marks are stored as
 * type/data pairs in drawList, in image coordinates obtained by inverting mMatrix, and recall,
 * clear, eraser and drag walk that list from newest to oldest. update must supply the image sizes
 * first; until then getDisplayRect returns null and most geometry methods do nothing.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.mirovio.check.R;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkOperaView.Type;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.PaintEvent;
import com.mirovio.check.customerview.mark.subscaleview.SubsamplingScaleImageView;
import com.mirovio.check.utils.MySPUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;

public class Attacher implements IAttacher, View.OnTouchListener,
        OnScaleDragGestureListener {
    /**
     * Chooses which axis onDrag tests when it decides whether the parent may take over a drag.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Edge states written by checkMatrixBounds: EDGE_NONE means the image overflows both sides of
     * that axis, and EDGE_BOTH means it fits and was centred; left/top and right/bottom can share
     * the values 0 and 1 because X and Y are kept in separate fields.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;
    private static final int EDGE_TOP = 0;
    private static final int EDGE_BOTTOM = 1;

    private int mOrientation = HORIZONTAL;
    /**
     * Scratch buffer reused by getMatrixValue so that reading one matrix entry does not allocate.
     */
    private final float[] mMatrixValues = new float[9];

    /**
     * Computed by resetMatrix as max(viewWidth, viewHeight) divided by the unscaled image width,
     * or 1.0 when a size is unknown; updateOtherNum divides the close icon size by it.
     */
    private float initScale = 1.0F;
    /**
     * Fallback view size used when the view still reports 0 (before layout); -1 means never set.
     */
    private int width = -1, height = -1;
    /**
     * Image-info size is the size handed to the hierarchy to find the actual image bounds; the
     * original size is used by getOutPutMatrix to scale from that size to original pixels. Both
     * stay -1 until update.
     */
    private int mImageInfoHeight = -1, mImageInfoWidth = -1;
    private int mOriginalWidth = -1, mOriginalHeight = -1;
    /**
     * doubleTouch is set by a second pointer and cleared on down/up; while set, no stroke is
     * recorded and onDrag never releases the parent. markDoEnable turns true once a stroke has
     * grown past touch slop and the paint view was started; only then is the stroke committed on
     * up.
     */
    private boolean doubleTouch = false;
    private boolean markDoEnable = false;
    /**
     * When isBig is set, touches go to the parent's SubsamplingScaleImageView, the top and bottom
     * margins in the bounds checks become 0, and resetMatrix uses the width-fit scale as the
     * minimum. dragBig holds the last ACTION_DOWN result of drag so that the big view's single tap
     * is ignored when a mark was hit.
     */
    private boolean isBig = false;
    private int dragBig = 0;

    //在缩放时，进行图片显示范围的控制
    private final RectF mDisplayRect = new RectF();
    // Gesture Detectors
    private GestureDetectorCompat mGestureDetector;
    //得到上下左右的嵌套滚动
    private ScaleDragDetector mScaleDragDetector;

    /**
     * The live draw matrix, mapping the hierarchy's actual image bounds into the view;
     * getDrawMatrix hands out this same instance.
     */
    private final Matrix mMatrix = new Matrix();
    private final Interpolator mZoomInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Defaults only; resetMatrix replaces them from the image and view sizes. setScale ignores
     * targets outside min..max, and onScale blocks further zoom-in at max when not big.
     */
    private float mMinScale = 1.0F;
    private float mMidScale = 2.0F;
    private float mMaxScale = 4.0F;
    /**
     * Length of an AnimatedZoomRunnable in milliseconds; setZoomTransitionDuration turns negative
     * values into 300.
     */
    private long mZoomDuration = 300L;

    private View.OnLongClickListener mLongClickListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnViewTapListener mViewTapListener;
    private OnScaleChangeListener mScaleChangeListener;

    private FlingRunnable mCurrentFlingRunnable;
    /**
     * Both start as EDGE_BOTH, so before the first bounds check a drag may release the parent on
     * either axis.
     */
    private int mScrollEdgeX = EDGE_BOTH;
    private int mScrollEdgeY = EDGE_BOTH;

    /**
     * Recomputed on every event that reaches the detectors: true when the detector was neither
     * scaling nor dragging before or after the event, which makes onDrag keep the parent blocked.
     */
    private boolean mBlockParentIntercept = false;
    private boolean mAllowParentInterceptOnEdge = true;

    /**
     * Held weakly; every method fetches the view first and returns early or falls back when it is
     * gone.
     */
    private WeakReference<DraweeView<GenericDraweeHierarchy>> mDraweeView;
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener;

    //convert
    private Matrix invertMatrix;
    /**
     * Points of the stroke in progress, in image coordinates; null between strokes. path holds the
     * same points for bounds computation and for the paint view.
     */
    private List<float[]> pointFList;
    private Path path;
    /**
     * Ordered oldest first, so the backwards walks in recall, eraser and drag reach the topmost
     * mark first.
     */
    private List<Pair<MarkOperaView.Type, Object>> drawList;  //存储绘制的数据
    /**
     * The colour string gives a low-alpha red; this paint is only exposed through getBgPaint.
     */
    private Paint bgPaint;  //线画笔

    /**
     * Registers itself as the view's touch listener, so every touch on the view goes through
     * onTouch; long presses are forwarded to mLongClickListener and double taps go to
     * DefaultOnDoubleTapListener until replaced.
     */
    public Attacher(DraweeView<GenericDraweeHierarchy> draweeView) {
        mDraweeView = new WeakReference<>(draweeView);

        // With FIT_START the actual image bounds start at the view's top-left, and resetMatrix
        // then scales about (0,0) before shifting vertically.
        draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);

        draweeView.setOnTouchListener(this);
        mScaleDragDetector = new ScaleDragDetector(draweeView.getContext(),this);
        mGestureDetector = new GestureDetectorCompat(draweeView.getContext(),new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if(mLongClickListener != null){
                    mLongClickListener.onLongClick(getDraweeView());
                }
            }
        });
        mOnDoubleTapListener = new DefaultOnDoubleTapListener(this);
        mGestureDetector.setOnDoubleTapListener(mOnDoubleTapListener);

        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#24FF0000"));
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setAntiAlias(true);
        bgPaint.setDither(true);

        drawList = new ArrayList<>();

        invertMatrix = new Matrix();
        path = new Path();

    }


    /**
     * A null listener restores the default behaviour with a fresh DefaultOnDoubleTapListener
     * instead of removing double-tap handling.
     */
    @Override
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        if(onDoubleTapListener != null){
            //自定义DoubleTap监听器
            mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
        }else{
            //使用默认的DoubleTap
            mGestureDetector.setOnDoubleTapListener(new DefaultOnDoubleTapListener(this));
        }
    }

    @Nullable
    public DraweeView<GenericDraweeHierarchy> getDraweeView(){
        return  mDraweeView.get();
    }

    @Override
    public float getMinimumScale() {
        return mMinScale;
    }

    @Override
    public float getMediumScale() {
        return  mMidScale;
    }

    @Override
    public float getMaximumScale() {
        return mMaxScale;
    }

    /**
     * Takes the length of the matrix's first column, sqrt(scaleX² + skewY²), so the result is the
     * scale factor even with rotation. Example: a pure scale of 2 gives sqrt(4 + 0) = 2.
     */
    @Override
    public float getScale() {
        return (float) Math.sqrt((float) Math.pow(getMatrixValue(mMatrix, Matrix.MSCALE_X), 2) + (float) Math.pow(getMatrixValue(mMatrix, Matrix.MSKEW_Y), 2));
    }

    @Override
    public void setScale(float scale) {
        setScale(scale,false);
    }

    /**
     * The focal point is half of getRight() and getBottom(); the call does nothing when the view
     * is gone.
     */
    public void setScale(float scale, boolean animate) {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if(view != null){
            setScale(scale,(view.getRight()) / 2,(view.getBottom())/2,animate);
        }
    }

    /**
     * An out-of-range scale is silently ignored. The animated path runs AnimatedZoomRunnable,
     * which reaches the target through relative onScale steps. The direct path replaces the whole
     * matrix with a pure scale about the focal point, dropping any translation, and the bounds
     * check then re-positions the image.
     */
    @Override
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if(view == null ||
                scale < mMinScale ||
                scale > mMaxScale){
            return;
        }

        if(animate){
            view.post(new AnimatedZoomRunnable(getScale(),scale,focalX,focalY));
        } else {
            mMatrix.setScale(scale,scale,focalX,focalY);
            checkMatrixAndInvalidate();
        }
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void setZoomTransitionDuration(long milliseconds) {
        if(milliseconds < 0){
            milliseconds = 300L;
        }
        mZoomDuration = milliseconds;
    }

    @Override
    public void setAllowParentInterceptOnEdge(boolean allow) {
        mAllowParentInterceptOnEdge = allow;
    }

    @Override
    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangedListener) {
        mScaleChangeListener = onScaleChangedListener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
    }

    @Override
    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        mPhotoTapListener = onPhotoTapListener;
    }

    @Override
    public void setOnViewTapListener(OnViewTapListener onViewTapListener) {
        mViewTapListener = onViewTapListener;
    }

    @Override
    public OnPhotoTapListener getOnPhotoTapListener() {
        return mPhotoTapListener;
    }

    @Override
    public OnViewTapListener getOnViewTapListener() {
        return mViewTapListener;
    }

    /**
     * Stores the sizes and rebuilds the base matrix. It must run before getDisplayRect can return
     * anything other than null.
     */
    @Override
    public void update(int width, int height, float initScale, int imageInfoWidth, int imageInfoHeight, int originalWidth, int originalHeight) {
        this.width = width;
        this.height = height;
        mImageInfoWidth = imageInfoWidth;
        mImageInfoHeight = imageInfoHeight;
        mOriginalWidth = originalWidth;
        mOriginalHeight = originalHeight;
        updateBaseMatrix(initScale);
    }

    /**
     * Requires strictly increasing zoom levels, so equal neighbours also throw.
     */
    private static void checkZoomLevels(float minZoom,float midZoom,float maxZoom){
        if(minZoom >= midZoom) {
            throw new IllegalArgumentException("MinZoom has to be less than MidZoom");
        } else if(midZoom >= maxZoom) {
            throw new IllegalArgumentException("MidZoom has to be less than MaxZoom");
        }
    }

    /**
     * Returns the content width without padding and falls back to the stored width when the view
     * reports 0. Example: a width of 0, a stored width of 1080 and padding of 20 on each side give
     * 1040. Returns 0 when the view is gone.
     */
    private int getViewWidth(){
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        int width;
        if(view != null){
            width = view.getWidth();
            if(width == 0){
                width = this.width;
            }
            return width - view.getPaddingLeft() - view.getPaddingRight();
        }else{
            width = 0;
        }
        return width;
    }

    /**
     * Same rule as getViewWidth, for the vertical axis and vertical padding.
     */
    private int getViewHeight(){
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        int height;
        if(view != null){
            height = view.getHeight();
            if(height == 0){
                height = this.height;
            }
            return height - view.getPaddingTop() - view.getPaddingBottom();
        }else{
            height = 0;
        }
        return height;
    }

    /**
     * Copies all nine values into the shared buffer and returns one of them.
     */
    private float getMatrixValue(Matrix matrix,int whichValue){
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }
    //获取缩放及位移矩阵
    public Matrix getDrawMatrix(){
        // Returns the live instance rather than a copy, so a caller that modifies it changes what
        // is drawn.
        return mMatrix;
    }

    /**
     * Clamps the matrix first, which may translate it, and then returns the shared mDisplayRect.
     * That rect is overwritten by the next call, and it is null when the view is gone or the sizes
     * are unset.
     */
    public RectF getDisplayRect() {
        checkMatrixBounds();
        return getDisplayRect(getDrawMatrix());
    }

    /**
     * Redraws only when a display rect exists, because checkMatrixBounds returns false just in
     * that case.
     */
    public void checkMatrixAndInvalidate(){
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if(view == null){
            return;
        }
        if(checkMatrixBounds()){
            view.invalidate();
        }
    }

    //进行边界检测
    public boolean checkMatrixBounds(){
        // Returns false only when no display rect exists; otherwise it always posts a translation
        // (possibly zero) and returns true. On the vertical axis, an image shorter than the view
        // is centred. A taller image has its top pinned at borderTopHeight and its bottom at the
        // view height minus 46 density-scaled pixels, and both margins are 0 when isBig is set.
        final RectF rect = getDisplayRect(getDrawMatrix());
        if(rect == null){
            return false;
        }

        final float width = rect.width();
        final float height = rect.height();

        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        // Falls back to a density of 2.0 when the view is gone.
        float density = 2.0f;
        if(draweeView != null){
            density = draweeView.getResources().getDisplayMetrics().density;
        }
        // Top margin: 0 when big, otherwise 30 or 6 density-scaled pixels depending on MySPUtils'
        // getIsShowId flag.
        float borderTopHeight = isBig ? 0 :
                MySPUtils.newInstance().getIsShowId() ? (30 * draweeView.getResources().getDisplayMetrics().density) : (6 * draweeView.getResources().getDisplayMetrics().density);
        final int viewWidth = getViewWidth();
        float deltaX = 0;
        final int viewHeight = getViewHeight();
        float deltaY = 0;

        // Example: viewHeight 1000, image height 600 and rect.top 50 give deltaY = 400/2 − 50 =
        // 150, so the image ends up centred.
        if(height <= viewHeight){
            deltaY = (viewHeight - height) / 2 - rect.top;
            mScrollEdgeY = EDGE_BOTH;
        }else {
            // If the image top sits below the margin it is pulled up to the margin; otherwise a
            // bottom that leaves a gap above the bottom margin is pushed down to it. Only one of
            // these corrections is applied.
            if(rect.top > borderTopHeight ){
                deltaY = -rect.top + borderTopHeight;
                mScrollEdgeY = EDGE_TOP;
            }
            else if(rect.bottom < viewHeight - (isBig ? 0 : density * 46.0F)){
                deltaY = viewHeight - (isBig ? 0 : density * 46.0F) - rect.bottom;
                mScrollEdgeY = EDGE_BOTTOM;
            } else{
                mScrollEdgeY = EDGE_NONE;
            }
        }

        //当图片宽<view宽时,计算居中参数
        if(width <= viewWidth){
            // Example: viewWidth 1080, image width 800 and left 0 give deltaX = 140.
            deltaX = (viewWidth - width) / 2 - rect.left;
            mScrollEdgeX = EDGE_BOTH;
        }else {
            //当左边界>0时,左对齐时的移动参数
            if (rect.left > 0) {
                // A wider image whose left edge has moved right of 0 is pulled back flush left;
                // the horizontal axis has no margins.
                deltaX = -rect.left;
                mScrollEdgeX = EDGE_LEFT;
            }//当右边界<view宽,右对齐时的移动参数
            else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
                mScrollEdgeX = EDGE_RIGHT;
            } else {
                mScrollEdgeX = EDGE_NONE;
            }
        }
        //进行移动
        mMatrix.postTranslate(deltaX, deltaY);
        // mScrollEdgeX and mScrollEdgeY now reflect the position after the translation and are
        // read by onDrag.
        return true;
    }

    /**
     * Starts from the image-info size and lets the hierarchy replace it with the actual image
     * bounds inside the view, then maps those bounds through the given matrix. One known dimension
     * is enough to proceed because the test uses ||.
     */
    private RectF getDisplayRect(Matrix matrix){
        //得到当前的View
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();

        if(view != null && (mImageInfoWidth != -1 || mImageInfoHeight != -1)){
            mDisplayRect.set(0,0,mImageInfoWidth,mImageInfoHeight);
            //得到实际图片的位置
            view.getHierarchy().getActualImageBounds(mDisplayRect);

        //        能够得到缩放或者移动后的位置
            matrix.mapRect(mDisplayRect);
            return mDisplayRect;
        }
        return null;
    }

    /**
     * Skips only when both image-info dimensions are still -1.
     */
    private void updateBaseMatrix(float initScale){
        if (mImageInfoWidth == -1 && mImageInfoHeight == -1) {
            return;
        }
        resetMatrix(initScale);
    }

    //重置matrix矩阵
    private void resetMatrix(float initScale){
        // Resetting first makes the getDisplayRect call below measure the unscaled bounds.
        mMatrix.reset();

        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if(draweeView != null){
            // Copied because mDisplayRect is shared and is overwritten by the bounds check further
            // down.
            RectF rect = new RectF(getDisplayRect(getDrawMatrix()));

            final int viewWidth = getViewWidth();
            final int viewHeight = getViewHeight();

            // Zero or negative sizes leave the matrix at identity apart from the vertical shift,
            // with initScale set to 1.
            if(rect.width() <= 0 || viewWidth <= 0 || viewHeight <= 0){
                this.initScale = 1.0f;
            }else{
                // Example: a 1080×1920 view and an unscaled image width of 540 give initScale =
                // 1920/540 ≈ 3.56, width fit 2, max ≈ 10.67 and mid 2; the non-big minimum is
                // min(3.56, 2)/2 = 1.
                this.initScale = Math.max(viewWidth,viewHeight) / rect.width();
                float initScaleW = viewWidth / rect.width();
                mMaxScale = Math.max(this.initScale, initScaleW) * 3.0F;
                mMidScale = initScaleW;
                // In big mode the width fit is also the minimum. The parameter is set to -1 so the
                // width fit is applied below, the listener is told of a factor of 1, and the big
                // view's scale and centre changes are mirrored onto this matrix.
                if(isBig){
                    mMinScale = mMidScale;

                    initScale = -1.0f;
                    if (mScaleChangeListener != null) {
                        mScaleChangeListener.onScaleChange(1.0f, 0, 0);
                    }

                    // The parent is cast to MarkView without a check, so any other parent throws
                    // ClassCastException here.
                    final SubsamplingScaleImageView photoViewBig = ((MarkView) draweeView.getParent()).getPhotoViewBig();
                    photoViewBig.setMaxScale(3.0F);
                    photoViewBig.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
                        @Override
                        public void onScaleChanged(float newScale, PointF origin, int originEvent) {
                            DraweeView<GenericDraweeHierarchy> view = getDraweeView();
                            if (view != null) {
                                SubsamplingScaleImageView photoViewBig = ((MarkView) view.getParent()).getPhotoViewBig();
                                // Turns the big view's absolute scale into a factor relative to
                                // this matrix. Example: big min 0.5, new scale 1.0, mid 2 and
                                // current 2 give (1.0/0.5 × 2)/2 = 2, so this matrix goes to 4.
                                onScale(newScale / photoViewBig.getMinScale() * mMidScale / getScale(), origin.x, origin.y);
                            }
                        }

                        @Override
                        public void onCenterChanged(PointF newCenter, PointF origin, int originEvent) {
                            RectF rect = getDisplayRect();
                            if (rect != null) {
                                // Translates by the difference between the reported origin and the
                                // current display rect's top-left.
                                onDrag(origin.x - rect.left, origin.y - rect.top);
                            }
                        }

                        @Override
                        public void onSingleTapConfirmed(MotionEvent event) {
                            // A tap is reported only when the last down hit no mark and the tap
                            // lies inside the displayed image; the coordinates passed on are view
                            // coordinates.
                            if (dragBig == 0 && getOnPhotoTapListener() != null) {
                                RectF displayRect = getDisplayRect();
                                if (null != displayRect) {
                                    float x = event.getX(), y = event.getY();
                                    if (displayRect.contains(x, y)) {
                                        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
                                        if (view != null) {
                                            getOnPhotoTapListener().onPhotoTap(view, x, y);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }else{
                    // Non-big minimum is half of the smaller of the two fit scales, so the image
                    // can be zoomed out below both fits.
                    mMinScale = Math.min(this.initScale, initScaleW) / 2;
                }

                // The parameter shadows the field: a positive argument sets the scale directly,
                // and otherwise the width fit is used; the field keeps the computed value either
                // way.
                if(initScale > 0){
                    mMatrix.setScale(initScale,initScale,0,0);
                }else{
                    mMatrix.setScale(initScaleW,initScaleW,0,0);
                }
            }

            //居顶
            float borderTopHeight = isBig ? 0 :
                    MySPUtils.newInstance().getIsShowId() ? (30 * draweeView.getResources().getDisplayMetrics().density) : (6 * draweeView.getResources().getDisplayMetrics().density);
            // rect holds the unscaled bounds measured before the scale, and the checkMatrixBounds
            // call right after re-applies the edge rules to the result.
            mMatrix.postTranslate(0, 0 - rect.top + borderTopHeight);
            checkMatrixBounds();

            draweeView.invalidate();
        }
    }

    //进行缩放时候的监听
    private void checkMinScale(){
        // Runs when a pinch ends and animates back to the minimum, about the display rect's
        // centre, when the pinch left the scale below it.
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if(draweeView == null){
            return;
        }
        float scale = getScale();
        if(scale < mMinScale){
            RectF rect = getDisplayRect();
            if(rect != null){
                draweeView.post(new AnimatedZoomRunnable(getScale(),mMinScale,rect.centerX(),rect.centerY()));
            }
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {

        // Outside big mode, zoom-in is refused at or above max while zoom-out still passes; there
        // is no minimum test here, because checkMinScale corrects that when the pinch ends.
        if(!isBig && getScale() >= mMaxScale && scaleFactor >= 1.0) return;

        // The listener gets the relative factor before it is applied, not the resulting scale.
        if (mScaleChangeListener != null) {
            mScaleChangeListener.onScaleChange(scaleFactor, focusX, focusY);
        }
        mMatrix.postScale(scaleFactor,scaleFactor,focusX,focusY);
        checkMatrixAndInvalidate();
    }

    @Override
    public void onScaleEnd() {
        checkMinScale();
    }

    @Override
    public void onDrag(float dx, float dy) {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();

        // Ignored while pinching, so a two-finger gesture does not also pan.
        if(view != null && !mScaleDragDetector.isScaling()){
            mMatrix.postTranslate(dx,dy);
            checkMatrixAndInvalidate();

            ViewParent parent = view.getParent();
            if(parent == null){
                return;
            }

            // Keeps the parent from intercepting when edge hand-off is off or when this touch
            // neither scaled nor dragged.
            if(!mAllowParentInterceptOnEdge || mScaleDragDetector.isScaling() || mBlockParentIntercept){
                parent.requestDisallowInterceptTouchEvent(true);
            }else {
                // Horizontal hand-off needs a mostly horizontal move (|dx| > 5·|dy|) toward an
                // edge the image already touches, by at least the edge slop. Example: EDGE_LEFT,
                // dx = 20 and a slop of 16 release the parent, unless a second finger is down.
                if (mOrientation == HORIZONTAL && Math.abs(dx) > Math.abs(dy) * 5) {
                    if ((mScrollEdgeX == EDGE_BOTH)
                            || ((mScrollEdgeX == EDGE_LEFT) && (dx >= ViewConfiguration.get(view.getContext()).getScaledEdgeSlop()))
                            || ((mScrollEdgeX == EDGE_RIGHT) && (dx <= -ViewConfiguration.get(view.getContext()).getScaledEdgeSlop()))) {
                        if(!doubleTouch) parent.requestDisallowInterceptTouchEvent(false);
                    }
                }else if(mOrientation == VERTICAL){
                    // The vertical mode uses a fixed 1-pixel threshold instead of the edge slop.
                    if ((mScrollEdgeY == EDGE_BOTH)
                            || ((mScrollEdgeY == EDGE_TOP) && (dy >= 1.0F))
                            || ((mScrollEdgeY == EDGE_BOTTOM) && (dy <= -1.0F))) {
                        if(!doubleTouch) parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
        }


    }

    /**
     * Starts a new fling from the current position and keeps its reference so that the next
     * ACTION_DOWN can stop it.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if(view == null){
            return;
        }
        mCurrentFlingRunnable = new FlingRunnable(view.getContext());
        mCurrentFlingRunnable.fling(getViewWidth(),getViewHeight(),(int)velocityX, (int)velocityY);
        view.post(mCurrentFlingRunnable);

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returns false when the view is gone, so the event is left to the view.
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if(draweeView == null){
            return false;
        }
        //文字控件显示时，触摸事件交给文字控件处理
        if(draweeView.getParent() instanceof MarkView
                && ((MarkView) draweeView.getParent()).getTextPhotoView() != null
                && ((MarkView) draweeView.getParent()).getTextPhotoView().getVisibility() == View.VISIBLE){
            ((MarkView) draweeView.getParent()).getTextPhotoView().onTouchEvent(event);
            // Returns false after forwarding, so the drawee does not treat these events as handled
            // itself.
            return false;
        }

        // Masking the action makes secondary-pointer downs and ups match the POINTER cases
        // regardless of pointer index.
        int action  = event.getAction();
        boolean handleDown = false;
        int dragResult = 0;
        switch (action & MotionEvent.ACTION_MASK){

            // Up and cancel release the parent. If the paint view was started, the stroke is
            // committed as a PaintParam with the path bounds in image coordinates and the bitmap
            // returned by the paint view's sure(), and that up is then not passed to the
            // detectors. Stroke state is cleared in either case.
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                ViewParent parent = view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }

                //判定多笔画图
                if(markDoEnable){
                    handleDown = true;
                    RectF rectF =  new RectF();
                    path.computeBounds(rectF,true);
                    Bitmap bitmap = ((MarkView)draweeView.getParent()).getPaintPhotoView().sure();
                    if(bitmap != null){
                        updateDrawList(Type.PAINT,new PaintParam(pointFList,bitmap,rectF,((MarkView)draweeView.getParent()).getPaintPhotoView().getStrokeWidth()));
                    }
                }
                doubleTouch = false;
                markDoEnable = false;
                pointFList = null;
                path.reset();
                break;
            // Down blocks the parent, stops any fling, clears stroke state and hit-tests the marks
            // before any gesture detector sees the event.
            case MotionEvent.ACTION_DOWN:
                parent = view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // First, disable the Parent from intercepting the touch
                // event
                // If we're flinging, and the user presses down, cancel
                // fling
                cancelFling();
                doubleTouch = false;
                markDoEnable = false;
                pointFList = null;
                path.reset();
                // The result is kept in dragBig for the big view's tap check.
                dragResult = drag(event.getX(),event.getY(),event);
                dragBig = dragResult;
                // Only result 3 (a text or number reopened for editing) consumes the down; results
                // 1 and 2 still reach the detectors.
                if (dragResult > 2) {
                    handleDown = true;
                }
                break;
            //多指操作
            case MotionEvent.ACTION_POINTER_UP:
                // Releasing one of several fingers leaves doubleTouch set until the final up or
                // the next down.
                break;
            //多指触摸
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops stroke recording for the rest of this touch, and the
                // stroke is not committed on up because markDoEnable is cleared.
                doubleTouch = true;
                markDoEnable = false;
                break;
            //滑动
            case MotionEvent.ACTION_MOVE:
                // Strokes are recorded only with one finger and in PAINT mode. Each point is
                // clamped to the display rect in view space and then mapped to image space, so the
                // stroke stays attached to the image under zoom and pan.
                if(!doubleTouch
                        && ((MarkView)draweeView.getParent()).getPaintType() == Type.PAINT){
                    //获取触摸点坐标
                    float[] pts = {event.getX(),event.getY()};
                    //去除缩放、偏移影响
                    edge(pts);
                    // Inverts the current matrix on every move because a bounds check may have
                    // moved it since the last point.
                    getDrawMatrix().invert(invertMatrix);
                    invertMatrix.mapPoints(pts);
                    //记录绘画点
                    if(pointFList == null){
                        // The first point starts the path, and later points extend it with
                        // straight segments.
                        pointFList = new ArrayList<>();
                        pointFList.add(pts);
                        path.moveTo(pts[0],pts[1]);
                    }else{
                        pointFList.add(pts);
                        path.lineTo(pts[0],pts[1]);
                    }
                    //尝试直接绘制最新点
                    if(markDoEnable){
                        ((MarkView)draweeView.getParent()).getPaintPhotoView().doInvalidate();
                    }else if(((MarkView)draweeView.getParent()).getPaintPhotoView().getVisibility() != View.VISIBLE){
                        // Before the paint view starts, the stroke bounds are mapped back to view
                        // pixels and compared with touch slop. Example: with a slop of 16, a 10×20
                        // bounds starts the paint view because 20 > 16. Starting also requires
                        // drawee-matrix mode on a PhotoDraweeView.
                        RectF f = new RectF();
                        path.computeBounds(f,true);
                        getDrawMatrix().mapRect(f);
                        if ((Math.max(f.width(),f.height())
                                > ViewConfiguration.get(draweeView.getContext()).getScaledTouchSlop())
                                && draweeView instanceof PhotoDraweeView
                                && ((PhotoDraweeView)draweeView).ismEnableDraweeMatrix()){
                            markDoEnable = true;
                            ((MarkView)draweeView.getParent()).getPaintPhotoView().start(path,getDrawMatrix());
                        }

                    }
                    // Painting moves are consumed, so the detectors never pan or zoom while a
                    // stroke is drawn.
                    handleDown = true;
                }
                break;
        }

        boolean handled = false;
        if (!handleDown) {
            // In big mode the big view receives the event and decides whether it was handled.
            if (isBig) {
                handled = ((MarkView) draweeView.getParent()).getPhotoViewBig().onTouchEvent(event);
            } else {
                // Scaling and dragging are sampled both before and after the detector runs, so
                // mBlockParentIntercept reflects this event alone.
                boolean wasScaling = mScaleDragDetector.isScaling();
                boolean wasDragging = mScaleDragDetector.isDragging();
                handled = mScaleDragDetector.onTouchEvent(event);
                boolean didntScale = !wasScaling && !mScaleDragDetector.isScaling();
                boolean didntDrag = !wasDragging && !mScaleDragDetector.isDragging();
                mBlockParentIntercept = didntScale && didntDrag;
                if (mGestureDetector.onTouchEvent(event)) {
                    handled = true;
                }
            }
            // Reached only for drag results 0, 1 and 2; a hit on a number's close or th area still
            // feeds the detectors, but onTouch then reports the event as unhandled.
            if (dragResult > 0 ) {
                handled = false;
            }
        } else {
            // Painting, committing a stroke or reopening a mark reports the event as handled.
            handled = true;
        }

        return handled;
    }

    /**
     * Aborts the scroller and drops the reference so that a stale runnable still in the queue
     * finds its scroller finished.
     */
    private void cancelFling(){
        if(mCurrentFlingRunnable != null){
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    //fling机制,可以让图片在惯性下移动一段距离
    private class FlingRunnable implements Runnable {
        /**
         * The scroller works in scroll space, where X is -rect.left and Y is -rect.top plus the
         * top margin; mCurrentX and mCurrentY are the last positions applied to the matrix.
         */
        private final ScrollerCompat mScroller;
        private int mCurrentX, mCurrentY;

        public FlingRunnable(Context context){
            mScroller = ScrollerCompat.create(context);

        }

        public void cancelFling(){
            mScroller.abortAnimation();
        }

        /**
         * The horizontal range is 0 to (image width − view width) when the image is wider than the
         * view, and otherwise fixed at the start. Vertical flings happen only when the image is
         * more than 1.5 times the view height; in all other cases the scroller is never started,
         * so run returns at once.
         */
        public void fling(int viewWidth,int viewHeight,int velocityX,int velocityY){
            DraweeView<GenericDraweeHierarchy> view = getDraweeView();
            if(view == null){
                return;
            }

            final RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }

            final int startX = Math.round(-rect.left);
            final int minX, maxX;
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }

            // Uses the same top margin as checkMatrixBounds outside big mode, so a start of 0
            // matches an image pinned at the top.
            final int startY = Math.round(-rect.top + (MySPUtils.newInstance().getIsShowId() ? (30 * view.getResources().getDisplayMetrics().density) : (6 * view.getResources().getDisplayMetrics().density)));
            // Example: viewHeight 1000 flings only when the image is taller than 1500. With a
            // height of 2000 and density 2, maxY = 2000 − 1000 + 92 = 1092.
            if (viewHeight * 1.5 < rect.height()) {
                final int minY = 0;
                final int maxY = Math.round(rect.height() - viewHeight + 46 * view.getResources().getDisplayMetrics().density);

                mCurrentX = startX;
                mCurrentY = startY;

                // If we actually can move, fling the scroller
                if (startX != maxX || startY != maxY) {
                    // Overscroll is 0 in both axes, so the scroller stops exactly at the range
                    // limits.
                    mScroller.fling(startX, startY, velocityX, velocityY, minX,
                            maxX, minY, maxY, 0, 0);
                }
            }
        }

        @Override
        public void run() {
            // Returns when the scroller has finished, including a fling that was cancelled or
            // never started.
            if (mScroller.isFinished()) {
                return; // remaining post that should not be handled
            }

            DraweeView<GenericDraweeHierarchy> imageView = getDraweeView();
            if (imageView != null && mScroller.computeScrollOffset()) {

                final int newX = mScroller.getCurrX();
                final int newY = mScroller.getCurrY();

                // Scroll positions grow as the image moves left or up, so the matrix is moved by
                // old − new. Example: X going from 100 to 130 translates by −30. The matrix is not
                // clamped during the fling; only the scroller range limits the movement.
                mMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);

                imageView.invalidate();

                mCurrentX = newX;
                mCurrentY = newY;

                // Post On animation
                postOnAnimation(imageView, this);
            }
        }
    }

    /**
     * Below API 16, a fixed 16 ms delay stands in for the next animation frame.
     */
    private void postOnAnimation(View view, Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postOnAnimation(runnable);
        } else {
            view.postDelayed(runnable, 16);
        }
    }

    /**
     * Meant to be called by the owning view when it is detached, so a pending fling stops driving
     * the matrix.
     */
    protected void onDetachedFromWindow(){
        cancelFling();
    }

    //对缩放进行处理
    private class AnimatedZoomRunnable implements Runnable{
        private final float mFocalX,mFocalY;
        private final long mStartTime;
        private final float mZoomStart,mZoomEnd;

        /**
         * The start time is taken at construction, so any delay before the first run counts toward
         * the duration and shortens the visible animation.
         */
        public AnimatedZoomRunnable(final float currentZoom, final float targetZoom, final float focalX, final float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            DraweeView<GenericDraweeHierarchy> view = getDraweeView();
            if(view == null){
                return;
            }

            // Each frame computes the absolute target scale and divides it by the current scale,
            // because onScale multiplies. Example: start 1, end 2 and t = 0.5 give 1.5; with a
            // current scale of 1.2 the factor is 1.25.
            float t = interpolate();
            float scale = t < 1f ? mZoomStart + (t * (mZoomEnd - mZoomStart)) : mZoomEnd;
            float deltaScale = scale / getScale();

            // Going through onScale means the max-scale guard and the scale listener apply to
            // every frame.
            onScale(deltaScale,mFocalX,mFocalY);

            // Further frames are posted only until t reaches 1, and the parent is kept from
            // intercepting while they run.
            if (t < 1f) {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                postOnAnimation(view, this);
            }

        }
        /**
         * 按已用时间计算缩放进度，使用先加速后减速的插值器
         */
        private float interpolate() {
            // Elapsed time is divided by the duration and capped at 1. Example: 150 ms of 300
            // gives 0.5, which this interpolator maps to 0.5 because its curve is symmetric about
            // the midpoint.
            float t = 1f * (System.currentTimeMillis() - mStartTime) / mZoomDuration;
            t = Math.min(1f, t);
            t = mZoomInterpolator.getInterpolation(t);
            return t;
        }
    }

    /**
     * 获得初始化的scale值
     */
    public float getInitScale() {
        // Reflects the last resetMatrix run, or 1.0 before any.
        return initScale;
    }

    public int getmImageInfoHeight() {
        return mImageInfoHeight;
    }

    public int getmImageInfoWidth() {
        return mImageInfoWidth;
    }

    public int getmOriginalWidth() {
        return mOriginalWidth;
    }

    public int getmOriginalHeight() {
        return mOriginalHeight;
    }

    /**
     * Reads the hierarchy's private mActualImageWrapper field by reflection to get the scale-type
     * transform, then inverts it. The resulting matrix maps coordinates in the view's unscaled
     * image space, where drawList stores its marks, to original image pixels. Returns null when
     * the view is gone or both image-info dimensions are unset.
     */
    public Matrix getOutPutMatrix() {
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView == null) {
            return null;
        }

        if (mImageInfoWidth != -1 || mImageInfoHeight != -1) {
            Matrix outMatrix = new Matrix();
            Matrix transform = new Matrix();
            Field field;
            ForwardingDrawable mActualImageWrapper = null;
            try {
                field = draweeView.getHierarchy().getClass().getDeclaredField("mActualImageWrapper");
                field.setAccessible(true);
                // If the reflection fails, the stack trace is printed and the transform stays
                // identity, so only the size scaling below applies.
                mActualImageWrapper = (ForwardingDrawable) field.get(draweeView.getHierarchy());

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != mActualImageWrapper) {
                mActualImageWrapper.getTransform(transform);
            }
            transform.invert(outMatrix);
            // Example: an image-info width of 1000 and an original width of 4000 scale X by 4.
            outMatrix.postScale((float) mOriginalWidth / mImageInfoWidth, (float) mOriginalHeight / mImageInfoHeight);
            return outMatrix;
        }
        return null;
    }

    public Paint getBgPaint() {
        return bgPaint;
    }

    // 绘制图片
    public void setDrawList(List<Pair<Type, Object>> drawList) {
        // Copies the entries into the internal list, so later changes to the caller's list are not
        // seen; the pairs themselves are shared.
        this.drawList.clear();
        this.drawList.addAll(drawList);
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView != null) {
            draweeView.invalidate();
        }
    }

    public List<Pair<Type, Object>> getDrawList() {
        // Returns the internal list itself, and changes to it are drawn on the next invalidate.
        return drawList;
    }

    //尝试撤回一笔
    public void recall(PhotoViewText photoViewText) {
        // While the text overlay is visible, recall ends that edit instead of removing an entry,
        // and also posts the reset and ERASER events when the overlay holds TEXT.
        if(photoViewText != null && photoViewText.getVisibility() == View.VISIBLE){
            if(photoViewText.type == Type.TEXT){
                EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                EventBus.getDefault().post(new PaintEvent(Type.ERASER));
            }
            photoViewText.stop();
        }else{
            if (drawList == null || drawList.size() <= 0) {
                return;
            }
            // The iterator is moved to the end so the walk runs newest first; the newest non-NUM
            // entry is removed, and NUM entries are never removed here.
            ListIterator<Pair<Type, Object>> iterator = drawList.listIterator();
            while (iterator.hasNext()) {
                iterator.next();
            }
            while (iterator.hasPrevious()) {
                Pair<Type, Object> pair = iterator.previous();
                if (pair.first != Type.NUM) {
                    iterator.remove();
                    EventBus.getDefault().post(new PaintEvent(Type.ERASER));
                    break;
                }
            }
            DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
            if (draweeView != null) {
                draweeView.invalidate();
            }
        }
    }

    //尝试清空
    public void clear(PhotoViewText photoViewText) {
        // Unlike recall, clearing also goes on to empty the list after ending the overlay edit.
        if(photoViewText != null && photoViewText.getVisibility() == View.VISIBLE){
            if(photoViewText.type == Type.TEXT){
                EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                EventBus.getDefault().post(new PaintEvent(Type.ERASER));
            }
            photoViewText.stop();
        }

        if (drawList == null || drawList.size() <= 0) {
            return;
        }
        boolean changeFlag = false;
        ListIterator<Pair<Type, Object>> iterator = drawList.listIterator();
        while (iterator.hasNext()) {
            iterator.next();
        }
        // Removes every non-NUM entry, so numbers survive a clear.
        while (iterator.hasPrevious()) {
            Pair<Type, Object> pair = iterator.previous();
            if (pair.first != Type.NUM) {
                iterator.remove();
                changeFlag = true;
            }
        }
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView != null) {
            draweeView.invalidate();
        }
        // The ERASER event is posted once, and only when something was removed.
        if(changeFlag) EventBus.getDefault().post(new PaintEvent(Type.ERASER));
    }

    //数字与涂抹选中擦除功能
    public void eraser(float x, float y) {
        // Removes the topmost entry whose area meets a square of ±delta around the touch point.
        // delta is 2 density-scaled pixels rounded (density 3 gives 6), but the comparison is made
        // against the point after it is mapped into image coordinates.
        if (drawList == null || drawList.size() <= 0) {
            return;
        }
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView == null) {
            return;
        }
        int delta = (int) (draweeView.getResources().getDisplayMetrics().density * 2 + 0.5);
        ListIterator<Pair<Type, Object>> iterator = drawList.listIterator();
        getDrawMatrix().invert(invertMatrix);
        float[] pointFs = {x, y};
        invertMatrix.mapPoints(pointFs);
        while (iterator.hasNext()) {
            iterator.next();
        }
        while (iterator.hasPrevious()) {
            Pair<Type, Object> pair = iterator.previous();
            RectF rectF = new RectF();
            // Each type supplies its own hit area: the bitmap rect for RIGHT, WRONG and
            // RIGHT_HALF; the combined close rect for TEXT when present, otherwise the text rect;
            // and the padded stroke bounds for PAINT.
            switch (pair.first) {
                case RIGHT:
                case WRONG:
                case RIGHT_HALF:
                    rectF.set(((BitmapParam) (pair.second)).rectF);
                    break;
                case TEXT:
                    if (((TextParam) (pair.second)).rectFClose != null) {
                        rectF.set(((TextParam) (pair.second)).rectFClose);
                    } else {
                        rectF.set(((TextParam) (pair.second)).rectF);
                    }
                    break;
                case PAINT:
                    rectF.set(((PaintParam) (pair.second)).rectF);
                    // A zero-width or zero-height stroke rect is widened by delta on one side so
                    // the overlap test can succeed; which side depends on whether the edge sits at
                    // 0.
                    if (rectF.width() == 0) {
                        if (rectF.left == 0) {
                            rectF.right += delta;
                        } else {
                            rectF.left -= delta;
                        }
                    } else if (rectF.height() == 0) {
                        if (rectF.top == 0) {
                            rectF.bottom += delta;
                        } else {
                            rectF.top -= delta;
                        }
                    }
                    break;
            }
            // intersect shrinks rectF to the overlap, which is harmless because rectF is a fresh
            // local. Only the first hit is removed.
            if (rectF.intersect(pointFs[0] - delta, pointFs[1] - delta, pointFs[0] + delta, pointFs[1] + delta)) {
                iterator.remove();
                draweeView.invalidate();
                EventBus.getDefault().post(new PaintEvent(Type.ERASER));
                break;
            }
        }

    }

    /**
     * Every NUM entry not yet in its close form (rectFClose set and rectForTh null) gets a
     * composite bitmap. The composite is the number with a close icon at its top-right, raised by
     * half the icon height, and the entry's rects are updated to match. Any exception is printed
     * and swallowed, leaving earlier entries already converted.
     */
    public void updateOtherNum() {
        try {
            DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
            if (draweeView == null) {
                return;
            }

            for (int index = 0; index < drawList.size(); index++) {
                Pair<Type, Object> pair =  drawList.get(index);

                // Entries already converted are skipped, because their originalBitmap is recycled
                // at the end of the conversion.
                if (pair.first == Type.NUM
                        && !(((TextParam) (pair.second)).rectFClose != null && ((TextParam) (pair.second)).rectForTh == null)) {
                    Bitmap numBitmap = ((TextParam) (pair.second)).originalBitmap;
                    RectF rectF = ((TextParam) (pair.second)).rectF;

                    Bitmap closeBitmap = BitmapFactory.decodeResource(draweeView.getResources(), R.drawable.icon_close);
                    // ratio is bitmap pixels per image unit. Example: a 120 px number drawn 60
                    // units wide gives 2; a 48 px icon with initScale 2 then becomes 48/2 × 2 = 48
                    // px.
                    float ratio = numBitmap.getWidth() / rectF.width();
                    int wClose = (int) ((closeBitmap.getWidth() / getInitScale()) * ratio + 0.5);
                    int hClose = (int) ((closeBitmap.getHeight() / getInitScale()) * ratio + 0.5);
                    closeBitmap = Bitmap.createScaledBitmap(closeBitmap, wClose, hClose, true);
                    // The canvas is the number width plus the icon width, and the number height
                    // plus half the icon height. The number is drawn lower by half the icon so the
                    // icon overhangs the top-right corner.
                    Bitmap bitmap = Bitmap.createBitmap((int) (numBitmap.getWidth() + closeBitmap.getWidth() + 0.5), (int) (numBitmap.getHeight() + closeBitmap.getHeight() * 0.5 + 0.5), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(numBitmap, 0, (int) (closeBitmap.getHeight() * 0.5 + 0.5), null);
                    canvas.drawBitmap(closeBitmap, numBitmap.getWidth(), 0, null);
                    RectF rectFClose = new RectF();
                    rectFClose.left = rectF.left;
                    // The combined rect keeps the number's bottom-left corner and extends right
                    // and up by the composite size converted back to image units.
                    rectFClose.right = rectF.left + bitmap.getWidth() / ratio;
                    rectFClose.top = rectF.bottom - bitmap.getHeight() / ratio;
                    rectFClose.bottom = rectF.bottom;
                    ((TextParam) (pair.second)).bitmap = bitmap;
                    ((TextParam) (pair.second)).srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ((TextParam) (pair.second)).rectFClose = rectFClose;
                    ((TextParam) (pair.second)).rectForClose = new RectF(rectF.right,
                            ((TextParam) (pair.second)).rectF.top - (int) (closeBitmap.getHeight() * 0.5 / ratio + 0.5),
                            rectF.right + closeBitmap.getHeight() / ratio,
                            rectF.top + (int) (closeBitmap.getHeight() * 0.5 / ratio + 0.5));
                    ((TextParam) (pair.second)).rectForTh = null;
                    // Both source bitmaps are recycled once the composite is drawn; the entry's
                    // originalBitmap field still refers to the recycled number bitmap.
                    if (numBitmap != null &&!numBitmap.isRecycled()) {
                        numBitmap.recycle();
                    }
                    if (closeBitmap != null && !closeBitmap.isRecycled()) {
                        closeBitmap.recycle();
                    }
                }

            }
            draweeView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //进行文字绘制
    public void startTextAction(Type type, String score, CharSequence content, float textSize, float scale, String th, int thType, float x, float y, MotionEvent event, RectF rectF) {
        // Opening a NUM first converts existing numbers to their close form, while opening TEXT
        // posts a PaintEvent. The overlay receives the current matrix and display rect, and its
        // listener adds the finished item through updateDrawList or forwards text changes to
        // MarkView with the current scale.
        try {
            DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
            if (draweeView == null) {
                return;
            }
            //存在勾叉无关已触发事件
            if(type == Type.NUM){
                updateOtherNum();
            }else if(type == Type.TEXT){
                EventBus.getDefault().post(new PaintEvent(type));
            }
            ((MarkView)draweeView.getParent()).getTextPhotoView().start(type,score,content,textSize,scale,th,thType,getDrawMatrix(),getDisplayRect(),x,y,event,rectF);
            ((MarkView)draweeView.getParent()).getTextPhotoView().setTextPhotoListener(new PhotoViewText.TextPhotoListener() {
                @Override
                public void complete(Type type,TextParam textParam) {
                    updateDrawList(type,textParam);
                }

                @Override
                public void text(CharSequence content,float textSize, RectF rectF) {
                    DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
                    if (draweeView != null
                            && draweeView.getParent() instanceof MarkView) {
                        ((MarkView) draweeView.getParent()).text(content, textSize, getScale(), null, rectF);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //勾叉文字拖拽控件
    public int drag(float x, float y, MotionEvent event) {
        // Return codes: 0 means no hit, eraser mode or an empty list. 1 means a number's close
        // area was hit; the number is removed and stepNum(th, false) is called. 2 means a number's
        // th area was hit and stepNum(th, true) is called. 3 means a text or number body was hit;
        // it is removed and reopened for editing. The walk runs newest first, and any exception
        // returns the code reached so far.
        int ret = 0;
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView == null) {
            return ret;
        }
        try {
            // The unchecked MarkView cast sits inside the try, so a different parent only prints a
            // trace and returns 0.
            if (((MarkView) draweeView.getParent()).getPaintType() == Type.ERASER
                    || drawList == null || drawList.size() <= 0) {
                return ret;
            }
            ListIterator<Pair<Type, Object>> iterator = drawList.listIterator();
            getDrawMatrix().invert(invertMatrix);
            float[] pointFs = {x, y};
            invertMatrix.mapPoints(pointFs);
            while (iterator.hasNext()) {
                iterator.next();
            }
            while (iterator.hasPrevious()) {
                Pair<Type, Object> pair = iterator.previous();
                if (pair.first == Type.TEXT || pair.first == Type.NUM) {
                    // For TEXT entries a hit on the close or th area matches neither action, and
                    // the walk moves on to older entries without testing that entry's body.
                    if (((TextParam) (pair.second)).rectForClose != null && ((TextParam) (pair.second)).rectForClose.contains(pointFs[0], pointFs[1])) {
                        if(pair.first==Type.NUM){
                            iterator.remove();
                            draweeView.invalidate();
                            if (draweeView.getParent() instanceof MarkView) {
                                ((MarkView) draweeView.getParent()).stepNum(((TextParam) (pair.second)).th, false);
                            }
                            ret = 1;
                            break;
                        }
                    } else if (((TextParam) (pair.second)).rectForTh != null && ((TextParam) (pair.second)).rectForTh.contains(pointFs[0], pointFs[1])) {
                        if(pair.first==Type.NUM){
                            if (draweeView.getParent() instanceof MarkView) {
                                ((MarkView) draweeView.getParent()).stepNum(((TextParam) (pair.second)).th, true);
                            }
                            ret = 2;
                            break;
                        }
                    } else if ((((TextParam) (pair.second)).rectF != null && ((TextParam) (pair.second)).rectF.contains(pointFs[0], pointFs[1]))
                            || (((TextParam) (pair.second)).rectFClose != null && ((TextParam) (pair.second)).rectFClose.contains(pointFs[0], pointFs[1]))) {
                        iterator.remove();
                        draweeView.invalidate();
                        if (draweeView.getParent() instanceof MarkView) {
                            ((MarkView) draweeView.getParent()).getTextPhotoView().sure(null);
                            // The stored rect is in image coordinates and is mapped to view
                            // coordinates for the overlay; the touch event is passed only for
                            // numbers.
                            RectF rectF = new RectF(((TextParam) (pair.second)).rectF);
                            getDrawMatrix().mapRect(rectF);

                            startTextAction(pair.first,
                                    ((MarkView) draweeView.getParent()).getScore(),
                                    ((TextParam) (pair.second)).text,
                                    ((TextParam) (pair.second)).textSize,
                                    ((PhotoDraweeView) draweeView).getScale(),
                                    ((TextParam) (pair.second)).th,
                                    ((TextParam) (pair.second)).thType,
                                    x,
                                    y,
                                    pair.first == Type.NUM ? event : null,
                                    rectF
                            );
                        }
                        ret = 3;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Entries are added only when the view is a PhotoDraweeView with drawee-matrix mode on; NUM
     * and TEXT additions do not post a PaintEvent.
     */
    public void updateDrawList(Type type, Object data) {
        DraweeView<GenericDraweeHierarchy> draweeView = getDraweeView();
        if (draweeView == null) {
            return;
        }
        if(draweeView instanceof  PhotoDraweeView
                && ((PhotoDraweeView)draweeView).ismEnableDraweeMatrix()

              ){
            if (drawList != null) {
                drawList.add(new Pair<>(type, data));
                draweeView.invalidate();
                if(type != Type.NUM && type != Type.TEXT){
                    EventBus.getDefault().post(new PaintEvent(type));
                }
            }
        }
    }

    /**
     * Builds a rect of the bitmap's size centred on the touch in view pixels, shifts it inside the
     * display rect and maps it to image coordinates. Example: a 60×60 bitmap at (10, 300) with the
     * display left at 0 gives (−20, 270, 40, 330), shifted to (0, 270, 60, 330).
     */
    public RectF getRWRect(Bitmap bitmap, float x, float y) {
        getDrawMatrix().invert(invertMatrix);
        RectF rectF = new RectF(x - bitmap.getWidth() / 2,
                y - bitmap.getHeight() / 2,
                x + bitmap.getWidth() / 2,
                y + bitmap.getHeight() / 2
                );
        edge(rectF);
        invertMatrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Shifts the rect without resizing it. For a rect larger than the bounds the later right and
     * bottom checks win, so it ends flush right and bottom and still overflows left and top.
     */
    private void edge(RectF rectF){
        RectF displayRect = getDisplayRect();
        if (null != displayRect) {
            RectF bounds = new RectF(displayRect);
            if (!bounds.contains(rectF)) {
                if (rectF.left < bounds.left) {
                    rectF.right = bounds.left + rectF.width();
                    rectF.left = bounds.left;
                }
                if (rectF.right > bounds.right) {
                    rectF.left = bounds.right - rectF.width();
                    rectF.right = bounds.right;
                }
                if (rectF.top < bounds.top) {
                    rectF.bottom = bounds.top + rectF.height();
                    rectF.top = bounds.top;
                }
                if (rectF.bottom > bounds.bottom) {
                    rectF.top = bounds.bottom - rectF.height();
                    rectF.bottom = bounds.bottom;
                }
            }
        }
    }

    /**
     * Acts only on two-element arrays and clamps each coordinate to the display rect on its own
     * axis.
     */
    private void edge(float[] points){
        if(points.length == 2){
            RectF displayRect = getDisplayRect();
            if (null != displayRect) {
                if (!displayRect.contains(points[0],points[1])) {
                    if (points[0] < displayRect.left) {
                        points[0] = displayRect.left;
                    }
                    if (points[0] > displayRect.right) {
                        points[0] = displayRect.right;
                    }
                    if (points[1] < displayRect.top) {
                        points[1] = displayRect.top;
                    }
                    if (points[1] > displayRect.bottom) {
                        points[1] = displayRect.bottom;
                    }
                }
            }
        }
    }

    /**
     * Touch routing and the bounds margins change at once, while the scale limits follow only on
     * the next resetMatrix.
     */
    public void setBig(boolean big) {
        isBig = big;
    }

    /**
     * rectF is the path bounds padded on every side by the stroke width converted from bitmap
     * pixels to image units. The ratio uses the bitmap's longer side against the matching rect
     * side. Example: a 200-pixel-wide bitmap over a 100-unit rect gives a ratio of 2, so a stroke
     * of 10 pads 5. A zero matching side makes the ratio infinite and the padding 0.
     */
    public static class PaintParam {
        public RectF rectF;
        public Bitmap bitmap;
        public Rect srcRect;
        public List<float[]> pointFList;

        public PaintParam(List<float[]> pointFList, Bitmap bitmap, RectF rectF, float strokeWidth) {
            this.pointFList = pointFList;
            this.bitmap = bitmap;
            this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.rectF = new RectF();
            // 位图像素与图片坐标的比例，用于按线宽扩展区域
            float ratio = bitmap.getWidth() > bitmap.getHeight()?bitmap.getWidth() / rectF.width():bitmap.getHeight() / rectF.height();
            this.rectF.left = rectF.left - strokeWidth / ratio;
            this.rectF.right = rectF.right + strokeWidth / ratio;
            this.rectF.top = rectF.top - strokeWidth / ratio;
            this.rectF.bottom = rectF.bottom + strokeWidth / ratio;
        }
    }

    /**
     * srcRect always covers the whole bitmap, and rectF is kept as passed, in image coordinates.
     */
    public static class BitmapParam {
        public Bitmap bitmap;
        public Rect srcRect;
        public RectF rectF;

        public BitmapParam(Bitmap bitmap, RectF rectF) {
            this.bitmap = bitmap;
            this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.rectF = rectF;
        }
    }

    /**
     * Holds a text or number mark. rectF is the body, rectFClose the composite area once a close
     * icon is attached, and rectForClose and rectForTh are the hit areas drag tests; th and thType
     * are passed back to MarkView.
     */
    public static class TextParam {
        public CharSequence text;
        public float textSize;
        public Bitmap bitmap;
        public Rect srcRect;
        public RectF rectFClose;
        public RectF rectFBg;
        public Bitmap originalBitmap;
        public RectF rectF;
        public RectF rectForClose;
        public RectF rectForTh;
        public String th;
        public int thType;

        public TextParam(Bitmap bitmap, Bitmap originalBitmap, RectF rectF, RectF rectFClose, RectF rectForClose, RectF rectForTh, CharSequence text, float textSize, String th, int thType) {
            this.bitmap = bitmap;
            this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.originalBitmap = originalBitmap;
            this.rectF = rectF;
            this.rectFClose = rectFClose;
            this.rectForClose = rectForClose;
            this.rectForTh = rectForTh;
            this.text = text;
            this.textSize = textSize;
            this.th = th;
            this.thType = thType;
            this.rectFBg = new RectF();
            // The background is a square 1.1 times the longer side, centred on the text. Example:
            // rectF (0, 0, 40, 20) gives r = 44 and centre (20, 10), so rectFBg is (−2, −12, 42,
            // 32).
            float r = Math.max(rectF.width(),rectF.height()) * 1.1f;
            float[] pointFs = {rectF.left + rectF.width() * 0.5f, rectF.top + rectF.height() * 0.5f};
            this.rectFBg.left = pointFs[0] - r * 0.5f;
            this.rectFBg.right = pointFs[0] + r * 0.5f;
            this.rectFBg.top = pointFs[1] - r * 0.5f;
            this.rectFBg.bottom = pointFs[1] + r * 0.5f;
        }
    }

    /**
     * A source-retention marker with no members, so it constrains nothing by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationMode {}
}
