package com.mirovio.check.checking;

import am.widget.wraplayout.WrapLayout;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Num;
import com.mirovio.check.checking.value.RecycleAdapter_Num2;
import com.mirovio.check.customerview.FNRadioGroup;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.NumEvent;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CheckingActivity extends BaseActivity implements View.OnClickListener {

    /*评卷列表数据*/
    private ArrayList<CheckingBean> list_checking = new ArrayList<>();

    /**
     * True while the submit wait timer is counting down, and set back to false when it finishes.
     */
    private boolean isLimit = false;

    /*等待计时器*/
    private CountDownTimer timer;
    private TextView tv_submit;

    /*菜单按钮*/
    private RelativeLayout iv_menu;
    /*菜单按钮 展开/收起*/
    private View iv_menu1, iv_menu2, iv_menu3;
    /*右侧菜单 布局*/
    private View dialog_menu;
    private TextView tv_setting, tv_tiaoguohuiping, tv_chakanzhengjuan, tv_answer, tv_shuping, tv_chakanid, tv_yichangshijuan, tv_quit;
    private View tv_help;
    /*菜单 布局*/
    private WrapLayout ll_menu;
    /*异常类型 布局*/
    private RelativeLayout dialog_yichang;
    private FNRadioGroup rg_yichang;
    private TextView tv_sure;

    /*判分值*/
    private TextView tv_valuecenter;

    /*标记头*/
    private MarkThView markTh;

    /*下面的数值 */
    private RecyclerView rv_values;
    /*下面的数值 2 适用于双栏模式*/
    private RecyclerView rv_num2;

    /*通用偏好设置*/
    private MySPUtils msp;
    /*当前题目打分方式 的 偏好设置key*/
    private String spKey;

    /*当前题目 偏好设置*/
    private PreferenceBean preferenceBean;

    /*数值选择布局*/
    private LinearLayout ll_rv_num;
    private ImageView icon_num;
    private View rl_submit;

    private ArrayList<NumBean> list_num = new ArrayList<>();
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;

    private TextView tv_rv_num;

    /**
     * 初始化右侧菜单
     *
     * @param isLandscape 是否为横屏
     */
    private void initPopMenu(boolean isLandscape) {
        /********************** 右侧菜单 **********************/
        if (isLandscape) {
            // Both menu layouts exist in the view tree. The one that does not match the
            // orientation is hidden, so only the chosen one can show.
            dialog_menu = findViewById(R.id.dialog_menu_land);
            findViewById(R.id.dialog_menu_port).setVisibility(View.GONE);
        } else {
            dialog_menu = findViewById(R.id.dialog_menu_port);
            findViewById(R.id.dialog_menu_land).setVisibility(View.GONE);
        }

        ll_menu = dialog_menu.findViewById(R.id.ll_menu);
        tv_setting = dialog_menu.findViewById(R.id.tv_setting);
        tv_setting.setOnClickListener(this);
        tv_tiaoguohuiping = dialog_menu.findViewById(R.id.tv_tiaoguohuiping);
        tv_tiaoguohuiping.setOnClickListener(this);
        tv_chakanzhengjuan = dialog_menu.findViewById(R.id.tv_chakanzhengjuan);
        tv_chakanzhengjuan.setOnClickListener(this);
        tv_answer = dialog_menu.findViewById(R.id.tv_answer);
        tv_answer.setOnClickListener(this);
        tv_shuping = dialog_menu.findViewById(R.id.tv_shuping);
        tv_shuping.setOnClickListener(this);
        // The label and icon name the orientation the button switches to, not the current one.
        if (isLandscape) {
            tv_shuping.setText("竖屏模式");
            tv_shuping.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_shupingmoshi), null, null);
        } else {
            tv_shuping.setText("横屏模式");
            tv_shuping.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_hengpingmoshi), null, null);
        }

        tv_chakanid = dialog_menu.findViewById(R.id.tv_chakanid);
        tv_chakanid.setOnClickListener(this);
        tv_chakanid.setOnClickListener(this);
        tv_help = dialog_menu.findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);
        tv_yichangshijuan = dialog_menu.findViewById(R.id.tv_yichangshijuan);
        tv_yichangshijuan.setOnClickListener(this);
        tv_quit = dialog_menu.findViewById(R.id.tv_quit);
        tv_quit.setOnClickListener(this);

        dialog_yichang = findViewById(R.id.pop_yichang);
        rg_yichang = dialog_yichang.findViewById(R.id.rg_yichang);
        tv_sure = dialog_yichang.findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未选中时 findViewById 返回 null，getChildAt(-1) 也为 null
                int indexOfChild = rg_yichang.indexOfChild(dialog_yichang.findViewById(rg_yichang.getCheckedRadioButtonId()));
                View child = rg_yichang.getChildAt(indexOfChild);
                // A null child covers the case where no exception type is chosen, so nothing is
                // submitted without a selection.
                if (child == null) {
                    ToastUtil.toast(activity, "请选择异常类型");
                    return;
                }
                RadioButton radioButton = (RadioButton) child;
                String str = radioButton.getText().toString();
                Log.i("== onClick", "" + str);
                toPutexception(str);
            }
        });
    }

    /**
     * 显示/隐藏右侧菜单
     *
     * @param isAnim 是否带动画
     */
    private void clickPopMenu(boolean isAnim) {

        /***************************** 初始化布局 *****************************/
        if (!preferenceBean.isException()) {
            tv_yichangshijuan.setVisibility(View.GONE);
        }
        if (!preferenceBean.isEntirety()) {
            tv_chakanzhengjuan.setVisibility(View.GONE);
        }
        // The label names the action the next tap performs, which is the opposite of the current
        // ID display state.
        if (msp.getIsShowId()) {
            tv_chakanid.setText("隐藏试题ID");
        } else {
            tv_chakanid.setText("查看试题ID");
        }
        /***************************** 显示、隐藏 *****************************/
        if (dialog_menu.getVisibility() == View.VISIBLE) {
            if (isAnim) {
                // The menu button is disabled for the length of the fade, so a tap cannot toggle
                // the menu while it is half shown. The fade's end listener enables it again.
                iv_menu.setEnabled(false);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwin_fade_out);
                dialog_menu.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The menu, the exception panel and the radio choice are cleared only once
                        // the fade-out ends, so the next opening starts from the item list with
                        // nothing selected.
                        iv_menu.setEnabled(true);
                        dialog_menu.setVisibility(View.GONE);
                        ll_menu.setVisibility(View.GONE);
                        dialog_yichang.setVisibility(View.GONE);
                        rg_yichang.clearCheck();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Closing reverses the icon: first the two outer bars rotate back from ±45°, and
                // only when that ends do they slide apart by ∓8dp while the middle bar fades back
                // in. At density 3 the slide is 24px.
                RotateAnimation rotateAnimation1 = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation1.setDuration(200);
                rotateAnimation1.setFillAfter(true);
                iv_menu1.startAnimation(rotateAnimation1);

                RotateAnimation rotateAnimation3 = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation3.setDuration(200);
                rotateAnimation3.setFillAfter(true);
                iv_menu3.startAnimation(rotateAnimation3);

                rotateAnimation3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
                        alphaAnimation2.setDuration(100);
                        alphaAnimation2.setFillAfter(true);
                        iv_menu2.startAnimation(alphaAnimation2);

                        ObjectAnimator o1 = ObjectAnimator.ofFloat(iv_menu1, "translationY", -8 * getResources().getDisplayMetrics().density);
                        o1.setDuration(100);
                        o1.start();

                        ObjectAnimator o3 = ObjectAnimator.ofFloat(iv_menu3, "translationY", 8 * getResources().getDisplayMetrics().density);
                        o3.setDuration(100);
                        o3.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // Without animation the panel is hidden at once and the icon is put back to its
                // closed layout: outer bars offset by ∓8dp and middle bar fully visible.
                iv_menu.setEnabled(true);
                dialog_menu.setVisibility(View.GONE);
                dialog_yichang.setVisibility(View.GONE);
                rg_yichang.clearCheck();
                iv_menu1.clearAnimation();
                iv_menu1.setTranslationY(-8 * getResources().getDisplayMetrics().density);
                iv_menu2.clearAnimation();
                iv_menu2.setAlpha(1);
                iv_menu3.clearAnimation();
                iv_menu3.setTranslationY(8 * getResources().getDisplayMetrics().density);
            }
        } else {
            if (isAnim) {
                iv_menu.setEnabled(false);
                dialog_menu.setVisibility(View.VISIBLE);
                ll_menu.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwin_fade_in);
                dialog_menu.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_menu.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // Opening runs the icon animation in the other order: the outer bars slide to the
                // centre while the middle bar fades out, and they rotate to ±45° only after the
                // fade ends. setFillAfter keeps each rotation in place after it finishes.
                ObjectAnimator o1 = ObjectAnimator.ofFloat(iv_menu1, "translationY", 0);
                o1.setDuration(100);
                o1.start();

                ObjectAnimator o3 = ObjectAnimator.ofFloat(iv_menu3, "translationY", 0);
                o3.setDuration(100);
                o3.start();
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(100);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RotateAnimation rotateAnimation1 = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation1.setDuration(200);
                        rotateAnimation1.setFillAfter(true);
                        iv_menu1.startAnimation(rotateAnimation1);

                        RotateAnimation rotateAnimation3 = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation3.setDuration(200);
                        rotateAnimation3.setFillAfter(true);
                        iv_menu3.startAnimation(rotateAnimation3);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                iv_menu2.startAnimation(alphaAnimation);
            } else {
                // Without animation the icon is set straight to its open end state: outer bars at
                // ±45° and ∓8dp, middle bar hidden.
                iv_menu.setEnabled(true);
                dialog_menu.setVisibility(View.VISIBLE);
                iv_menu1.clearAnimation();
                iv_menu1.setRotation(45);
                iv_menu1.setTranslationY(-8 * getResources().getDisplayMetrics().density);
                iv_menu2.clearAnimation();
                iv_menu2.setAlpha(0);
                iv_menu3.clearAnimation();
                iv_menu3.setRotation(-45);
                iv_menu3.setTranslationY(8 * getResources().getDisplayMetrics().density);
            }
        }
    }

    /**
     * 显示右侧菜单中的异常界面
     */
    private void showPopYichanga() {
        // The exception panel replaces the item list inside the same menu. Closing the menu hides
        // the panel again.
        ll_menu.setVisibility(View.GONE);
        dialog_yichang.setVisibility(View.VISIBLE);

    }

    /**
     * 提交等待倒计时，结束后尝试自动提交
     *
     * @param time 等待时长（毫秒）
     */
    private void startWaitTimer(long time) {
        // The timer ticks once per second. The label shows whole seconds left by integer division,
        // so 2500 ms left shows "2". isLimit stays true while ticks arrive and turns false just
        // before the automatic submit is tried.
        timer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long l) {
                tv_submit.setVisibility(View.VISIBLE);
                tv_submit.setText(l / 1000 + "");
                isLimit = true;
            }

            @Override
            public void onFinish() {
                tv_submit.setText("提交");
                isLimit = false;
                tryAutoSubmit();
            }
        };
        timer.start();
    }

    private void clickNum() {
        if (ll_rv_num.getVisibility() == View.VISIBLE) {
            // The toggle button stays disabled until the frame loop finishes, so a second tap
            // cannot start a competing loop on the same layout params.
            icon_num.setEnabled(false);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
            p.rightMargin = (int) (60 * getResources().getDisplayMetrics().density + 0.5);
            ll_rv_num.requestLayout();
            ll_rv_num.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                    // Each frame narrows the right margin by 4dp until it drops to 5dp or below,
                    // and then snaps it to exactly 5dp. At density 2 that runs from 120px down to
                    // 10px in steps of 8px.
                    int margin = p1.rightMargin - (int) (4 * getResources().getDisplayMetrics().density + 0.5);
                    if (margin <= 5 * getResources().getDisplayMetrics().density) {
                        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                        p2.rightMargin = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
                        ll_rv_num.requestLayout();
                        icon_num.setImageResource(R.drawable.icon_num_in);
                        icon_num.setEnabled(true);
                        ll_rv_num.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                        int[] rule = p3.getRules();
                        // A nonzero rule entry means the submit button is anchored left of or
                        // above another view. Only then does its right margin follow the number
                        // bar: it is reset here and widened when the bar opens.
                        if (rule[RelativeLayout.LEFT_OF] != 0 || rule[RelativeLayout.ABOVE] != 0) {
                            p3.rightMargin = 0;
                        }
                        rv_num2.setVisibility(View.GONE);
                        rv_values.setVisibility(View.VISIBLE);
                        // sureNum runs only after the bar is fully collapsed and the single-column
                        // list is visible again.
                        sureNum();
                        if (msp.getMarkType(spKey) == 2) {
                            ToastUtil.toast(CheckingActivity.this, "已切换为步骤加减分模式");
                        }
                    } else {
                        p1.rightMargin = margin;
                        ll_rv_num.requestLayout();
                        ll_rv_num.postOnAnimation(this);
                    }
                }
            });
        } else {
            icon_num.setEnabled(false);
            ll_rv_num.setVisibility(View.VISIBLE);
            rv_num2.setVisibility(View.VISIBLE);
            rv_values.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
            p.rightMargin = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
            ll_rv_num.requestLayout();
            ll_rv_num.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                    // Each frame widens the right margin by 4dp, rounded to pixels, until it
                    // reaches 60dp. At density 2 the steps are 8px up to 120px, about 14 frames
                    // starting from 10px.
                    int margin = p1.rightMargin + (int) (4 * getResources().getDisplayMetrics().density + 0.5);
                    if (margin >= 60 * getResources().getDisplayMetrics().density) {
                        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                        p2.rightMargin = (int) (60 * getResources().getDisplayMetrics().density + 0.5);
                        ll_rv_num.requestLayout();
                        icon_num.setImageResource(R.drawable.icon_num_out);
                        icon_num.setEnabled(true);
                        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                        int[] rule = p3.getRules();
                        if (rule[RelativeLayout.LEFT_OF] != 0 || rule[RelativeLayout.ABOVE] != 0) {
                            int[] loc = new int[2];
                            rl_submit.getLocationInWindow(loc);
                            // 提交按钮被数值栏遮挡时左移
                            if (loc[1] < p1.topMargin + ll_rv_num.getHeight()) {
                                p3.rightMargin = ll_rv_num.getWidth();
                            }
                        }
                        ToastUtil.toast(CheckingActivity.this, "已切换为双栏打分模式");
                    } else {
                        p1.rightMargin = margin;
                        ll_rv_num.requestLayout();
                        ll_rv_num.postOnAnimation(this);
                    }
                }
            });
        }
    }

    private void clickFullNum() {
        // The tag holds the NumBean for the full-mark value. Without a tag, only the unselected
        // background is restored.
        NumBean bean = (NumBean) tv_rv_num.getTag();
        if (bean != null) {
            // The background variant depends on whether list_num is empty, both for the selected
            // and the unselected look.
            if (list_num.size() == 0) {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2_select);
            } else {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1_select);
            }
            bean.select = true;
            // Selections in both adapters are cleared, so the full-mark entry is the only value
            // shown as chosen.
            adapter_num.clearSelect();
            adapter_num2.clearSelect();
            BigDecimal b = new BigDecimal("" + bean.value);
            String v;
            // A whole value is shown without decimals, and anything else is rounded half-up to one
            // place. For example, 3.0 gives "3", 2.5 gives "2.5" and 2.25 gives "2.3". The same
            // string goes both into the event and into the centre label, so the two always match.
            if (b.intValue() == b.floatValue()) {
                v = String.valueOf(b.intValue());
            } else {
                b = b.setScale(1, BigDecimal.ROUND_HALF_UP);
                v = b.toPlainString();
            }
            EventBus.getDefault().post(new NumEvent(bean.th, v, true, 1));
            tv_valuecenter.setVisibility(View.VISIBLE);
            tv_valuecenter.setText("+ " + v);
            setCenterAnim1();
        } else {
            if (list_num.size() == 0) {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
            } else {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
            }
        }
    }

    private void clickShuping() {
        // A confirmation is needed only when there is something the rotation would lose. For a
        // marked paper that is a visible submit button. For an unmarked one it is any drawing or
        // any score that is neither empty nor "未批阅".
        boolean isChangeLine = false;
        if (list_checking.get(getNowPosition()).isMarked()) {
            if (rl_submit.getVisibility() == View.VISIBLE) {
                isChangeLine = true;
            }
        } else {
            MarkView mark = getNowMarkView();
            if (mark != null) {
                if (mark.getPhotoView().getDrawList() != null && mark.getPhotoView().getDrawList().size() > 0) {
                    isChangeLine = true;
                }
                if (markTh.getList() != null && markTh.getList().size() > 0) {
                    for (int i = 0; i < markTh.getList().size(); i++) {
                        CheckingBean.ScoresBean bean = (CheckingBean.ScoresBean) markTh.getList().get(i);
                        // "未批阅" counts as no score, the same as an empty value.
                        if (!TextUtils.isEmpty(bean.getSelf()) && !TextUtils.equals("未批阅", bean.getSelf())) {
                            isChangeLine = true;
                            break;
                        }
                    }
                }
            }
        }
        if (isChangeLine) {
            String msg;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                msg = "切换横屏会清空当前修改的分值和标注，请确认";
            } else {
                msg = "切换竖屏会清空当前修改的分值和标注，请确认";
            }
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            // The menu is dismissed whether or not a dialog was shown, but only
                            // after the new orientation has been requested.
                            cancelPopWindow();
                        }
                    })
                    .create()
                    .show();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            cancelPopWindow();
        }
    }
}
