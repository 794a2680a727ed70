package com.mirovio.check.checking;

import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Num;
import com.mirovio.check.checking.value.RecycleAdapter_Num2;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.CicleButton.CustomStatusView;
import com.mirovio.check.customerview.mark.MarkLeader2Dialog;
import com.mirovio.check.customerview.mark.MarkLeaderDialog;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Scoring screen. The user picks a score from value lists, and the submit button (rl_submit) can
 * be dragged around its parent or tapped to submit.
 */
public class CheckingActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rv_check;
    private ImageView iv_left, iv_right;
    private TextView tv_id, tv_name, tv_submit, tv_index, tv_singleValue, tv_fail;
    private RelativeLayout iv_menu, rl_singleValue, rl_load, rl_right;
    private ImageView iv_singleValue, iv_load, icon_num;
    private LinearLayout ll_nameid, ll_rv_num, ll_labels;
    private View rl_submit, view_match;
    private TextView tv_rv_num;
    private RecyclerView rv_num, rv_num2;
    private TextView tv_seekbar, tv_exception;
    private AppCompatSeekBar seekBar;
    private RecyclerView rv_values;

    private MarkOperaView markOperaView;
    private MarkThView markTh;

    private AnimationSet centerAnim1, centerAnim2, centerAnim3;
    private ImageView iv_wave_1, iv_wave_2;
    private TextView tv_valuecenter;
    private CustomStatusView bt_procicle;
    private View iv_menu1, iv_menu2, iv_menu3;
    private MySPUtils msp;

    private String spKey;//保存评分mark标识符

    private ArrayList<ValuesBean> list_values_net = new ArrayList<>();
    private ArrayList<NumBean> list_num = new ArrayList<>();//10的倍数列表
    private ArrayList<NumBean> list_num2 = new ArrayList<>();//0-10，按步长递增
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;
    GestureDetector mGestureDetector, numGestureDetector;

    /**
     * Drag state for rl_submit. inTouchMode is set on ACTION_DOWN and cleared on ACTION_UP. drag
     * becomes true only after the finger passes the system touch slop.
     */
    boolean inTouchMode, drag;
    /**
     * Raw screen coordinates of the last event that moved the button, so each move applies only
     * the distance since then.
     */
    float lastX, lastY;

    private void initView() {
        rv_check = findViewById(R.id.rv_check);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        tv_seekbar = findViewById(R.id.tv_seekbar);
        seekBar = findViewById(R.id.seekBar);
        // Consumes every touch, so the user cannot move the seek bar by hand; only code changes
        // its progress.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rv_values = findViewById(R.id.rv_values);
        rl_right = findViewById(R.id.rl_right);
        iv_menu = findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        // Dims while pressed. Returning false lets the click listener still receive the tap.
        iv_menu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv_menu.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    iv_menu.setAlpha(1f);
                }
                return false;
            }
        });
        tv_name = findViewById(R.id.tv_name);
        markOperaView = findViewById(R.id.markOperaView);
        tv_id = findViewById(R.id.tv_id);
        ll_nameid = findViewById(R.id.ll_nameid);
        markTh = findViewById(R.id.markTh);
        tv_index = findViewById(R.id.tv_index);
        rl_singleValue = findViewById(R.id.rl_singleValue);
        tv_singleValue = findViewById(R.id.tv_singleValue);
        iv_singleValue = findViewById(R.id.iv_singleValue);
        rl_submit = findViewById(R.id.rl_submit);
        tv_submit = findViewById(R.id.tv_submit);
        ll_labels = findViewById(R.id.ll_labels);
        bt_procicle = findViewById(R.id.bt_procicle);
        iv_menu1 = findViewById(R.id.iv_menu1);
        iv_menu2 = findViewById(R.id.iv_menu2);
        iv_menu3 = findViewById(R.id.iv_menu3);
        rl_load = findViewById(R.id.rl_load);
        iv_load = findViewById(R.id.iv_load);
        tv_fail = findViewById(R.id.tv_fail);
        icon_num = findViewById(R.id.icon_num);
        ll_rv_num = findViewById(R.id.ll_rv_num);
        tv_rv_num = findViewById(R.id.tv_rv_num);
        rv_num = findViewById(R.id.rv_num);
        rv_num2 = findViewById(R.id.rv_num2);
        tv_exception = findViewById(R.id.tv_exception);
        view_match = findViewById(R.id.view_match);
        iv_wave_1 = findViewById(R.id.iv_wave_1);
        iv_wave_2 = findViewById(R.id.iv_wave_2);
        tv_valuecenter = findViewById(R.id.tv_valuecenter);
        // Swallows all touches, so views underneath get none while view_match is visible.
        view_match.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        icon_num.setOnClickListener(this);
        // Same press feedback as iv_menu. Returning false keeps the click listener working.
        icon_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    icon_num.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    icon_num.setAlpha(1f);
                }
                return false;
            }
        });
        // rl_submit's touch listener consumes everything, so its normal click never fires. Taps
        // are recognised here instead. onSingleTapConfirmed fires only after the double-tap
        // timeout, and calls onClick(rl_submit) only if the tap lies on the button's screen
        // position.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                try {
                    int[] location = new int[2];
                    rl_submit.getLocationOnScreen(location);
                    RectF rectF = new RectF(location[0], location[1],
                            location[0] + rl_submit.getWidth(), location[1] + rl_submit.getWidth());
                    if (rectF.contains(event.getRawX(), event.getRawY())) {
                        onClick(rl_submit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });
        numGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        numGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                clickFullNum();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });
        rl_submit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rl_submit.setAlpha(0.5f);

                        // Start point of the gesture. It stays fixed until dragging starts.
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        inTouchMode = true;
                        drag = false;
                        // The detector needs the DOWN event to recognise a later tap.
                        mGestureDetector.onTouchEvent(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    // UP shares the MOVE path so the final movement is applied before the state is
                    // reset.
                    case MotionEvent.ACTION_MOVE:
                        if (inTouchMode) {
                            float dx = event.getRawX() - lastX;
                            float dy = event.getRawY() - lastY;

                            int width = ((RelativeLayout) rl_submit.getParent()).getWidth();
                            int heigth = ((RelativeLayout) rl_submit.getParent()).getHeight();
                            int btnWidth = rl_submit.getWidth();
                            int btnHeight = rl_submit.getHeight();
                            int markOperaViewHeight = markOperaView.getHeight();
                            int marThWidth = markTh.getVisibility() == View.VISIBLE ? markTh.getWidth() : 0;
                            int rl_rightWidth = rl_right.getWidth();

                            // Sizes are zero before the first layout pass. Moving the button then
                            // would compute margins from zero.
                            if (width > 0 && heigth > 0 && btnWidth > 0 && btnHeight > 0 && markOperaViewHeight > 0) {
                                if (drag) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                                    // At first the button is placed by LEFT_OF/ABOVE rules. On the
                                    // first drag these become absolute margins at the same spot,
                                    // so removing the rules does not make it jump. Example: parent
                                    // width 1000, rl_right 200, button 100, rightMargin 20 gives
                                    // leftMargin 680.
                                    if (params.getRules()[RelativeLayout.LEFT_OF] != 0 || params.getRules()[RelativeLayout.ABOVE] != 0) {
                                        params.removeRule(RelativeLayout.LEFT_OF);
                                        params.removeRule(RelativeLayout.ABOVE);
                                        params.leftMargin = width - rl_rightWidth - btnWidth - params.rightMargin;
                                        params.rightMargin = 0;
                                        params.topMargin = heigth - markOperaViewHeight - btnHeight;
                                    }

                                    // New position is the previous margin plus the finger's
                                    // movement since the last applied event.
                                    int left = (int) dx + params.leftMargin;
                                    int top = (int) dy + params.topMargin;

                                    // Clamps horizontally between markTh's width (0 when markTh is
                                    // not visible) and the left edge of rl_right.
                                    int rightMax = width - rl_rightWidth - btnWidth;//向右可移动距离
                                    if (left > rightMax) {
                                        left = rightMax;
                                    } else if (left < marThWidth) {
                                        left = marThWidth;
                                    }
                                    // Keeps the whole button inside the parent vertically.
                                    int bottomMax = heigth - btnHeight;//向下可移动距离
                                    if (top > bottomMax) {
                                        top = bottomMax;
                                    } else if (top < 0) {
                                        top = 0;
                                    }
                                    params.leftMargin = left;
                                    params.topMargin = top;
                                    rl_submit.setLayoutParams(params);

                                    // Only updated after applying a move, so the next move is
                                    // incremental.
                                    lastX = event.getRawX();
                                    lastY = event.getRawY();
                                } else {
                                    // Dragging starts only past the touch slop, so small jitter
                                    // during a tap never moves the button. lastX/lastY are not
                                    // updated here, so the first dragged move also covers the
                                    // distance travelled below the slop.
                                    int touchSlop = ViewConfiguration.get(CheckingActivity.this).getScaledTouchSlop();
                                    float offset = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (offset > touchSlop) {
                                        drag = true;
                                    }
                                }
                            }
                            // Moves past the detector's own slop cancel tap recognition, so a drag
                            // is not also taken as a tap.
                            mGestureDetector.onTouchEvent(event);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            rl_submit.setAlpha(1f);

                            inTouchMode = false;
                            drag = false;
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP coming to this listener.
                return true;
            }
        });
    }

    /**
     * Wave effect. wave_1 scales from 0 to full size about its centre over 300 ms. wave_2 starts
     * 100 ms later, so the two overlap.
     */
    private void setCenterAnim1() {
        iv_wave_2.setVisibility(View.INVISIBLE);
        iv_wave_1.setVisibility(View.VISIBLE);
        centerAnim1 = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        centerAnim1.setDuration(300);
        centerAnim1.addAnimation(scaleAnimation);
        iv_wave_1.startAnimation(centerAnim1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCenterAnim2();
            }
        }, 100);
    }

    private void setCenterAnim2() {
        iv_wave_2.setVisibility(View.VISIBLE);
        centerAnim2 = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        centerAnim2.setDuration(300);
        centerAnim2.addAnimation(scaleAnimation);
        iv_wave_2.startAnimation(centerAnim2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after wave_2 starts, when its scale animation has ended.
                try {
                    iv_wave_1.setVisibility(View.GONE);
                    iv_wave_2.setVisibility(View.GONE);
                    if (isOnlyOne()) {
                        setCenterAnim3();
                    } else {
                        tv_valuecenter.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * Slides tv_valuecenter onto rl_singleValue in 200 ms. getX/getY are relative to each view's
     * parent, so the offset lands there only when both views share a parent.
     */
    private void setCenterAnim3() {
        centerAnim3 = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -tv_valuecenter.getX() + rl_singleValue.getX(),
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -tv_valuecenter.getY() + rl_singleValue.getY());
        centerAnim3.setDuration(200);
        centerAnim3.addAnimation(translateAnimation);
        centerAnim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation does not move the view itself. Hiding it at the end keeps it
                // from reappearing at its start position.
                tv_valuecenter.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tv_valuecenter.startAnimation(centerAnim3);
    }

    /**
     * Options, when present, become the values as given. Otherwise values run from 0 up to full in
     * steps of step, as float strings such as "0.0". full must be at least 0 so the list is not
     * empty. step must be positive, because the loop ends only when th passes full.
     */
    private ArrayList<ValuesBean> getValuesListNet(PreferenceBean.ScopesBean scopesBean) {
        ArrayList<ValuesBean> list = new ArrayList<>();
        List<?> options = scopesBean.getOptions();
        if (options != null && options.size() > 0) {
            for (int i = 0; i < options.size(); i++) {
                list.add(new ValuesBean(options.get(i) + "", false));
            }
        } else {
            float th = 0;
            float thMax = scopesBean.getFull();
            while (th <= thMax) {
                list.add(new ValuesBean(th + "", false));
                // Adding through BigDecimal of the decimal strings avoids float drift. Example:
                // "0.2" + "0.1" gives exactly 0.3, so repeated steps of 0.1 still reach full.
                BigDecimal bigDecimal1 = new BigDecimal(th + "");
                BigDecimal step = new BigDecimal(scopesBean.getStep() + "");
                BigDecimal bigDecimal2 = bigDecimal1.add(step);
                th = bigDecimal2.floatValue();
            }
            // If the steps overshoot, full is appended. Example: full 10, step 3 gives 0, 3, 6, 9,
            // then 10.
            String s = list.get(list.size() - 1).getValues();
            if (Double.parseDouble(s) < scopesBean.getFull()) {
                list.add(new ValuesBean(scopesBean.getFull() + "", false));
            }
        }
        list_values_net.clear();
        list_values_net.addAll(list);
        contrastValuesList(list);
        return list;
    }

    private void updateNumList(PreferenceBean.ScopesBean scopesBean) {//更新数字list
        float maxAbsValue = getMaxAbsValue();

        if (!(maxAbsValue <= 10) && (scopesBean.getOptions() == null || scopesBean.getOptions().size() <= 0)) {//最大分值大于10且无选项时显示双向数字选择控制方式
            icon_num.setVisibility(View.VISIBLE);
        } else {
            // The toast shows only when rv_num2 was open and the saved mark type for spKey is 2.
            if (rv_num2.getVisibility() == View.VISIBLE && msp.getMarkType(spKey) == 2) {
                ToastUtil.toast(CheckingActivity.this, "已切换为步骤加减分模式");
            }
            icon_num.setVisibility(View.GONE);
            icon_num.setImageResource(R.drawable.icon_num_in);
            ll_rv_num.setVisibility(View.GONE);
            rv_num2.setVisibility(View.GONE);
        }
        // rv_num2 and rv_values are never shown together.
        if (rv_num2.getVisibility() == View.VISIBLE) {
            rv_values.setVisibility(View.GONE);
        } else {
            rv_values.setVisibility(View.VISIBLE);
        }
        // One-time guides. The flag is saved before showing, so each dialog appears once. The
        // second guide comes only in a call after the first has been recorded, and only when
        // icon_num is visible.
        if (msp.getIsMarkLeader() == false) {
            if (markOperaView.getVisibility() == View.VISIBLE) {
                msp.setIsMarkLeader(true);
                MarkLeaderDialog markLeaderDialog = new MarkLeaderDialog();
                if (markTh.getVisibility() == View.VISIBLE) {
                    // 62 dp converted to pixels, e.g. 124 px at density 2.
                    markLeaderDialog.setLeftMargin(Math.round(getResources().getDisplayMetrics().density * 62));
                }
                markLeaderDialog.setShowLeader2(icon_num.getVisibility() == View.VISIBLE);
                markLeaderDialog.show(getFragmentManager(), "markLeaderDialog");
            }
        } else if (msp.getIsMarkLeader2() == false) {
            if (icon_num.getVisibility() == View.VISIBLE) {
                msp.setIsMarkLeader2(true);
                MarkLeader2Dialog markLeader2Dialog = new MarkLeader2Dialog();
                markLeader2Dialog.show(getFragmentManager(), "markLeaderDialog2");
            }
        }
        tv_rv_num.setVisibility(View.VISIBLE);
        tv_rv_num.setTextColor(ContextCompat.getColor(CheckingActivity.this, R.color.white));
        // The full-score entry is kept on tv_rv_num rather than in list_num.
        tv_rv_num.setTag(new NumBean(scopesBean.getTh(), maxAbsValue, "满分", false));
        list_num.clear();
        // Multiples of 10 below the maximum, excluding the maximum itself. Example: 35 gives 10+,
        // 20+, 30+, while 30 gives only 10+, 20+.
        if (maxAbsValue > 10) {
            for (int i = 1; i <= maxAbsValue / 10; i++) {
                if (maxAbsValue != i * 10) {
                    list_num.add(new NumBean(scopesBean.getTh(), (float) i * 10, i * 10 + "+", false));
                }
            }
        }
        adapter_num.notifyDataSetChanged();

        ViewGroup.LayoutParams params = ll_rv_num.getLayoutParams();
        double num;
        // One 43 dp row for tv_rv_num plus one per item, capped at 6.5 rows. The + 0.5 rounds to
        // the nearest pixel, e.g. 3 items at density 2 give 344 px.
        if (list_num.size() > 5) {
            num = 6.5;//超过5个时按6.5行的高度显示
        } else {
            num = list_num.size() + 1;
        }
        params.height = (int) (num * 43 * getResources().getDisplayMetrics().density + 0.5);
        ll_rv_num.requestLayout();
        if (list_num.size() == 0) {
            tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
        } else {
            tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
        }

        list_num2.clear();
        List<?> options = scopesBean.getOptions();
        // With options, list_num2 stays empty. Otherwise it holds 0 and each step value strictly
        // below 10. step must be positive or the loop never ends.
        if (options == null || options.size() <= 0) {
            list_num2.add(new NumBean(scopesBean.getTh(), 0, "0", false));
            float temp = 0;
            while (temp < 10) {
                BigDecimal s1 = new BigDecimal(temp + "");
                BigDecimal s2 = new BigDecimal(scopesBean.getStep() + "");
                BigDecimal bigDecimal = s1.add(s2);
                temp = bigDecimal.floatValue();
                BigDecimal bigDecimal2 = new BigDecimal(temp + "");
                if (bigDecimal2.floatValue() < 10) {
                    // Whole values get integer labels (step 0.5 gives 0, 0.5, 1, ...). Others are
                    // rounded half up to one decimal, e.g. 0.25 becomes 0.3.
                    if (bigDecimal2.intValue() == bigDecimal2.floatValue()) {//当前值为整数
                        list_num2.add(new NumBean(scopesBean.getTh(), bigDecimal2.intValue(), bigDecimal2.intValue() + "", false));
                    } else {
                        //当前值为小数，保留一位
                        list_num2.add(new NumBean(scopesBean.getTh(), bigDecimal2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(), bigDecimal2.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString(), false));
                    }
                }
            }
        }
        adapter_num2.notifyDataSetChanged();
    }

}
