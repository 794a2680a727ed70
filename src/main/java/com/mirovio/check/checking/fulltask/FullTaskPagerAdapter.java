/*
 * Shows one full-screen image per ViewPager page from a list of URI strings, with a
 * "current/total" counter on each page. instantiateItem inflates the page, starts a loading
 * animation and asks the Fresco pipeline for the encoded bytes of that URI. The subscriber runs on
 * the UI thread and writes those bytes into a file under Constants.dir, unless a non-empty file
 * with the same name already exists, then hands the file path to SubsamplingScaleImageView. A
 * missing or failed result swaps the animation for a failure drawable and message. destroyItem and
 * isViewFromObject treat the inflated view itself as the page key.
 */
package com.mirovio.check.checking.fulltask;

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

public class FullTaskPagerAdapter extends PagerAdapter {
    /**
     * URI strings, one per page; the list size is both the page count and the total shown in each
     * counter.
     */
    private List<String> list;
    private Context context;
    private int width, height;

    public FullTaskPagerAdapter(Context context, List<String> list, int width, int height) {
        this.context = context;
        this.list = list;
        this.width = width;
        this.height = height;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Inflated with a null parent so it is not attached yet; it is added to the container at
        // the end of this method, and a PagerAdapter must do that before returning the page
        // object.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_full, null);
        final TextView tv_answerindex = view.findViewById(R.id.tv_answerindex);
        final SubsamplingScaleImageView iv = view.findViewById(R.id.iv_answer);
        final RelativeLayout ll_load = view.findViewById(R.id.ll_load);
        final ImageView iv_load = view.findViewById(R.id.iv_load);
        final TextView tv_fail = view.findViewById(R.id.tv_fail);

        iv.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);

        // Every page starts in the loading state: the image is hidden, the loading panel and its
        // drawable are shown, and the failure text is hidden.
        iv.setVisibility(View.GONE);
        ll_load.setVisibility(View.VISIBLE);
        iv_load.setVisibility(View.VISIBLE);
        iv_load.setImageResource(R.drawable.loading);
        tv_fail.setVisibility(View.GONE);

        // The cast requires R.drawable.loading to be an animation-list drawable; the animation
        // keeps running until the panel is hidden.
        AnimationDrawable animationDrawable = (AnimationDrawable) iv_load.getDrawable();
        animationDrawable.start();

        // FULL_FETCH as the lowest permitted level lets the request go past the caches to the
        // network. Progressive rendering is off because only complete bytes are written to disk.
        ImageRequest imageRequest =
                ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(list.get(position)))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .build();
        // Encoded bytes are fetched instead of a decoded bitmap, because they are copied as-is
        // into a file that the zoomable view decodes on its own.
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, view.getContext());
        // UiThreadImmediateExecutorService runs both callbacks on the main thread, which the view
        // updates inside them require.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // A result that arrives before the source has finished is handled like a failure:
                // the failure drawable and "加载失败" text are shown, and nothing is written.
                if (!dataSource.isFinished()) {
                    iv.setVisibility(View.GONE);
                    ll_load.setVisibility(View.VISIBLE);
                    iv_load.setVisibility(View.VISIBLE);
                    iv_load.setImageResource(R.drawable.loadfail);
                    tv_fail.setVisibility(View.VISIBLE);
                    tv_fail.setText("加载失败");
                    return;
                }
                CloseableReference<PooledByteBuffer> result = dataSource.getResult();
                if (result != null) {
                    try {
                        PooledByteBuffer pooledByteBuffer = result.get();
                        InputStream inputStream = new PooledByteBufferInputStream(pooledByteBuffer);

                        // The cache directory is created on demand; mkdirs also creates any
                        // missing parent directories.
                        File pathFile = new File(Constants.dir);
                        if (!pathFile.exists()) {
                            pathFile.mkdirs();
                        }
                        // The file is named by MD5Utils.encode of the URI string, so the check
                        // below reuses a file written earlier for the same string as long as that
                        // encoding gives the same name.
                        File file = new File(pathFile, MD5Utils.encode(list.get(position)));
                        // Only a non-empty file counts as cached; a zero-length file falls into
                        // the else branch and is overwritten.
                        if (file.exists() && file.length() > 0) {
                            //本地有缓存
                        } else {
                            // Copies in 8 * 1024 = 8192-byte chunks until read returns -1. A copy
                            // that fails partway is closed and deleted, so no cut-off file is kept.
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                byte[] temp = new byte[8 * 1024];
                                int len;
                                while ((len = inputStream.read(temp, 0, temp.length)) != -1) {
                                    fos.write(temp, 0, len);
                                }
                            } catch (Exception e) {
                                file.delete();
                                // Rethrowing sends control to the outer catch, which shows the
                                // failure state instead of pointing the view at a deleted file.
                                throw e;
                            }
                            inputStream.close();
                        }
                        iv.setVisibility(View.VISIBLE);
                        ll_load.setVisibility(View.GONE);
                        iv_load.setVisibility(View.GONE);
                        tv_fail.setVisibility(View.GONE);
                        // The view loads from the file path, so the image shown is the copy on
                        // disk, not the pooled buffer.
                        iv.setImage(ImageSource.uri(file.getPath()));

                    } catch (Exception e) {
                        // Any exception from creating the directory, copying or setting the image
                        // lands here and ends in the failure state.
                        e.printStackTrace();
                        iv.setVisibility(View.GONE);
                        ll_load.setVisibility(View.VISIBLE);
                        iv_load.setVisibility(View.VISIBLE);
                        iv_load.setImageResource(R.drawable.loadfail);
                        tv_fail.setVisibility(View.VISIBLE);
                        tv_fail.setText("加载失败");
                    }
                } else {
                    // A finished source with a null result also ends in the failure state.
                    iv.setVisibility(View.GONE);
                    ll_load.setVisibility(View.VISIBLE);
                    iv_load.setVisibility(View.VISIBLE);
                    iv_load.setImageResource(R.drawable.loadfail);
                    tv_fail.setVisibility(View.VISIBLE);
                    tv_fail.setText("加载失败");
                }
                // Releases the pooled-buffer reference on every path that reaches this line;
                // closeSafely accepts null, which is what the else branch passes.
                CloseableReference.closeSafely(result);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                dataSource.getFailureCause();
                // The loading panel is still visible from the initial state, so only the image,
                // the drawable and the text need changing here.
                iv.setVisibility(View.GONE);
                iv_load.setVisibility(View.VISIBLE);
                iv_load.setImageResource(R.drawable.loadfail);
                tv_fail.setVisibility(View.VISIBLE);
                tv_fail.setText("加载失败");
            }
        }, UiThreadImmediateExecutorService.getInstance());
        // The counter is 1-based: position 0 in a five-item list shows "1/5".
        tv_answerindex.setText((position + 1) + "/" + list.size());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same View that instantiateItem added, since that View is the page object.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
