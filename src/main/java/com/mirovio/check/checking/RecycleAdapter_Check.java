/*
 * Shows each CheckingBean in the list as one full-size MarkView page, drawing the bean's image and
 * marks at the stored width and height. Zoom is shared through the activity. Binding passes
 * activity.getScale() in, and each scale change on a page writes the new PhotoView scale back, so
 * the next page bound opens at that zoom.
 */
package com.mirovio.check.checking;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.photodraweeview.OnScaleChangeListener;

import java.util.ArrayList;

public class RecycleAdapter_Check extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CheckingActivity activity;
    private ArrayList<CheckingBean> list;
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    /**
     * A new width or height reaches only pages bound after the change; pages already bound keep
     * their old size.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public RecycleAdapter_Check(ArrayList<CheckingBean> list, CheckingActivity activity, int width, int height) {
        this.list = list;
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        MarkView markView = new MarkView(activity);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The same as the constructor arguments, so each page fills the list.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        markView.setLayoutParams(lp);

        return new ItemViewHolder(markView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CheckingBean bean = list.get(position);
        // A null entry binds nothing.
        if (bean != null) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // setPhotoUri gets the image URI, the marks and the current shared scale. The listener
            // set below replaces any listener left from an earlier bind of this recycled holder,
            // so only the current page writes the scale.
            itemHolder.markView.setPhotoUri(Uri.parse(bean.getImage()), activity, bean.getMarks(), width, height, activity.getScale());

            //缩放事件
            itemHolder.markView.getPhotoView().setOnScaleChangeListener(new OnScaleChangeListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {

                    // Stores the view's absolute scale from getScale, not the scaleFactor
                    // argument.
                    activity.setScale(itemHolder.markView.getPhotoView().getScale());
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        MarkView markView;
        TextView tv_name;
        TextView tv_id;
        View ll_nameid;

        public ItemViewHolder(View view) {
            super(view);
            // The item view is the MarkView itself, as built in onCreateViewHolder, so this cast
            // holds.
            markView = (MarkView) view;
            tv_name = view.findViewById(R.id.tv_name);
            tv_id = view.findViewById(R.id.tv_id);
            ll_nameid = view.findViewById(R.id.ll_nameid);
        }
    }
}
