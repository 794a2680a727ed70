package com.mirovio.check.checking;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.checking.value.RecycleAdapter_Value;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.util.ArrayList;

public class CheckingActivity extends BaseActivity implements View.OnClickListener {
    private PreferenceBean preferenceBean;
    private MySPUtils msp;
    private ArrayList<CheckingBean> list_checking = new ArrayList<>();
    private ArrayList<ValuesBean> list_values = new ArrayList<>();
    private RecycleAdapter_Check adapter_check;
    private RecycleAdapter_Value adapter_values;
    private RecycleAdapter_Value.ItemClickListener itemClickListener_values;
    private int nowChildThIndex = 0;
    private CheckingBean.ScoresBean nowChildScoresBean;
    private LinearLayoutManager linearlayoutmanager_values;
    private boolean isLoadMore1 = true;
    private boolean isLoadMore0 = true;
    private boolean isLoadMore1_review1_left = true;
    private boolean isLoadMore1_review1_right = true;
    private boolean isAllChecked = false;
    private CountDownTimer timer;
    private TextView tv_name, tv_id, tv_exception;
    private AppCompatSeekBar seekBar;
    private TextView tv_seekbar, tv_valuecenter;
    private String nowModeToast;
    private boolean isThisSetValue = false;
    private boolean isThisMarkChange = false;
    private String spKey;
    private int index_reveiw1_left = 0;
    private int index_review1_right = 0;
    private float scale = -1;

    private PagerSnapHelper snapHelper;

    private int lastId = -1;
    private LinearLayout ll_nameid;
    private MarkOperaView markOperaView;
    private MarkThView markTh;
    private MyLinearLayoutManager myLinearLayoutManager;
    private RecyclerView rv_check;
    private RecyclerView rv_values;
    private RecyclerView.OnScrollListener scrollListener;

    @SuppressLint("ClickableViewAccessibility")
    private void initMainRecycleView() {
        rv_check.setNestedScrollingEnabled(false);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rv_check);

        myLinearLayoutManager = new MyLinearLayoutManager(this);
        myLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        rv_check.setLayoutManager(myLinearLayoutManager);

