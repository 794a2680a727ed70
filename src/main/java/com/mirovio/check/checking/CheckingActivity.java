/*
 * Runs the paper-marking screen: a horizontal pager with one answer image per paper, together with
 * score pickers, sub-question tabs, annotation tools, a side menu and a draggable submit button.
 * Startup parses a task JSON from the intent and fetches the marking preference. It then loads
 * already reviewed papers (review 1) and, unless everything is reviewed, unmarked ones (review 0)
 * into list_checking, where marked papers sit ahead of unmarked ones. Whenever the pager settles
 * on a paper, the scroll listener refreshes the tabs, countdown, seek bar and prefetching, and
 * asks for more papers near either end. Scores arrive as value-list clicks or EventBus NumEvents;
 * setSubmitVisible decides whether submit shows and may auto-submit. toSubmit uploads scores,
 * tags, marks and a rendered mark image, then moves the paper within list_checking and pages on.
 */
package com.mirovio.check.checking;

import am.widget.wraplayout.WrapLayout;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.CheckingListBean;
import com.mirovio.check.bean.CheckingNotifyBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.ReloadImgBean;
import com.mirovio.check.bean.TagsBean;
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
import com.mirovio.check.customerview.CicleButton.CustomStatusView;
import com.mirovio.check.customerview.FNRadioGroup;
import com.mirovio.check.customerview.TipDialog;
import com.mirovio.check.customerview.mark.FinishEvent;
import com.mirovio.check.customerview.mark.MarkLeader2Dialog;
import com.mirovio.check.customerview.mark.MarkLeaderDialog;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.NumEvent;
import com.mirovio.check.customerview.mark.PaintEvent;
import com.mirovio.check.customerview.mark.PictureLoadEvent;
import com.mirovio.check.net.ObserverImp;
import com.mirovio.check.net.RequestService;
import com.mirovio.check.net.RetrofitHelp;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Direction tag for toTasksList_1 in review-from-index mode (isReview1FromH5). Papers received
     * with this tag are put in front of the held papers, and index_reveiw1_left moves back by the
     * number received.
     */
    private final static String leftH5Review1="leftReview1";

    /**
     * Direction tag for review-from-index loads whose papers are appended after the held ones;
     * index_review1_right then advances past them.
     */
    private final static String rightH5Review1="rightReview1";

    /**
     * Prefetch threshold in papers. A new page is requested when the current position is this
     * close to the relevant end: position 3 or less for the start, or size minus position of 3 or
     * less for the end.
     */
    private final static int autoLoad=3;
    /**
     * Page size sent as the length parameter of every list request. The left review load asks for
     * fewer when fewer than five papers remain before index_reveiw1_left.
     */
    private final static int length=5;

    /*当前题目 偏好设置*/
    private PreferenceBean preferenceBean;//试卷偏好设置
    /**
     * Value list shown in rv_values for the current sub-question. contrastValuesList and
     * setValuesList replace its contents in place, because adapter_values was built on this same
     * instance and only gets notified.
     */
    private ArrayList<ValuesBean> list_values=new ArrayList<>();
    // 本地储存值列表
    private ArrayList<ValuesBean> list_values_sp=new ArrayList<>();
    //网络任务返回值列表
    private ArrayList<ValuesBean> list_values_net=new ArrayList<>();

    /**
     * Tens entries (10+, 20+ and so on) built by updateNumList from the multiples of ten below the
     * full score. A selected entry is added to the units value picked in list_num2.
     */
    private ArrayList<NumBean> list_num = new ArrayList<>();//10的倍数列表
    /**
     * Units entries from 0 upward by the scope's step while below 10; for example, step 0.5 gives
     * 0, 0.5, 1 … 9.5. The list stays empty when the scope has fixed options.
     */
    private ArrayList<NumBean> list_num2 = new ArrayList<>();//0-10，按步长递增

    /**
     * Pager of paper images. Each page is a MarkView, which getNowMarkView finds through
     * snapHelper.
     */
    private RecyclerView rv_check;
    /*下面的数值 */
    private RecyclerView rv_values;
    /*下面的数值 2 适用于双栏模式*/
    private RecyclerView rv_num,rv_num2;
    private RecycleAdapter_Check adapter_check;
    private RecycleAdapter_Value adapter_values;
    private RecycleAdapter_Num adapter_num;
    private RecycleAdapter_Num2 adapter_num2;
    /**
     * Layout manager whose scrolling can be switched off. updateRecycleScorllEnable uses it to
     * lock paging while the photo is zoomed in or the paint tool is on.
     */
    private MyLinearLayoutManager myLinearLayoutManager;
    private LinearLayoutManager linearlayoutmanager_values,linearlayoutmanager_num,linearlayoutmanager_num2;
    /**
     * Snaps rv_check to exactly one paper per page; its snap view is also how getNowPosition finds
     * the current paper.
     */
    private PagerSnapHelper snapHelper;

    /**
     * Used as an index into both markTh.getList() and preferenceBean.getScopes(), so those two
     * lists are read in the same order.
     */
    private int nowChildThIndex = 0;//当前小题

    private LinearLayout ll_labels;

    /**
     * Shared by the rv_num, tv_rv_num and rl_submit touch handlers. It is true while a gesture may
     * still move its view and is cleared on ACTION_UP.
     */
    boolean inTouchMode;

    private RecycleAdapter_Value.ItemClickListener itemClickListener_values;
    private RecycleAdapter_Num.ItemClickListener itemClickListener_num;
    private RecycleAdapter_Num2.ItemClickListener itemClickListener_num2;
    private RecyclerView.OnScrollListener scrollListener;

    /*数值选择布局*/
    private LinearLayout ll_rv_num;
    /*通用偏好设置*/
    private MySPUtils msp;
    private SeekBar.OnSeekBarChangeListener seeBarListener;

    private AppCompatSeekBar seekBar;
    /*判分值*/
    private TextView tv_valuecenter;
    private TextView tv_quota;
    private ImageView iv_singleValue;
    private RelativeLayout rl_singleValue;
    private TextView tv_singleValue;

    // 是否允许继续加载更多
    private boolean isLoadMore1=true;
    /**
     * Cleared when a request for unmarked papers returns nothing new, when the task is
     * all-reviewed, or by judgeAllowLoadMore. While it is false, the scroll listener asks for no
     * more unmarked papers.
     */
    private boolean isLoadMore0=true;

    /**
     * Per-direction load flags for review-from-index mode. A direction is switched off when it
     * returns an empty page and back on when it returns papers.
     */
    private boolean isLoadMore1_review1_left=true;
    private boolean isLoadMore1_review1_right=true;

    /**
     * Server index of the first paper held, in review-from-index mode. getSeekBarText adds it to
     * the position to number the paper, and each left load lowers it by the count received.
     */
    private int index_reveiw1_left=0;
    /**
     * Server index just after the last held paper, used as the start of the next right load in
     * review-from-index mode.
     */
    private int index_review1_right=0;
    // 防止重复请求
    private boolean isCantoTasksList_1=true;
    /**
     * Allows only one request for unmarked papers at a time; both the success and failure
     * callbacks set it back to true.
     */
    private boolean isCantoTasksList_0=true;
    /**
     * Blocks a second submit while one is running; see toSubmit.
     */
    private boolean isCantoSubmit=true;

    // 是否处于回评（全部已评）模式
    private boolean isAllChecked;

    /**
     * True while the per-paper wait countdown runs. toSubmit returns at once while it is set, and
     * the countdown's end clears it and retries auto-submit.
     */
    private boolean isLimit=false;
    /**
     * Set when a committed score is given on the current paper. It is cleared each time the pager
     * settles on a new paper, on rotation and by showDialogComplete. setSubmitVisible needs it, or
     * a mark change on a marked paper, to show submit.
     */
    private boolean isThisSetValue=false;
    /**
     * Set by a PaintEvent; it lets submit show for an already marked paper whose annotations
     * changed.
     */
    private boolean isThisMarkChange=false;
    private ImageView iv_wave_1,iv_wave_2;
    private TextView tv_yichangshijuan;
    /*异常类型 布局*/
    private RelativeLayout dialog_yichang;
    /**
     * Submit progress control. It shows loading during the upload and a success animation whose
     * end listener moves the paper on.
     */
    private CustomStatusView bt_procicle;
    private TextView tv_sure;
    private TextView tv_shuping;
    private TextView tv_tiaoguohuiping;
    private TextView tv_setting;
    private View tv_help;
    private TextView tv_quit;
    private TextView tv_fail;
    private TextView tv_exception;
    /*右侧菜单 布局*/
    private View dialog_menu;
    private TextView tv_chakanzhengjuan;
    private TextView tv_submit;


    /*菜单按钮*/
    private RelativeLayout iv_menu;
    /*菜单按钮 展开/收起*/
    private View iv_menu1;
    private View iv_menu2;
    private View iv_menu3;

    //下一页，上一页
    private ImageView iv_left,iv_right;

    private RelativeLayout rl_right;
    private TextView tv_answer;
    private TextView tv_chakanid,tv_index;
    private TextView tv_id,tv_name;

    private LinearLayout ll_nameid;
    private TextView tv_rv_num;

    /*菜单 布局*/
    private WrapLayout ll_menu;

    /**
     * Total shown in tv_index. For non-dynamic tasks it is kept at least one above nowCheckedCount
     * after each new mark or removal.
     */
    private int nowTotal;
    /**
     * Starts at the preference count. It rises by one per newly marked paper and falls by one when
     * a marked paper is reported as abnormal.
     */
    private int nowCheckedCount;//当前已核查的卷面数量，用来显示进度
    private AnimationSet centerAnim1,centerAnim2,centerAnim3;
    /**
     * Full-screen overlay whose touch listener consumes every event. It is shown to block input
     * during paging and submitting, and is hidden by leftRightRunnable, by MyTask or by the submit
     * callbacks.
     */
    private View view_match;

    private RelativeLayout rl_load;

    private AlertDialog dialog_complete;
    private TextView tv_seekbar;

    /**
     * Timer created on every touch release by dispatchTouchEvent; after 3 s its MyTask hides
     * view_match.
     */
    private Timer timer_dismissViewMatch;
    private MyTask task_dismissViewMatch;
    /*等待计时器*/
    private CountDownTimer timer;

    // 记录当前是阅卷模式还是回评模式
    private String nowModeToast;

    /**
     * Recognises a confirmed single tap on rl_submit. rl_submit's touch listener consumes all of
     * its events, so its click listener never fires and this detector is the tap path.
     */
    GestureDetector mGestureDetector;
    /**
     * Recognises a single tap on the full-score button tv_rv_num and calls clickFullNum.
     */
    GestureDetector numGestureDetector;

    /**
     * Raw screen coordinates of the last handled touch point, shared by the draggable views. A
     * move is measured from here, and the point is reset after each applied drag step.
     */
    float lastX;
    float lastY;
    /**
     * Becomes true once a gesture has moved beyond the touch slop. Only then does the view follow
     * the finger; before that the gesture may still be a tap.
     */
    boolean drag;

    private SeekBar sb;
    private ImageView icon_num;

    //小题列表
    /*标记头*/
    private MarkThView markTh;
    private MarkOperaView markOperaView;

    private TipDialog dialog_tip;
    private ImageView iv_load;
    /**
     * Task parsed from the intent's JSON. Its ru, teacherGuid, examGuid, km, th and yjType fields
     * go into every request.
     */
    private TaskListBean taskBean;
    /*当前题目打分方式 的 偏好设置key*/
    private String spKey;//保存评分mark标识符
    private FNRadioGroup rg_yichang;

    private int subAddType;   //加减标志  1正 2反

    private View rl_submit;
    //当前选中的小题bean
    private CheckingBean.ScoresBean nowChildScoresBean;

    /*评卷列表数据*/
    // 数据源
    private ArrayList<CheckingBean> list_checking=new ArrayList<>();
    private ArrayList<CheckingBean> list_checking_not=new ArrayList<>();
    private ArrayList<CheckingBean> list_checking_do=new ArrayList<>();

    /**
     * Zoom of the current photo as passed to setScale. It is handed back to the mark view on each
     * page load, reset to -1 on rotation, and compared with the photo's initial scale by
     * updateRecycleScorllEnable.
     */
    private float scale=-1.0F;
    /**
     * The IDLE handler returns early while the settled paper still has this id, so the per-paper
     * setup runs once per paper.
     */
    private int lastId = -1;//记录加载完成时当前卷的id

    /**
     * Hides the input-blocking overlay; the previous and next buttons post it with a 500 ms delay.
     */
    Runnable leftRightRunnable=new Runnable() {
        @Override
        public void run() {
            view_match.setVisibility(View.GONE);
        }
    };

    /**
     * setIsBig stores only the first value it receives; these two fields record that first value
     * and whether it has arrived.
     */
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

        // The task arrives as a JSON string extra. Without it, setup stops here and the screen
        // stays on the bare layout with no data and no listeners.
        String task=getIntent().getStringExtra("task");
        if(TextUtils.isEmpty(task)){
            return;
        }
        Log.i("== task",task);
        Gson gson = new Gson();
        taskBean = gson.fromJson(task, TaskListBean.class);
        Log.i("== taskBean",taskBean.toString());
        // The task's server becomes the global base URL for every Retrofit call and its token is
        // stored, so these steps must run before any request is made.
        Constants.Url=taskBean.getServer();
        RetrofitUrlManager.getInstance().setGlobalDomain(Constants.Url);
        Constants.version=taskBean.getVersion();
        mSp.setToken(taskBean.getToken());
        if(taskBean!=null)
            spKey=taskBean.getExamGuid()+taskBean.getKm()+taskBean.getTh();
        // Remembered so that isChangeSubAdd can later detect a change of this setting.
        subAddType= msp.getAddSubType(spKey);
        // Locally saved value list for the current mark type; contrastValuesList reapplies its top
        // flags to the values built from the network.
        if(msp.getValuesList(spKey, msp.getMarkType(spKey))!=null){
            list_values_sp=msp.getValuesList(spKey, msp.getMarkType(spKey));
        }

        // Storage and phone-state permissions are requested; a refusal only shows a toast and
        // setup carries on.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if(!aBoolean){
                            Toast.makeText(CheckingActivity.this,"请在设备的设置中开启SD卡读写权限",Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        // View lookup comes first because the later init steps attach listeners and adapters to
        // those views. toGetPreference comes last and starts the chain: preference, then reviewed
        // papers, then unmarked papers.
        initView();
        initPopMenu(true);
        setHrl();
        setListener();
        initMainRecycleView();
        initValuesRecycleView();
        initNumRecycleView();
        toGetPreference();

    }

    /**
     * Fills the sub-question bar markTh from the paper's own scores. When the paper has none, it
     * uses one empty ScoresBean per preference scope instead. With a single sub-question the bar
     * shows only for YjType1 tasks; with several it always shows. It does nothing until the
     * preference has loaded, and an empty scope list leaves markTh as it was.
     */
    private void setThViewShow(List<CheckingBean.ScoresBean> beanList){
        if(preferenceBean==null){
            Log.i("== setThViewShow","preferenceBean为空！！！！");
            return;
        }
        if(beanList!=null&&beanList.size()!=0){
            if(beanList.size()==1){
                if(Constants.YjType1.equals(taskBean.getYjType())){
                    markTh.setVisibility(View.VISIBLE);
                }else
                    markTh.setVisibility(View.GONE);
                markTh.setData(beanList);
            }else if(beanList.size()>1){
                markTh.setVisibility(View.VISIBLE);
                markTh.setData(beanList);
            }
        }else{
            List<PreferenceBean.ScopesBean> scopes=preferenceBean.getScopes();
            if(scopes.size()==1){
                if(Constants.YjType1.equals(taskBean.getYjType())){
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
        if(!(Constants.YjType1.equals(taskBean.getYjType()))){
            // For tasks other than YjType1 with one scope, a set score shows in the box; for
            // example, self "7" shows "+ 7". A null, empty or "未批阅" score hides the box. With
            // several scopes it is always hidden.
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
            // The pending icon is always hidden here; getKeyBoardValue shows it again after
            // setSingleValue for a tens-only pick.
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
        // With flag true the label toggles: an existing label is removed, otherwise it is added.
        // With flag false it is always added, which the rebuild in selected() relies on after
        // clearing ll_labels.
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

            // The two special labels are drawn as icons with 1dp transparent text and are placed
            // first. Their text is kept so that getTaglistFromLayout, isHasThisLable and
            // removeLabel can still read the names.
            if("优秀".equals(str)){
                textView.setBackgroundResource(R.drawable.icon_you);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,1);
                textView.setTextColor(Color.TRANSPARENT);
                ll_labels.addView(textView,0);
            }else if("典型错误".equals(str)){
                textView.setBackgroundResource(R.drawable.icon_cuo);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,1);
                textView.setTextColor(Color.TRANSPARENT);
                ll_labels.addView(textView,0);
            } else{
                // Ordinary labels are appended after the icons in call order, as 13dp white text
                // on the label background.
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
        markTh.getList().get(nowChildThIndex).setTags(getTaglistFromLayout());
    }

    /**
     * 从标签布局获得标签列表
     */
    private List<String> getTaglistFromLayout(){
        // Every child of ll_labels is a TextView made by setTagShow, so each cast holds. The
        // result follows layout order, so icon labels come first.
        List<String> list=new ArrayList<>();
        for(int i=0;i<ll_labels.getChildCount();i++){
            String tagStr=((TextView)ll_labels.getChildAt(i)).getText().toString();
            list.add(tagStr);
        }
        return list;
    }

    private void removeLabel(String lable){
        for(int i=0;i<ll_labels.getChildCount();i++){
            // Labels are matched by their text content.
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
        // Before the preference has loaded, preferenceBean is null and the call throws; the catch
        // then answers true, so the single-question paths are taken by default.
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
        // Values are shown negative only when subtraction mode and step marking are both set;
        // otherwise they are forced positive. Both paths rewrite the strings in place; for
        // example, "2.0" becomes "-2" or "2".
        if(msp.getAddSubType(spKey)==Constants.ADDSUBTYPE_SUB&& msp.getMarkType(spKey)==Constants.MARKTYPE_STEP){
            negativeList(true,list_values);
        }else {
            negativeList(false,list_values);
        }
        // Sorting is numeric, so "10" and "9" compare as numbers rather than as text. It is
        // descending when the reverse setting is on and ascending otherwise.
        if(msp.getIsReverse(spKey, msp.getMarkType(spKey))){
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

        // list is the caller's own list, not a copy, so the top flags and moves below change it
        // directly.
        ArrayList<ValuesBean> list=list_values;
        for(int i=0;i<list_values_sp.size();i++){

            // With zero-and-full pinning on, the first two stored entries are skipped;
            // reOrderZeroFull fills the first two slots after this loop.
            if(msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))&&(i==0||i==1)){
                continue;
            }
            // Each stored entry marked top is found by numeric equality, so "2" and "2.0" match.
            // It is flagged and moved up to just behind the entries already on top, which keeps
            // the stored order among the top entries.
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

        // The result is copied into the field list the adapter was built on, and pinning is redone
        // on that list, so the adapter shows the final order.
        this.list_values.clear();
        this.list_values.addAll(list);

        // Pinning needs a zero entry; without one the list keeps its sorted order with the top
        // entries first.
        if(msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))&&getZeroPosition()!=-1)
            reOrderZeroFull();
        adapter_values.notifyDataSetChanged();
        adapter_values.clearChecked();
    }

    /**
     * 零值置顶后重新排序
     */
    private void reOrderZeroFull(){
        // tempList is the same object as list_values, so each add-then-remove pair moves one entry
        // to a new front slot. The remove index is one past the original position because the
        // insert shifted it. In add mode the largest value comes first, then zero; for example,
        // [0,1,2,3] becomes [3,0,1,2].
        if(msp.getAddSubType(spKey)==Constants.ADDSUBTYPE_ADD){
            int max=getMaxValuePosition();
            list_values.get(max).setTop(true);
            ArrayList<ValuesBean> tempList=list_values;
            tempList.add(0,tempList.get(max));
            list_values.remove(max+1);
            int zero=getZeroPosition();
            list_values.get(zero).setTop(true);
            tempList.add(1,tempList.get(zero));
            list_values.remove(zero+1);
        }else{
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
     * Returns the first entry that parses to zero. "-0" counts, since -0.0 == 0 in Java. The
     * answer is -1 when there is none.
     */
    private int getZeroPosition(){
        for(int i=0;i<list_values.size();i++){
            if(Double.parseDouble(list_values.get(i).getValues())==0){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first occurrence of the largest value, compared numerically.
     */
    private int getMaxValuePosition(){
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

    /**
     * Returns the index of the first occurrence of the smallest value. In subtract mode that is
     * the most negative value; for example, -3 at index 2 in [-0,-1,-3].
     */
    private int getMinValuePosition(){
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

    /**
     * Returns the largest absolute value in the given list, so a negated list [-0,-1,-3] gives 3.
     * An entry that does not parse makes the result 0.
     */
    private double getMaxAbsValue(List<ValuesBean> valuesList){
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

    /**
     * Computes the same over list_values as a float. This is the current sub-question's full
     * score, used for the full-score button, the units overflow check and MarkView.setFullScore.
     * On a parse error it returns the largest value found so far.
     */
    private float getMaxAbsValue(){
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

        // Each value becomes its absolute value through BigDecimal with trailing zeros stripped,
        // then gets a minus sign. For example, "2.50" becomes "-2.5" and "10.0" becomes "-10";
        // toPlainString avoids the "1E+1" form. Zero becomes "-0", which getZeroPosition still
        // finds.
        if (isNegative) {
            for(int i=0;i<list.size();i++){
                double temp=Double.parseDouble(list.get(i).getValues());
                if(temp==0){
                    list.get(i).setValues("-0");
                }else
                    list.get(i).setValues("-"+(new BigDecimal(""+Math.abs(temp))).stripTrailingZeros().toPlainString());
            }

        } else {
            // Produces the positive form of the same; for example, "-2.5" becomes "2.5" and "0.0"
            // becomes "0".
            for(int i=0;i<list.size();i++){
                double temp=Double.parseDouble(list.get(i).getValues());
                if(temp==0){
                    list.get(i).setValues("0");
                }else
                    list.get(i).setValues(""+(new BigDecimal(""+Math.abs(temp))).stripTrailingZeros().toPlainString());
            }
        }
    }

    private void markThSetValue(CheckingBean.ScoresBean bean,boolean next,boolean needLoad){
        // This overload passes no NumEvent, which markThSetValue treats as a committed score.
        markThSetValue(bean,next,needLoad,null);
    }


    /**
     * 只有一个得分项时判断所给分值是否超出设定范围
     */
    private boolean isValueWarning(){
        // Compares the single sub-question's score with the scope's two-element range [min, max].
        // A score that does not parse, such as "未批阅", throws and counts as no warning. For
        // example, with range [0, 8] a score of "9" warns, and tryAutoSubmit then does not submit.
        try {
            if(isOnlyOne()){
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

    // 隐藏view_match并停止计时
    class MyTask extends TimerTask{
        /**
         * Runs on the Timer's thread, so the hide is posted to the UI thread. It then cancels its
         * own timer, so each scheduled task fires only once.
         */
        @Override
        public void run() {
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

    /**
     * Shows the range-hint toast for single-question normal-mode marking, then records whether the
     * score counts as committed, and finally hands the bean to markTh.setValue. Only committed
     * entries toast: those with no event or with sure set. Picking 20+ before the units therefore
     * gives no warning.
     */
    private void markThSetValue(CheckingBean.ScoresBean bean, boolean next, boolean needLoad,NumEvent  event) {
        try {
                //评分标准，范围判断
            if(isOnlyOne()){
                if (Constants.MARKTYPE_NORMAL == msp.getMarkType(spKey)) {

                    if (preferenceBean.getScopes().get(nowChildThIndex).getRange().size() == 2) {
                        String min = preferenceBean.getScopes().get(nowChildThIndex).getRange().get(0) + "";
                        String max = preferenceBean.getScopes().get(nowChildThIndex).getRange().get(1) + "";
                        double self = Double.parseDouble(bean.getSelf());
                        double min_ = Double.parseDouble(min);
                        double max_ = Double.parseDouble(max);
                        if((event==null||(event!=null&&event.sure))&&(self < min_ || self > max_)){
                            ToastUtil.toast(activity, "建议给分范围" + min + "分~" + max + "分");
                        }
                    }
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // isThisSetValue becomes true for a call without an event, for any event from 2, and for
        // events from 1 only when sure. A tens-only pick leaves it as it was, so submit cannot
        // appear from that pick alone.
        if(event!=null){
            if(event.from==1&&event.sure){
                isThisSetValue=true;
            }
            if(event.from==2){
                isThisSetValue=true;
            }
        }else{
            isThisSetValue=true;
        }
        markTh.setValue(bean, next, needLoad);

    }

    //设置滑动条监听，同时显示当前是第几卷
    private void setListener() {
        // Keeps the floating paper label tv_seekbar next to the seek bar thumb and updates its
        // text.
        this.seeBarListener = new SeekBar.OnSeekBarChangeListener() {
            /**
             * 当拖动条的滑块位置发生改变时触发该方法
             *
             * @param bar      拖动条
             * @param progress 当前拖动值
             * @param fromUser 用户是否改变滑块的位置
             */
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The text is set on a later message, so the width measured below is that of the
                // text already shown.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        tv_seekbar.setText(getSeekBarText());
                    }
                });
                        // 获取显示进度的文本控件宽度
                        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        tv_seekbar.measure(measureSpec, measureSpec);
                        int textWidth = tv_seekbar.getMeasuredWidth();

                        int measureSpec1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        tv_seekbar.measure(measureSpec1, measureSpec1);
                        int seekBarWidth = seekBar.getMeasuredWidth();

                        //滑块移动 跟随移动文本
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_seekbar.getLayoutParams();
                        // The thumb position in px is progress / max × bar width. When there is
                        // room for the text plus 30 px, the label sits left of the thumb,
                        // otherwise right of it. For example, max 100, width 1000, progress 50 and
                        // text width 80 give a left margin of 500 − 80 − 30 = 390.
                        if (progress / (double) seekBar.getMax() * seekBarWidth > (textWidth + 30)) {
                            params.leftMargin = (int) (progress / (double) seekBar.getMax() * seekBarWidth - textWidth - 30);
                        } else {
                            params.leftMargin = (int) (progress / (double) seekBar.getMax() * seekBarWidth + textWidth);
                        }
                        tv_seekbar.setLayoutParams(params);

            }

            /**
             * 当滑块第一次滑动时触发该方法
             *
             * @param bar 拖动条
             */
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            /**
             * 当滑块滑动结束时触发该方法
             *
             * @param bar 拖动条
             */
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(this.seeBarListener);

        // Called when a sub-question tab is chosen. It updates the current index and rebuilds the
        // value list for that scope, picks a default score in step mode, refreshes the pickers and
        // labels, and gives the mark view the scope's full score, number, tags and type.
        markTh.setListener(new MarkThView.MarkThClickListener() {
            @Override
            public void selected(CheckingBean.ScoresBean bean) {


                    Log.i("== selected", bean.toString());
                    nowChildScoresBean = bean;
                    // indexOf on markTh's list gives the index, which also selects the matching
                    // preference scope below.
                    nowChildThIndex = markTh.getList().indexOf(bean);
                    Log.i("== nowChildThIndex", nowChildThIndex + "");

                    setSingleValue(bean);


                    // 获取当前小题的值列表
                    getValuesListNet(preferenceBean.getScopes().get(nowChildThIndex));

                    //分数设置
                    if (Constants.MARKTYPE_STEP == msp.getMarkType(spKey)) {
                        if (list_values != null && list_values.size() > 0) {
                            if (msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))) { //0分和满分置顶时，默认选中第三个值，没有则不选中
                                if (list_values.size() >= 3) {
                                    adapter_values.setDefaultSelect(2);
                                    markOperaView.setScore(list_values.get(2).getValues());
                                } else {
                                    //不选中
                                    adapter_values.clearChecked();
                                    markOperaView.setScore(null);
                                }
                            } else {
                                adapter_values.setDefaultSelect(0);
                                markOperaView.setScore(list_values.get(0).getValues());
                            }
                        }
                    }


                // updateNumList reads getMaxAbsValue, so it must come after getValuesListNet has
                // rebuilt list_values for this scope.
                updateNumList(preferenceBean.getScopes().get(nowChildThIndex));

                // Labels are rebuilt from the sub-question's saved tags. Ordinary tags are
                // appended in order. The two icon tags are added afterwards, and since each icon
                // goes to index 0, the one added last shows first.
                if (bean.getTags() != null) {
                    ll_labels.removeAllViews();
                    // 优秀、典型错误先记下位置，其余标签直接显示
                    int excellentPos = -1;
                    int exceptionPos = -1;
                    for (int i = 0; i < bean.getTags().size(); i++) {
                        if (TextUtils.equals("优秀", bean.getTags().get(i).toString())) {
                            excellentPos = i;
                        } else if (TextUtils.equals("典型错误", bean.getTags().get(i).toString())) {
                            exceptionPos = i;
                        } else {
                            setTagShow(bean.getTags().get(i).toString(), false);
                        }
                    }

                    //典型错误和优秀放在最后显示，顺序按它们在数组里的位置决定
                    if (excellentPos > -1) {
                        if (exceptionPos > -1) {
                            if (excellentPos < exceptionPos) {
                                setTagShow("典型错误", false);
                                setTagShow("优秀", false);
                            } else {
                                setTagShow("优秀", false);
                                setTagShow("典型错误", false);
                            }
                        } else {
                            setTagShow("优秀", false);
                        }
                    } else {
                        if (exceptionPos > -1) {
                            setTagShow("典型错误", false);
                        }
                    }
                } else {
                    ll_labels.removeAllViews();
                }

                setSubmitVisible();
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    // The full score is the largest absolute value in the rebuilt list. The type
                    // is 1 for a single scope, 2 for the last of several and 0 otherwise, the same
                    // rule as getThType.
                    markView.setFullScore(getMaxAbsValue() + "");
                    markView.setTh(preferenceBean.getScopes().get(nowChildThIndex).getTh());
                    markView.setTagsList(preferenceBean.getScopes().get(nowChildThIndex).getTags());
                    if (preferenceBean.getScopes().size() == 1) {
                        markView.setThType(1);
                    } else if (nowChildThIndex == preferenceBean.getScopes().size() - 1) {
                        markView.setThType(2);
                    } else {
                        markView.setThType(0);
                    }
                }
            }

            //全对，所有小题都给满分
            @Override
            public void allRight() {
                try {
                    // Number marks on the image are cleared for all sub-questions at once
                    // (clearNum with null, not a single sub-question's number).
                    MarkView markView = getNowMarkView();
                    if (markView != null) {
                        markView.clearNum(null);
                    }
                    // Gives each scope its full score: getValuesListNet builds that scope's
                    // values, for example [0,1,2,3], and the largest absolute value 3.0 is written
                    // as "3". Each call also rewrites list_values for scope i, so the call after
                    // the loop restores the list for the current scope.
                    for (int i = 0; i < preferenceBean.getScopes().size(); i++) {
                        CheckingBean.ScoresBean scoresBean = markTh.getList().get(i);
                        scoresBean.setSelf(new BigDecimal(getMaxAbsValue(getValuesListNet(preferenceBean.getScopes().get(i))) + "").stripTrailingZeros().toPlainString()+"");
                        markThSetValue(scoresBean, false, false);
                    }
                    // 重新获取当前小题的值列表
                    getValuesListNet(preferenceBean.getScopes().get(nowChildThIndex));
                    setSubmitVisible();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //全错，所有小题都给0分
            @Override
            public void allWrong() {
                // Sets "0" on every sub-question. Calls without an event count as committed
                // scores, so the final setSubmitVisible can show submit and start auto-submit.
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.clearNum(null);
                }
                for (int i = 0; i < preferenceBean.getScopes().size(); i++) {
                    try {
                        CheckingBean.ScoresBean scoresBean = markTh.getList().get(i);
                        scoresBean.setSelf("0");
                        markThSetValue(scoresBean, false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setSubmitVisible();
            }
        });
        /* end 小题监听 */

        /* 标识视图操作监听 */
        markOperaView.setOperaListener(new MarkOperaView.OperaListener() {
            @Override
            public void change(MarkOperaView.Type type) {
                // Choosing a drawing mark (right, wrong, half right or eraser) clears any picked
                // score, so the value list shows no selection.
                if(type == MarkOperaView.Type.RIGHT || type == MarkOperaView.Type.WRONG || type == MarkOperaView.Type.RIGHT_HALF || type == MarkOperaView.Type.ERASER){
                    // 清除选中的分值
                    clearCheckedShow();
                    markOperaView.setScore(null);
                }
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.change(type);
                }
            }

            @Override
            public void text(CharSequence charSequence, float density) {
                // Text goes at the screen centre: a zero-size rectangle there is mapped through
                // the mark view's matrix. The density is divided by the photo's initial scale, so
                // the text size is relative to the unzoomed image.
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    RectF rect = new RectF();
                    rect.left = (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
                    rect.right = (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
                    rect.top = (int) (getResources().getDisplayMetrics().heightPixels * 0.5 + 0.5);
                    rect.bottom = (int) (getResources().getDisplayMetrics().heightPixels * 0.5 + 0.5);
                    markView.getMatrix().mapRect(rect);
                    markView.text(charSequence, density / markView.getPhotoView().getInitScale(), markView.getPhotoView().getScale(), null, rect);
                }
            }

            @Override
            public void label(RectF rect) {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.label(rect);
                }
            }

            @Override
            public void recall() {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.recall();
                }
            }

            @Override
            public void clear() {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.clear();
                }
            }
        });
    }

    // 获取当前滑动条显示文字
    private String getSeekBarText() {
        String text = "";
        // In review-from-index mode, papers are numbered from the server index of the first held
        // paper. In all-reviewed mode they are numbered by plain position.
        if (isReview1FromH5()) {
            text = "第" + (index_reveiw1_left + getNowPosition() + 1) + "卷";
        } else if (isAllChecked) {
            text = "第" + (getNowPosition() + 1) + "卷";
        } else {
            // Example: the server count nowCheckedCount is 12, the current paper is at position 7,
            // papers 8 and 9 are marked and 10 is not. The two marked papers after the current one
            // are subtracted, so the label reads 第10卷.
            int addCount = 0;
            if (getNowPosition() != list_checking.size() - 1) {
                for (int i = getNowPosition() + 1; i < list_checking.size(); i++) {
                    if (list_checking.get(i).isMarked()) {
                        addCount++;
                    } else {
                        break;
                    }
                }
            }
            text = "第" + (nowCheckedCount - addCount) + "卷";
        }
        return text;
    }

    private void loadImgCache() {
        try {
            // Prefetches the neighbours of the current paper. Papers one step away are decoded
            // into Fresco's bitmap cache; papers two steps away are only downloaded to the disk
            // cache.
            int position = getNowPosition();  //0开始
            if (position < (list_checking.size()) - 1) {

                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position + 1).getImage()))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .build();
                Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, this); // Fresco预加载
                // Near either end, position ± 2 falls outside the list; the inner catch absorbs
                // that, so the ± 1 prefetch still stands.
                try {
                    imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position + 2).getImage()))
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this); // Fresco预加载
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (position > 0) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position - 1).getImage()))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .build();
                Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, this); // Fresco预加载
                try {
                    imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position - 2).getImage()))
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this); // Fresco预加载
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initMainRecycleView() {
        rv_check.setNestedScrollingEnabled(false);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rv_check);

        myLinearLayoutManager = new MyLinearLayoutManager(this);
        myLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        rv_check.setLayoutManager(myLinearLayoutManager);

        // The page adapter needs the pager's size, which is known only after the first layout. The
        // listener removes itself so the adapter is created once.
        rv_check.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rv_check.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adapter_check = new RecycleAdapter_Check(list_checking, CheckingActivity.this, rv_check.getWidth(), rv_check.getHeight());
                rv_check.setAdapter(adapter_check);
            }
        });

        // Drives the per-paper setup. IDLE handles the paper newly settled under the snap helper,
        // and DRAGGING at page 0 does the same by hand. SETTLING records that a move is running,
        // so the next IDLE can move unmarked papers passed over to the end.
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
                            int position = getNowPosition();

                            if (position > list_checking.size() - 1) {
                                return;
                            }
                            final CheckingBean bean = list_checking.get(position);
                            // Settling again on the same paper, for example after a small drag,
                            // returns here without redoing any setup.
                            if (lastId != bean.getId()) {
                                lastId = bean.getId();
                            } else {
                                return;
                            }
                            // A newly settled paper starts with no committed score and no mark
                            // change, so submit stays hidden until the user acts.
                            isThisSetValue = false;
                            isThisMarkChange = false;
                            // After a settling move, unmarked papers before the new position are
                            // moved to the end of the list by reOrderImgList2.
                            if (isReOrder && position > 0) {
                                reOrderImgList2(position);
                            }
                            isReOrder = false;
                            // Runs on a later message, after the reorder above has been applied to
                            // the pager.
                            rv_check.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setNameId();
                                        setThViewShow(list_checking.get(getNowPosition()).getScores());
                                        // Each paper restarts the wait countdown when the
                                        // preference sets a limit, which is given in seconds.
                                        if (preferenceBean.getLimitTime() > 0) {
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            startWaitTimer(preferenceBean.getLimitTime() * 1000);
                                        }

                                        // 预加载其他小题多张题目
                                        if (isReview1FromH5()) {
                                            // 左回评
                                            if (isLoadMore1_review1_left) {
                                                // Left load example: with the first held paper at
                                                // server index 7, a request for index 2 and length 5
                                                // fetches the five before it. When fewer remain, for
                                                // example index 3, it asks for index 0 and length 3.
                                                if (getNowPosition() <= autoLoad) {
                                                    if (index_reveiw1_left >= length) {
                                                        toTasksList_1(index_reveiw1_left - length, false, leftH5Review1, length);
                                                    } else {
                                                        toTasksList_1(0, false, leftH5Review1, index_reveiw1_left);
                                                    }
                                                }
                                            }
                                            // 右回评
                                            if (isLoadMore1_review1_right) {
                                                // A right load starts from index_review1_right when
                                                // the current paper is within autoLoad papers of the
                                                // end.
                                                int allSize = list_checking.size();
                                                if (allSize - getNowPosition() <= autoLoad) {
                                                    toTasksList_1(index_review1_right, false, rightH5Review1, length);
                                                }
                                            }
                                        } else {
                                            // 获取更多阅卷0
                                            if (isLoadMore0) {
                                                // Asks for more unmarked papers once three or fewer
                                                // unmarked ones remain.
                                                if (getNotCheckedCount() <= autoLoad) {
                                                    toTasksList_0(false);
                                                }
                                            }

                                            if (isLoadMore1) {
                                                // 重复打开的预加载
                                                if (!isAllChecked) {
                                                    if (list_checking.get(getNowPosition()).isMarked()) {
                                                        if (getNowPosition() <= autoLoad) {
                                                            toTasksList_1(getCheckedCount());
                                                        }
                                                    }
                                                } else {
                                                    if (list_checking.size() - getNowPosition() <= autoLoad) {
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
                            // isPrevious comes from the last onScrolled dx. Moving left onto the
                            // last reviewed paper announces review mode. Moving right onto the
                            // first unmarked paper announces marking mode, but only once until the
                            // mode changes.
                            if (isPrevious && checkedCount == position + 1) {
                                ToastUtil.toast(activity, "回评模式");
                                nowModeToast = "回评模式";
                            } else if (!isPrevious && position == checkedCount) {
                                if (!"阅卷模式".equals(nowModeToast)) {
                                    ToastUtil.toast(activity, "阅卷模式");
                                }
                                nowModeToast = "阅卷模式";
                            }
                            final int i = position + 1;
                            // Within the reviewed block, the seek bar shows this paper's number
                            // and slides to offset 0. Past the block it shows the checked count,
                            // hides its label and moves up by 15 px.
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
                            // The page's photo is loaded with the paper's saved marks at the
                            // pager's size and the last zoom. Paging is then locked or unlocked
                            // for that zoom and tool.
                            if (markView != null) {
                                markView.setPhotoUri(Uri.parse(bean.getImage()), CheckingActivity.this, bean.getMarks(), rv_check.getWidth(), rv_check.getHeight(), scale);
                                updateRecycleScorllEnable();
                            }
                            // A paint tool that was left on is switched on again for the new page.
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
                                onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // A settling move is in progress; the next IDLE event will reorder.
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
                // A negative dx means the pager is moving toward earlier papers.
                isPrevious = dx < 0;
            }
        };

        rv_check.addOnScrollListener(scrollListener);
    }

    /**
     * 上下移动seekbar
     */
    private void animSeekBar(float... values) {
        // Animates translationY of the seek bar and the name and id row together over 500 ms, from
        // the first value given to the last.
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
            // The name line shows "student class" unless both are empty, and the id line shows
            // "试卷ID: " followed by the id. The whole row hides when the show-id setting is off.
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
        // On finger up, every visible value row is set back to full opacity. Returning false lets
        // the list scroll and handle clicks.
        rv_values.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            for (int i = 0; i < linearlayoutmanager_values.getChildCount(); i++) {
                                TextView textView = linearlayoutmanager_values.getChildAt(i).findViewById(R.id.tv_values);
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
                    // In normal marking the value becomes this sub-question's score, with the
                    // centre animation, after that sub-question's number marks are cleared from
                    // the image. In step marking the value is only handed to markOperaView as its
                    // score.
                    if (msp.getMarkType(spKey) == Constants.MARKTYPE_NORMAL) {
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

                    // After every pick, markTh.clearAllRW runs and the photo's text view gets
                    // sure(null), as in getKeyBoardValue.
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

    private void initNumRecycleView() {
        linearlayoutmanager_num = new LinearLayoutManager(this);
        rv_num.setLayoutManager(linearlayoutmanager_num);
        adapter_num = new RecycleAdapter_Num(list_num, this);
        rv_num.setAdapter(adapter_num);
        // The tens panel can be dragged vertically only when it holds five or fewer entries. With
        // more entries the drag is off and the list scrolls instead.
        rv_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //当手指按下的时候
                            lastX = event.getRawX();
                            lastY = event.getRawY();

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

                                // Dragging starts once the move exceeds the touch slop. From then
                                // on, the top margin follows the finger, clamped between 0 and
                                // parent height minus panel height; for example, parent 800 and
                                // panel 300 allow 0 to 500.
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
                            } else {
                                // Otherwise the reference point is reset and touch mode is
                                // re-evaluated from the list size, so a drag can begin within the
                                // same gesture.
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

                // Rows return to full opacity on finger up. Returning false lets rv_num still
                // scroll and deliver item clicks.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    for (int i = 0; i < linearlayoutmanager_num.getChildCount(); i++) {
                        TextView tv_values = linearlayoutmanager_num.getChildAt(i).findViewById(R.id.tv_values);
                        if (tv_values.getAlpha() != 1f)
                            tv_values.setAlpha(1f);
                    }
                }
                return false;
            }
        });

        // Full-score button. It follows the same drag rules as the tens panel and also feeds a tap
        // detector that calls clickFullNum. It returns true, so it handles every event itself.
        tv_rv_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The text is dimmed while pressed and restored to white on release.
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

                return true;
            }
        });

        // Tens pick: deselects the full-score entry and the units list, then posts an uncommitted
        // NumEvent whose score is the value divided by ten, e.g. 20+ gives "2".
        itemClickListener_num = new RecycleAdapter_Num.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The unselected full-score background depends on whether any tens entries exist.
                if (list_num.size() == 0)
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
                else {
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
                }
                NumBean fullNumBean = (NumBean) tv_rv_num.getTag();
                if (fullNumBean != null) {
                    fullNumBean.select = false;
                }

                try {
                    // 十位数的分值，按除以 10 的整数发出
                    EventBus.getDefault().post(new NumEvent(list_num.get(position).th, new BigDecimal(list_num.get(position).value).divide(new BigDecimal(10)).intValue() + "", false, 1));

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

        // Units pick: adds the first selected tens value, or clears the tens when the unit was
        // deselected, then commits the sum. For example, 20 + 3.5 gives "23.5" and 20 + 3 gives
        // "23".
        itemClickListener_num2 = new RecycleAdapter_Num2.ItemClickListener() {
            @Override
            public void onItemClick(int position, boolean select) {
                if (list_num.size() == 0)
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
                else {
                    tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
                }
                NumBean fullNumBean = (NumBean) tv_rv_num.getTag();
                if (fullNumBean != null) {
                    fullNumBean.select = false;
                }

                try {
                    int currentValue = 0;
                    if (select) {
                        for (int i = 0; i < list_num.size(); i++) {
                            NumBean scoreBean = list_num.get(i);
                            if (scoreBean.select) {
                                currentValue += scoreBean.value;
                                break;
                            }
                        }
                    } else {
                        adapter_num.clearSelect();
                    }

                    BigDecimal currentScore = new BigDecimal(list_num2.get(position).value + "")
                            .add(new BigDecimal(currentValue));

                    float maxValue = getMaxAbsValue();

                    // A sum above the current full score is rejected. For example, full 25 with 20
                    // + 6 shows 已超出满分25上限; a fractional full score such as 22.5 is printed to one
                    // decimal.
                    if (currentScore.floatValue() > maxValue) {
                        if (new BigDecimal(maxValue + "").floatValue() == new BigDecimal(maxValue + "").intValue())
                            ToastUtil.toast(CheckingActivity.this, "已超出满分" + new BigDecimal(maxValue + "").intValue() + "上限");
                        else
                            ToastUtil.toast(CheckingActivity.this, "已超出满分" + new BigDecimal(maxValue + "").setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "上限");
                        adapter_num2.clearSelect();
                        return;
                    }

                    String scoreS;
                    if (currentScore.intValue() == currentScore.floatValue())
                        scoreS = currentScore.intValue() + "";
                    else
                        scoreS = currentScore.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();

                    // The event is posted with sure set, so getKeyBoardValue commits it and may
                    // show submit.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getKeyBoardValue(NumEvent event) {
        String scoreStr = event.score;
        boolean sure = event.sure;

        Log.i("== getKeyBoardValue", event.toString());

        // A committed picker score first clears that sub-question's number marks from the image
        // and calls sure(null) on the text view.
        if (event.from == 1) {
            if (sure) {
                MarkView nowMarkView = getNowMarkView();
                if (nowMarkView != null) {
                    nowMarkView.clearNum(markTh.getList().get(nowChildThIndex).getTh());
                    nowMarkView.getTextPhotoView().sure(null);
                }
            }
        }

        String th = event.th;

        CheckingBean.ScoresBean scoresBean = new CheckingBean.ScoresBean(th);
        for (int i = 0; i < markTh.getList().size(); i++) {
            if (markTh.getList().get(i).getTh().equals(th)) {
                scoresBean = markTh.getList().get(i);
                break;
            }
        }
        if (TextUtils.isEmpty(scoreStr)) {
            scoresBean.setSelf("未批阅");
        } else {
            scoresBean.setSelf(scoreStr);
        }

        // next is the sure flag; needLoad is true only for an uncommitted picker score, such as a
        // tens pick.
        markThSetValue(scoresBean, sure, !sure && event.from == 1, event);
        markTh.clearAllRW();

        setSingleValue(scoresBean);
        if (event.from == 1) {
            if (sure) {
                setSubmitVisible();
            }
            // A tens-only pick on a single sub-question starts the animation on iv_singleValue
            // while the units are still missing; sureNum later commits the tens alone if needed.
            if (!sure && rl_singleValue.getVisibility() == View.VISIBLE) {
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
        // An annotation change counts as an edit when deciding whether submit shows for a marked
        // paper.
        isThisMarkChange = true;
        setSubmitVisible();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLoadImgUrl(PictureLoadEvent event) {
        // Any PictureLoadEvent makes toReloadImg fetch a new image address for the paper in view.
        toReloadImg();
    }

    /**
     * Submit shows for a marked paper whose annotations changed. Otherwise, after a committed
     * score, it shows only when every sub-question has a score other than empty or "未批阅"; for
     * example, [5, 未批阅] hides it. Without either condition it stays hidden. Every call ends in
     * tryAutoSubmit.
     */
    private void setSubmitVisible() {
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

        tryAutoSubmit();
    }

    /**
     * 如果符合条件，直接提交
     */
    private void tryAutoSubmit() {
        // For a paper already marked, auto-submit runs only with a single sub-question; for a new
        // paper, with any number. Both cases also need a committed score and no range warning.
        if (rl_submit.getVisibility() == View.VISIBLE && msp.getMarkType(spKey) == Constants.MARKTYPE_NORMAL && msp.getIsAutoSubmit(spKey)) {//如果提交按钮可见并已设置为自动提交
            if (list_checking.get(getNowPosition()).isMarked()) {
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
        // Setting the layout manager again applies the new scroll flag. The arrow buttons appear
        // only while swiping is locked, as the way to change page then.
        myLinearLayoutManager.setScrollEnabled(isEnable);
        rv_check.setLayoutManager(myLinearLayoutManager);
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
        // scroll is the paper's marked state before this submit. A first mark moves the paper to
        // the end of the marked block and pages to the first unmarked paper. A re-mark keeps the
        // order and pages to the next paper.
        CheckingBean checkingBean = list_checking.get(i);
        if (!scroll) {
            list_checking.remove(i);
            int isMarkedFrontPosition = -1;

            // Example: [M, M, U*, U] with U* submitted. Removing it gives [M, M, U]; the first
            // unmarked index is 2, so it goes back at 2, giving [M, M, M*, U], and the pager moves
            // to index 3. When the pager already stands at the checked count, no scroll happens.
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

                // After 500 ms, if nothing unmarked remains and the submitted index is the last
                // one, a final request for unmarked papers runs; if it comes back empty, the end
                // dialog shows. In review-from-index mode the end dialog shows directly.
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
        // Review-from-index lists are never reordered.
        if (isReview1FromH5())
            return;

        int count = allCount;
        // The first count entries are the ones not yet looked at: a moved image leaves them and
        // the next one shifts into index i, which is looked at again.
        for (int i = 0; i < count; i++) {
            CheckingBean checkingBean = list_checking.get(i);
            if (!checkingBean.isMarked()) {
                list_checking.add(list_checking.get(i));
                list_checking.remove(i);
                count -= 1;
                i--;
            }
        }

        // Example: [U, M, U] before the current paper, with allCount 3. Both U papers go to the
        // end of the list and count becomes 1. The current paper now sits at 1, and the pager
        // jumps there without animation.
        if (count != allCount) {
            adapter_check.notifyDataSetChanged();
            rv_check.scrollToPosition(count);
        }
    }

    /**
     * Moves the item at position to the first index before it whose entry is not top. The removal
     * at position + 1 relies on the insertion having shifted that item up one. Example: tops
     * [T,T,F,F], position 3, inserted at 2, original now at 4 and removed. With no non-top entry
     * before position the item already stands among the tops and the list is returned unchanged.
     */
    private ArrayList<ValuesBean> reOrderValuesList(int position, ArrayList<ValuesBean> list) {
        for (int i = 0; i < position; i++) {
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
        // Returns the index of the first unmarked paper, which is also the number of marked papers
        // ahead of it. When all are marked it returns the size; for example, [M, M, U] gives 2 and
        // [M, M] gives 2.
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
        return (list_checking.size() - getCheckedCount());
    }

    private int getNowPosition() {
        // The snap view is looked up with scrolling switched on, and the flag is put back
        // afterwards, so the paging lock stays as it was. Without a snap view, for example with an
        // empty list, the answer is 0.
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

    /**
     * Uses the same lookup as getNowPosition. Returns null when no page is showing or the page is
     * not a MarkView.
     */
    private MarkView getNowMarkView() {
        View view = null;
        if (!myLinearLayoutManager.getScrollEnable()) {
            myLinearLayoutManager.setScrollEnabled(true);
            view = snapHelper.findSnapView(rv_check.getLayoutManager());
            myLinearLayoutManager.setScrollEnabled(false);
        } else {
            view = snapHelper.findSnapView(rv_check.getLayoutManager());
        }
        if (view == null || !(view instanceof MarkView))
            return null;
        return (MarkView) view;
    }

    /**
     * Returns the image address of the paper in view, or null when the lookup or the list access
     * throws.
     */
    public String getNowUri() {
        try {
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
        // The step score is reported only while the single-column value list is showing; in
        // two-column mode the answer is null.
        if (rv_values.getVisibility() == View.VISIBLE) {
            return markOperaView.getScore();
        } else
            return null;
    }

    public void changeTh(String th) {
        markTh.changeTh(th);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Paging by arrow first switches painting off, then blocks input with view_match for 500
        // ms, where a repeat press restarts the delay. It then unlocks swiping so the smooth
        // scroll can run.
        if (v.getId() == R.id.iv_left) {//上一页
            markOperaView.switchPaint(false);
            int itemPosition = getNowPosition();
            if (itemPosition > 0) {
                view_match.setVisibility(View.VISIBLE);
                iv_left.removeCallbacks(leftRightRunnable);
                iv_left.postDelayed(leftRightRunnable, 500);
                Log.i("== iv_left", "" + itemPosition);
                setRecycleScorllEnable(true);
                rv_check.smoothScrollToPosition(itemPosition - 1);
            } else
                ToastUtil.toast(this, "已经是第一页了");
        } else if (v.getId() == R.id.iv_right) {//下一页
            markOperaView.switchPaint(false);
            int itemPosition = getNowPosition();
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
            // Settings receive list_values_net (the scope's generated values in generation order),
            // the key for local settings, and whether step marking is allowed.
            intent.putExtra("list", list_values_net);
            intent.putExtra("spKey", spKey);
            intent.putExtra("isCanStep", getIsCanStep());
            startActivity(intent);
        } else if (v.getId() == R.id.tv_tiaoguohuiping) {
            if (isAllChecked)
                ToastUtil.toast(activity, "阅卷任务已完成");
            else {
                // Jumps to the first unmarked paper, or to the last paper when all are marked.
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
            // Step marking with a single scope and a two-element range asks for confirmation when
            // the score is outside the range; for example, 9 with range 0–8 asks. A score that
            // does not parse submits nothing. Every other case submits at once, since normal mode
            // already gave its hint in markThSetValue.
            if (isOnlyOne()) {
                if (Constants.MARKTYPE_STEP == msp.getMarkType(spKey)) {
                    if (preferenceBean.getScopes().get(0).getRange().size() == 2) {
                        try {
                            String min = preferenceBean.getScopes().get(0).getRange().get(0) + "";
                            String max = preferenceBean.getScopes().get(0).getRange().get(1) + "";
                            List<CheckingBean.ScoresBean> list = markTh.getList();
                            double score = Double.parseDouble(list.get(0).getSelf());
                            double min_d = Double.parseDouble(min);
                            double max_d = Double.parseDouble(max);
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
     * Step marking is allowed only when no scope has fixed options; with no preference loaded yet,
     * the answer is true.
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
        // Reloads the current photo at the pager's new size with scale -1 and gives the adapter
        // the new page size for later pages.
        MarkView markView = getNowMarkView();
        if (markView != null) {
            int position = getNowPosition();
            CheckingBean bean = list_checking.get(position);
            markView.setPhotoUri(Uri.parse(bean.getImage()), this,
                    bean.getMarks(), rv_check.getWidth(), rv_check.getHeight(),
                    -1);
        }
        adapter_check.setWidth(rv_check.getWidth());
        adapter_check.setHeight(rv_check.getHeight());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // 300 ms later, the adapter's stored page size is compared with the pager's. A flipped
            // aspect, such as 1920×1080 stored and 1080×1920 now, means the new layout is in place
            // and the photo is reset. Otherwise the reset runs once more after another second.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isFinishing()) {
                            int w = adapter_check.getWidth();
                            int h = adapter_check.getHeight();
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


            // The menu is closed and rebuilt for the new orientation.
            cancelPopWindow();
            initPopMenu(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

            markOperaView.onConfigurationChanged(newConfig);
            markOperaView.setScore(null);

            if (list_num.size() == 0) {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2);
            } else {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1);
            }

            // Selection is reset: the full-score entry is flagged selected, tens and units are
            // cleared, and an open two-column panel is closed.
            NumBean nowNumBean = (NumBean) tv_rv_num.getTag();
            if (nowNumBean != null)
                nowNumBean.select = true;
            adapter_num.clearSelect();
            adapter_num2.clearSelect();
            if (ll_rv_num.getVisibility() == View.VISIBLE && icon_num.isEnabled())
                clickNum();

            clearCheckedShow();
            setThViewShow(list_checking.get(getNowPosition()).getScores());
            // The committed score is forgotten. The submit button is re-anchored to its default
            // place, left of the right panel and above the tools, which undoes any drag.
            isThisSetValue = false;

            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.markOperaView);
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.rl_right);
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams) rl_submit.getLayoutParams()).topMargin = 0;
            setSubmitVisible();
            // scale returns to -1, the same value onConfigurationChangedPhoto passes for the reset
            // photo.
            scale = -1;
            iv_menu.requestLayout();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("== onConfChanged", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "屏幕设置为：横屏" : "屏幕设置为：竖屏");

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setValuesList(ArrayList<ValuesBean> list) {
        if (ll_rv_num.getVisibility() == View.VISIBLE && icon_num.isEnabled())
            clickNum();

        list_values_sp = msp.getValuesList(spKey, msp.getMarkType(spKey));
        cancelPopWindow();
        list_values.clear();
        list_values.addAll(list);
        adapter_values.notifyDataSetChanged();
        adapter_values.clearChecked();
        rv_values.smoothScrollToPosition(0);

        if (msp.getMarkType(spKey) == Constants.MARKTYPE_NORMAL) {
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
                markOperaView.setScore(list_values.get(0).getValues());
            }
        }
    }

    private boolean isChangeSubAdd() {
        // Reports whether the stored add/subtract type differs from the last recorded one, and
        // records the new value.
        if (msp.getAddSubType(spKey) != subAddType) {
            subAddType = msp.getAddSubType(spKey);
            return true;
        }
        return false;
    }

    private void initView() {
        rv_check = findViewById(R.id.rv_check);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        tv_seekbar = findViewById(R.id.tv_seekbar);
        seekBar = findViewById(R.id.seekBar);
        // The seek bar only displays progress; it consumes every touch, so it cannot be dragged.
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
        // Press feedback through alpha. Returning false keeps the click listener working.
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
        // Consumes every touch while visible, which blocks the screen beneath.
        view_match.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        icon_num.setOnClickListener(this);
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
        // rl_submit consumes its own touches for dragging. A confirmed single tap whose raw point
        // falls inside the button's screen bounds calls onClick for it instead.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                try {
                    int[] location = new int[2];
                    rl_submit.getLocationOnScreen(location);
                    RectF rectF = new RectF(location[0], location[1],
                            location[0] + rl_submit.getWidth(), location[1] + rl_submit.getHeight());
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
        // Drag-or-tap handling for the submit button; every event is consumed.
        rl_submit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rl_submit.setAlpha(0.5f);

                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        inTouchMode = true;
                        drag = false;
                        mGestureDetector.onTouchEvent(event);
                        break;
                    case MotionEvent.ACTION_UP:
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

                            // Sizes are 0 before layout, and no move is made then.
                            if (width > 0 && heigth > 0 && btnWidth > 0 && btnHeight > 0 && markOperaViewHeight > 0) {
                                if (drag) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                                    // On the first drag the button leaves its anchor rules (left
                                    // of rl_right, above the tools) for plain margins computed at
                                    // the same place. For example, parent width 1000, panel 100,
                                    // button 120 and right margin 20 give a left margin of 760.
                                    if (params.getRules()[RelativeLayout.LEFT_OF] != 0 || params.getRules()[RelativeLayout.ABOVE] != 0) {
                                        params.removeRule(RelativeLayout.LEFT_OF);
                                        params.removeRule(RelativeLayout.ABOVE);
                                        params.leftMargin = width - rl_rightWidth - btnWidth - params.rightMargin;
                                        params.rightMargin = 0;
                                        params.topMargin = heigth - markOperaViewHeight - btnHeight;
                                    }

                                    int left = (int) dx + params.leftMargin;
                                    int top = (int) dy + params.topMargin;

                                    // Horizontal range runs from the sub-question bar's right edge
                                    // (0 when the bar is hidden) to the right panel; the vertical
                                    // range is the full parent height.
                                    int rightMax = width - rl_rightWidth - btnWidth;//向右可移动距离
                                    if (left > rightMax) {
                                        left = rightMax;
                                    } else if (left < marThWidth) {
                                        left = marThWidth;
                                    }
                                    int bottomMax = heigth - btnHeight;//向下可移动距离
                                    if (top > bottomMax) {
                                        top = bottomMax;
                                    } else if (top < 0) {
                                        top = 0;
                                    }
                                    params.leftMargin = left;
                                    params.topMargin = top;
                                    rl_submit.setLayoutParams(params);

                                    lastX = event.getRawX();
                                    lastY = event.getRawY();
                                } else {
                                    int touchSlop = ViewConfiguration.get(CheckingActivity.this).getScaledTouchSlop();
                                    float offset = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (offset > touchSlop) {
                                        drag = true;
                                    }
                                }
                            }
                            // The detector sees the moves and the up event, so it can tell a tap
                            // from a drag.
                            mGestureDetector.onTouchEvent(event);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            rl_submit.setAlpha(1f);

                            inTouchMode = false;
                            drag = false;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Two wave images grow from the centre, 100 ms apart and 300 ms each, and then both hide. With
     * one sub-question the score text then flies to the single-value box; otherwise it just hides.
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

    private void setCenterAnim3() {
        centerAnim3 = new AnimationSet(true);
        // Translates by the offset between tv_valuecenter's and rl_singleValue's positions, so the
        // text ends over the box, and hides it when done.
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
     * empty. step must be positive, because the loop ends only when value passes full.
     */
    private ArrayList<ValuesBean> getValuesListNet(PreferenceBean.ScopesBean scopesBean) {
        ArrayList<ValuesBean> list = new ArrayList<>();
        List<?> options = scopesBean.getOptions();
        if (options != null && options.size() > 0) {
            for (int i = 0; i < options.size(); i++) {
                list.add(new ValuesBean(options.get(i) + "", false));
            }
        } else {
            // Steps are added with BigDecimal from the float's string form, so repeated sums stay
            // exact. With step 0.1 the third value is 0.3, not a float sum such as 0.30000001.
            float value = 0;
            float maxValue = scopesBean.getFull();
            while (value <= maxValue) {
                list.add(new ValuesBean(value + "", false));
                BigDecimal bigDecimal1 = new BigDecimal(value + "");
                BigDecimal step = new BigDecimal(scopesBean.getStep() + "");
                BigDecimal bigDecimal2 = bigDecimal1.add(step);
                value = bigDecimal2.floatValue();
            }
            // When full is not reached exactly, it is appended; for example, full 3 with step 2
            // gives 0.0, 2.0, and then full itself.
            String s = list.get(list.size() - 1).getValues();
            if (Double.parseDouble(s) < scopesBean.getFull()) {
                list.add(new ValuesBean(scopesBean.getFull() + "", false));
            }
        }
        // list_values_net is filled before contrastValuesList sorts, so it keeps the generation
        // order. The ValuesBean objects are shared, so the sign rewrite there shows in both lists.
        list_values_net.clear();
        list_values_net.addAll(list);
        contrastValuesList(list);
        return list;
    }

    private void updateNumList(PreferenceBean.ScopesBean scopesBean) {//更新数字list
        float maxAbsValue = getMaxAbsValue();

        // The two-column picker is offered only for full scores above 10 without fixed options.
        // Otherwise it is closed and the single-column value list comes back.
        if (!(maxAbsValue <= 10) && (scopesBean.getOptions() == null || scopesBean.getOptions().size() <= 0)) {//最大分值大于10且无选项时显示双向数字选择控制方式
            icon_num.setVisibility(View.VISIBLE);
        } else {
            if (rv_num2.getVisibility() == View.VISIBLE && msp.getMarkType(spKey) == Constants.MARKTYPE_STEP) {
                ToastUtil.toast(CheckingActivity.this, "已切换为步骤加减分模式");
            }
            icon_num.setVisibility(View.GONE);
            icon_num.setImageResource(R.drawable.icon_num_in);
            ll_rv_num.setVisibility(View.GONE);
            rv_num2.setVisibility(View.GONE);
        }
        if (rv_num2.getVisibility() == View.VISIBLE) {
            rv_values.setVisibility(View.GONE);
        } else {
            rv_values.setVisibility(View.VISIBLE);
        }
        // First-use guides: the first guide shows the first time the tools are visible, the second
        // the first time the picker icon is visible. Each is remembered in settings, so it shows
        // once.
        if (msp.getIsMarkLeader() == false) {
            if (markOperaView.getVisibility() == View.VISIBLE) {
                msp.setIsMarkLeader(true);
                MarkLeaderDialog markLeaderDialog = new MarkLeaderDialog();
                if (markTh.getVisibility() == View.VISIBLE) {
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
        // The full-score button carries a NumBean holding the full score; a tap on it posts that
        // value.
        tv_rv_num.setTag(new NumBean(scopesBean.getTh(), maxAbsValue, "满分", false));
        list_num.clear();
        // Tens entries are the multiples of 10 up to the full score, leaving out the full score
        // itself, which the button covers. Full 35 gives 10+, 20+, 30+; full 30 gives 10+, 20+.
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
        // Panel height is counted in rows of 43dp including the full-score row. Two tens entries
        // give 3 rows; more than five give 6.5 rows.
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
        if (options == null || options.size() <= 0) {
            // Units start at 0 and grow by step while below 10. Whole values print without
            // decimals and others are rounded half-up to one decimal; for example, step 2.5 gives
            // 0, 2.5, 5, 7.5.
            list_num2.add(new NumBean(scopesBean.getTh(), 0, "0", false));
            float temp = 0;
            while (temp < 10) {
                BigDecimal s1 = new BigDecimal(temp + "");
                BigDecimal s2 = new BigDecimal(scopesBean.getStep() + "");
                BigDecimal bigDecimal = s1.add(s2);
                temp = bigDecimal.floatValue();
                BigDecimal bigDecimal2 = new BigDecimal(temp + "");
                if (bigDecimal2.floatValue() < 10) {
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

    /**
     * 初始化右侧菜单
     *
     * @param isLandscape 是否为横屏
     */
    private void initPopMenu(boolean isLandscape) {
        /********************** 右侧菜单 **********************/
        if (isLandscape) {
            // The layout holds both a landscape and a portrait menu. The unused one is hidden, and
            // the fields and listeners are bound to the other, which is why rotation calls this
            // again.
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
        // The button offers the other orientation, with its matching icon.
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
            // The entries for abnormal papers and the whole-paper view are hidden when the
            // preference disallows them.
            tv_yichangshijuan.setVisibility(View.GONE);
        }
        if (!preferenceBean.isEntirety()) {
            tv_chakanzhengjuan.setVisibility(View.GONE);
        }
        if (msp.getIsShowId()) {
            tv_chakanid.setText("隐藏试题ID");
        } else {
            tv_chakanid.setText("查看试题ID");
        }
        /***************************** 显示、隐藏 *****************************/
        if (dialog_menu.getVisibility() == View.VISIBLE) {
            // Closing with animation: the menu fades out, and at the end it is hidden and the
            // abnormal sheet is reset. The button stays disabled until then, so a tap cannot
            // restart the animation. The icon's outer bars rotate back from ±45°, then the middle
            // bar fades in and the outer bars spread to ∓8dp.
            if (isAnim) {
                iv_menu.setEnabled(false);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwin_fade_out);
                dialog_menu.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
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
                // closed layout: outer bars upright and offset by ∓8dp, middle bar fully visible.
                iv_menu.setEnabled(true);
                dialog_menu.setVisibility(View.GONE);
                dialog_yichang.setVisibility(View.GONE);
                rg_yichang.clearCheck();
                iv_menu1.clearAnimation();
                iv_menu1.setRotation(0);
                iv_menu1.setTranslationY(-8 * getResources().getDisplayMetrics().density);
                iv_menu2.clearAnimation();
                iv_menu2.setAlpha(1);
                iv_menu3.clearAnimation();
                iv_menu3.setRotation(0);
                iv_menu3.setTranslationY(8 * getResources().getDisplayMetrics().density);
            }
        } else {
            // Opening with animation: the outer bars move to the centre while the middle bar fades
            // out, then they rotate to ±45° into a cross.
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
                // Without animation the menu opens on its item list and the icon is set straight
                // to its open end state: outer bars at ±45° in the centre, middle bar hidden.
                iv_menu.setEnabled(true);
                dialog_menu.setVisibility(View.VISIBLE);
                ll_menu.setVisibility(View.VISIBLE);
                iv_menu1.clearAnimation();
                iv_menu1.setRotation(45);
                iv_menu1.setTranslationY(0);
                iv_menu2.clearAnimation();
                iv_menu2.setAlpha(0);
                iv_menu3.clearAnimation();
                iv_menu3.setRotation(-45);
                iv_menu3.setTranslationY(0);
            }
        }
    }

    /**
     * 显示右侧菜单中的异常界面
     */
    private void showPopYichanga() {
        // Swaps the menu list for the abnormal-type sheet inside the same panel.
        ll_menu.setVisibility(View.GONE);
        dialog_yichang.setVisibility(View.VISIBLE);

    }

    /**
     * 提交等待倒计时，结束后尝试自动提交
     *
     * @param time 等待时长（毫秒）
     */
    private void startWaitTimer(long time) {
        // Each one-second tick shows the whole seconds left on the submit button and keeps isLimit
        // set. At the end the label returns to 提交 and a pending auto-submit runs. A paper change
        // cancels the old timer before starting this one.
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
        // Closing: the panel starts at a 60dp right margin and loses 4dp per animation frame until
        // it reaches 5dp or less, then it is hidden. At density 2 that is 120 px in 8 px steps.
        // Afterwards the value list returns, sureNum commits a pending tens value, and the submit
        // button's shift is dropped.
        if (ll_rv_num.getVisibility() == View.VISIBLE) {
            icon_num.setEnabled(false);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
            p.rightMargin = (int) (60 * getResources().getDisplayMetrics().density + 0.5);
            ll_rv_num.requestLayout();
            ll_rv_num.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) ll_rv_num.getLayoutParams();
                    int margin = p1.rightMargin - (int) (4 * getResources().getDisplayMetrics().density + 0.5);
                    if (margin <= 5 * getResources().getDisplayMetrics().density) {
                        p1.rightMargin = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
                        ll_rv_num.requestLayout();
                        icon_num.setImageResource(R.drawable.icon_num_in);
                        icon_num.setEnabled(true);
                        ll_rv_num.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                        int[] rule = p3.getRules();
                        if (rule[RelativeLayout.LEFT_OF] != 0 || rule[RelativeLayout.ABOVE] != 0) {
                            p3.rightMargin = 0;
                        }
                        rv_num2.setVisibility(View.GONE);
                        rv_values.setVisibility(View.VISIBLE);
                        sureNum();
                        if (msp.getMarkType(spKey) == Constants.MARKTYPE_STEP) {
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
            // Opening runs the same steps in reverse, from 5dp up to 60dp, with the icon disabled
            // until the panel is fully out.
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
                    int margin = p1.rightMargin + (int) (4 * getResources().getDisplayMetrics().density + 0.5);
                    if (margin >= 60 * getResources().getDisplayMetrics().density) {
                        p1.rightMargin = (int) (60 * getResources().getDisplayMetrics().density + 0.5);
                        ll_rv_num.requestLayout();
                        icon_num.setImageResource(R.drawable.icon_num_out);
                        icon_num.setEnabled(true);
                        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) rl_submit.getLayoutParams();
                        int[] rule = p3.getRules();
                        // An anchored submit button whose window y is above the panel's bottom
                        // (top margin plus height) is shifted left by the panel's width.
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

    /**
     * Commits the current scope's full score. Whole values print without decimals, others are
     * rounded half-up to one decimal; for example, 25.0 gives "25" and 22.5 gives "22.5". Without
     * a tag only the background is reset.
     */
    private void clickFullNum() {
        NumBean bean = (NumBean) tv_rv_num.getTag();
        if (bean != null) {
            if (list_num.size() == 0) {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first2_select);
            } else {
                tv_rv_num.setBackgroundResource(R.drawable.bg_num_first1_select);
            }
            bean.select = true;
            adapter_num.clearSelect();
            adapter_num2.clearSelect();
            BigDecimal b = new BigDecimal("" + bean.value);
            String v;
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
        // A confirmation is needed when rotating would lose work: a marked paper with submit
        // showing, or an unmarked paper with drawings or any scored sub-question.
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
                        CheckingBean.ScoresBean bean = markTh.getList().get(i);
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

    // 接口返回的数据可能与已加载的数据重复，从已评位置往前最多3条开始比较，去掉重复的
    private List<CheckingBean> removeRepeat(final CheckingListBean listBean0) {
        // The comparison start backs off up to three papers before the first unmarked one, never
        // below 0. For example, index 5 gives 2, index 2 gives 0 and index 0 gives 0.
        int index = getCheckedCount();
        int min = index - 3;
        if (min < 0) {
            min = index - 2;
            if (min < 0) {
                min = index - 1;
                if (min < 0) min = index;
            }
        }
        List<CheckingBean> temp1 = new ArrayList<>(listBean0.getList());
        try {
            for (int i = 0; i < listBean0.getList().size(); i++) {
                CheckingBean t1 = listBean0.getList().get(i);
                // A received paper is dropped when its code matches any held paper from that start
                // to the end of the list.
                for (int j = min; j < list_checking.size(); j++) {
                    CheckingBean t2 = list_checking.get(j);
                    if (t1.getCode().equals(t2.getCode())) {
                        temp1.remove(t1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp1;
    }

    private boolean isReview1FromH5() {
        // Review mode set by the task (review == 1). Lists load in both directions from the task's
        // index, and this code requests no unmarked papers in this mode.
        return taskBean.getReview() != null && taskBean.getReview() == 1;
    }

    // 任务结束时弹框：回评或退出阅卷
    private void showDialogComplete() {
        // For non-dynamic tasks the total is set to the count, so progress reads as complete, for
        // example 40/40.
        if (dialog_complete != null && dialog_complete.isShowing()) dialog_complete.cancel();
        isThisSetValue = false;
        if (!preferenceBean.isDynamic()) {
            nowTotal = nowCheckedCount;
            setTvIndex();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("当前任务已结束")
                .setNegativeButton("我要回评", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ToastUtil.toast(activity, "回评模式");
                        nowModeToast = "回评模式";
                        rl_submit.setVisibility(View.INVISIBLE);
                        tv_seekbar.setVisibility(View.VISIBLE);
                        animSeekBar(seekBar.getTranslationY(), 0);
                    }
                })
                .setPositiveButton("退出阅卷", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
        dialog_complete = builder.create();
        dialog_complete.show();
    }

    private void showTipDialog(String msg) {
        dialog_tip = new TipDialog(activity, R.style.TipDialog);
        dialog_tip.setMessage(msg);
        dialog_tip.show();
    }

    private void setTvIndex() {
        // Dynamic tasks show "count/--/total" and others "count/total", for example 12/--/40 and
        // 12/40.
        if (preferenceBean.isDynamic()) {
            tv_index.setText(nowCheckedCount + "/--/" + nowTotal);
        } else {
            tv_index.setText(nowCheckedCount + "/" + nowTotal);
        }
    }

    private void toTasksList_0(boolean isFirst) {
        // Non-final request; an empty answer does not show the end dialog.
        toTasksList_0(isFirst, false);
    }

    private void toTasksList_1(int index) {
        // Reviewed-paper request of the default length, with no direction tag.
        toTasksList_1(index, false, null, length);
    }

    /**
     * Requests up to five unmarked papers (review 0). The index is the number of unmarked papers
     * already held, or 0 on the first call, so each page follows the last.
     */
    private void toTasksList_0(final boolean isFirst, final boolean isLast) {
        if (!isCantoTasksList_0) return;
        isCantoTasksList_0 = false;

        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("teacherGuid", taskBean.getTeacherGuid());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("km", taskBean.getKm());
        map.put("th", taskBean.getTh());
        map.put("index", isFirst ? "0" : "" + getNotCheckedCount());
        map.put("length", "" + length);
        map.put("review", "0");
        map.put("yjType", taskBean.getYjType());

        RetrofitHelp.createAPI(RequestService.class)
                .toCheckingList0(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<CheckingListBean>(this, false) {
                    @Override
                    public void _onSuccess(CheckingListBean listBean0) {
                        isCantoTasksList_0 = true;
                        showPageSuccess();
                        // Papers already held are removed before the rest are appended to the end.
                        List<CheckingBean> list = removeRepeat(listBean0);
                        if (list != null && list.size() > 0) {
                            isLoadMore0 = true;
                            list_checking.addAll(list);
                            seekBar.setMax(list_checking.size());
                            seekBar.setSecondaryProgress(-1);
                            seekBar.setSecondaryProgress(getCheckedCount());

                            adapter_check.notifyDataSetChanged();
                            // The first load lands on the first unmarked paper and starts its
                            // countdown.
                            if (isFirst) {
                                rv_check.scrollToPosition(getCheckedCount());
                                seekBar.setProgress(getCheckedCount());
                                ToastUtil.toast(activity, "阅卷模式");
                                nowModeToast = "阅卷模式";
                                if (preferenceBean.getLimitTime() > 0) {
                                    if (timer != null) timer.cancel();
                                    startWaitTimer(preferenceBean.getLimitTime() * 1000);
                                }
                            }
                            new Handler().post(new Runnable() {
                                public void run() {
                                    try {
                                        setNameId();
                                        setThViewShow(list_checking.get(getNowPosition()).getScores());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            judgeAllowLoadMore();
                        } else {
                            // A first load with nothing unmarked switches the task to all-reviewed
                            // mode. The list order is reversed, and because no scroll event will
                            // come, the settle handling and the seek bar label run by hand.
                            if (!isAllChecked && isFirst) {
                                isAllChecked = true;
                                Collections.reverse(list_checking);
                                adapter_check.notifyDataSetChanged();
                                scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
                                seeBarListener.onProgressChanged(seekBar, 1, false);
                            }
                            isLoadMore0 = false;
                            // isLast comes from reOrderImgList or toPutexception after the last
                            // unmarked paper; an empty answer then ends the task.
                            if (isLast) showDialogComplete();
                        }

                        // A first load that leaves no papers at all closes the screen.
                        if (isFirst && list_checking.size() == 0) {
                            Log.i("== _onSuccess", "加载试卷1、0都完成了，但是list是空的");
                            ToastUtil.toast(activity, "阅卷任务已完成");
                            onBackPressed();
                        }
                    }

                    @Override
                    public void _onFail(String msg, int errorState) {
                        isCantoTasksList_0 = true;
                        showPageFail(msg);
                        // A failed first load leaves the screen.
                        if (isFirst) {
                            Log.i("== _onFail", "第一次加载试卷0失败");
                            onBackPressed();
                        }
                    }
                });
    }

    /**
     * Loads up to length reviewed papers (review 1) from index. In review-from-index mode dirction
     * decides whether they go before or after the held papers; otherwise placement depends on
     * isAllChecked.
     */
    private void toTasksList_1(final int index, final boolean isFirst, final String dirction, int length) {
        // One guard serves both directions, so a left load and a right load never run together; a
        // skipped call is simply not retried.
        if (!isCantoTasksList_1) return;
        isCantoTasksList_1 = false;

        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("teacherGuid", taskBean.getTeacherGuid());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("km", taskBean.getKm());
        map.put("th", taskBean.getTh());
        map.put("index", "" + index);
        map.put("length", "" + length);
        map.put("review", "1");
        map.put("yjType", taskBean.getYjType());
        if (taskBean.getReviewParams() != null) {
            Log.i("== reviewParams", taskBean.getReviewParams().toString());
            map.put("reviewParams", taskBean.getReviewParams().toString());
        }
        RetrofitHelp.createAPI(RequestService.class)
                .toCheckingList0(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<CheckingListBean>(this, false) {
                    @Override
                    public void _onSuccess(CheckingListBean listBean0) {
                        isCantoTasksList_1 = true;

                        if (listBean0 != null && listBean0.getList() != null && listBean0.getList().size() > 0) {

                            if (isReview1FromH5()) {

                                if (leftH5Review1.equals(dirction)) {
                                    isLoadMore1_review1_left = true;
                                    // Left: the papers are prepended, and the held start index
                                    // drops by the number received.
                                    list_checking.addAll(0, listBean0.getList());
                                    index_reveiw1_left = index_reveiw1_left - listBean0.getList().size();
                                } else if (rightH5Review1.equals(dirction)) {
                                    isLoadMore1_review1_right = true;
                                    // Right: the papers are appended, and the next start becomes
                                    // index plus the number received, for example 3 + 5 = 8.
                                    list_checking.addAll(listBean0.getList());
                                    index_review1_right = index + listBean0.getList().size();
                                }
                                seekBar.setMax(list_checking.size());
                                seekBar.setSecondaryProgress(-1);
                                seekBar.setSecondaryProgress(list_checking.size());
                                adapter_check.notifyDataSetChanged();
                                if (isFirst) {
                                    animSeekBar(seekBar.getTranslationY(), 0);
                                    ToastUtil.toast(activity, "回评模式");

                                    // On the first load, a task index above 0 means one earlier
                                    // paper was fetched as well, so the pager moves to position 1,
                                    // the requested paper.
                                    if (taskBean.getIndex() == 0) {
                                        tv_seekbar.setVisibility(View.VISIBLE);
                                        seekBar.setProgress(1);
                                    } else {
                                        tv_seekbar.setVisibility(View.VISIBLE);
                                        seekBar.setProgress(1 + 1);
                                        rv_check.scrollToPosition(1);
                                    }
                                } else {
                                    if (leftH5Review1.equals(dirction)) {
                                        // After a left load the pager keeps the same paper by
                                        // skipping the prepended count. For example, at position 2
                                        // with five new papers it moves to position 7 with
                                        // progress 8.
                                        seekBar.setProgress(listBean0.getList().size() + getNowPosition() + 1);
                                        rv_check.scrollToPosition(listBean0.getList().size() + getNowPosition());
                                    } else if (rightH5Review1.equals(dirction)) {
                                    }
                                }

                                try {
                                    new Handler().post(new Runnable() {
                                        public void run() {
                                            setNameId();
                                            setThViewShow(list_checking.get(getNowPosition()).getScores());
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {

                                isLoadMore1 = true;
                                // All-reviewed mode appends. Otherwise the page is reversed and
                                // prepended, so the server's first entry ends just before the
                                // papers already held.
                                if (isAllChecked) list_checking.addAll(listBean0.getList());
                                else {
                                    List<CheckingBean> list = listBean0.getList();
                                    Collections.reverse(list);
                                    list_checking.addAll(0, list);
                                }

                                seekBar.setMax(list_checking.size());
                                seekBar.setSecondaryProgress(-1);
                                seekBar.setSecondaryProgress(getCheckedCount());

                                adapter_check.notifyDataSetChanged();
                                if (isFirst) {
                                    seekBar.setProgress(1);
                                }

                                if (!isAllChecked && !isFirst) {
                                    seekBar.setProgress(listBean0.getList().size() + getNowPosition() + 1);
                                    rv_check.scrollToPosition(listBean0.getList().size() + getNowPosition());
                                }

                                try {
                                    new Handler().post(new Runnable() {
                                        public void run() {
                                            setNameId();
                                            setThViewShow(list_checking.get(getNowPosition()).getScores());
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                judgeAllowLoadMore();
                            }

                        } else {

                            // An empty answer stops further loads in that direction.
                            if (isReview1FromH5()) {
                                if (leftH5Review1.equals(dirction)) {
                                    isLoadMore1_review1_left = false;
                                } else if (rightH5Review1.equals(dirction)) {
                                    isLoadMore1_review1_right = false;
                                }
                            } else {
                                isLoadMore1 = false;
                            }

                        }

                        // Startup order is preference, then reviewed papers, then unmarked ones,
                        // so the reviewed block is in place before the unmarked page is appended
                        // behind it.
                        if (isFirst) { // 首次加载：未进入回评时继续加载未评的试卷
                            if (!isReview1FromH5()) {
                                if (!isAllChecked) toTasksList_0(true);
                                else {
                                    showPageSuccess();
                                    tv_seekbar.setVisibility(View.VISIBLE);
                                    seekBar.setProgress(1);
                                    animSeekBar(seekBar.getTranslationY(), 0);
                                    ToastUtil.toast(activity, "回评模式");
                                    nowModeToast = "回评模式";
                                }
                            } else {
                                showPageSuccess();
                            }
                        } else {
                            showPageSuccess();
                        }
                    }

                    @Override
                    public void _onFail(String msg, int errorState) {
                        isCantoTasksList_1 = true;
                        showPageFail(msg);
                        if (isFirst) {
                            Log.i("== _onFail", "第一次加载试卷1失败");
                            onBackPressed();
                        }
                    }
                });
    }

    // 重新获取当前试卷的图片地址并重新加载
    private void toReloadImg() {
        // Targets the paper currently in view. The new address is kept on that paper; it is drawn
        // with the paper's existing marks, at the list's current size, if the paper is still in
        // view when the answer comes (else when it is shown again).
        final CheckingBean paper = list_checking.get(getNowPosition());
        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("regionGuid", paper.getGuid());
        map.put("code", paper.getCode());
        map.put("tz", taskBean.getTh());
        RetrofitHelp.createAPI(RequestService.class)
                .toRegionImgUrl(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<ReloadImgBean>(this, false) {
                    @Override
                    public void _onSuccess(ReloadImgBean reloadImgBean) {
                        Log.i("== toRegionImgUrl", reloadImgBean.getImage() + "");
                        paper.setImage(reloadImgBean.getImage());
                        // Only a paper still in view is redrawn. The comparison is by identity, so
                        // it holds even if the list has been reordered since.
                        if (list_checking.get(getNowPosition()) == paper)
                            getNowMarkView().setPhotoUri(
                                    Uri.parse(reloadImgBean.getImage()),
                                    activity,
                                    paper.getMarks(),
                                    rv_check.getWidth(),
                                    rv_check.getHeight(),
                                    scale);
                    }

                    @Override
                    public void _onFail(String msg, int errorState) {
                    }
                });
    }

    private void toGetPreference() {
        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("teacherGuid", taskBean.getTeacherGuid());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("km", taskBean.getKm());
        map.put("th", taskBean.getTh());
        map.put("yjType", taskBean.getYjType());
        // The loading animation stays until showPageSuccess hides it or showPageFail replaces it
        // with the failure image.
        rl_load.setVisibility(View.VISIBLE);
        iv_load.setImageResource(R.drawable.loading);
        ((AnimationDrawable) iv_load.getDrawable()).start();
        RetrofitHelp
                .createAPI(RequestService.class)
                .toGetPreference(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<PreferenceBean>(this, false) {
                    @Override
                    public void _onSuccess(PreferenceBean preferenceBean0) {
                        // The preference fixes the mode: review-from-index always runs
                        // all-reviewed, otherwise the preference's review flag decides.
                        // All-reviewed mode switches off loading of unmarked papers.
                        preferenceBean = preferenceBean0;
                        if (preferenceBean0.getScopes().size() == 1) {
                            nowChildThIndex = 0;
                        }
                        if (isReview1FromH5()) {
                            isAllChecked = true;
                        } else {
                            isAllChecked = preferenceBean.isReview();
                        }
                        if (isAllChecked) {
                            isLoadMore0 = false;
                        }
                        nowCheckedCount = preferenceBean.getCount();
                        nowTotal = preferenceBean.getTotal();
                        setTvIndex();
                        if (!TextUtils.isEmpty(preferenceBean.getTip()))
                            showTipDialog(preferenceBean.getTip());// 得到配置，显示提示框
                        // Review-from-index starts one paper before the task index, so that paper
                        // is already held. For example, index 4 loads from 3. The right index set
                        // to 4 here is replaced by 3 plus the count received when the load
                        // succeeds.
                        if (isReview1FromH5()) {
                            // 从指定位置的前一条开始加载
                            toTasksList_1(taskBean.getIndex() > 0 ? taskBean.getIndex() - 1 : 0, true, rightH5Review1, length);
                            index_reveiw1_left = taskBean.getIndex() > 0 ? taskBean.getIndex() - 1 : 0;
                            index_review1_right = taskBean.getIndex();
                        } else {
                            toTasksList_1(0, true, null, length);
                        }
                    }

                    @Override
                    public void _onFail(String msg, int errorState) {
                        // Without a preference the screen closes.
                        showPageFail(msg);
                        onBackPressed();
                    }
                });
    }

	/**
	 * 提交异常卷
	 *
	 * @param exceptionTypes
	 *            异常类型
	 */
	private void toPutexception(final String exceptionTypes) {
		// Reports the paper in view as abnormal, with the chosen type, under the task's
		// identifiers.
		RetrofitHelp.createAPI(RequestService.class)
				.toPutexception(taskBean.getRu(), taskBean.getExamGuid(), taskBean.getKm(), taskBean.getTh(),
						list_checking.get(getNowPosition()).getGuid(), taskBean.getTeacherGuid(), taskBean.getYjType(), exceptionTypes)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose(bindToLifecycle())
				.subscribe(new ObserverImp<Object>(CheckingActivity.this ,true) {
					@Override
					public void _onSuccess(Object t) {
						ToastUtil.toast(activity, "提交成功");
						dialog_yichang.setVisibility(View.GONE);
						cancelPopWindow();
						//该卷已阅，已阅数量减一
						if (list_checking.get(getNowPosition()).isMarked()) {
							nowCheckedCount--;
						}
						nowTotal = nowTotal - 1 > 0 ? nowTotal - 1 : 0;
						if (!preferenceBean.isDynamic()) {//如果不是动态任务
							nowTotal = Math.max(nowTotal, nowCheckedCount + 1);
						}
						setTvIndex();//显示阅卷进度控件
						//更改list
						list_checking.remove(getNowPosition());


						seekBar.setMax(list_checking.size());
						seekBar.setProgress(getCheckedCount());
						seekBar.setSecondaryProgress(-1);
						seekBar.setSecondaryProgress(getCheckedCount());

						adapter_check.notifyDataSetChanged();
						setRecycleScorllEnable(true);
						// Removal shifts the next paper into the same position, which is then
						// settled by hand. An emptied list ends the task. A position past the end
						// shows the last paper and, when nothing unmarked is left, follows the
						// same end path as reOrderImgList.
						if (getNowPosition()<list_checking.size()) {//当前位置仍小于list总数
							rv_check.scrollToPosition(getNowPosition());
							scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
						}else if (list_checking.size() == 0) {
							//阅卷完成
							ToastUtil.toast(activity, "阅卷任务已完成");
							onBackPressed();
						}else if (getNowPosition() > list_checking.size()-1) {//当前位置超出list，回到最后一张
							rv_check.scrollToPosition(list_checking.size() - 1);
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
									if (getNotCheckedCount() == 0&&getNowPosition()==list_checking.size()-1) {
										if (!isReview1FromH5())
											toTasksList_0(false, true);
										else
											showDialogComplete();
									}
								}
							});
						}
					}

					@Override
					public void _onFail(String msg, int code) {

					}
				});
	}

	@SuppressLint("StaticFieldLeak")
	private void toSubmit() {
		// Blocked during the wait countdown and while any sub-question has an empty score.
		if (isLimit)
			return;

		final List<CheckingBean.ScoresBean> list_nowscores = markTh.getList();
		for (int i = 0; i < list_nowscores.size(); i++) {
			if (TextUtils.isEmpty(list_nowscores.get(i).getSelf())) {
				Log.i("== toSubmit", "分值为空！！！！");
				return;
			}
		}
		if (!isCantoSubmit) {
			return;
		}
		// Blocks a second submit until the request succeeds or fails. Both callbacks set it back
		// to true, as does a submit with no paper view to take the marks from.
		isCantoSubmit = false;
		// Painting stops, the spinner starts, sureNum posts any pending tens value, and a
		// paperSubmit notice is posted on EventBus.
		markOperaView.switchPaint(false);
		bt_procicle.setVisibility(View.VISIBLE);
		bt_procicle.loadLoading();
		sureNum();
		EventBus.getDefault().post(new CheckingNotifyBean("paperSubmit"));
		final MarkView nowMarkView = getNowMarkView();
		if (nowMarkView == null) {
			isCantoSubmit = true;
			bt_procicle.setVisibility(View.INVISIBLE);
			return;
		}
		// saveData serialises the annotations. When there are any, they are also drawn onto a new
		// bitmap the size of the original image, which starts fully transparent.
		final String str_marks = nowMarkView.saveData();
		//合并
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(str_marks)) {
			bitmap = Bitmap.createBitmap(nowMarkView.getPhotoView().getmOriginalWidth(),
					nowMarkView.getPhotoView().getmOriginalHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			nowMarkView.getPhotoView().canvasMark(canvas, nowMarkView.analysis(str_marks));

		}

		// The position is captured now, so the request and its callbacks are about the paper that
		// was submitted even if the user scrolls while the image is encoded or sent.
		final int submitPostion = getNowPosition();
		// PNG encoding runs off the UI thread; the upload is built in onPostExecute on the UI
		// thread. A null bitmap gives null bytes.
		new AsyncTask<Bitmap, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Bitmap... params) {
				if (params.length != 1 || params[0] == null) {
					return null;
				}
				ByteArrayOutputStream baos = null;
				try {
					// 转为PNG字节
					baos = new ByteArrayOutputStream();
					params[0].compress(Bitmap.CompressFormat.PNG, 100, baos);
					return baos.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Util.closeQuietly(baos);
				}
				return null;
			}

			@Override
			protected void onPostExecute(byte[] bytes) {
				JsonArray scoresArray = new JsonArray();
				JsonArray tagsArray = new JsonArray();

				String str_th = "";
				for (int i = 0; i < list_nowscores.size(); i++) {
					CheckingBean.ScoresBean bean = list_nowscores.get(i);
					Log.i("== markTh", bean.toString());
					String self = bean.getSelf();
					if (TextUtils.isEmpty(self))
						self = "";
					scoresArray.add(self);

					if (list_nowscores.size() == 1)
						str_th += bean.getTh();
					else
						str_th += bean.getTh()+";";


					// Every sub-question gets a tags entry {tag: […], th}, even when it has no
					// tags.
					JsonObject tags = new JsonObject();
					JsonArray tagArray = new JsonArray();
					try {
						if (bean.getTags() != null && bean.getTags().size() != 0) {
							for (int j = 0; j < bean.getTags().size(); j++) {
								tagArray.add(bean.getTags().get(j) + "");
							}
							tags.add("tag", tagArray);
							tags.addProperty("th", bean.getTh());
							tagsArray.add(tags);
						} else {
							tags.add("tag", tagArray);
							tags.addProperty("th", bean.getTh());
							tagsArray.add(tags);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
				builder.addFormDataPart("scores", scoresArray.toString());

				builder.addFormDataPart("tags", tagsArray.toString());
				builder.addFormDataPart("th", taskBean.getTh());
				if (!TextUtils.isEmpty(str_marks))
					builder.addFormDataPart("marks", str_marks);
				builder.addFormDataPart("teacherGuid", taskBean.getTeacherGuid());
				builder.addFormDataPart("ru", taskBean.getRu());
				builder.addFormDataPart("examGuid", taskBean.getExamGuid());
				builder.addFormDataPart("regionGuid", list_checking.get(submitPostion).getGuid());
				builder.addFormDataPart("yjType", taskBean.getYjType());
				builder.addFormDataPart("km", taskBean.getKm());

				// The image part is sent only with marks and a successful encoding.
				if (bytes != null && !TextUtils.isEmpty(str_marks)) {
					builder.addFormDataPart("file", "marksPicture.png",
							RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
				}

				List<MultipartBody.Part> parts = builder.build().parts();

				// Input is blocked while the upload runs; the failure callback and the
				// dispatchTouchEvent timer hide the overlay again.
				view_match.setVisibility(View.VISIBLE);
				RetrofitHelp.createAPI(RequestService.class)
						.toSubmit(parts)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.compose(bindToLifecycle())
						.subscribe(new ObserverImp<Object>(CheckingActivity.this, tv_submit, bt_procicle) {
							@Override
							public void _onSuccess(Object t) {
								isCantoSubmit = true;

								try {
									// The paper's previous marked state decides the counting and
									// the reorder. Only a first mark raises the count and the
									// progress, and reOrderImgList receives the state as its
									// scroll flag.
									final boolean isMarked = list_checking.get(submitPostion).isMarked();
									list_checking.get(submitPostion).setMarks(str_marks);//设值
									list_checking.get(submitPostion).setScores(list_nowscores);//设值
									list_checking.get(submitPostion).setMarked(true);

									seekBar.setSecondaryProgress(-1);
									seekBar.setSecondaryProgress(getCheckedCount());
									if (!isMarked) {//提交的时候，该位置未被打分才判断
										seekBar.setProgress(getCheckedCount());
										nowCheckedCount++;
										if (!preferenceBean.isDynamic()) {//如果不是动态任务
											nowTotal = Math.max(nowTotal, nowCheckedCount + 1);
										}
										setTvIndex();
									}

									judgeAllowLoadMore();

									tv_submit.setVisibility(View.GONE);
									// The paper moves on only after the success animation ends.
									bt_procicle.setSubmitAnimListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											super.onAnimationEnd(animation);
											rl_submit.setVisibility(View.INVISIBLE);
											reOrderImgList(submitPostion, isMarked);
										}
									});
									bt_procicle.loadSuccess();
								} catch (Exception e) {
									e.printStackTrace();
									view_match.setVisibility(View.GONE);
								}
							}

							@Override
							public void _onFail(String msg, int code) {
								// On failure the paper stays where it is, and the button returns
								// for another try.
								isCantoSubmit = true;
								view_match.setVisibility(View.GONE);
								tv_submit.setVisibility(View.VISIBLE);
								bt_procicle.setVisibility(View.INVISIBLE);
							}
						});
			}
		}.execute(bitmap);
	}

	/**
	 * 按下时停止计时，抬起时重新计时
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch down cancels the overlay timer and each release starts a new one, so
		// view_match is hidden 3 s after the last release unless something hides it sooner.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stopTimer();
				break;
			case MotionEvent.ACTION_UP:
				startTimer();
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initTimer() {
		task_dismissViewMatch = new MyTask();//任务
		timer_dismissViewMatch = new Timer();//计时器
	}

	private void startTimer() {
		initTimer();
		try {
			// A new Timer is made each time because a cancelled Timer cannot be scheduled again;
			// MyTask stops it after its first run.
			timer_dismissViewMatch.schedule(task_dismissViewMatch, 3000, 3000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void stopTimer() {
		if (timer_dismissViewMatch != null) {
			timer_dismissViewMatch.cancel();
		}
	}

	private void LogList(String arg) {
		for (int i = 0; i < list_checking.size(); i++) {
			Log.i("== list", arg + "  " + list_checking.get(i).toString());
		}
	}

	/**
	 * 清除选中并刷新
	 */
	public void clearCheckedShow() {
		adapter_values.clearChecked();
		adapter_values.notifyDataSetChanged();
	}

	/**
	 * 传入小题号，返回目标小题类型：只有一个小题为1，最后一个小题为2，否则为0
	 */
	public int getThType(String scopesBeanTh) {
		if (!TextUtils.isEmpty(scopesBeanTh) && preferenceBean != null && preferenceBean.getScopes() != null) {
			if (preferenceBean.getScopes().size() == 1)
				return 1;
			else if (preferenceBean.getScopes().size() > 1 && TextUtils.equals(scopesBeanTh, preferenceBean.getScopes().get(preferenceBean.getScopes().size() -
					1).getTh())) {
				return 2;
			}
		}
		return 0;
	}

	public void setScale(float scale) {
		// Each new zoom re-evaluates whether paging is locked.
		this.scale = scale;
		updateRecycleScorllEnable();
	}

	public float getScale() {
		return this.scale;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled, so no tick or task runs after the screen is gone.
		if (timer!=null)
			timer.cancel();
		stopTimer();
	}

	private boolean isScreenPort() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void cancelPopWindow() {
		// Closes the menu at once, without animation, if it is open.
		if (dialog_menu != null && (dialog_menu.getVisibility() == View.VISIBLE))
			clickPopMenu(false);
	}

	/**
	 * 加载完成
	 */
	private void showPageSuccess() {
		rl_load.setVisibility(View.GONE);
		markOperaView.setVisibility(View.VISIBLE);
		rl_right.setVisibility(View.VISIBLE);
		iv_menu.setVisibility(View.VISIBLE);
		// After 500 ms the paper in view is recorded as lastId, so the first IDLE event on it does
		// not redo the setup.
		rv_check.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					int i = getNowPosition();//当前位置
					if (list_checking != null && i <= list_checking.size()-1)//保证position在范围之内
						lastId = list_checking.get(getNowPosition()).getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	private void showPageFail(String msg) {
		// Swaps in the failure image and shows the message when one is given; the loading layer
		// stays visible.
		iv_load.setImageResource(R.drawable.loadfail);
		if (!TextUtils.isEmpty(msg))
			tv_fail.setText(msg);
	}

	private void sureNum() {
		// With one sub-question and a pending tens-only entry, commits the selected tens value
		// alone. For example, 20+ picked with no units gives "20", and nothing selected gives "0".
		// With several sub-questions markTh does this itself.
		if (isOnlyOne()) {
			//当前为1
			if (iv_singleValue.getVisibility() == View.VISIBLE) {
				MarkView markView = getNowMarkView();
				if (markView == null)
					return;
				int num = 0;
				for (int i = 0; i < list_num.size(); i++) {
					NumBean bean = list_num.get(i);
					if (bean.select) {
						num += bean.value;
						break;
					}
				}
				EventBus.getDefault().post(new NumEvent(markView.th, String.valueOf(num), true, 1));
			}
		}else {
			markTh.sureNum();
		}
	}

	public void updateRecycleScorllEnable() {
		try {
			MarkView markView = getNowMarkView();
			if (markView==null)
				return;
			// Paging locks above 1.05 times the photo's initial scale; for example, with initial
			// scale 0.5 it locks above 0.525. With a smaller zoom, only the paint tool locks
			// paging.
			double minimumScale = markView.getPhotoView().getInitScale();
			if (scale>minimumScale*1.05) {//放大到初始大小的1.05以上时禁止滑动
				setRecycleScorllEnable(false);
			} else if (getPaintType() == MarkOperaView.Type.PAINT) {//画笔开启时禁止滑动
				setRecycleScorllEnable(false);
			} else {
				setRecycleScorllEnable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出activity
	 */

	@Override
	public void onBackPressed() {
		// Leaving from landscape first rotates to portrait and finishes 500 ms later. Either way a
		// FinishEvent is posted right after finish.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// 切换为竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					EventBus.getDefault().post(new FinishEvent(code));
				}
			}, 500);

			return;
		}
		finish();
		EventBus.getDefault().post(new FinishEvent(code));
	}

	public boolean getIsBig() {
		return thisActivityImgisBig;
	}

	public void setIsBig(boolean big) {
		if (isFirstSetIsBig) {
			thisActivityImgisBig = big;
			isFirstSetIsBig = false;
		}
	}

	/**
	 * Example: total 40 with 40 papers held stops both unmarked and reviewed loads. The
	 * review-from-index direction flags are not changed here.
	 */
	private void judgeAllowLoadMore() {
		// 列表已含全部试卷（nowTotal）时不再加载更多
		if (list_checking.size() >= nowTotal) {
			isLoadMore0 = false;
			isLoadMore1 = false;
		}
	}

	private void setHrl() {
	}

	protected void hideBottomUIMenu() {
	}
}
