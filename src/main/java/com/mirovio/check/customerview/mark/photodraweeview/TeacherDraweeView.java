/*
 * An image view that loads a picture by URI through a Fresco drawee holder, and for large tall
 * images draws horizontal strips of its own from Fresco's bitmap memory cache instead. setPhotoUri
 * clears any strips and installs a new controller. When the final image arrives and its URI is
 * still the activity's current one, a background task reads the encoded file from the disk cache.
 * If either side is over 2048 and the image is taller than wide, the task decodes 300px strips
 * into the memory cache and records their keys and heights. After onPostExecute fills keys, onDraw
 * stacks those strips, and getTransform and getActualImageBounds leave their arguments untouched.
 */
package com.mirovio.check.customerview.mark.photodraweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.internal.Predicate;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.systrace.FrescoSystrace;
import com.mirovio.check.checking.CheckingActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TeacherDraweeView extends AppCompatImageView {

    /**
     * Ensures the hierarchy and holder are built only once, even if init is reached again.
     */
    boolean mInitialised = false;

    DraweeHolder<GenericDraweeHierarchy> mDraweeHolder;

    File file;

    /**
     * Each pair holds a strip's memory-cache key and its height in pixels, ordered top to bottom.
     * A non-empty list means the view draws strips instead of the drawee.
     */
    List<Pair<CacheKey,Integer>> keys;

    /**
     * Pixel dimensions of the cached encoded file, read from its header by the background task.
     */
    int originalWidth = 0, originalHeight = 0;

    /**
     * Relays the controller's outcome to the caller; onFinalImageSet is delivered only after any
     * strip decoding has finished.
     */
    interface PhotoCallBack{
        void onFailure(String id, Throwable throwable);

        void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable);
    }

    public TeacherDraweeView(Context context) {
        super(context);
        init(context, null);
    }

    public TeacherDraweeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TeacherDraweeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps the holder's attach state in step with the view's window attachment, including
        // temporary detaches, so its controller is attached only while the view is.
        mDraweeHolder.onDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        mDraweeHolder.onDetach();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDraweeHolder.onAttach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        mDraweeHolder.onAttach();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The holder sees each touch first; the view's own handling runs only if the holder does
        // not consume it.
        return mDraweeHolder.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void init(Context context, AttributeSet attrs) {
        try {
            if (FrescoSystrace.isTracing()) {
                FrescoSystrace.beginSection("TeacherDraweeView#init");
            }
            if (mInitialised) {
                return;
            }
            mInitialised = true;
            // The hierarchy is built from the XML attributes. FIT_START scales the image to fit
            // and aligns it to the top-left.
            GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyInflater.inflateBuilder(context, attrs).build();
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
            mDraweeHolder = DraweeHolder.create(hierarchy, context);
            // Calls the superclass setter directly so the view displays the holder's top-level
            // drawable.
            super.setImageDrawable(mDraweeHolder.getTopLevelDrawable());
        } finally {
            if (FrescoSystrace.isTracing()) {
                FrescoSystrace.endSection();
            }
        }
        keys = new ArrayList<>();
        // Makes the view fill its parent, using LinearLayout parameters.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills matrix with the scale transform that the hierarchy applies to the actual image. The
     * transform is read through reflection from the private field mActualImageWrapper. In strip
     * mode, or if the reflection fails, matrix is left unchanged.
     */
    public void getTransform(Matrix matrix){
        if(keys.size() == 0) {
            ForwardingDrawable actualImage = null;
            try {
                Field field = mDraweeHolder.getHierarchy().getClass().getDeclaredField("mActualImageWrapper");
                field.setAccessible(true);
                actualImage = (ForwardingDrawable) field.get(mDraweeHolder.getHierarchy());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (actualImage != null) {
                actualImage.getTransform(matrix);
            }
        }
    }

    /**
     * Fills r with the displayed image's bounds only in drawee mode; in strip mode r keeps
     * whatever it held.
     */
    public void getActualImageBounds(RectF r){
        if(keys.size() == 0){
            mDraweeHolder.getHierarchy().getActualImageBounds(r);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(keys.size() > 0){
            try{
                long now = System.currentTimeMillis();
                // Strips are drawn top to bottom, and each strip's top is the sum of the heights
                // of the strips before it. With heights 300, 300 and 120, the third strip starts
                // at y = 600.
                for(int i = 0; i < keys.size(); ++i) {
                    // get returns a new reference, which is closed after drawing. A strip that has
                    // been evicted from the cache returns null, and its band is left empty.
                    CloseableReference<CloseableImage> imageReference = Fresco.getImagePipelineFactory().getBitmapMemoryCache().get(keys.get(i).first);
                    if (imageReference != null) {
                        CloseableImage image = imageReference.get();
                        if (image != null && image instanceof CloseableBitmap) {
                            Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                            if (!bitmap.isRecycled()) {
                                float heights = 0;
                                for(int a = 0; a < i; ++a){
                                    heights += keys.get(a).second ;
                                }
                                // Drawn at its own pixel size from x = 0, with no scaling to the
                                // view.
                                canvas.drawBitmap(bitmap,
                                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                        new RectF(0, heights, bitmap.getWidth(), bitmap.getHeight() + heights),
                                        null);
                            }
                        }
                        CloseableReference.closeSafely(imageReference);
                    }
                }
                // Logs how long drawing the strips took, in milliseconds.
                Log.e("aaaa", "" + (System.currentTimeMillis() - now));
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // Drawee mode: the view draws the holder's drawable.
            super.onDraw(canvas);
        }
    }

    public void setPhotoUri(Uri uri, Context context, PhotoCallBack callBack){
        // A new image leaves strip mode: the last image's strips go, and the drawee is shown again once it holds the new controller.
        keys.clear();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // With FULL_FETCH as the lowest permitted level, the request may go as far as a full fetch
        // rather than stopping at a cache.
        imageRequestBuilder.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
        // Passing the holder's current controller lets the builder reuse it for the new request.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setCallerContext(context).setOldController(mDraweeHolder.getController())
                .setImageRequest(imageRequestBuilder.build())
                .setControllerListener(new BaseControllerListener<ImageInfo>(){
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        if(callBack != null) {
                            callBack.onFailure(id, throwable);
                        }
                    }

                    @Override
                    public void onFinalImageSet(final String id,final ImageInfo imageInfo, final Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // context must be a CheckingActivity. If the activity has already moved on
                        // to another URI, the callback fires at once and no strips are made.
                        if(!TextUtils.equals(((CheckingActivity)context).getNowUri(),uri.toString())){
                            if(callBack != null) {
                                callBack.onFinalImageSet(id, imageInfo, animatable);
                            }
                            return;
                        }
                        // SERIAL_EXECUTOR runs these tasks one at a time in the order they were
                        // submitted.
                        new AsyncTask<Void,Void,Void>(){
                            // Filled in the background and handed to keys on the UI thread, so
                            // onDraw never walks a list that is being changed.
                            List<Pair<CacheKey,Integer>> strips = new ArrayList<>();

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    // Looks up the encoded file in the main disk cache under the
                                    // URI string. If the file is not there, nothing is decoded and
                                    // strips stays empty.
                                    SimpleCacheKey key = new SimpleCacheKey(uri.toString());
                                    if (Fresco.getImagePipelineFactory().getMainFileCache().hasKey(key)) {
                                        FileBinaryResource resource = ((FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(key));
                                        file = resource.getFile();
                                        if (file != null && file.exists() && file.length() > 0) {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // With inJustDecodeBounds set, only the dimensions are
                                            // read and no pixels are allocated.
                                            opts.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                                            originalWidth = opts.outWidth;
                                            originalHeight = opts.outHeight;
                                            // Only images over 2048 on either side get strips.
                                            // They are decoded as RGB_565, which uses two bytes
                                            // per pixel and has no alpha.
                                            if (originalWidth > 2048 || originalHeight > 2048) {
                                                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                                opts.inJustDecodeBounds = false;
                                                // The predicate matches every key, so the whole
                                                // bitmap memory cache is emptied before the strips
                                                // are added.
                                                Fresco.getImagePipelineFactory().getBitmapMemoryCache().removeAll(new Predicate<CacheKey>() {
                                                    @Override
                                                    public boolean apply(CacheKey cacheKey) {
                                                        return true;
                                                    }
                                                });
                                                // Wide images over the limit get no strips and stay
                                                // with the drawee.
                                                if (originalWidth < originalHeight) {
                                                    // Decode tall images as 300px strips and keep them in the bitmap memory cache
                                                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getPath(), false);
                                                    // The loop runs originalHeight / 300 + 1 times, and
                                                    // the check skips the extra index when the height is
                                                    // an exact multiple of 300. At a height of 720, the
                                                    // regions are 0–300, 300–600 and 600–720. At 600,
                                                    // index 2 is skipped.
                                                    for(int i = 0; i < originalHeight / 300 + 1; ++i){
                                                        if(300 * i < originalHeight) {
                                                            Bitmap bitmap = decoder.decodeRegion(new Rect(0, 300 * i, originalWidth, originalHeight - 300 * i > 300 ? 300 * i + 300 : originalHeight), opts);
                                                            // Each strip is keyed by the URI plus "_" plus its
                                                            // index. The height stored is the decoded bitmap's
                                                            // height, which onDraw uses to stack the strips.
                                                            strips.add(new Pair<CacheKey, Integer>(new SimpleCacheKey(uri.toString() + "_" + i),bitmap.getHeight()));
                                                            CloseableReference<CloseableImage> reference = CloseableReference.of(new CloseableStaticBitmap(bitmap, SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0));
                                                            // The cache keeps its own reference; both held here are closed, so an
                                                            // evicted strip is released.
                                                            CloseableReference.closeSafely(Fresco.getImagePipelineFactory().getBitmapMemoryCache().cache(strips.get(strips.size() - 1).first, reference));
                                                            CloseableReference.closeSafely(reference);
                                                        }
                                                    }
                                                    // The decoder is released once every strip has been
                                                    // decoded.
                                                    decoder.recycle();
                                                }
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the UI thread, so keys is swapped between draws.
                                keys = strips;
                                if (keys.size() > 0) {
                                    // Removes the drawee drawable from the view so that only the
                                    // strips are shown.
                                    TeacherDraweeView.super.setImageDrawable(null);
                                    // The redraw and the callback both wait 1000 ms after strip
                                    // mode begins.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            invalidate();
                                            if (callBack != null) {
                                                callBack.onFinalImageSet(id, imageInfo, animatable);
                                            }
                                        }
                                    }, 1000);
                                }else{
                                    // No strips were made, so the drawee keeps showing and the
                                    // caller is told at once.
                                    if (callBack != null) {
                                        callBack.onFinalImageSet(id, imageInfo, animatable);
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                        super.onIntermediateImageFailed(id, throwable);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        super.onIntermediateImageSet(id, imageInfo);
                    }
                })
                .build();
        mDraweeHolder.setController(controller);
        // Shows the holder's drawable again, undoing the null that strip mode set.
        super.setImageDrawable(mDraweeHolder.getTopLevelDrawable());
    }
}
