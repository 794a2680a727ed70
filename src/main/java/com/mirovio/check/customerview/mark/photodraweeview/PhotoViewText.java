/*
 * Shows one editable mark over a zoomed image and turns it into image-space data once the user
 * confirms it. start() must be called first: it stores the image matrix and on-screen image rect
 * and builds a fresh MarkTextView sized to that rect. Touches go first to a tap detector, then are
 * hit-tested so the mark can be dragged, resized by its handle, pinched (text marks only) or
 * passed to the parent's photo view for panning. sure() renders the mark to a bitmap, maps its
 * rectangles back through the inverted image matrix and hands them to the TextPhotoListener. NUM
 * marks step a signed score per tap; TEXT marks open an editor.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mirovio.check.R;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkTextView;
import com.mirovio.check.customerview.mark.MarkView;

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;

/**
 * 放大后图片上的文字层（图片手势和文字手势的透传）
 *
 */
public class PhotoViewText extends FrameLayout {

    /**
     * Reports confirmed single taps through the double-tap listener set in init; its main listener
     * is a plain SimpleOnGestureListener with no overrides.
     */
    private GestureDetector mGestureDetector;
    /**
     * Pinch detector whose only active callback is onScale; it is fed events only for TEXT marks
     * after a second pointer goes down.
     */
    private CustomGestureDetector mScaleDragDetector;
    /**
     * Replaced by a new MarkTextView on every start(), so the tap, touch and setText paths depend
     * on start() having run at least once.
     */
    private MarkTextView tv_content;
    /**
     * For NUM marks this holds the displayed signed score, such as "+3" or "-0", which each tap
     * adds score to.
     */
    public CharSequence text;
    /**
     * Step added to the NUM value on each tap; its leading sign also picks "-0" or "+0" when the
     * sum is zero.
     */
    public String score;

    public MarkOperaView.Type type;

    /**
     * inTouchDrag and inTouchScale record what ACTION_DOWN hit; drag and scale turn true only once
     * movement passes the touch slop, or scale when a second pointer arrives.
     */
    private boolean inTouchDrag, drag, inTouchScale, scale;
    /**
     * Reference point for move deltas; it is left at the down position until drag or scale becomes
     * active, so the slop test measures the total distance from the press.
     */
    protected float lastX, lastY;
    /**
     * Maps image coordinates to this layer's coordinates; sure() inverts it to store marks in
     * image space.
     */
    private Matrix imageMatrix;
    private RectF imageRectF;
    private TextPhotoListener textPhotoListener;
    /**
     * Base text size before textscale is applied; the child shows textSize * textscale, and
     * onScale clamps it between 5 dp and 50 dp divided by initScale.
     */
    private float textSize;
    private float textscale;
    /**
     * The photo view's initial scale when hosted in a MarkView, otherwise 1; it divides the size
     * limits, close-icon size and gaps so they track zoom.
     */
    private float initScale;
    /**
     * Tag of this mark, compared against the parent MarkView's current tag to decide whether a tap
     * switches tags or steps the score.
     */
    public String th;
    public int thType;

    public PhotoViewText(Context context) {
        super(context);
        init(context);
    }

