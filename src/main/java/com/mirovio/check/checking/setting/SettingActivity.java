/*
 * Lets the user pick a marking mode and edit a score-value list for one settings key, then saves
 * the result and hands it back. The list, the key (spKey) and whether step mode is allowed come
 * from the launching intent. The saved mark type is read from MySPUtils under that key to
 * preselect a radio button and build a SettingFragment. Switching the radio button rebuilds the
 * fragment for the new mode, but step mode is refused with a dialog when it is not allowed.
 * Submitting reads the fragment's values and flags, stores them under the key, posts the value
 * list on the default EventBus and finishes.
 */
package com.mirovio.check.checking.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.checking.setting.normalsetting.SettingFragment;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<ValuesBean> list_values = new ArrayList<>();
    private ImageView iv_back;
    private TextView tv_title;
    private FrameLayout fl_setting;
    private MySPUtils msp;
    private int markType;//1分类，2评分（加减）
    private String spKey;
    private TextView tv_submit;
    private RadioGroup rg_type;
    private RadioButton rb_type_normal, rb_type_subtract;
    private SettingFragment settingFragment;
    /**
     * When false, selecting the step radio button shows a dialog and falls back to normal mode.
     */
    private boolean isCanStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        msp = new MySPUtils(this);

        // initData must run first because initView reads the stored mark type by spKey.
        // initListener runs last, so checking the restored radio button in initView does not
        // trigger a second setFragment.
        initData();
        initView();
        initListener();
    }

    private void initListener() {
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View rg_check = findViewById(checkedId);
                // The mode is chosen by the button's index in the group, so the normal and step
                // buttons must be its first and second direct children; any other index matches
                // neither branch.
                int position = rg_type.indexOfChild(rg_check);
                if (0 == position) {
                    //normal
                    markType = Constants.MARKTYPE_NORMAL;
                    setFragment();
                } else if (1 == position) {
                    //subtract
                    //判断是否允许加减分
                    if (isCanStep) {
                        markType = Constants.MARKTYPE_STEP;
                        setFragment();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setMessage("暂不支持步骤加减分模式，管理员已限定给分值，请按特定分值给分")
                                .setPositiveButton("确认", null)
                                .create()
                                .show();
                        // Checking the normal button fires this listener again with index 0, which
                        // sets normal mode and rebuilds the fragment.
                        rb_type_normal.setChecked(true);
                    }
                }
            }
        });
    }

    private void initData() {
        // The caller must pass the "list" extra, because setFragment copies it with addAll, which
        // throws on null.
        list_values = getIntent().getParcelableArrayListExtra("list");
        spKey = getIntent().getStringExtra("spKey");
        // Defaults to false, so without this extra step mode is never allowed.
        isCanStep = getIntent().getBooleanExtra("isCanStep", false);
    }

    /**
     * 添加fragment
     */
    private void setFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each rebuild gives the new fragment a fresh ArrayList filled from list_values, so adding
        // or removing entries in it leaves list_values unchanged.
        ArrayList<ValuesBean> values_normal = new ArrayList<>();
        values_normal.addAll(list_values);

        settingFragment = new SettingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", values_normal);
        bundle.putInt("markType", markType);
        bundle.putString("spKey", spKey);
        settingFragment.setArguments(bundle);
        // replace drops the previous fragment, so any edits not yet submitted are lost when the
        // mode changes.
        transaction.replace(R.id.fl_setting, settingFragment).commit();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_title = findViewById(R.id.tv_title);
        tv_submit = findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
        fl_setting = findViewById(R.id.fl_setting);
        rb_type_normal = findViewById(R.id.rb_type_normal);
        rb_type_subtract = findViewById(R.id.rb_type_subtract);
        rg_type = findViewById(R.id.rg_type);

        // If the stored type matches neither constant, no button is checked, but the fragment is
        // still built with that type.
        markType = msp.getMarkType(spKey);
        if (markType == Constants.MARKTYPE_NORMAL) {
            rb_type_normal.setChecked(true);
        } else if (markType == Constants.MARKTYPE_STEP) {
            rb_type_subtract.setChecked(true);
        }
        setFragment();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_submit) {
            //保存设置参数
            ArrayList<ValuesBean> valuesList = settingFragment.getValuesList();
            msp.setValuesList(spKey, markType, valuesList);
            msp.setMarkType(spKey, markType);
            msp.setIsZeroFullTop(spKey, markType, settingFragment.getZeroTopChecked());
            msp.setIsReverse(spKey, markType, settingFragment.getReverseChecked());
            // The add/subtract type is saved only in step mode, and the auto-submit flag is saved
            // only in the other mode; the setting not written keeps its stored value.
            if (markType == Constants.MARKTYPE_STEP) {
                msp.setAddSubType(spKey, settingFragment.getAddSubType());
            } else {
                //分类模式保存是否自动提交
                msp.setIsAutoSubmit(spKey, settingFragment.getIsAutoSubmit());
            }

            for (int i = 0; i < valuesList.size(); i++) {
                Log.i("== onClick", valuesList.get(i).toString());
            }
            Log.i("== onClick", "marktype " + markType + "  zerotop " + settingFragment.getZeroTopChecked() + "  isreverse " + settingFragment.getReverseChecked());
            //返回参数
            EventBus.getDefault().post(valuesList);
            finish();
        }
    }

    /**
     * 不隐藏虚拟按键
     */
    @Override
    protected void hideBottomUIMenu() {
    }
}