        rv_check.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the adapter is built only once; it needs the list's
                // measured width and height, which are known only after the first layout.
                rv_check.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adapter_check = new RecycleAdapter_Check(list_checking, CheckingActivity.this, rv_check.getWidth(), rv_check.getHeight());
                rv_check.setAdapter(adapter_check);
            }
        });

        scrollListener = new RecyclerView.OnScrollListener() {
            // 排序图片的标志
            boolean isReOrder = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // 静止没有滚动
                    case RecyclerView.SCROLL_STATE_IDLE:
                        try {
                            // Both the real idle event and the forced call from the dragging case
                            // end up here. The lastId check below makes a second idle on the same
                            // paper return early, so timers, preloads and image loading run once
                            // per page change.
                            int position = getNowPosition();

                            // The snap position can be past the end of the list, for example while
                            // the list is empty; nothing is handled then.
                            if (position > list_checking.size() - 1) {
                                return;
                            }
                            final CheckingBean bean = list_checking.get(position);
                            if (lastId != bean.getId()) {
                                lastId = bean.getId();
                            } else {
                                return;
                            }
                            isThisSetValue = false;
                            isThisMarkChange = false;
                            // isReOrder is true only when the idle follows a settling fling, so a
                            // plain drag and release never reorders the images. Position 0 is
                            // never reordered.
                            if (isReOrder && position > 0) {
                                reOrderImgList2(position);
                            }
                            isReOrder = false;
                            // Posted so the work runs after the snapped page has been laid out,
                            // since getNowPosition is read again inside.
                            rv_check.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setNameId();
                                        setThViewShow(list_checking.get(getNowPosition()).getScores());
                                        if (preferenceBean.getLimitTime() > 0) {
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            // The limit time is taken in seconds and the timer is
                                            // given milliseconds, for example 30 becomes 30000.
                                            // Any running timer is cancelled first so only one
                                            // countdown is active.
                                            startWaitTimer(preferenceBean.getLimitTime() * 1000);
                                        }

                                        // 预加载其他小题多张题目
                                        if (isReview1FromH5()) {
                                            // 左回评
                                            if (isLoadMore1_review1_left) {
                                                // Left review preload starts once the user is within
                                                // the first four pages. It asks for the five papers
                                                // before the current index, or, with fewer than five
                                                // left, for all of them from 0. For example, an
                                                // index of 3 asks for 3 papers from offset 0.
                                                if (getNowPosition() <= 3) {
                                                    if (index_reveiw1_left >= 5) {
                                                        toTasksList_1(index_reveiw1_left - 5, false, "leftReview1", 5);
                                                    } else {
                                                        toTasksList_1(0, false, "leftReview1", index_reveiw1_left);
                                                    }
                                                }
                                            }
                                            // 右回评
                                            if (isLoadMore1_review1_right) {
                                                int allSize = list_checking.size();
                                                // Right review preload starts when three or fewer
                                                // pages remain after the current one.
                                                if (allSize - getNowPosition() <= 3) {
                                                    toTasksList_1(index_review1_right, false, "rightReview1", 5);
                                                }
                                            }
                                        } else {
                                            // 获取更多阅卷0
                                            if (isLoadMore0) {
                                                if (getNotCheckedCount() <= 3) {
                                                    toTasksList_0(false);
                                                }
                                            }

                                            if (isLoadMore1) {
                                                // 重复打开的预加载
                                                if (!isAllChecked) {
                                                    // While unchecked papers remain, reaching a marked
                                                    // paper near the start loads more checked papers,
                                                    // using the checked count as the offset. Once
                                                    // everything is checked, the trigger moves to the
                                                    // end of the list instead.
                                                    if (list_checking.get(getNowPosition()).isMarked()) {
                                                        if (getNowPosition() <= 3) {
                                                            toTasksList_1(getCheckedCount());
                                                        }
                                                    }
                                                } else {
                                                    if (list_checking.size() - getNowPosition() <= 3) {
                                                        toTasksList_1(getCheckedCount());
                                                    }
                                                }
                                            }
                                        }
                                        loadImgCache();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // 滑动到已阅中的最后一页时 显示回评模式
                            // isPrevious 为标志 是否是左滑到 左滑到最后一张已阅卷 为回评模式 匹配已阅卷数 若不是最后一张已阅 则为其他模式（通常为阅卷模式）
                            final int checkedCount = getCheckedCount();
                            // Checked papers occupy positions 0 to checkedCount - 1. With 5
                            // checked, swiping left onto position 4 shows review mode and swiping
                            // right onto position 5 shows marking mode. The marking toast is not
                            // repeated while already in that mode.
                            if (isPrevious && checkedCount == position + 1) {
                                ToastUtil.toast(activity, "回评模式");
                                nowModeToast = "回评模式";
                            } else if (!isPrevious && position == checkedCount) {
                                if (!"阅卷模式".equals(nowModeToast)) {
                                    ToastUtil.toast(activity, "阅卷模式");
                                }
                                nowModeToast = "阅卷模式";
                            }
                            // i is the 1-based page number. Inside the checked range the seek bar
                            // shows it and slides to 0. Otherwise it is pinned at the checked
                            // count and lifted by 15 pixels.
                            final int i = position + 1;
                            if (i <= checkedCount) {
                                tv_seekbar.setVisibility(View.VISIBLE);
                                seekBar.setProgress(i);
                                animSeekBar(seekBar.getTranslationY(), 0);
                            } else {
                                tv_seekbar.setVisibility(View.GONE);
                                seekBar.setProgress(getCheckedCount());
                                animSeekBar(seekBar.getTranslationY(), -15);
                            }

                            // 获取当前滑动到的view 加载图片点 更新缩放值
                            MarkView markView = getNowMarkView();
                            if (markView != null) {
                                // The image and its marks are set again on every page change,
                                // using the current list size and scale.
                                markView.setPhotoUri(Uri.parse(bean.getImage()), CheckingActivity.this, bean.getMarks(), rv_check.getWidth(), rv_check.getHeight(), scale);
                                updateRecycleScorllEnable();
                            }
                            // Paint mode is switched on again for the new page when it was active.
                            if (markOperaView.getIsSetPaint()) {
                                markOperaView.switchPaint(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        isReOrder = false;
                        try {
                            // 第一页拖动时不会再次进入静止状态 直接按静止处理
                            if (getNowPosition() == 0) {
                                // This re-enters the idle handling directly, because dragging the
                                // first page does not reach the idle state. The lastId check keeps
                                // it from running twice for the same paper.
                                onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // Set on settling and cleared on dragging, so only a settled scroll allows
                        // reordering.
                        isReOrder = true;
                        break;

                    default:
                        break;
                }
            }

            private boolean isPrevious = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A negative dx means the list moved toward earlier papers. The last scroll delta
                // before idle decides the mode toast.
                isPrevious = dx < 0;
            }
        };

        rv_check.addOnScrollListener(scrollListener);
    }

    /**
     * 上下移动seekbar
     */
    private void animSeekBar(float... values) {
        // The seek bar and the name and ID row are moved by the same values over 500 ms, so they
        // stay aligned.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(seekBar, "translationY", values);
        objectAnimator.setDuration(500);
        objectAnimator.start();
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(ll_nameid, "translationY", values);
        objectAnimator2.setDuration(500);
        objectAnimator2.start();
    }

    private void setNameId() {
        int nowPosition = getNowPosition();
        // 显示id 姓名
        try {
            if (msp.getIsShowId()) {
                ll_nameid.setVisibility(View.VISIBLE);
                CheckingBean bean = list_checking.get(nowPosition);
                if (TextUtils.isEmpty(bean.getClassName()) && TextUtils.isEmpty(bean.getStudentName())) {
                    tv_name.setVisibility(View.GONE);
                } else {
                    tv_name.setVisibility(View.VISIBLE);
                    tv_name.setText(bean.getStudentName() + " " + bean.getClassName());
                }
                // 显示id
                if (msp.getIsShowId()) {
                    tv_id.setVisibility(View.VISIBLE);
                    tv_id.setText("试卷ID: " + bean.getId());
                } else {
                    tv_id.setVisibility(View.GONE);
                }
            } else {
                ll_nameid.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 显示异常信息
        if (!TextUtils.isEmpty(list_checking.get(nowPosition).getMess())) {
            tv_exception.setVisibility(View.VISIBLE);
            tv_exception.setText(list_checking.get(nowPosition).getMess());
        } else {
            tv_exception.setVisibility(View.GONE);
        }
    }


    private void initValuesRecycleView() {
        linearlayoutmanager_values = new LinearLayoutManager(this);
        rv_values.setLayoutManager(linearlayoutmanager_values);
        adapter_values = new RecycleAdapter_Value(list_values, this);
        rv_values.setAdapter(adapter_values);
        // On finger up, every visible value label has its full alpha restored. Returning false
        // leaves scrolling and item clicks to the RecyclerView.
        rv_values.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            for (int i = 0; i < linearlayoutmanager_values.getChildCount(); i++) {
                                TextView textView = (TextView) linearlayoutmanager_values.getChildAt(i).findViewById(R.id.tv_values);
                                if (textView.getAlpha() != 1f) {
                                    textView.setAlpha(1f);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        itemClickListener_values = new RecycleAdapter_Value.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    Log.i("== onItemClick", "" + list_values.get(position).getValues());
                    String values = list_values.get(position).getValues();
                    MarkView markView = getNowMarkView();
                    // Mark type 1 scores each sub-question separately: the current sub-question's
                    // numbers on the image are cleared, and its own score is set and applied.
                    // Other types set one total score directly.
                    if (msp.getMarkType(spKey) == 1) {
                        if (markView != null) {
                            markView.clearNum(markTh.getList().get(nowChildThIndex).getTh());
                        }
                        tv_valuecenter.setVisibility(View.VISIBLE);
                        tv_valuecenter.setText("+ " + list_values.get(position).getValues());
                        setCenterAnim1();
                        nowChildScoresBean.setSelf(values);
                        // 分管题 设置自己的分数值
                        markThSetValue(nowChildScoresBean, true, false);
                        setSingleValue(nowChildScoresBean);
                    } else {
                        // 普通题 直接设置总分值
                        markOperaView.setScore(list_values.get(position).getValues());
                    }
                    setSubmitVisible();

                    // Row and window marks are cleared after every score choice, and the text
                    // layer on the image is confirmed.
                    markTh.clearAllRW();
                    if (markView != null) {
                        markView.getTextPhotoView().sure(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        adapter_values.setItemClickListener(itemClickListener_values);
    }
}
