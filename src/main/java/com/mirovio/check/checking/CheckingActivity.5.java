package com.mirovio.check.checking;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.checking.answer.AnswerActivity;
import com.mirovio.check.checking.fulltask.FullTaskActivity;
import com.mirovio.check.checking.help.HelpActivity;
import com.mirovio.check.checking.help.HelpActivityPort;
import com.mirovio.check.checking.setting.SettingActivity;
import com.mirovio.check.checking.setting.SettingActivityPort;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Num;
import com.mirovio.check.checking.value.RecycleAdapter_Num2;
import com.mirovio.check.checking.value.RecycleAdapter_Value;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckingActivity extends BaseActivity implements View.OnClickListener {


    private String spKey;

    private RecyclerView rv_check;


    //下一页，上一页
    private ImageView iv_left, iv_right;
    private View view_match;
    Runnable leftRightRunnable = new Runnable() {
        @Override
        public void run() {
            view_match.setVisibility(View.GONE);
        }
    };

    private RelativeLayout rl_right;

    private RelativeLayout iv_menu;
    private RecyclerView rv_values;

    private RecycleAdapter_Check adapter_check;
    private RecycleAdapter_Value.ItemClickListener itemClickListener_values;


    private MarkOperaView markOperaView;
    private RecycleAdapter_Value adapter_values;
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;
    private LinearLayout ll_rv_num;
    private View tv_help;
    private TextView tv_tiaoguohuiping;
    private TextView tv_chakanid;
    private TextView tv_shuping;
    private View rl_submit;
    private MarkThView markTh;
    private TextView tv_setting;
    private ImageView icon_num;
    private TextView tv_rv_num;
    private TextView tv_chakanzhengjuan;
    private TextView tv_answer;
    private MySPUtils msp;

    private TextView tv_yichangshijuan;
    private TextView tv_quit;

    private boolean isAllChecked;
    private PreferenceBean preferenceBean;
    private TaskListBean taskBean;
    private ArrayList<CheckingBean> list_checking = new ArrayList<>();
    private ArrayList<ValuesBean> list_values = new ArrayList<>();
    private ArrayList<ValuesBean> list_values_sp = new ArrayList<>();
    private ArrayList<ValuesBean> list_values_net = new ArrayList<>();
    private boolean isThisSetValue = false;
    private ArrayList<NumBean> list_num = new ArrayList<>();


    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (v.getId() == R.id.iv_left) {//上一页
            markOperaView.switchPaint(false);
            int itemPosition = getNowPosition();
            if (itemPosition > 0) {
                view_match.setVisibility(View.VISIBLE);
                // view_match stays visible while the page scrolls and hides 500 ms after the last
                // tap. Both buttons post on iv_left, so removing first restarts the timer on
                // repeated taps.
                iv_left.removeCallbacks(leftRightRunnable);
                iv_left.postDelayed(leftRightRunnable, 500);
                Log.i("== iv_left", "" + itemPosition);
                // Scrolling is enabled before the programmatic scroll to the adjacent page.
                setRecycleScorllEnable(true);
                rv_check.smoothScrollToPosition(itemPosition - 1);
            } else
                ToastUtil.toast(this, "已经是第一页了");
        } else if (v.getId() == R.id.iv_right) {//下一页
            markOperaView.switchPaint(false);
            int itemPosition = getNowPosition();
            // Moves forward only while a later page exists; an empty list goes straight to the
            // toast.
            if (itemPosition < list_checking.size() - 1) {
                view_match.setVisibility(View.VISIBLE);
                iv_left.removeCallbacks(leftRightRunnable);
                iv_left.postDelayed(leftRightRunnable, 500);
                Log.i("== iv_right", "" + itemPosition);
                setRecycleScorllEnable(true);
                rv_check.smoothScrollToPosition(itemPosition + 1);

            } else
                ToastUtil.toast(this, "已经是最后一页了");
        } else if (v.getId() == R.id.iv_menu) {
            LogList("==");
            clickPopMenu(true);
        } else if (v.getId() == R.id.tv_help) {
            if (isScreenPort()) {
                intent.putExtra("helpUrl", "https://static.paper.example/mobile/marking-help-portrait.png");
                intent.setClass(activity, HelpActivityPort.class);
                startActivity(intent);
            } else {
                intent.putExtra("helpUrl", "https://static.paper.example/mobile/marking-help-landscape.png");
                intent.setClass(activity, HelpActivity.class);
                startActivity(intent);
            }
            cancelPopWindow();

        } else if (v.getId() == R.id.tv_setting) {
            if (isScreenPort()) {
                intent.setClass(this, SettingActivityPort.class);
            } else {
                intent.setClass(this, SettingActivity.class);
            }
            intent.putExtra("list", list_values_net);
            intent.putExtra("spKey", spKey);
            intent.putExtra("isCanStep", getIsCanStep());
            startActivity(intent);
        } else if (v.getId() == R.id.tv_tiaoguohuiping) {
            if (isAllChecked)
                ToastUtil.toast(activity, "阅卷任务已完成");
            else {
                // A count equal to the list size would point one past the last page, so it is
                // clamped. With 10 pages all checked, the target becomes 9.
                int continueMark = getCheckedCount();
                if (continueMark == list_checking.size()) {
                    continueMark = list_checking.size() - 1;
                }
                rv_check.smoothScrollToPosition(continueMark);
            }
            cancelPopWindow();

        } else if (v.getId() == R.id.tv_chakanzhengjuan) {
            intent.setClass(this, FullTaskActivity.class);
            intent.putExtra("taskBean", taskBean);
            // Uses the guid and code of the page shown now.
            intent.putExtra("guid", list_checking.get(getNowPosition()).getGuid());
            intent.putExtra("code", list_checking.get(getNowPosition()).getCode());
            startActivity(intent);
            cancelPopWindow();
        } else if (v.getId() == R.id.tv_answer) {
            intent.setClass(this, AnswerActivity.class);
            intent.putExtra("taskBean", taskBean);
            startActivity(intent);
            cancelPopWindow();
        } else if (v.getId() == R.id.tv_shuping) {
            clickShuping();
        } else if (v.getId() == R.id.tv_chakanid) {
            // Flips the stored show-id flag, then refreshes the name and id display.
            if (msp.getIsShowId())
                msp.setIsShowId(false);
            else
                msp.setIsShowId(true);
            setNameId();
            cancelPopWindow();
        } else if (v.getId() == R.id.tv_yichangshijuan) {

            showPopYichanga();


        } else if (v.getId() == R.id.tv_quit) {
            cancelPopWindow();
            onBackPressed();
        } else if (v.getId() == R.id.rl_submit) {
            // The score-range warning applies only when isOnlyOne() holds, mark type is 2 and the
            // first scope's range has exactly two bounds; every other case submits directly.
            if (isOnlyOne()) {
                if (2 == msp.getMarkType(spKey)) {
                    if (preferenceBean.getScopes().get(0).getRange().size() == 2) {
                        try {
                            String min = preferenceBean.getScopes().get(0).getRange().get(0) + "";
                            String max = preferenceBean.getScopes().get(0).getRange().get(1) + "";
                            List<CheckingBean.ScoresBean> list = markTh.getList();
                            double score = Double.parseDouble(list.get(0).getSelf());
                            double min_d = Double.parseDouble(min);
                            double max_d = Double.parseDouble(max);
                            // Bounds are inclusive. With range 0 and 10, a score of 10 submits at
                            // once, while 10.5 asks for confirmation first.
                            if (score < min_d || score > max_d) {
                                new AlertDialog.Builder(activity)
                                        .setMessage("您当前给分" + list.get(0).getSelf() + "分，建议给分范围" + min + "分~" + max + "分")
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                toSubmit();
                                            }
                                        })
                                        .setNegativeButton("取消", null)
                                        .create().show();
                            } else {
                                toSubmit();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        toSubmit();
                    }
                } else {
                    toSubmit();
                }
            } else {
                toSubmit();
            }

        } else if(v.getId()==R.id.icon_num){
            clickNum();
        }
    }

    /**
     * False as soon as any scope has a non-empty options list. True when there are no preferences
     * or no scopes.
     */
    private boolean getIsCanStep() {
        if (preferenceBean != null && preferenceBean.getScopes() != null) {
            for (int i = 0; i < preferenceBean.getScopes().size(); i++) {
                List<?> options = preferenceBean.getScopes().get(i).getOptions();
                if (options != null && options.size() != 0)
                    return false;
            }
        }
        return true;
    }

    private void onConfigurationChangedPhoto() {
        MarkView markView = getNowMarkView();
        if (markView != null) {
            int position = getNowPosition();
            CheckingBean bean = list_checking.get(position);
            markView.setPhotoUri(Uri.parse(bean.getImage()), this,
                    bean.getMarks(), rv_check.getWidth(), rv_check.getHeight(),
                    -1);
        }
        // The adapter keeps this size so the next rotation check can compare against it.
        adapter_check.setWidth(rv_check.getWidth());
        adapter_check.setHeight(rv_check.getHeight());
    }


    private float scale = -1;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any exception in this block is only logged, so every later step here is skipped.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isFinishing()) {
                            int w = adapter_check.getWidth();
                            int h = adapter_check.getHeight();
                            // Runs 300 ms after rotation. If the adapter's stored size and the
                            // list's current size now have opposite orientations, the list has
                            // been re-measured and the photo can be laid out; otherwise retry once
                            // after 1000 ms more.
                            if ((w >= h && rv_check.getWidth() <= rv_check.getHeight()) ||
                                    (w <= h && rv_check.getWidth() >= rv_check.getHeight())) {//旋转方向后，rv已配置正确
                                onConfigurationChangedPhoto();
                            } else {//rv尺寸尚未更新，稍后再设置
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onConfigurationChangedPhoto();
                                    }
                                }, 1000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);


            cancelPopWindow();
            initPopMenu(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

            markOperaView.onConfigurationChanged(newConfig);
            markOperaView.setScore(null);

            if (list_num.size() == 0) {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
            } else {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
            }

            // Re-mark the number held in tv_rv_num as selected after both adapters' selections are
            // cleared.
            NumBean nowNumBean = (NumBean) tv_rv_num.getTag();
            if (nowNumBean != null)
                nowNumBean.select = true;
            adapter_num.clearSelect();
            adapter_num2.clearSelect();
            // While the number panel is open and usable, fire the same action as tapping icon_num.
            if (ll_rv_num.getVisibility() == View.VISIBLE && icon_num.isEnabled())
                clickNum();

            clearCheckedShow();
            setThViewShow(list_checking.get(getNowPosition()).getScores());
            isThisSetValue = false;

            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.markOperaView);
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.rl_right);
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).topMargin = 0;
            setSubmitVisible();
            // Reset to -1 after each rotation so the scale is not reused at the new size.
            scale = -1;
            iv_menu.requestLayout();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("== onConfChanged", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "屏幕设置为：横屏" : "屏幕设置为：竖屏");

    }

    /**
     * Delivered through EventBus on the main thread, so views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setValuesList(ArrayList<ValuesBean> list) {
        if (ll_rv_num.getVisibility() == View.VISIBLE && icon_num.isEnabled())
            clickNum();

        // Reloads the values stored for the current key and mark type before the new list replaces
        // the shown one.
        list_values_sp = msp.getValuesList(spKey, msp.getMarkType(spKey));
        cancelPopWindow();
        list_values.clear();
        list_values.addAll(list);
        adapter_values.notifyDataSetChanged();
        adapter_values.clearChecked();
        rv_values.smoothScrollToPosition(0);

        // Mark type 1 starts with no score. Other types preselect a value: index 2 when the
        // zero-full-top setting is on and at least three values exist, or no score with fewer;
        // index 0 when the setting is off.
        if (msp.getMarkType(spKey) == 1) {
            markOperaView.setScore(null);
        } else {
            if (msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))) {
                if (list_values.size() >= 3) {
                    adapter_values.setDefaultSelect(2);
                    itemClickListener_values.onItemClick(2);
                } else {
                    adapter_values.clearChecked();
                    markOperaView.setScore(null);
                }

            } else {
                adapter_values.setDefaultSelect(0);
                // This path reads the first entry, so the list must be non-empty here.
                markOperaView.setScore(list_values.get(0).getValues());
            }
        }
    }

    private int subAddType;

    /**
     * Returns true once per change of the add/sub type and stores the new value, so a second call
     * with no further change returns false.
     */
    private boolean isChangeSubAdd() {
        if (msp.getAddSubType(spKey) != subAddType) {
            subAddType = msp.getAddSubType(spKey);
            return true;
        }
        return false;
    }

}
