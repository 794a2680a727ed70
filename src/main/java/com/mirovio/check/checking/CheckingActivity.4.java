package com.mirovio.check.checking;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Num;
import com.mirovio.check.checking.value.RecycleAdapter_Num2;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.NumEvent;
import com.mirovio.check.customerview.mark.PaintEvent;
import com.mirovio.check.customerview.mark.PictureLoadEvent;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckingActivity extends BaseActivity implements View.OnClickListener {

    private RecycleAdapter_Check adapter_check;
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;
    private ImageView iv_left;
    private ImageView iv_right;
    private ImageView iv_singleValue;
    private LinearLayoutManager linearlayoutmanager_num;
    private LinearLayoutManager linearlayoutmanager_num2;
    private LinearLayout ll_rv_num;
    private MarkOperaView markOperaView;
    private MarkThView markTh;
    private MySPUtils msp;
    private MyLinearLayoutManager myLinearLayoutManager;
    private RelativeLayout rl_singleValue;
    private View rl_submit;
    private RecyclerView rv_check;
    private RecyclerView rv_num;
    private RecyclerView rv_num2;
    private RecyclerView rv_values;
    private PagerSnapHelper snapHelper;
    private String spKey;
    private TextView tv_rv_num;
    private TextView tv_valuecenter;
    private View view_match;
    private ArrayList<CheckingBean> list_checking = new ArrayList<>();
    private int nowChildThIndex = 0;
    private ArrayList<NumBean> list_num = new ArrayList<>();
    private ArrayList<NumBean> list_num2 = new ArrayList<>();
    private RecycleAdapter_Num.ItemClickListener itemClickListener_num;
    private RecycleAdapter_Num2.ItemClickListener itemClickListener_num2;

    private void initNumRecycleView() {
        linearlayoutmanager_num = new LinearLayoutManager(this);
        rv_num.setLayoutManager(linearlayoutmanager_num);
        adapter_num = new RecycleAdapter_Num(list_num, this);
        rv_num.setAdapter(adapter_num);
        rv_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //当手指按下的时候
                            lastX = event.getRawX();
                            lastY = event.getRawY();

                            // The panel can be dragged only while the tens list has five or fewer
                            // entries; otherwise events go to the list's own scrolling.
                            if (list_num.size() <= 5) {
                                inTouchMode = true;
                            } else {
                                inTouchMode = false;
                            }
                            drag = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            if (inTouchMode) {
                                //当手指移动的时候
                                float moveX = event.getRawX() - lastX;
                                float moveY = event.getRawY() - lastY;
                                int allHeight = ll_rv_num.getHeight();
                                int parentHeight = ((RelativeLayout) ll_rv_num.getParent()).getHeight();

                                if (allHeight > 0 && parentHeight > 0) {
                                    if (drag) { // 拖动
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                                        int top = layoutParams.topMargin;
                                        top += (int) moveY;
                                        // Clamp the top margin to 0..parentHeight - allHeight.
                                        // Example: parent 1000, panel 400 gives a range of 0 to
                                        // 600.
                                        int maxTop = parentHeight - allHeight;
                                        if (top > maxTop)
                                            top = maxTop;
                                        else if (top < 0)
                                            top = 0;
                                        layoutParams.topMargin = top;
                                        ll_rv_num.setLayoutParams(layoutParams);
                                        // Reset the reference point after each applied move so
                                        // moveY stays a per-event delta.
                                        lastX = event.getRawX();
                                        lastY = event.getRawY();
                                    } else {
                                        float scrollMax;
                                        if (Math.abs(moveX) > Math.abs(moveY))
                                            scrollMax = Math.abs(moveX);
                                        else
                                            scrollMax = Math.abs(moveY);
                                        // Dragging starts only once movement on the larger axis
                                        // passes the touch slop. Until then lastX/lastY stay at
                                        // the down point, so the distance accumulates, and that
                                        // first stretch is not applied to the margin.
                                        if (scrollMax > ViewConfiguration.get(CheckingActivity.this).getScaledTouchSlop())
                                            drag = true;
                                    }
                                }
                            } else {
                                // When no down event armed the gesture, this event seeds the start
                                // point and mode, so following moves can drag.
                                lastX = event.getRawX();
                                lastY = event.getRawY();

                                if (list_num.size() <= 5) {
                                    inTouchMode = true;
                                } else {
                                    inTouchMode = false;
                                }
                                drag = false;
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                inTouchMode = false;
                                drag = false;
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On release every laid-out item's value text is restored to full opacity;
                // off-screen items are not touched.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    for (int i = 0; i < linearlayoutmanager_num.getChildCount(); i++) {
                        TextView tv_values = linearlayoutmanager_num.getChildAt(i).findViewById(R.id.tv_values);
                        if (tv_values.getAlpha() != 1f)
                            tv_values.setAlpha(1f);
                    }
                }
                // Returning false leaves the events to the RecyclerView for scrolling and item
                // clicks.
                return false;
            }
        });

        tv_rv_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Semi-transparent white while pressed, reset to white on release.
                            tv_rv_num.setTextColor(Color.parseColor("#80ffffff"));

                            //当手指按下的时候
                            lastX = event.getRawX();
                            lastY = event.getRawY();

                            if (list_num.size() <= 5) {
                                inTouchMode = true;
                            } else {
                                inTouchMode = false;
                            }
                            drag = false;

                            numGestureDetector.onTouchEvent(event);
                            break;

                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            if (inTouchMode) {
                                //当手指移动的时候
                                float moveX = event.getRawX() - lastX;
                                float moveY = event.getRawY() - lastY;
                                int allHeight = ll_rv_num.getHeight();
                                int parentHeight = ((RelativeLayout) ll_rv_num.getParent()).getHeight();

                                if (allHeight > 0 && parentHeight > 0) {
                                    if (drag) { // 拖动
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                                        int top = layoutParams.topMargin;
                                        top += (int) moveY;
                                        int maxTop = parentHeight - allHeight;
                                        if (top > maxTop)
                                            top = maxTop;
                                        else if (top < 0)
                                            top = 0;
                                        layoutParams.topMargin = top;
                                        ll_rv_num.setLayoutParams(layoutParams);
                                        lastX = event.getRawX();
                                        lastY = event.getRawY();
                                    } else {
                                        float scrollMax;
                                        if (Math.abs(moveX) > Math.abs(moveY))
                                            scrollMax = Math.abs(moveX);
                                        else
                                            scrollMax = Math.abs(moveY);
                                        if (scrollMax > ViewConfiguration.get(CheckingActivity.this).getScaledTouchSlop())
                                            drag = true;
                                    }
                                }
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                inTouchMode = false;
                                drag = false;

                                tv_rv_num.setTextColor(ContextCompat.getColor(CheckingActivity.this, R.color.white));
                            }
                            numGestureDetector.onTouchEvent(event);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true makes this view consume the whole gesture; every event is also
                // fed to numGestureDetector.
                return true;
            }
        });

        itemClickListener_num = new RecycleAdapter_Num.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The header background depends only on whether the tens list is empty.
                if (list_num.size() == 0)
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
                else {
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
                }
                // The header's tag holds a NumBean; its selection is dropped when a list item is
                // chosen.
                NumBean mIntReView = (NumBean) tv_rv_num.getTag();
                if (mIntReView != null) {
                    mIntReView.select = false;
                }

                try {
                    // 十位数的分值，按除以 10 的整数发出
                    EventBus.getDefault().post(new NumEvent(list_num.get(position).th, new BigDecimal(list_num.get(position).value).divide(new BigDecimal(10)).intValue() + "", false, 1));

                    // A new tens value clears any unit selection.
                    adapter_num2.clearSelect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        adapter_num.setItemClickListener(itemClickListener_num);

        linearlayoutmanager_num2 = new LinearLayoutManager(this);
        rv_num2.setLayoutManager(linearlayoutmanager_num2);
        adapter_num2 = new RecycleAdapter_Num2(list_num2, this);
        rv_num2.setAdapter(adapter_num2);
        rv_num2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        for (int i = 0; i < linearlayoutmanager_num2.getChildCount(); i++) {
                            TextView tv_values = linearlayoutmanager_num2.getChildAt(i).findViewById(R.id.tv_values);
                            if (tv_values.getAlpha() != 1f)
                                tv_values.setAlpha(1f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        itemClickListener_num2 = new RecycleAdapter_Num2.ItemClickListener() {
            @Override
            public void onItemClick(int position, boolean select) {
                if (list_num.size() == 0)
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
                else {
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
                }
                NumBean mIntReView = (NumBean) tv_rv_num.getTag();
                if (mIntReView != null) {
                    mIntReView.select = false;
                }

                try {
                    int currentValue = 0;
                    if (select) {
                        // Only the first selected tens entry is added, then the loop stops.
                        for (int i = 0; i < list_num.size(); i++) {
                            NumBean scoreBean = list_num.get(i);
                            if (scoreBean.select) {
                                currentValue += scoreBean.value;
                                break;
                            }
                        }
                    } else {
                        // Deselecting a unit entry also clears the tens selection, so the score is
                        // the unit value alone.
                        adapter_num.clearSelect();
                    }

                    // Building from the string form keeps the decimal as printed, e.g. 0.5 stays
                    // exactly 0.5. Example: unit 0.5 plus selected tens 20 gives 20.5.
                    BigDecimal currentScore = new BigDecimal(list_num2.get(position).value + "")
                            .add(new BigDecimal(currentValue));

                    float maxValue = getMaxAbsValue();

                    // Above the full score no event is posted and the unit selection is cleared.
                    // The toast shows the maximum as a whole number when it has no fraction, else
                    // rounded half-up to one decimal (e.g. 7.25 shows 7.3).
                    if (currentScore.floatValue() > maxValue) {
                        if (new BigDecimal(maxValue + "").floatValue() == new BigDecimal(maxValue + "").intValue())
                            ToastUtil.toast(CheckingActivity.this, "已超出满分" + new BigDecimal(maxValue + "").intValue() + "上限");
                        else
                            ToastUtil.toast(CheckingActivity.this, "已超出满分" + new BigDecimal(maxValue + "").setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "上限");
                        adapter_num2.clearSelect();
                        return;
                    }

                    String scoreS;
                    // Whole scores are sent without a decimal (23.0 as "23"); others are rounded
                    // half-up to one decimal (20.5 stays "20.5").
                    if (currentScore.intValue() == currentScore.floatValue())
                        scoreS = currentScore.intValue() + "";
                    else
                        scoreS = currentScore.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();

                    EventBus.getDefault().post(new NumEvent(list_num2.get(position).th, scoreS, true, 1));

                    tv_valuecenter.setVisibility(View.VISIBLE);
                    tv_valuecenter.setText("+ " + scoreS);
                    setCenterAnim1();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        adapter_num2.setItemClickListener(itemClickListener_num2);
    }

    GestureDetector numGestureDetector;
    float lastX;
    float lastY;
    boolean inTouchMode;
    boolean drag;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getKeyBoardValue(NumEvent event) {
        String scoreStr = event.score;
        boolean right = event.sure;

        Log.i("== getKeyBoardValue", event.toString());

        // A confirmed keypad entry first clears the marks drawn for the current question on the
        // visible page, then confirms its text.
        if (event.from == 1) {
            if (right) {
                MarkView nowMarkView = getNowMarkView();
                if (nowMarkView != null) {
                    nowMarkView.clearNum(markTh.getList().get(nowChildThIndex).getTh());
                    nowMarkView.getTextPhotoView().sure(null);
                }
            }
        }

        String th = event.th;

        // If th is not in markTh's list, a new bean is filled in here and not added to that list.
        CheckingBean.ScoresBean scoresBean = new CheckingBean.ScoresBean(th);
        for (int i = 0; i < markTh.getList().size(); i++) {
            if (markTh.getList().get(i).getTh().equals(th)) {
                scoresBean = markTh.getList().get(i);
                break;
            }
        }
        // An empty score is stored as "未批阅", which setSubmitVisible treats as unscored.
        if (TextUtils.isEmpty(scoreStr)) {
            scoresBean.setSelf("未批阅");
        } else {
            scoresBean.setSelf(scoreStr);
        }

        // The third flag is true only for an unconfirmed keypad entry.
        markThSetValue(scoresBean, right, !event.sure && event.from == 1, event);
        markTh.clearAllRW();

        setSingleValue(scoresBean);
        if (event.from == 1) {
            if (right) {
                setSubmitVisible();
            }
            // An unconfirmed keypad entry starts the single-value animation; the image's drawable
            // must be an AnimationDrawable.
            if (!right && rl_singleValue.getVisibility() == View.VISIBLE) {
                iv_singleValue.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) iv_singleValue.getDrawable();
                animationDrawable.start();
            }
        } else {
            setSubmitVisible();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getIsMarkChange(PaintEvent event) {
        isThisMarkChange = true;
        setSubmitVisible();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLoadImgUrl(PictureLoadEvent event) {
        toReloadImg();
    }

    private boolean isThisSetValue = false;
    private boolean isThisMarkChange = false;

    private void setSubmitVisible() {
        // Submit shows at once when an already-marked image was drawn on. Otherwise, after a value
        // is set, it shows only if every question has a score other than empty or "未批阅". An empty
        // question list leaves visibility unchanged.
        if (isThisMarkChange && list_checking.get(getNowPosition()).isMarked())
            rl_submit.setVisibility(View.VISIBLE);
        else if (isThisSetValue) {
            for (int i = 0; i < markTh.getList().size(); i++) {
                String score = markTh.getList().get(i).getSelf();
                if (TextUtils.isEmpty(score) || "未批阅".equals(score)) {
                    rl_submit.setVisibility(View.INVISIBLE);
                    break;
                } else
                    rl_submit.setVisibility(View.VISIBLE);
            }
        } else {
            rl_submit.setVisibility(View.INVISIBLE);
        }

        // Every visibility update is followed by an auto-submit check.
        tryAutoSubmit();
    }

    /**
     * 如果符合条件，直接提交
     */
    private void tryAutoSubmit() {
        // Auto-submit needs the button visible, mark type 1 and auto-submit enabled under spKey.
        if (rl_submit.getVisibility() == View.VISIBLE && msp.getMarkType(spKey) == 1 && msp.getIsAutoSubmit(spKey)) {//如果提交按钮可见并已设置为自动提交
            if (list_checking.get(getNowPosition()).isMarked()) {
                // An image that was already marked is resubmitted automatically only when
                // isOnlyOne() holds.
                if (isOnlyOne() && isThisSetValue && !isValueWarning()) {//如果参数是唯一的
                    toSubmit();
                }
            } else {
                if (isThisSetValue && !isValueWarning()) {
//                自动提交
                    toSubmit();
                }
            }
        }
    }

    public void setRecycleScorllEnable(boolean isEnable) {
        myLinearLayoutManager.setScrollEnabled(isEnable);
        // The layout manager is set again after the scroll flag changes.
        rv_check.setLayoutManager(myLinearLayoutManager);
        // The arrow buttons show only while swiping is disabled.
        if (isEnable) {
            iv_left.setVisibility(View.GONE);
            iv_right.setVisibility(View.GONE);
        } else {
            iv_left.setVisibility(View.VISIBLE);
            iv_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将当前图片移到第一个未批阅图片之前（或滚动到下一张），
     * 并判断是否批阅完成
     * 如果是，跳转到"已完成"页面
     *
     * @param i 当前图片的位置
     */
    private void reOrderImgList(final int i, boolean scroll) {
        // Read the bean before any removal so it can be reinserted. Example: [M,M,U,U] with index
        // 3 just marked becomes [M,M,U] after removal, then [M,M,X,U] once it is reinserted before
        // the first unmarked entry.
        CheckingBean checkingBean = list_checking.get(i);
        if (!scroll) {
            list_checking.remove(i);
            int isMarkedFrontPosition = -1;

            for (int j = 0; j < list_checking.size(); j++) {
                if (!list_checking.get(j).isMarked()) {
                    isMarkedFrontPosition = j;
                    break;
                }
            }

            if (isMarkedFrontPosition != -1) {
                list_checking.add(isMarkedFrontPosition, checkingBean);
            } else
                list_checking.add(list_checking.size(), checkingBean);

            adapter_check.notifyDataSetChanged();
            int nowPosition = getNowPosition();
            int checkedCount = getCheckedCount();
            if (nowPosition != checkedCount) {
//            取消RecycleView预滑动
                setRecycleScorllEnable(true);

                rv_check.smoothScrollToPosition(checkedCount);
            }
        } else {
            adapter_check.notifyDataSetChanged();
            // In scroll mode the list is left in order and moves to the next image, unless this
            // was the last.
            if (i < list_checking.size() - 1) {
                //            取消RecycleView预滑动
                setRecycleScorllEnable(true);
                rv_check.smoothScrollToPosition(i + 1);
            }
        }

//        判断是否批阅完成——是则跳转
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view_match != null)
                    view_match.setVisibility(View.GONE);

                int notCheckedCount = getNotCheckedCount();
                if (notCheckedCount == 0 && i == list_checking.size() - 1) {
                    if (!isReview1FromH5())
//                    跳转到'已完成'页面
                        toTasksList_0(false, true);
                    else
//                    复核批阅展示复核完成
                        showDialogComplete();
                }
            }
        }, 500);
    }

    /**
     * 将前 allCount 张中未批阅的图片移到列表末尾
     */
    private void reOrderImgList2(int allCount) {
        // Review mode opened from H5 keeps its order.
        if (isReview1FromH5())
            return;

        int count = allCount;
        for (int i = 0; i < allCount; i++) {
            CheckingBean checkingBean = list_checking.get(i);
            if (!checkingBean.isMarked()) {
                // Append the same object before removing index i; because the append lands at the
                // end, index i still holds the original. Removing first would shift the list so
                // get(i) returned the next item.
                list_checking.add(list_checking.get(i));
                list_checking.remove(i);
                count -= 1;
            }
        }

        // count drops by one per moved image and becomes the scroll target; nothing is refreshed
        // when no image moved.
        if (count != allCount) {
            adapter_check.notifyDataSetChanged();
            rv_check.scrollToPosition(count);
        }
    }

    /**
     * Moves the item at position to the first index whose entry is not top. The removal at
     * position + 1 assumes the insertion shifted that item up one, so position must not be before
     * that index. Example: tops [T,T,F,F], position 3, inserted at 2, original now at 4 and
     * removed. With no non-top entry the list is returned unchanged.
     */
    private ArrayList<ValuesBean> reOrderValuesList(int position, ArrayList<ValuesBean> list) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isTop()) {
                list.add(i, list.get(position));
                list.remove(position + 1);
                break;
            }
        }
        return list;
    }

    /**
     * @return 已判断过的图片数量 或者 未判断图片的第一个在数组中的位置
     */
    private int getCheckedCount() {
        // Counts only the leading run of marked images, which is also the index of the first
        // unmarked one. A marked image after an unmarked one is not counted.
        for (int i = 0; i < list_checking.size(); i++) {
            if (!list_checking.get(i).isMarked()) {
                return i;
            }
        }

        return list_checking.size();
    }

    /**
     * @return 未判断的图片数量
     */
    private int getNotCheckedCount() {
        // This is the length of the tail starting at the first unmarked image, so it is zero only
        // when every image is marked.
        return (list_checking.size() - getCheckedCount());
    }

    private int getNowPosition() {
        // Scrolling is enabled only around the snap lookup and then restored, so the snap helper
        // sees a scrollable layout manager. With no snap view the position falls back to 0.
        if (!myLinearLayoutManager.getScrollEnable()) {
            myLinearLayoutManager.setScrollEnabled(true);

            View mView = snapHelper.findSnapView(rv_check.getLayoutManager());
            int position = 0;
            if (mView != null)
                position = rv_check.getLayoutManager().getPosition(mView);

            myLinearLayoutManager.setScrollEnabled(false);
            return position;
        } else {
            View mView = snapHelper.findSnapView(rv_check.getLayoutManager());
            int position = 0;
            if (mView != null)
                position = rv_check.getLayoutManager().getPosition(mView);
            return position;
        }
    }

    private MarkView getNowMarkView() {
        View view = null;
        if (!myLinearLayoutManager.getScrollEnable()) {
            myLinearLayoutManager.setScrollEnabled(true);
            view = snapHelper.findSnapView(rv_check.getLayoutManager());
            myLinearLayoutManager.setScrollEnabled(false);
        } else {
            view = snapHelper.findSnapView(rv_check.getLayoutManager());
        }
        // null when there is no snap view or it is not a MarkView.
        if (view == null || !(view instanceof MarkView))
            return null;
        return (MarkView) view;
    }

    public String getNowUri() {
        try {
            // Any lookup failure, such as an empty list, ends in null.
            return list_checking.get(getNowPosition()).getImage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public MarkOperaView.Type getPaintType() {
        return markOperaView.getSelect();
    }

    public String getScore() {
        // A score is reported only while the values list is shown.
        if (rv_values.getVisibility() == View.VISIBLE) {
            return markOperaView.getScore();
        } else
            return null;
    }

    public void changeTh(String th) {
        markTh.changeTh(th);
    }
}
