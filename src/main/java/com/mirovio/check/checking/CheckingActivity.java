package com.mirovio.check.checking;

import am.widget.wraplayout.WrapLayout;
import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.TagsBean;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Num;
import com.mirovio.check.checking.value.RecycleAdapter_Num2;
import com.mirovio.check.checking.value.RecycleAdapter_Value;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.CicleButton.CustomStatusView;
import com.mirovio.check.customerview.FNRadioGroup;
import com.mirovio.check.customerview.TipDialog;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.functions.Consumer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen marking screen for the task passed as JSON in the "task" intent extra.
 */
public class CheckingActivity extends BaseActivity implements View.OnClickListener{

    private final static String leftH5Review1="leftReview1";

    private final static String rightH5Review1="rightReview1";

    private final static int autoLoad=3;
    private final static int length=5;

    private PreferenceBean preferenceBean;
    private ArrayList<ValuesBean> list_values=new ArrayList<>();
    // 本地储存值列表
    private ArrayList<ValuesBean> list_values_sp=new ArrayList<>();
    //网络任务返回值列表
    private ArrayList<ValuesBean> list_values_net=new ArrayList<>();

    private ArrayList<NumBean> list_num=new ArrayList<>();
    private ArrayList<NumBean> list_num2=new ArrayList<>();

    private RecyclerView rv_check;
    private RecyclerView rv_values;
    private RecyclerView rv_num,rv_num2;
    private RecycleAdapter_Check adapter_check;
    private RecycleAdapter_Value adapter_values;
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;
    private MyLinearLayoutManager myLinearLayoutManager;
    private LinearLayoutManager linearlayoutmanager_values,linearlayoutmanager_num,linearlayoutmanager_num2;
    private PagerSnapHelper snapHelper;

    private int nowChildThIndex=0;

    private LinearLayout ll_labels;

    boolean inTouchMode;

    private RecycleAdapter_Value.ItemClickListener itemClickListener_values;
    private RecycleAdapter_Num.ItemClickListener itemClickListener_num;
    private RecycleAdapter_Num2.ItemClickListener itemClickListener_num2;
    private RecyclerView.OnScrollListener scrollListener;

    private LinearLayout ll_rv_num;
    private MySPUtils msp;
    private SeekBar.OnSeekBarChangeListener seeBarListener;

    private AppCompatSeekBar seekBar;
    private TextView tv_valuecenter;
    private TextView tv_quota;
    private ImageView iv_singleValue;
    private RelativeLayout rl_singleValue;
    private TextView tv_singleValue;

    private boolean isLoadMore1=true;
    private boolean isLoadMore0=true;

    private boolean isLoadMore1_review1_left=true;
    private boolean isLoadMore1_review1_right=true;

    private int index_reveiw1_left=0;
    private int index_review1_right=0;
    private boolean isCantoTasksList_1=true;
    private boolean isCantoTasksList_0=true;
    private boolean isCantoSubmit=true;

    private boolean isAllChecked;

    private boolean isLimit=false;
    private boolean isThisSetValue=false;
    private boolean isThisMarkChange=false;
    private ImageView iv_wave_1,iv_wave_2;
    private TextView tv_yichangshijuan;
    private RelativeLayout dialog_yichang;
    private CustomStatusView bt_procicle;
    private TextView tv_sure;
    private TextView tv_shuping;
    private TextView tv_tiaoguohuiping;
    private TextView tv_setting;
    private View tv_help;
    private TextView tv_quit;
    private TextView tv_fail;
    private TextView tv_exception;
    private View dialog_menu;
    private TextView tv_chakanzhengjuan;
    private TextView tv_submit;


    private RelativeLayout iv_menu;
    private View iv_menu1;
    private View iv_menu2;
    private View iv_menu3;

    private ImageView iv_left,iv_right;

    private RelativeLayout rl_right;
    private TextView tv_answer;
    private TextView tv_chakanid,tv_index;
    private TextView tv_id,tv_name;

    private LinearLayout ll_nameid;
    private TextView tv_rv_num;

    private WrapLayout ll_menu;

    private int nowTotal;
    private int nowCheckedCount;
    private AnimationSet centerAnim1,centerAnim2,centerAnim3;
    private View view_match;

