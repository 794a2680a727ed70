/*
 * Builds one pager page per image URL in the shared list, each with an index label, a loading
 * animation and a zooming image view. Each page asks the Fresco image pipeline for the encoded
 * bytes of its URL. It copies them into a file in Constants.dir named by MD5Utils.encode(url),
 * unless a non-empty file is already there, and then hands that file's path to the
 * SubsamplingScaleImageView. Every failure path hides the image and shows the failure icon and
 * text. Removing a page recycles its image view before taking it out of the container.
 */
package com.mirovio.check.checking.answer;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mirovio.check.R;
import com.mirovio.check.customerview.mark.subscaleview.ImageSource;
import com.mirovio.check.customerview.mark.subscaleview.SubsamplingScaleImageView;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class AnswerPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> list;
    private int width;
    private int height;

    /**
     * The list is kept by reference, so getCount follows items the caller adds once
     * notifyDataSetChanged is called.
     */
    public AnswerPagerAdapter(Context context, List<String> list, int width, int height) {
        this.context = context;
        this.list = list;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison finds it.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        // The view is inflated without a parent and added to the container by hand at the end of
        // this method.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_answer, null);

        TextView tv = view.findViewById(R.id.tv_answerindex);
        final SubsamplingScaleImageView iv = view.findViewById(R.id.iv_answer);
        final RelativeLayout ll_load = view.findViewById(R.id.ll_load);
        final ImageView iv_load = view.findViewById(R.id.iv_load);
        final TextView tv_fail = view.findViewById(R.id.tv_fail);

        // The image starts hidden and the loading panel shown; the callbacks below switch between
        // these states.
        iv.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        iv.setVisibility(View.GONE);

        ll_load.setVisibility(View.VISIBLE);
        iv_load.setVisibility(View.VISIBLE);
        iv_load.setImageResource(R.drawable.loading);
        tv_fail.setVisibility(View.GONE);
        // This cast holds only if R.drawable.loading is a frame animation.
        AnimationDrawable animationDrawable = (AnimationDrawable) iv_load.getDrawable();
        animationDrawable.start();

        // FULL_FETCH as the lowest level lets the request go all the way to the network.
        // Progressive rendering is off, so only a complete image arrives.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list.get(position)))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .build();

        //下载图片并更新视图
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        // fetchEncodedImage returns the undecoded bytes, which are needed to write a file;
        // decoding is left to the SubsamplingScaleImageView.
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = imagePipeline.fetchEncodedImage(imageRequest, view.getContext());
        // The subscriber runs on UiThreadImmediateExecutorService, so its callbacks may change the
        // views directly.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {

            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // A result that arrives before the source has finished is shown as the failure
                // state and is not read.
                if (!dataSource.isFinished()) {
                    iv.setVisibility(View.GONE);
                    ll_load.setVisibility(View.VISIBLE);
                    iv_load.setVisibility(View.VISIBLE);
                    iv_load.setImageResource(R.drawable.loadfail);
                    tv_fail.setVisibility(View.VISIBLE);
                    tv_fail.setText("加载失败");
                    return;
                }
                CloseableReference<PooledByteBuffer> imageReference = dataSource.getResult();

                if (imageReference != null) {

                    try {
                        PooledByteBuffer pooledByteBuffer = imageReference.get();
                        InputStream inputStream = new PooledByteBufferInputStream(pooledByteBuffer);
                        File dirfile = new File(Constants.dir);
                        if (!dirfile.exists()) {
                            dirfile.mkdirs();
                        }
                        // The cache name is MD5Utils.encode of the URL; AnswerActivity deletes
                        // files with the same name when it is destroyed.
                        File file = new File(dirfile, MD5Utils.encode(list.get(position)));
                        // An existing empty file counts as missing and is written again; a
                        // non-empty one is reused without copying.
                        if (!file.exists() || file.length() <= 0) {
                            // Copies in 8192-byte chunks until read returns -1 at end of stream. A
                            // copy that fails partway is closed and deleted, so no cut-off file is kept.
                            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                byte[] bytes = new byte[8192];
                                int size = 0;
                                while ((size = inputStream.read(bytes, 0, 8192)) != -1) {
                                    outputStream.write(bytes, 0, size);
                                }
                            } catch (Exception e) {
                                file.delete();
                                throw e;
                            }
                            inputStream.close();
                        }
                        // The image view is shown and pointed at the file path only after the file
                        // is in place.
                        iv.setVisibility(View.VISIBLE);
                        ll_load.setVisibility(View.GONE);
                        iv_load.setVisibility(View.GONE);
                        tv_fail.setVisibility(View.GONE);
                        iv.setImage(ImageSource.uri(file.getPath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        iv.setVisibility(View.GONE);
                        ll_load.setVisibility(View.VISIBLE);
                        iv_load.setVisibility(View.VISIBLE);
                        iv_load.setImageResource(R.drawable.loadfail);
                        tv_fail.setVisibility(View.VISIBLE);
                        tv_fail.setText("加载失败");
                    }

                } else {
                    iv.setVisibility(View.GONE);
                    ll_load.setVisibility(View.VISIBLE);
                    iv_load.setVisibility(View.VISIBLE);
                    iv_load.setImageResource(R.drawable.loadfail);
                    tv_fail.setVisibility(View.VISIBLE);
                    tv_fail.setText("加载失败");
                }

                // Releases the pooled buffer reference after the copy has finished reading it,
                // whether or not the copy worked. closeSafely also accepts the null reference from
                // the branch above.
                CloseableReference.closeSafely(imageReference);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                dataSource.getFailureCause();

                // A fetch failure swaps in the failure icon and shows the failure text.
                iv.setVisibility(View.GONE);
                iv_load.setVisibility(View.VISIBLE);
                iv_load.setImageResource(R.drawable.loadfail);
                tv_fail.setVisibility(View.VISIBLE);
                tv_fail.setText("加载失败");
            }
        }, UiThreadImmediateExecutorService.getInstance());


        // The label is one-based: position 0 in a list of 3 reads 1/3.
        tv.setText((position + 1) + "/" + list.size());
        container.addView(view);
        return view;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        try {
            // recycle frees the image view's image resources. If finding or recycling the view
            // throws, the error is printed and the page is still removed.
            final SubsamplingScaleImageView iv = view.findViewById(R.id.iv_answer);
            iv.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        container.removeView(view);
    }
}