    public PhotoViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoViewText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds both detectors; the tap handler swallows every exception and always returns true.
     */
    private void init(Context context) {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            // Inside the mark: a NUM mark either switches the parent to this mark's tag or adds
            // score, and a TEXT mark opens the editor. Outside the mark: a TEXT mark is committed
            // with no tag bitmap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                try {
                    if (getVisibility() == VISIBLE) {
                        if (isTouchMe(e.getX(), e.getY())) {
                            if (type == MarkOperaView.Type.NUM) {
                                String str = text.toString();
                                if (!TextUtils.isEmpty(str)) {
                                    if (getParent() instanceof MarkView) {
                                        if (!TextUtils.equals(((MarkView) getParent()).th, th)) {//当前标签与所属标签不同
                                            ((MarkView) getParent()).changeTh(th);
                                            tv_content.addTh(thType);
                                        } else {
                                            // Example: text "+2" plus score "0.5" gives 2.5, which
                                            // is not integral, so it becomes "2.5" and then
                                            // "+2.5"; "+1" plus "-1" gives 0, which becomes "0"
                                            // and then "-0".
                                            BigDecimal bigDecimal = new BigDecimal(str).add(new BigDecimal(score));
                                            String scoreStr;
                                            // An integral sum is shown without a decimal part; any
                                            // other sum is rounded half-up to one decimal.
                                            if (bigDecimal.intValue() == bigDecimal.floatValue()) {
                                                scoreStr = String.valueOf(bigDecimal.intValue());
                                            } else {
                                                scoreStr = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
                                            }
                                            try {
                                                // A zero result keeps the step's sign so the label
                                                // still shows which way it moved.
                                                if (Float.parseFloat(scoreStr) == 0) {
                                                    if (score.startsWith("-")) {
                                                        scoreStr = "-0";
                                                    } else {
                                                        scoreStr = "+0";
                                                    }
                                                } else {
                                                    // Only positive values gain a "+"; negative values
                                                    // already carry BigDecimal's "-".
                                                    if (!scoreStr.startsWith("+") && !scoreStr.startsWith("-") && Float.parseFloat(scoreStr) > 0) {
                                                        scoreStr = "+" + scoreStr;
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            text = scoreStr;
                                            tv_content.setText(text);
                                            ((MarkView) getParent()).stepNum(th, false);
                                        }
                                    }
                                }
                            } else if (type == MarkOperaView.Type.TEXT) {
                                edit();
                            }
                        } else {
                            if (type == MarkOperaView.Type.TEXT) {
                                sure(null);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // Only onScale is forwarded, flagged as coming from a pinch, so it multiplies the size
        // directly.
        mScaleDragDetector = new CustomGestureDetector(context, new OnGestureListener() {
            @Override
            public void onDrag(float dx, float dy) {
            }

            @Override
            public void onFling(float startX, float startY, float velocityX, float velocityY) {
            }

            @Override
            public void onScale(float scaleFactor, float focusX, float focusY) {
                PhotoViewText.this.onScale(scaleFactor, true);
            }
        });
    }

    /**
     * Resizes only TEXT marks and keeps the inner text view's centre fixed. The threshold is the
     * largest factor that keeps the scaled view, centred where it is, inside the container's right
     * and bottom edges. Example: container width 1000, centre x 800 and view width 200 give leftX
     * 200, so factors of 2 or more are ignored on that axis.
     */
    private void onScale(float scaleFactor, boolean fromGesture) {
        if (type == MarkOperaView.Type.TEXT) {
            int center[] = new int[]{(((RelativeLayout.LayoutParams) tv_content.getTv().getLayoutParams())).leftMargin+tv_content.getTv().getWidth()/2,
                    (((RelativeLayout.LayoutParams) tv_content.getTv().getLayoutParams())).topMargin+tv_content.getTv().getHeight()/2};
            int leftX=Math.abs(tv_content.getWidth()-center[0]);
            int topY=Math.abs(tv_content.getHeight()-center[1]);
            if (scaleFactor < Math.min(leftX*2f/tv_content.getTv().getWidth(),topY*2f/tv_content.getTv().getHeight())) {
                if (fromGesture) {
                    // A pinch factor multiplies the size, while a handle factor adds a change
                    // divided by initScale, so dragging the handle feels the same at any zoom.
                    textSize *= scaleFactor;
                } else {
                    textSize += textSize * (scaleFactor - 1) / initScale;
                }
                // Example: with density 2 and initScale 2, the size is held between 5 and 50.
                if (textSize < 5 * getResources().getDisplayMetrics().density / initScale) {
                    textSize = Math.round(5f * getResources().getDisplayMetrics().density / initScale);
                } else if (textSize > 50 * getResources().getDisplayMetrics().density / initScale) {
                    textSize = Math.round(50f * getResources().getDisplayMetrics().density / initScale);
                }
                tv_content.setTextSize(textSize * textscale);
                // Measuring with unspecified specs gives the view's natural size at the new text
                // size before layout, which the margin recentring below needs; getWidth would
                // still return the old size.
                int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                tv_content.getTv().measure(widthSpec, heightSpec);
                // Recentres the view by moving its top-left corner half its new size away from the
                // saved centre.
                int left = center[0] - tv_content.getTv().getMeasuredWidth() / 2;
                int top = center[1] - tv_content.getTv().getMeasuredHeight() / 2;
                (((RelativeLayout.LayoutParams) tv_content.getTv().getLayoutParams())).leftMargin = left;
                (((RelativeLayout.LayoutParams) tv_content.getTv().getLayoutParams())).topMargin = top;
                tv_content.getTv().requestLayout();
            }
        }
    }

    /**
     * Resets all state for a new mark and rebuilds the child view. Positive lastX and lastY mean a
     * touch is already in progress, so drag tracking starts at once. The rect argument is passed
     * on to the child's inner layout.
     */
    public void start(final MarkOperaView.Type type, String score, CharSequence text, float textSize, float textscale, String th, final int thType, Matrix matrix, RectF rectF, float lastX, float lastY, MotionEvent event, RectF rect) {
        this.type = type;
        this.score = score;
        this.text = text;
        this.textSize = textSize;
        this.textscale = textscale;
        this.th = th;
        this.thType = thType;
        imageMatrix = matrix;
        imageRectF = rectF;
        setVisibility(VISIBLE);
        removeAllViews();
        initScale = 1;
        String tempTh = this.th;
        // Inside a MarkView, the zoom baseline and the parent's current tag (tempTh) come from it;
        // the child receives both this mark's tag and tempTh.
        if (getParent() instanceof MarkView) {
            MarkView markView = (MarkView) getParent();
            initScale = markView.getPhotoView().getInitScale();
            tempTh = markView.th;
        }
        tv_content = new MarkTextView(getContext(), this.type, this.text, this.textSize * textscale, textscale, initScale, this.th, this.thType, tempTh);
        tv_content.setMarkTextViewListener(new MarkTextView.MarkTextViewListener() {
            @Override
            public void edit() {
                PhotoViewText.this.edit();
            }

            @Override
            public void close() {
                stop();
                if (PhotoViewText.this.type == MarkOperaView.Type.NUM) {
                    ((MarkView) PhotoViewText.this.getParent()).stepNum(PhotoViewText.this.th, false);
                } else {
                    EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                }
            }

            @Override
            public void commit() {
                PhotoViewText.this.commit(PhotoViewText.this.th);
            }
        });
        // The child is sized to the image's displayed rect, rounded by adding 0.5 before
        // truncating, so the inner text view's margins are relative to the image's on-screen
        // bounds.
        addView(tv_content);
        ((LayoutParams) tv_content.getLayoutParams()).leftMargin = (int) (imageRectF.left + 0.5);
        ((LayoutParams) tv_content.getLayoutParams()).topMargin = (int) (imageRectF.top + 0.5);
        ((LayoutParams) tv_content.getLayoutParams()).width = (int) (imageRectF.width() + 0.5);
        ((LayoutParams) tv_content.getLayoutParams()).height = (int) (imageRectF.height() + 0.5);
        tv_content.updateTvLayout(rect,type, th, thType, tempTh);
        tv_content.requestLayout();
        // Keeps the parent from intercepting the touch already in progress and marks it as a drag
        // candidate, so later MOVE events drag once past the slop; the passed event also goes to
        // the tap detector.
        if (lastX > 0 && lastY > 0) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            this.lastX = lastX;
            this.lastY = lastY;
            inTouchDrag = true;
            drag = false;
            scale = false;
            if (event != null) mGestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Does nothing if the layer is already hidden, so repeated calls are harmless.
     */
    public void stop() {
        if (getVisibility() != GONE) {
            setVisibility(GONE);
            removeAllViews();
        }
    }

    /**
     * Returns null when the layer is hidden, when no listener is set or when any step throws; in
     * every visible case the layer is stopped at the end. Rectangles are first measured in this
     * layer's coordinates from the child's window position, then mapped to image coordinates. A
     * non-null thBitmap is recycled here, so callers must not use it afterwards.
     */
    public Attacher.TextParam sure(Bitmap thBitmap) {
        Attacher.TextParam textParam = null;
        if (getVisibility() == VISIBLE) {
            try {
                if (textPhotoListener != null) {
                    Bitmap bitmap = tv_content.getBitmap();
                    Matrix inverse = new Matrix();
                    imageMatrix.invert(inverse);
                    int location[] = new int[2];
                    tv_content.getLocationInWindow(location);
                    int layerLocation[] = new int[2];
                    getLocationInWindow(layerLocation);
                    location[0] -= layerLocation[0];
                    location[1] -= layerLocation[1];
                    RectF rectf = new RectF(location[0], location[1], location[0] + bitmap.getWidth(), location[1] + bitmap.getHeight());
                    if (type == MarkOperaView.Type.NUM) {
                        Bitmap closeBitmap_o = BitmapFactory.decodeResource(getResources(), R.drawable.icon_close);
                        // The close icon scales by textscale / initScale; for example a 48 px icon
                        // with textscale 1 and initScale 2 becomes 24 px.
                        Bitmap closeBitmap = Bitmap.createScaledBitmap(closeBitmap_o, (int) (closeBitmap_o.getWidth() * textscale / initScale), (int) (closeBitmap_o.getHeight() * textscale / initScale), true);
                        int marginTop = 0;
                        int marginRight = 0;
                        if (thBitmap != null) {
                            if (thBitmap.getWidth() > closeBitmap.getWidth()) {
                                marginRight = thBitmap.getWidth() - closeBitmap.getWidth();
                            }
                            // Grows the composite downward when the right column (gap, close icon,
                            // tag bitmap) is taller than the content plus half an icon. Example:
                            // gap 12, icon 24, tag 30, content 40: 66 > 52, so marginTop = 12 + 12
                            // + 30 - 40 = 14.
                            if (Math.round(12 * textscale * getResources().getDisplayMetrics().density / initScale)
                                    + closeBitmap.getHeight() + thBitmap.getHeight() > bitmap.getHeight() + (closeBitmap.getHeight() * 0.5d)
                            ) {
                                marginTop = (int) (closeBitmap.getHeight() * 0.5d + 0.5)
                                        + Math.round(12 * textscale * getResources().getDisplayMetrics().density / initScale)
                                        + thBitmap.getHeight() - bitmap.getHeight();
                            }
                        }
                        // The extra width is max(icon width, tag width), and the height covers the
                        // content shifted down half an icon plus marginTop; in the example that is
                        // 40 + 12 + 14 = 66.
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth() + closeBitmap.getWidth() + marginRight,
                                (int) (bitmap.getHeight() + closeBitmap.getHeight() * 0.5 + marginTop + 0.5), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(newBitmap);
                        // The content is drawn half an icon down, so the close icon at y = 0
                        // overlaps the content's top-right corner by half its height.
                        canvas.drawBitmap(bitmap, 0, (int) (closeBitmap.getHeight() * 0.5 + 0.5), null);
                        canvas.drawBitmap(closeBitmap, bitmap.getWidth(), 0, null);
                        RectF closeRect = null;
                        RectF thRect = null;
                        RectF thTextRect = null;
                        if (thBitmap != null) {
                            canvas.drawBitmap(thBitmap, bitmap.getWidth(), Math.round(12 * textscale * getResources().getDisplayMetrics().density / initScale) + closeBitmap.getHeight(), null);
                        }
                        // closeRect spans the whole composite: from the content's left edge and
                        // half an icon above its top, to the right column's outer edge and
                        // marginTop below its bottom.
                        closeRect = new RectF(rectf.left, rectf.top - closeBitmap.getHeight() * 0.5f,
                                rectf.right + closeBitmap.getWidth() + marginRight, rectf.bottom + marginTop);
                        // thRect covers the close icon's area just right of the content, centred
                        // vertically on the content's top edge.
                        thRect = new RectF(rectf.left + bitmap.getWidth(), rectf.top - closeBitmap.getHeight() * 0.5f,
                                rectf.left + bitmap.getWidth() + closeBitmap.getWidth(), rectf.top + closeBitmap.getHeight() * 0.5f);
                        // The tag rect adds half an icon to rectf.top because the composite's y =
                        // 0 sits half an icon above the content.
                        if (thBitmap != null) {
                            thTextRect = new RectF(
                                    rectf.left + bitmap.getWidth(),
                                    rectf.top + closeBitmap.getHeight() * 0.5f + 12 * textscale * getResources().getDisplayMetrics().density / initScale,
                                    rectf.left + bitmap.getWidth() + thBitmap.getWidth(),
                                    rectf.top + closeBitmap.getHeight() * 0.5f + 12 * textscale * getResources().getDisplayMetrics().density / initScale + thBitmap.getHeight());
                        }
                        // Mapping through the inverse matrix stores the rects in image pixels, so
                        // they stay valid after the zoom changes.
                        inverse.mapRect(rectf);
                        inverse.mapRect(closeRect);
                        inverse.mapRect(thRect);
                        if (thTextRect != null) {
                            inverse.mapRect(thTextRect);
                        }
                        textParam = new Attacher.TextParam(newBitmap,bitmap, rectf, closeRect, thRect, thTextRect, text, textSize, th, thType);
                        textPhotoListener.complete(type, textParam);
                        // Only the local icon and the caller's tag bitmap are recycled; the
                        // composite and content bitmaps go into textParam.
                        if (closeBitmap != null && !closeBitmap.isRecycled()) {
                            closeBitmap.recycle();
                        }
                        if (thBitmap != null && !thBitmap.isRecycled()) {
                            thBitmap.recycle();
                        }
                    } else {
                        // TEXT marks hand over the plain bitmap and content rect only; a reset
                        // event is posted only while the parent's paint mode is TEXT.
                        inverse.mapRect(rectf);
                        textParam = new Attacher.TextParam(bitmap,bitmap, rectf, null, null, null, text, textSize, th, thType);
                        textPhotoListener.complete(type, textParam);
                        if (getParent() instanceof MarkView && ((MarkView) getParent()).getPaintType() == MarkOperaView.Type.TEXT) {
                            EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a caught exception, so a failed commit still hides the mark.
            stop();
        }
        return textParam;
    }

    /**
     * Hides the layer and reports the text, base size and inner text view's rect in layer
     * coordinates (not image coordinates) to the listener, then removes the child.
     */
    private void edit() {
        try {
            setVisibility(GONE);
            if (textPhotoListener != null) {
                int location[] = new int[2];
                tv_content.getLocationInWindow(location);
                int layerLocation[] = new int[2];
                getLocationInWindow(layerLocation);
                location[0] -= layerLocation[0];
                location[1] -= layerLocation[1];
                RectF rectf = new RectF(location[0], location[1], location[0] + tv_content.getTv().getWidth(), location[1] + tv_content.getTv().getHeight());
                textPhotoListener.text(text, textSize, rectf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeAllViews();
    }

    /**
     * Commits with no tag bitmap, then asks the parent MarkView to step with true; exceptions are
     * swallowed.
     */
    private void commit(String th) {
        try {
            sure(null);
            if (getParent() instanceof MarkView) {
                ((MarkView) getParent()).stepNum(th, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so this layer receives the whole gesture; the switch runs only for
     * events the tap detector does not report as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (!mGestureDetector.onTouchEvent(event)) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // A press on the mark or its tag label is a drag candidate, and a press on the
                    // handle is a resize candidate; anything else pans the underlying photo view.
                    case MotionEvent.ACTION_DOWN:
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        inTouchDrag = isTouchMe(event.getX(), event.getY()) || isTouchTh(event.getX(), event.getY());
                        drag = false;
                        inTouchScale = isTouchScale(event.getX(), event.getY());
                        scale = false;
                        lastX = event.getX();
                        lastY = event.getY();
                        if (!inTouchDrag && !inTouchScale && getParent() instanceof MarkView) {
                            ((MarkView) getParent()).getPhotoView().drag(event.getX(), event.getY(), event);
                        }
                        break;
                    // With the handle, only diagonal moves resize: down-right grows and up-left
                    // shrinks, while mixed directions are ignored. Example: textSize 20, dx = dy =
                    // 8 gives factor 1 + 8 * 0.25 / 20 = 1.1.
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getX() - lastX;
                        float dy = event.getY() - lastY;
                        if (inTouchScale) {
                            if (scale) {
                                float len = Math.max(Math.abs(dx), Math.abs(dy));
                                if (dx > 0 && dy > 0) {
                                    onScale(len * 0.25f / textSize + 1, false);
                                } else if (dx < 0 && dy < 0) {
                                    onScale(1 - len * 0.25f / textSize, false);
                                }
                                lastX = event.getX();
                                lastY = event.getY();
                            } else {
                                // The movement needed to pass the slop is not applied; resizing
                                // starts from the next move.
                                if (Math.max(Math.abs(dx), Math.abs(dy)) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                                    scale = true;
                                }
                            }
                        } else if (inTouchDrag) {
                            if (drag) {
                                tv_content.drag(dx, dy);
                                lastX = event.getX();
                                lastY = event.getY();
                            } else {
                                if (Math.max(Math.abs(dx), Math.abs(dy)) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                                    drag = true;
                                }
                            }
                        }
                        break;
                    // A second pointer cancels drag and handle resizing and sets scale, which
                    // routes later events to the pinch detector below.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        inTouchDrag = false;
                        drag = false;
                        inTouchScale = false;
                        scale = true;
                        break;
                    // After a drag, the last delta is applied and a NUM mark is committed at once
                    // with its tag bitmap.
                    case MotionEvent.ACTION_UP:
                        if (drag) {
                            dx = event.getX() - lastX;
                            dy = event.getY() - lastY;
                            tv_content.drag(dx, dy);
                            if (type == MarkOperaView.Type.NUM) {
                                sure(tv_content.getThBitmap());
                            }
                            lastX = event.getX();
                            lastY = event.getY();
                        } else {
                            if (type == MarkOperaView.Type.NUM) {
                                // wait until a double tap can no longer follow before committing
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sure(tv_content.getThBitmap());
                                    }
                                }, ViewConfiguration.getDoubleTapTimeout());
                            }
                        }
                        // Clears all flags so the next ACTION_DOWN starts a fresh hit test.
                        inTouchDrag = false;
                        drag = false;
                        inTouchScale = false;
                        scale = false;
                        break;
                }
                // scale without inTouchScale happens only after ACTION_POINTER_DOWN, so this feeds
                // pinch events for TEXT marks alone.
                if (!inTouchScale && scale && type == MarkOperaView.Type.TEXT) {
                    mScaleDragDetector.onTouchEvent(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Works in this layer's coordinates by subtracting window positions, matching the event's
     * getX/getY. A NUM mark's hit area is 1.5 times the text view, centred on it; a 40 px width
     * extends 10 px past each side.
     */
    private boolean isTouchMe(float x, float y) {
        int location[] = new int[2];
        tv_content.getLocationInWindow(location);
        int layerLocation[] = new int[2];
        getLocationInWindow(layerLocation);
        location[0] -= layerLocation[0];
        location[1] -= layerLocation[1];
        RectF rect = null;
        if (type == MarkOperaView.Type.NUM) {
            rect = new RectF(
                    (int) (location[0] + tv_content.getTv().getWidth() * 0.5 + 0.5) - (int) ((int) (tv_content.getTv().getWidth() * 1.5 + 0.5) * 0.5 + 0.5),
                    (int) (location[1] + tv_content.getTv().getHeight() * 0.5 + 0.5) - (int) ((int) (tv_content.getTv().getHeight() * 1.5 + 0.5) * 0.5 + 0.5),
                    (int) (location[0] + tv_content.getTv().getWidth() * 0.5 + 0.5) + (int) ((int) (tv_content.getTv().getWidth() * 1.5 + 0.5) * 0.5 + 0.5),
                    (int) (location[1] + tv_content.getTv().getHeight() * 0.5 + 0.5) + (int) ((int) (tv_content.getTv().getHeight() * 1.5 + 0.5) * 0.5 + 0.5));
        } else {
            rect = new RectF(location[0], location[1], location[0] + tv_content.getTv().getWidth(), location[1] + tv_content.getTv().getHeight());
        }
        return rect.contains(x, y);
    }

    /**
     * Hit test for the tag label, which also starts a drag.
     */
    private boolean isTouchTh(float x, float y) {
        int location[] = new int[2];
        tv_content.getThTextView().getLocationInWindow(location);
        int layerLocation[] = new int[2];
        getLocationInWindow(layerLocation);
        location[0] -= layerLocation[0];
        location[1] -= layerLocation[1];
        RectF rect = new RectF(location[0], location[1], location[0] + tv_content.getThTextView().getWidth(), location[1] + tv_content.getThTextView().getHeight());
        return rect.contains(x, y);
    }

    /**
     * Hit test for the child's resize handle image.
     */
    private boolean isTouchScale(float x, float y) {
        int location[] = new int[2];
        tv_content.getDragImage().getLocationInWindow(location);
        int layerLocation[] = new int[2];
        getLocationInWindow(layerLocation);
        location[0] -= layerLocation[0];
        location[1] -= layerLocation[1];
        RectF rect = new RectF(location[0], location[1], location[0] + tv_content.getDragImage().getWidth(), location[1] + tv_content.getDragImage().getHeight());
        return rect.contains(x, y);
    }

    public void setTextPhotoListener(TextPhotoListener textPhotoListener) {
        this.textPhotoListener = textPhotoListener;
    }

    /**
     * Needs a prior start(), since it writes straight into the current child view.
     */
    public void setText(String capturedText) {
        this.text = capturedText;
        tv_content.setText(capturedText);
    }

    /**
     * text() comes from edit() with layer coordinates; complete() comes from sure() with rects in
     * image coordinates.
     */
    public interface TextPhotoListener {

        void text(CharSequence text, float textSize, RectF rectF);

        void complete(MarkOperaView.Type type, Attacher.TextParam textParam);

    }
}
