/*
 * Fresco drawee view that shows one image and draws marks over it, with zoom, pan, matrices and
 * the mark list all held in an Attacher. setPhotoUri starts a load, and its listener shows loading
 * and failure states in the parent MarkView. On success it reads the cached file's real pixel size
 * to choose big mode, where the parent's subsampling view shows the picture, and then calls
 * success, which hands sizes to the attacher and parses saved marks. The Tag stored on the view
 * carries each load's parameters to these callbacks, and delayed steps compare it with the current
 * tag. Until a load ends well, mEnableDraweeMatrix stays false, so onDraw applies neither the
 * matrix nor the marks.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mirovio.check.R;
import com.mirovio.check.checking.CheckingActivity;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.PictureLoadEvent;
import com.mirovio.check.customerview.mark.subscaleview.ImageSource;
import com.mirovio.check.customerview.mark.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 一个支持缩放的 DraweeView
 *
 */
public class PhotoDraweeView extends SimpleDraweeView implements IAttacher {

    /**
     * Holds scale limits, matrices, listeners and the mark list; nearly every public method below
     * forwards to it unchanged.
     */
    private Attacher mAttacher;
    /**
     * Set from the activity's big flag after each final image; when true, onDraw leaves the
     * picture to the parent's subsampling view.
     */
    private boolean isBig;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor and again on each attach; the attacher is rebuilt only when it
     * is missing or its getDraweeView returns null, otherwise the existing one is kept.
     */
    protected void init() {
        if (null == mAttacher || null == mAttacher.getDraweeView()) {
            mAttacher = new Attacher(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Gates both the attacher's draw matrix in onDraw and the mark overlay; setPhotoUri and
     * onFailure clear it, and onFinalImageSet sets it either at once or 600 ms later.
     */
    private boolean mEnableDraweeMatrix = false;

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The save and restore limit the draw matrix to the image itself; canvasMark then starts
        // from the untransformed canvas and applies its own matrix.
        int saveCount = canvas.save();
        if (mEnableDraweeMatrix) {
            canvas.concat(mAttacher.getDrawMatrix());
        }
        // In big mode the drawee's own image is not drawn; a transparent fill with the default
        // blending leaves the canvas unchanged.
        if (isBig) {
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            super.onDraw(canvas);
            // In small mode the parent's subsampling view is hidden on each draw, so a big picture
            // from an earlier image does not stay visible.
            if (getParent() instanceof MarkView) {
                ((MarkView) getParent()).getPhotoViewBig().setVisibility(View.GONE);
            }
        }
        canvas.restoreToCount(saveCount);
        // Marks are drawn after the restore in both modes; passing null selects the on-screen pass
        // over the attacher's current list.
        if (mEnableDraweeMatrix) {
            canvasMark(canvas, null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // init runs before super so the attacher is checked again when the view is reattached.
        init();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The attacher gets its detach call before the superclass detaches.
        mAttacher.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    /**
     * Draws a mark list and returns true if it drew anything. With list null it is the on-screen
     * pass: it uses the attacher's draw matrix and current list, and NUM marks of the current
     * question get a background oval. With a list, that list is drawn through the output matrix
     * and no oval is added. A null or empty list, or any exception while drawing, returns false.
     */
    public boolean canvasMark(Canvas canvas, List<Pair<MarkOperaView.Type, Object>> list) {
        try {
            List<Pair<MarkOperaView.Type, Object>> pairList;
            Matrix matrix;
            boolean forOutput = false;
            if (list != null) {
                forOutput = true;
                matrix = mAttacher.getOutPutMatrix();
            } else {
                matrix = getDrawMatrix();
            }
            if (forOutput) {
                pairList = list;
            } else {
                pairList = getDrawList();
            }
            // Returns before the canvas is saved, so an empty list leaves the canvas untouched.
            if (pairList == null || pairList.size() <= 0) {
                return false;
            }
            int saveCount = canvas.save();
            // Every rectF below is drawn through this one matrix, so marks scale and move together
            // with the chosen transform.
            canvas.concat(matrix);
            for (int i = 0; i < pairList.size(); i++) {
                Pair<MarkOperaView.Type, Object> pair = pairList.get(i);
                // Each type expects its own param class in pair.second: WRONG, RIGHT and
                // RIGHT_HALF take a BitmapParam, TEXT and NUM take a TextParam, and PAINT takes a
                // PaintParam. A ClassCastException from a mismatch ends in the catch and returns
                // false.
                switch (pair.first) {
                    case WRONG:
                    case RIGHT:
                    case RIGHT_HALF:
                        // Each mark is a prepared bitmap: srcRect picks the part to copy, and
                        // rectF gives where it lands before the matrix.
                        canvas.drawBitmap(((Attacher.BitmapParam) pair.second).bitmap,
                                ((Attacher.BitmapParam) pair.second).srcRect,
                                ((Attacher.BitmapParam) pair.second).rectF, null);
                        break;
                    case TEXT:
                        canvas.drawBitmap(((Attacher.TextParam) pair.second).bitmap,
                                ((Attacher.TextParam) pair.second).srcRect,
                                ((Attacher.TextParam) pair.second).rectF, null);
                        break;
                    case PAINT:
                        canvas.drawBitmap(((Attacher.PaintParam) pair.second).bitmap,
                                ((Attacher.PaintParam) pair.second).srcRect,
                                ((Attacher.PaintParam) pair.second).rectF, null);
                        break;
                    case NUM:
                        // A NUM mark with a rectFClose is drawn there instead of at rectF. The
                        // oval behind it appears only in the on-screen pass, only when thType is
                        // not 1, and only when the mark's th equals the parent MarkView's current
                        // th.
                        if (((Attacher.TextParam) pair.second).rectFClose != null) {
                            if (getParent() instanceof MarkView) {
                                if (!forOutput && !(((Attacher.TextParam) pair.second).thType == 1)) {
                                    if (TextUtils.equals(((MarkView) getParent()).th, ((Attacher.TextParam) pair.second).th)) {
                                        canvas.drawOval(((Attacher.TextParam) pair.second).rectFBg, getBgPaint());
                                    }
                                }
                            }
                            canvas.drawBitmap(((Attacher.TextParam) pair.second).bitmap,
                                    ((Attacher.TextParam) pair.second).srcRect,
                                    ((Attacher.TextParam) pair.second).rectFClose, null);
                        } else {
                            canvas.drawBitmap(((Attacher.TextParam) pair.second).bitmap,
                                    ((Attacher.TextParam) pair.second).srcRect,
                                    ((Attacher.TextParam) pair.second).rectF, null);
                        }
                        break;
                }
            }
            // Restores the save made before the matrix, so drawing that continues on this canvas
            // is not left transformed.
            canvas.restoreToCount(saveCount);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The scale getters and setters below pass straight through to the attacher, which holds the
     * limits and the current value.
     */
    @Override
    public float getMinimumScale() {
        return mAttacher.getMinimumScale();
    }

    @Override
    public float getMediumScale() {
        return mAttacher.getMediumScale();
    }

    @Override
    public float getMaximumScale() {
        return mAttacher.getMaximumScale();
    }

    @Override
    public float getScale() {
        return mAttacher.getScale();
    }

    @Override
    public void setScale(float scale) {
        mAttacher.setScale(scale);
    }

    @Override
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // The focus point and the animate flag go to the attacher unchanged; this view does no
        // checking of its own.
        mAttacher.setScale(scale, focalX, focalY, animate);
    }

    @Override
    public void setOrientation(int orientation) {
        mAttacher.setOrientation(orientation);
    }

    @Override
    public void setZoomTransitionDuration(long milliseconds) {
        mAttacher.setZoomTransitionDuration(milliseconds);
    }

    @Override
    public void setAllowParentInterceptOnEdge(boolean allowParentInterceptOnEdge) {
        mAttacher.setAllowParentInterceptOnEdge(allowParentInterceptOnEdge);
    }

    @Override
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        mAttacher.setOnDoubleTapListener(onDoubleTapListener);
    }

    @Override
    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
        mAttacher.setOnScaleChangeListener(onScaleChangeListener);
    }

    /**
     * Overrides View's long-click registration: the listener goes to the attacher and is not
     * registered with View itself.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener onLongPressListener) {
        mAttacher.setOnLongClickListener(onLongPressListener);
    }

    @Override
    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        mAttacher.setOnPhotoTapListener(onPhotoTapListener);
    }

    @Override
    public void setOnViewTapListener(OnViewTapListener onViewTapListener) {
        mAttacher.setOnViewTapListener(onViewTapListener);
    }

    @Override
    public OnPhotoTapListener getOnPhotoTapListener() {
        return mAttacher.getOnPhotoTapListener();
    }

    @Override
    public OnViewTapListener getOnViewTapListener() {
        return mAttacher.getOnViewTapListener();
    }

    /**
     * Forwards the view size, the requested initial scale, the decoded image size and the file's
     * original size to the attacher; in this file only success calls it.
     */
    @Override
    public void update(int width, int height,
                       float initScale, int imageInfoWidth, int imageInfoHeight, int originalWidth, int originalHeight) {
        mAttacher.update(width, height,
                initScale, imageInfoWidth, imageInfoHeight, originalWidth, originalHeight);
    }


    /**
     * marks is kept in the Tag, and width, height and initScale become the Tag's width, height
     * and scale, which success passes to update.
     */
    public void setPhotoUri(Uri uri, Context context, String marks, int width, int height, float initScale) {
        // Disables mark drawing and big mode at once, so neither the previous image's marks nor
        // its big picture are shown while the new one loads or after it fails.
        mEnableDraweeMatrix = false;
        isBig = false;
        // Requests a redraw at once so onDraw runs with both flags cleared.
        this.invalidate();
        // Removes the retry click left by an earlier onFailure, so tapping the placeholder cannot
        // post a reload event while the new load runs.
        if (getParent() instanceof MarkView) {
            ((MarkView) getParent()).loadingImage.setOnClickListener(null);
        }
        // Callbacks read the tag back via getTag when they fire, so they always see the values of
        // the latest setPhotoUri call; delayed steps of an earlier load see a new tag and stop.
        Tag tag = new Tag(uri, marks, width, height, initScale);
        this.setTag(tag);
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // FULL_FETCH as the lowest permitted level lets the request go past the memory and disk
        // caches to the source.
        builder.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
        // setOldController lets Fresco reuse the view's current controller for the new request.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setCallerContext(context)
                .setUri(uri)
                .setOldController(this.getController())
                .setImageRequest(builder.build())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                        super.onSubmit(id, callerContext);
                        // The animated placeholder appears only when the decoded bitmap is not
                        // already in memory; on a memory-cache hit the placeholder is left as it
                        // is.
                        if (!Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
                            ((MarkView) getParent()).loadingImage.setVisibility(View.VISIBLE);
                            ((MarkView) getParent()).loadingImage.setImageResource(R.drawable.loading);
                            ((AnimationDrawable) (((MarkView) getParent()).loadingImage.getDrawable())).start();
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        super.onIntermediateImageSet(id, imageInfo);
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                        super.onIntermediateImageFailed(id, throwable);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        // After a failure marks and the matrix stay off, and the placeholder shows
                        // the failure image and becomes tappable.
                        mEnableDraweeMatrix = false;
                        invalidate();
                        if (getParent() instanceof MarkView) {
                            ((MarkView) getParent()).loadingImage.setVisibility(View.VISIBLE);
                            ((MarkView) getParent()).loadingImage.setImageResource(R.drawable.loadfail);
                            ((MarkView) getParent()).loadingImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag is read when the user taps, so the posted
                                    // PictureLoadEvent carries the uri of the load the view holds
                                    // at that moment.
                                    Tag tag = (Tag) getTag();
                                    if (tag != null) {
                                        // Posted on the default EventBus; whatever subscribes to
                                        // PictureLoadEvent handles the reload.
                                        EventBus.getDefault().post(new PictureLoadEvent(tag.uri));
                                    }

                                }
                            });
                        }
                    }

                    @Override
                    public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // Sizes of the image Fresco delivered; originalWidth and originalHeight
                        // start as these and are replaced only by the cached file's header sizes.
                        final int imageInfoWidth = imageInfo.getWidth();
                        final int imageInfoHeight = imageInfo.getHeight();
                        int originalWidth = imageInfoWidth;
                        int originalHeight = imageInfoHeight;
                        // true only when a new large image has been handed to the subsampling view
                        boolean newBigImage = false;
                        Tag tag = (Tag) getTag();
                        if (tag != null) {
                            // Looks up the encoded file in Fresco's main disk cache, keyed by the
                            // uri string; the cast expects a file-backed resource.
                            SimpleCacheKey cacheKey = new SimpleCacheKey(tag.uri.toString());
                            if (Fresco.getImagePipelineFactory().getMainFileCache().hasKey(cacheKey)) {
                                FileBinaryResource resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(cacheKey);
                                if (resource != null) {
                                    File cachedImage = resource.getFile();
                                    // Only a file that exists and is non-empty is measured; every
                                    // other path leaves the decoded sizes in place.
                                    if (cachedImage != null && cachedImage.exists() && cachedImage.length() > 0) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inJustDecodeBounds makes decodeFile read only the
                                        // header, filling outWidth and outHeight without
                                        // allocating pixels.
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(cachedImage.getAbsolutePath(), options);
                                        originalWidth = options.outWidth;
                                        originalHeight = options.outHeight;
                                        // A side over 2048 px switches to big mode: 3000x1500
                                        // qualifies, 2048x2048 does not. Every other path through
                                        // this block stores false on the activity.
                                        if (originalWidth > 2048 || originalHeight > 2048) {
                                            ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(true);
                                            try {
                                                if (getParent() instanceof MarkView) {
                                                    final SubsamplingScaleImageView imageView = ((MarkView) getParent()).getPhotoViewBig();
                                                    imageView.setVisibility(VISIBLE);
                                                    // The subsampling view loads the file by its path,
                                                    // so it works from the full-resolution file and not
                                                    // from Fresco's bitmap.
                                                    ImageSource source = ImageSource.uri(cachedImage.getPath());
                                                    // The image is set only when the subsampling view is
                                                    // empty or holds a different uri, so reloading the
                                                    // same file does not reset it. Then newBigImage is true
                                                    // only for a new hand-off.
                                                    if (!imageView.hasImage() || !(source.getUri().equals(imageView.uri))) {
                                                        newBigImage = true;
                                                        imageView.setImage(source);
                                                    } else {
                                                        newBigImage = false;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(false);
                                        }
                                    } else {
                                        ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(false);
                                    }
                                } else {
                                    ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(false);
                                }
                            } else {
                                ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(false);
                            }
                        } else {
                            ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).setIsBig(false);
                        }
                        // isBig is read back from the activity, so the setIsBig calls above decide
                        // it; the attacher gets the same value.
                        isBig = ((CheckingActivity) ((MarkView) getParent()).getActivityContext()).getIsBig();
                        mAttacher.setBig(isBig);
                        // A new big image waits 600 ms before marks and the matrix are enabled.
                        // Every other case, including a big image that was already shown, enables
                        // them at once and redraws 300 ms later.
                        if (isBig && newBigImage) {
                            if (getParent() instanceof MarkView) {
                                if (((MarkView) getParent()).loadingImage.getVisibility() == View.VISIBLE) {
                                    ((MarkView) getParent()).loadingImage.setVisibility(View.GONE);
                                }
                            }
                            // The placeholder was hidden just above, so during these 600 ms
                            // neither it nor the marks are shown.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Dropped once another image has been set meanwhile.
                                    if (getTag() != tag) return;
                                    mEnableDraweeMatrix = true;
                                    invalidate();
                                }
                            }, 600);
                        } else {
                            mEnableDraweeMatrix = true;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoDraweeView.this.invalidate();
                                }
                            }, 300);

                            if (getParent() instanceof MarkView) {
                                if (((MarkView) getParent()).loadingImage.getVisibility() == View.VISIBLE) {
                                    ((MarkView) getParent()).loadingImage.setVisibility(View.GONE);
                                }
                            }
                        }
                        // The bounds start as the decoded size, are replaced by the hierarchy's
                        // actual image bounds and are then mapped by the draw matrix. success runs
                        // only once both sides are nonzero, or after the last retry below.
                        final RectF rectf = new RectF(0, 0, imageInfo.getWidth(), imageInfo.getHeight());
                        getHierarchy().getActualImageBounds(rectf);
                        getDrawMatrix().mapRect(rectf);
                        // originalWidth and originalHeight are reassigned above, so the runnables
                        // cannot capture them; this final array carries both values.
                        final int[] originalInfo = new int[]{originalWidth, originalHeight};
                        if ((rectf.width() != 0 && rectf.height() != 0)) {
                            // For a new big image success runs after 600 + 40 = 640 ms, which puts
                            // it after the 600 ms enable step.
                            if (isBig && newBigImage) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getTag() != tag) return;
                                        success(imageInfo, originalInfo);
                                    }
                                }, 600 + 40);
                            } else {
                                success(imageInfo, originalInfo);
                            }
                        } else {
                            // bounds not laid out yet: retry after a short delay
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getTag() != tag) return;
                                    // This runs after 1000 / 60 * 4 = 64 ms in integer math, about
                                    // four frames at 60 fps, and measures the bounds again from
                                    // scratch.
                                    final RectF rectf = new RectF(0, 0, imageInfo.getWidth(), imageInfo.getHeight());
                                    getHierarchy().getActualImageBounds(rectf);
                                    getDrawMatrix().mapRect(rectf);
                                    if ((rectf.width() != 0 && rectf.height() != 0)) {
                                        success(imageInfo, originalInfo);
                                    } else {
                                        // If the bounds are still zero, success runs 640 ms later
                                        // without any further size check.
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getTag() != tag) return;
                                                success(imageInfo, originalInfo);
                                            }
                                        }, 600 + 40);
                                    }
                                }
                            }, 1000 / 60 * 4);
                        }
                    }

                })
                .build();
        // Setting the controller starts the request; the listener above then reacts to its events.
        this.setController(controller);
    }

    /**
     * Finishes a load. It passes the Tag's view size and scale, the decoded size and the original
     * file size to the attacher. It then parses the Tag's marks through the parent MarkView, but
     * only when marks is non-empty and the parent photo view's draw list is null or empty, so
     * marks already present are not parsed again. A null imageInfo or a missing tag does nothing.
     */
    private void success(ImageInfo imageInfo, int[] originalInfo) {
        if (imageInfo != null) {
            Tag tag = (Tag) getTag();
            if (tag != null) {
                update(tag.width, tag.height, tag.scale, imageInfo.getWidth(), imageInfo.getHeight(), originalInfo[0], originalInfo[1]);
                if (getParent() instanceof MarkView) {
                    // updateOtherNum runs only after a fresh analysis, on the parent's photo view.
                    if (!TextUtils.isEmpty(tag.marks) && (((MarkView) getParent()).getPhotoView().getDrawList() == null || ((MarkView) getParent()).getPhotoView().getDrawList().size() < 1)) {
                        ((MarkView) getParent()).analysis(tag.marks);
                        ((MarkView) getParent()).getPhotoView().updateOtherNum();
                    }
                }
            }
        }
    }

    public float getInitScale() {
        return mAttacher.getInitScale();
    }

    public int getmOriginalWidth() {
        return mAttacher.getmOriginalWidth();
    }

    public int getmOriginalHeight() {
        return mAttacher.getmOriginalHeight();
    }

    public RectF getDisplayRect() {
        return mAttacher.getDisplayRect();
    }

    /**
     * This entry point always passes -1, -1 and null for the three attacher parameters that sit
     * between thType and rectf.
     */
    public void startTextAction(MarkOperaView.Type type, String score, CharSequence content, float textSize, float scale, String th, int thType, RectF rectf) {
        mAttacher.startTextAction(type, score, content, textSize, scale, th, thType, -1, -1, null, rectf);
    }

    public void updateOtherNum() {
        mAttacher.updateOtherNum();
    }

    public void eraser(float x, float y) {
        mAttacher.eraser(x, y);
    }

    public void updateDrawList(MarkOperaView.Type type, Object value) {
        mAttacher.updateDrawList(type, value);
    }

    public RectF getRWRect(Bitmap bitmap, float x, float y) {
        return mAttacher.getRWRect(bitmap, x, y);
    }

    public void setDrawList(@NonNull List<Pair<MarkOperaView.Type, Object>> list) {
        mAttacher.setDrawList(list);
    }

    public Paint getBgPaint() {
        return mAttacher.getBgPaint();
    }

    public void recall(PhotoViewText text) {
        mAttacher.recall(text);
    }


    public void clear(PhotoViewText text) {
        mAttacher.clear(text);
    }

    /**
     * canvasMark uses this matrix when it is given a list; getDrawMatrix below serves the
     * on-screen pass and onDraw.
     */
    public Matrix getOutPutMatrix() {
        return mAttacher.getOutPutMatrix();
    }

    public Matrix getDrawMatrix() {
        return mAttacher.getDrawMatrix();
    }

    public List<Pair<MarkOperaView.Type, Object>> getDrawList() {
        return mAttacher.getDrawList();
    }

    /**
     * 拖拽
     */
    public int drag(float x, float y, MotionEvent e) {
        return mAttacher.drag(x, y, e);
    }

    /**
     * True once the current load has reached its enable step, and false again after setPhotoUri or
     * a failure.
     */
    public boolean ismEnableDraweeMatrix() {
        return mEnableDraweeMatrix;
    }

    /**
     * Parameters of the latest setPhotoUri call, stored as the view's tag. Delayed steps compare
     * tags by identity, and each call creates a new Tag even for the same uri, so older steps
     * stop.
     */
    class Tag {
        Uri uri;
        String marks;
        int width;
        int height;
        /**
         * Passed to update as the initial scale once success runs.
         */
        float scale;

        public Tag(Uri uri, String marks, int width, int height, float scale) {
            this.uri = uri;
            this.marks = marks;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }
}