    private RelativeLayout rl_load;

    private AlertDialog dialog_complete;
    private TextView tv_seekbar;

    private Timer timer_dismissViewMatch;
    private MyTask task_dismissViewMatch;
    private CountDownTimer timer;

    private String nowModeToast;

    GestureDetector mGestureDetector;
    GestureDetector numGestureDetector;

    float lastX;
    float lastY;
    boolean drag;

    private SeekBar sb;
    private ImageView icon_num;

    private MarkThView markTh;
    private MarkOperaView markOperaView;

    private TipDialog dialog_tip;
    private ImageView iv_load;
    private TaskListBean taskBean;
    private String spKey;
    private FNRadioGroup rg_yichang;

    private int subAddType;   //加减标志  1正 2反

    private View rl_submit;
    private CheckingBean.ScoresBean nowChildScoresBean;

    private ArrayList<CheckingBean> list_checking=new ArrayList<>();
    private ArrayList<CheckingBean> list_checking_not=new ArrayList<>();
    private ArrayList<CheckingBean> list_checking_do=new ArrayList<>();

    private float scale=-1.0F;
    private int lastId=-1;

    Runnable leftRightRunnable=new Runnable() {
        @Override
        public void run() {
            view_match.setVisibility(View.GONE);
        }
    };

    private boolean isFirstSetIsBig=true;
    private boolean thisActivityImgisBig=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBottomUIMenu();
        setContentView(R.layout.activity_checking);
        msp=new MySPUtils(this);
        subAddType= msp.getAddSubType(spKey);

