/*
 * Extends a linear list layout so scrolling can be switched off, and so callers can hear when a
 * programmatic smooth scroll ends. While the flag is off, both canScroll checks report false,
 * which blocks scrolling in either direction. smoothScrollToPosition runs a scroller whose onStop
 * reports to the single stored listener.
 */
package com.mirovio.check.checking;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

//定制一个自己的LinearLayoutManager，实现禁止滑动功能
public class MyLinearLayoutManager extends LinearLayoutManager {
    private boolean isScrollEnabled = true;

    SmoothScrollerStopListener listener;
    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    public boolean getScrollEnable() {
        return isScrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // The flag wins over the base orientation check: when it is false, this returns false even
        // for a vertical list.
        return isScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return isScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller2 scroller = new LinearSmoothScroller2(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
    class LinearSmoothScroller2 extends LinearSmoothScroller {

        public LinearSmoothScroller2(Context context) {
            super(context);
        }

        @Override
        protected void onStop() {
            super.onStop();

            // The listener is read when the scroll stops, not when it starts, so one set or
            // removed mid-scroll is the one that counts. A null listener means no call is made.
            if (listener != null) {
                listener.onStop();
            }
        }
    }


    public void setSmoothScrollerStopListener(SmoothScrollerStopListener listener) {
        this.listener = listener;
    }

    public void removeSmoothScrollerStopListener() {
        this.listener = null;
    }

    interface SmoothScrollerStopListener {
        void onStop();
    }
}