        String task=getIntent().getStringExtra("task");
        // With no task extra the layout is shown but no views or lists are set up.
        if(TextUtils.isEmpty(task)){
            return;
        }
        Log.i("== task",task);
        Gson gson = new Gson();
        taskBean = gson.fromJson(task, TaskListBean.class);
        Log.i("== taskBean",taskBean.toString());
        // The server address from the task is set as the global Retrofit domain before
        // toGetPreference runs, so its requests go to that server.
        Constants.Url=taskBean.getServer();
        RetrofitUrlManager.getInstance().setGlobalDomain(Constants.Url);
        Constants.version=taskBean.getVersion();
        mSp.setToken(taskBean.getToken());
        if(taskBean!=null)
            spKey=taskBean.getExamGuid()+taskBean.getKm()+taskBean.getTh();
        if(msp.getValuesList(spKey, msp.getMarkType(spKey))!=null){
            list_values_sp=msp.getValuesList(spKey, msp.getMarkType(spKey));
        }

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // A denied permission only shows a toast, and the screen keeps loading.
                        if(!aBoolean){
                            Toast.makeText(CheckingActivity.this,"请在设备的设置中开启SD卡读写权限",0).show();
                        }
                    }
                });


        initView();
        initPopMenu(true);
        setHrl();
        setListener();
        initMainRecycleView();
        initValuesRecycleView();
        initNumRecycleView();
        toGetPreference();

    }

    private void setThViewShow(List<CheckingBean.ScoresBean> beanList){
        // Nothing is shown until the preference has loaded.
        if(preferenceBean==null){
            Log.i("== setThViewShow","preferenceBean为空！！！！");
            return;
        }
        if(beanList!=null&&beanList.size()!=0){
            // With one scoring item, the item bar is visible only when yjType is "1", but its data
            // is set either way.
            if(beanList.size()==1){
                if(("1").equals(taskBean.getYjType())){
                    markTh.setVisibility(View.VISIBLE);
                }else
                    markTh.setVisibility(View.GONE);
                markTh.setData(beanList);
            }else if(beanList.size()>1){
                markTh.setVisibility(View.VISIBLE);
                markTh.setData(beanList);
            }
        }else{
            // With no scores yet, one empty entry is built per scope from the preference, in scope
            // order.
            List<PreferenceBean.ScopesBean> scopes=preferenceBean.getScopes();
            if(scopes.size()==1){
                if(("1").equals(taskBean.getYjType())){
                    markTh.setVisibility(View.VISIBLE);
                }else
                    markTh.setVisibility(View.GONE);
                List<CheckingBean.ScoresBean> data=new ArrayList<>();
                data.add(new CheckingBean.ScoresBean(scopes.get(0).getTh()));
                markTh.setData(data);
            }else if(scopes.size()>1){
                markTh.setVisibility(View.VISIBLE);
                List<CheckingBean.ScoresBean> data=new ArrayList<>();
                for(int i=0;i<scopes.size();i++){
                    data.add(new CheckingBean.ScoresBean(scopes.get(i).getTh()));
                }
                markTh.setData(data);
            }
        }
    }

    /**
     * 根据阅卷类型显示或隐藏单项分值控件
     */
    private void setSingleValue(CheckingBean.ScoresBean bean){
        //是否显示rl_singvalue
        if(!("1".equals(taskBean.getYjType()))){
            // The single score is shown only when yjType is not "1", there is exactly one scoring
            // item, and it has a score other than "未批阅". The image is always hidden.
            if(isOnlyOne()){
                if(bean!=null&&!TextUtils.isEmpty(bean.getSelf())&&!"未批阅".equals(bean.getSelf())){
                    rl_singleValue.setVisibility(View.VISIBLE);
                    tv_singleValue.setVisibility(View.VISIBLE);
                    tv_singleValue.setText("+ "+bean.getSelf());
                }else{
                    rl_singleValue.setVisibility(View.GONE);
                    tv_singleValue.setVisibility(View.GONE);
                }
            }else{
                rl_singleValue.setVisibility(View.GONE);
                tv_singleValue.setVisibility(View.GONE);
            }
            iv_singleValue.setVisibility(View.GONE);
        }else{
            rl_singleValue.setVisibility(View.GONE);
            tv_singleValue.setVisibility(View.GONE);
            iv_singleValue.setVisibility(View.GONE);
        }
    }

    /**
     * 设置手动输入tag时呈现在列表
     */
    private void setTagShow(String str,boolean flag){
        // With flag set, an existing label is toggled off. Otherwise a new view is added even if
        // the same text is already shown.
        if(flag&&isHasThisLable(str)){
            removeLabel(str);
        }else{
            TextView textView=new TextView(this);
            textView.setText(str);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity=Gravity.CENTER;
            params.setMargins(0,0,10,0);
            textView.setLayoutParams(params);

            if("优秀".equals(str)){
                textView.setBackgroundResource(R.drawable.icon_you);
                // The two built-in tags are drawn as icons. Their text is kept but made
                // transparent at 1dp, so getTaglistFromLayout and removeLabel still match them by
                // text.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,1);
                textView.setTextColor(0x0);
                // Icon tags are inserted at the front and other tags appended, so the tag list
                // always starts with the icon tags.
                ll_labels.addView(textView,0);
            }else if("典型错误".equals(str)){
                textView.setBackgroundResource(R.drawable.icon_cuo);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,1);
                textView.setTextColor(0x0);
                ll_labels.addView(textView,0);
            } else{
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                textView.setBackgroundResource(R.drawable.bg_lable);
                textView.setPadding(20,0,10,0);
                ll_labels.addView(textView);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTagsValue(TagsBean bean) {
        String content=bean.getLabel();
        Log.i("== getTagsValue",content);
        setTagShow(content,true);
        // The tags of the current item at nowChildThIndex are replaced with everything now shown
        // in the layout.
        markTh.getList().get(nowChildThIndex).setTags(getTaglistFromLayout());
    }

    /**
     * 从标签布局获得标签列表
     */
    private List<String> getTaglistFromLayout(){
        List<String> list=new ArrayList<>();
        for(int i=0;i<ll_labels.getChildCount();i++){
            // Every child of ll_labels is treated as a TextView.
            String tagStr=((TextView)ll_labels.getChildAt(i)).getText().toString();
            list.add(tagStr);
        }
        return list;
    }

    private void removeLabel(String lable){
        for(int i=0;i<ll_labels.getChildCount();i++){
            if(lable.contentEquals(((TextView)ll_labels.getChildAt(i)).getText())){
                ll_labels.removeView(ll_labels.getChildAt(i));
            }
        }
    }

    private boolean isHasThisLable(String str){
        for(int i=0;i<ll_labels.getChildCount();i++){
            if(str.contentEquals(((TextView)ll_labels.getChildAt(i)).getText())){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否只有一个得分项
     * @return
     */
    private boolean isOnlyOne(){
        // A missing preference or scope list throws here and counts as a single scoring item.
        try {
            return preferenceBean.getScopes().size() == 1;
        }catch (Exception e){
            e.printStackTrace();
            return true;
        }
    }


    /**
     * 将网络返回的数字列表和本地的数字列表进行比对
     */
    private void contrastValuesList(ArrayList<ValuesBean> list_values){
        // Values are shown negative only when both the add/subtract type and the mark type are 2.
        // Otherwise they are forced positive.
        if(msp.getAddSubType(spKey)==2&& msp.getMarkType(spKey)==2){
            negativeList(true,list_values);
        }else {
            negativeList(false,list_values);
        }
        if(msp.getIsReverse(spKey, msp.getMarkType(spKey))){
            // Values are compared as parsed numbers, not strings, so "9" sorts before "10". The
            // reverse setting only flips the direction.
            Collections.sort(list_values, new Comparator<ValuesBean>() {
                @Override
                public int compare(ValuesBean o1, ValuesBean o2) {
                    double a = Double.parseDouble(o2.getValues());
                    double b = Double.parseDouble(o1.getValues());
                    return Double.compare(a, b);
                }
            });
        }else{
            Collections.sort(list_values, new Comparator<ValuesBean>() {
                @Override
                public int compare(ValuesBean o1, ValuesBean o2) {
                    double a = Double.parseDouble(o1.getValues());
                    double b = Double.parseDouble(o2.getValues());
                    return Double.compare(a, b);
                }
            });
        }

        ArrayList<ValuesBean> list=list_values;
        for(int i=0;i<list_values_sp.size();i++){

            // When zero/full pinning is on, the first two local entries are skipped, because
            // reOrderZeroFull puts its own two pinned entries at positions 0 and 1.
            if(msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))&&(i==0||i==1)){
                continue;
            }
            if(list_values_sp.get(i).isTop()){
                double value=Double.parseDouble(list_values_sp.get(i).getValues());
                for(int j=0;j<list.size();j++){
                    if(Double.parseDouble(list.get(j).getValues())==value){
                        list.get(j).setTop(true);
                        list=reOrderValuesList(j,list);
                    }
                }
            }
        }

        // The result is copied into the field list that the values adapter shows, replacing its
        // contents rather than the list object.
        this.list_values.clear();
        this.list_values.addAll(list);

        // Pinning runs only when the list contains a zero value.
        if(msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))&&getZeroPosition()!=-1)
            reOrderZeroFull();
        adapter_values.notifyDataSetChanged();
        adapter_values.clearChecked();
    }

    /**
     * 零值置顶后重新排序
     */
    private void reOrderZeroFull(){
        if(msp.getAddSubType(spKey)==1){
            int max=getMaxValuePosition();
            list_values.get(max).setTop(true);
            ArrayList<ValuesBean> tempList=list_values;
            // tempList is the same object as list_values. Inserting at 0 shifts the original one
            // place right, so it is removed at max+1. Example: [1,2,0,5] with max=3 becomes
            // [5,1,2,0,5] and then [5,1,2,0]. Zero is then moved to 1, giving [5,0,1,2].
            tempList.add(0,tempList.get(max));
            list_values.remove(max+1);
            int zero=getZeroPosition();
            list_values.get(zero).setTop(true);
            tempList.add(1,tempList.get(zero));
            list_values.remove(zero+1);
        }else{
            // In subtract mode zero is pinned first and the most negative value second. In add
            // mode the largest value is first and zero second.
            int zero=getZeroPosition();
            list_values.get(zero).setTop(true);
            ArrayList<ValuesBean> tempList=list_values;
            tempList.add(0,tempList.get(zero));
            list_values.remove(zero+1);

            int min=getMinValuePosition();
            list_values.get(min).setTop(true);
            tempList.add(1,tempList.get(min));
            list_values.remove(min+1);
        }
    }

    /**
     * Returns the first index whose value is numerically zero, including "-0", or -1 if there is
     * none.
     */
    private int getZeroPosition(){
        for(int i=0;i<list_values.size();i++){
            if(Double.parseDouble(list_values.get(i).getValues())==0){
                return i;
            }
        }
        return -1;
    }

    private int getMaxValuePosition(){
        // Returns -1 for an empty list or when every value is -1 or less.
        double max=-1;
        int position=-1;
        for(int i=0;i<list_values.size();i++){
            double temp=Double.parseDouble(list_values.get(i).getValues());
            if(temp>max){
                max=temp;
                position=i;
            }
        }
        return position;
    }

    private int getMinValuePosition(){
        // Returns -1 for an empty list or when every value is 10000 or more.
        double min=10000;
        int position=-1;
        for(int i=0;i<list_values.size();i++){
            double temp=Double.parseDouble(list_values.get(i).getValues());
            if(temp<min){
                min=temp;
                position=i;
            }
        }
        return position;
    }

    private double getMaxAbsValue(List<ValuesBean> valuesList){
        // Returns -1000 for an empty list and 0 as soon as any value fails to parse.
        double max=-1000;
        try {
            for(int i=0;i<valuesList.size();i++){
                double temp=Math.abs(Double.parseDouble(""+valuesList.get(i).getValues()));
                if(temp>max)
                    max=temp;
            }
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return max;
    }

    private float getMaxAbsValue(){
        // Unlike the list version, a parse failure keeps the largest magnitude found so far, and
        // an empty list returns -1000.
        float max=-1000;
        try {
            for(int i=0;i<list_values.size();i++){
                float temp=Math.abs(Float.parseFloat(list_values.get(i).getValues()));
                if(temp>max)
                    max=temp;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return max;
    }

    /**
     * 根据isNegative将列表中的值转为负数或正数
     * @param isNegative 是否转为负数
     */
    private void negativeList(boolean isNegative,ArrayList<ValuesBean> list){

        // Values are rewritten from their magnitude, so any sign already present is dropped.
        // Example: "2.50" becomes "2.5" and, when negating, "-2.5". A value of 1.0E-4 becomes
        // "0.0001". Zero becomes "-0" or "0", and "-0" still parses to a value equal to 0.
        if (isNegative) {
            for(int i=0;i<list.size();i++){
                double temp=Double.parseDouble(list.get(i).getValues());
                if(temp==0){
                    list.get(i).setValues("-0");
                }else
                    list.get(i).setValues("-"+(new BigDecimal(""+Math.abs(temp))).stripTrailingZeros().toPlainString());
            }

        } else {
            for(int i=0;i<list.size();i++){
                double temp=Double.parseDouble(list.get(i).getValues());
                if(temp==0){
                    list.get(i).setValues("0");
                }else
                    list.get(i).setValues(""+(new BigDecimal(""+Math.abs(temp))).stripTrailingZeros().toPlainString());
            }
        }
    }

    private void markThSetValue(CheckingBean.ScoresBean value,boolean isShow,boolean isSingle){
        markThSetValue(value,isShow,isSingle,null);
    }


    /**
     * 只有一个得分项时判断所给分值是否超出设定范围
     */
    private boolean isValueWarning(){
        try {
            if(isOnlyOne()){
                // The range is checked only when it holds exactly two entries, read as [min, max]
                // with both ends allowed. A score that is not a number, such as "未批阅", is never
                // flagged.
                if(preferenceBean.getScopes().get(nowChildThIndex).getRange().size()==2){
                    String minStr=preferenceBean.getScopes().get(nowChildThIndex).getRange().get(0)+"";
                    String maxStr=preferenceBean.getScopes().get(nowChildThIndex).getRange().get(1)+"";
                    double value=Double.parseDouble(markTh.getList().get(0).getSelf());
                    double min=Double.parseDouble(minStr);
                    double max=Double.parseDouble(maxStr);
                    return value < min || value > max;
                }else return false;
            }else return false;
        }catch (NumberFormatException e){
            e.printStackTrace();
            return false;
        }
    }

    class MyTask extends TimerTask{
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so hiding the view is posted to the UI
            // thread. The timer is stopped afterwards so the task does not repeat.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view_match.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    stopTimer();
                }
            });
        }
    }




}
