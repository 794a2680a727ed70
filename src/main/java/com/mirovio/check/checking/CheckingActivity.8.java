package com.mirovio.check.checking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.CheckingListBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.ReloadImgBean;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.customerview.TipDialog;
import com.mirovio.check.net.ObserverImp;
import com.mirovio.check.net.RequestService;
import com.mirovio.check.net.RetrofitHelp;
import com.mirovio.check.utils.ToastUtil;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marking screen. It merges checked (review=1) and unchecked (review=0) pages of papers into
 * list_checking, shown one at a time with a seek bar for position.
 */
public class CheckingActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_index;
    private RecyclerView rv_check;
    private RecycleAdapter_Check adapter_check;
    private View rl_submit;
    private TipDialog dialog_tip;
    private AlertDialog dialog_complete;
    private AppCompatSeekBar seekBar;
    private TextView tv_seekbar;

    // 是否处于回评（全部已评）模式
    private boolean isAllChecked;
    // 记录当前是阅卷模式还是回评模式
    private String nowModeToast;

    // 数据源
    private ArrayList<CheckingBean> list_checking = new ArrayList<>();

    private PreferenceBean preferenceBean;

    private TaskListBean taskBean;

    private int nowCheckedCount;
    private int nowTotal;

    private int nowChildThIndex = 0;

    // 是否允许继续加载更多
    private boolean isLoadMore1 = true, isLoadMore0 = true;
    private boolean isLoadMore1_review1_left = true, isLoadMore1_review1_right = true;
    private RecyclerView.OnScrollListener scrollListener;
    private SeekBar.OnSeekBarChangeListener seeBarListener;

    private boolean isThisSetValue = false;
    private CountDownTimer timer;

    private int index_reveiw1_left = 0, index_review1_right = 0;

    // 防止重复请求
    private boolean isCantoTasksList_1 = true;
    private boolean isCantoTasksList_0 = true;
    private RelativeLayout rl_load;
    private ImageView iv_load;

    private float scale = -1f;

    // 接口返回的数据可能与已加载的数据重复，从已评位置往前最多3条开始比较，去掉重复的
    private List<CheckingBean> removeRepeat(final CheckingListBean listBean0) {
        // The cascade works out to max(index - 3, 0). For example, index 5 gives 2, while 0, 1 and
        // 2 all give 0. Only list_checking from that position to its end is compared against the
        // response.
        int index = getCheckedCount();
        int min = index - 3;
        if (min < 0) {
            min = index - 2;
            if (min < 0) {
                min = index - 1;
                if (min < 0) min = index;
            }
        }
        // Removal works on a copy, so the loops below can keep iterating over the response list
        // unchanged. If a comparison throws, for example on a null code, the partly filtered copy
        // is still returned.
        List<CheckingBean> temp1 = new ArrayList<>(listBean0.getList());
        try {
            for (int i = 0; i < listBean0.getList().size(); i++) {
                CheckingBean t1 = listBean0.getList().get(i);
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
        // The review value is boxed, so it is checked for null before it is compared.
        return taskBean.getReview() != null && taskBean.getReview() == 1;
    }

    // 任务结束时弹框：回评或退出阅卷
    private void showDialogComplete() {
        // Any dialog still open is closed first, so only one completion dialog is ever shown.
        if (dialog_complete != null && dialog_complete.isShowing()) dialog_complete.cancel();
        isThisSetValue = false;
        // A fixed-size task ends with the counter reading N/N. A dynamic total is left as
        // reported.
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
                        // Slides the seek bar back to its resting position for navigating reviewed
                        // papers.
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
        if (preferenceBean.isDynamic()) {
            // A dynamic task shows "--" between the checked count and the total.
            tv_index.setText(nowCheckedCount + "/--/" + nowTotal);
        } else {
            tv_index.setText(nowCheckedCount + "/" + nowTotal);
        }
    }

    private void toTasksList_0(boolean isFirst) {
        toTasksList_0(isFirst, false);
    }

    private void toTasksList_1(int index) {
        toTasksList_1(index, false, null, 5);
    }

    private void toTasksList_0(final boolean isFirst, final boolean isLast) {
        // One request at a time. The flag is cleared in both the success and the failure callback.
        if (!isCantoTasksList_0) return;
        isCantoTasksList_0 = false;

        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("teacherGuid", taskBean.getTeacherGuid());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("km", taskBean.getKm());
        map.put("th", taskBean.getTh());
        // The first page starts at 0. Later pages use the count of unchecked papers already loaded
        // as the offset, five at a time.
        map.put("index", isFirst ? "0" : "" + getNotCheckedCount());
        map.put("length", "5");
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
                        List<CheckingBean> list = removeRepeat(listBean0);
                        if (list != null && list.size() > 0) {
                            isLoadMore0 = true;
                            list_checking.addAll(list);
                            // Passing through -1 first makes the next value register as a change,
                            // so the secondary bar is redrawn against the new max.
                            seekBar.setMax(list_checking.size());
                            seekBar.setSecondaryProgress(-1);
                            seekBar.setSecondaryProgress(getCheckedCount());

                            adapter_check.notifyDataSetChanged();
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
                            // Posted so it runs after the adapter change has been queued. An
                            // out-of-range position, for example on an empty list, is only logged.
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
                            // An empty first page of unchecked papers means everything is already
                            // marked. The screen switches to review mode once. The scroll and
                            // seek-bar listeners are then invoked by hand so their state matches
                            // position 1, as if the user had moved there.
                            if (!isAllChecked && isFirst) {
                                isAllChecked = true;
                                Collections.reverse(list_checking);
                                adapter_check.notifyDataSetChanged();
                                scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
                                seeBarListener.onProgressChanged(seekBar, 1, false);
                            }
                            // No more unchecked pages will be requested. The completion dialog
                            // appears only when the caller marked this as the last load.
                            isLoadMore0 = false;
                            if (isLast) showDialogComplete();
                        }

                        // Both the checked and the unchecked loads returned nothing, so there is
                        // no work and the screen closes.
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
                        // Without the first page the screen has nothing to show, so it closes.
                        // Later page failures only show the error.
                        if (isFirst) {
                            Log.i("== _onFail", "第一次加载试卷0失败");
                            onBackPressed();
                        }
                    }
                });
    }

    private void toTasksList_1(final int index, final boolean isFirst, final String dirction, int length) {
        // One request at a time. The flag is cleared in both the success and the failure callback,
        // so a failed page can be retried.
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

                                if ("leftReview1".equals(dirction)) {
                                    isLoadMore1_review1_left = true;
                                    list_checking.addAll(0, listBean0.getList());
                                    // Left pages are prepended, so the left offset moves back by
                                    // the count received. For example, 10 with 5 returned becomes
                                    // 5. The right offset below is instead based on the requested
                                    // index: 4 plus 5 returned gives 9.
                                    index_reveiw1_left = index_reveiw1_left - listBean0.getList().size();
                                } else if ("rightReview1".equals(dirction)) {
                                    isLoadMore1_review1_right = true;
                                    list_checking.addAll(listBean0.getList());
                                    index_review1_right = index + listBean0.getList().size();
                                }
                                // In review from H5 every loaded item is already checked, so the
                                // secondary progress covers the whole list.
                                seekBar.setMax(list_checking.size());
                                seekBar.setSecondaryProgress(-1);
                                seekBar.setSecondaryProgress(list_checking.size());
                                adapter_check.notifyDataSetChanged();
                                if (isFirst) {
                                    animSeekBar(seekBar.getTranslationY(), 0);
                                    ToastUtil.toast(activity, "回评模式");

                                    // Index 0 means loading began at the target itself, so it is
                                    // position 0 with progress 1. Otherwise loading began one item
                                    // earlier, so the target sits at position 1 with progress 2.
                                    if (taskBean.getIndex() == 0) {
                                        tv_seekbar.setVisibility(View.VISIBLE);
                                        seekBar.setProgress(1);
                                    } else {
                                        tv_seekbar.setVisibility(View.VISIBLE);
                                        seekBar.setProgress(1 + 1);
                                        rv_check.scrollToPosition(1);
                                    }
                                } else {
                                    if ("leftReview1".equals(dirction)) {
                                        // Prepending shifts the paper in view right by the number
                                        // of items added. Scrolling by that amount keeps the same
                                        // paper on screen, and progress is one-based. For example,
                                        // 5 items added while at position 0 gives a scroll to 5
                                        // and progress 6.
                                        seekBar.setProgress(listBean0.getList().size() + getNowPosition() + 1);
                                        rv_check.scrollToPosition(listBean0.getList().size() + getNowPosition());
                                    } else if ("rightReview1".equals(dirction)) {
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
                                // In review mode checked papers are appended in server order.
                                // While marking, they are reversed and placed before all loaded
                                // items, so the unchecked papers stay at the end.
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

                                // While marking, this page was prepended, so the position is
                                // shifted forward to keep the current paper in view.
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

                            // An empty page stops further loading in that direction only. The
                            // other direction keeps its own flag.
                            if (isReview1FromH5()) {
                                if ("leftReview1".equals(dirction)) {
                                    isLoadMore1_review1_left = false;
                                } else if ("rightReview1".equals(dirction)) {
                                    isLoadMore1_review1_right = false;
                                }
                            } else {
                                isLoadMore1 = false;
                            }

                        }

                        // Checked papers load first. The unchecked load is chained from here so
                        // the two lists are merged in order.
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
        // Targets the paper currently in view. The reloaded image is drawn with that paper's
        // existing marks, at the list's current size.
        Map<String, String> map = new HashMap<>();
        map.put("ru", taskBean.getRu());
        map.put("examGuid", taskBean.getExamGuid());
        map.put("regionGuid", list_checking.get(getNowPosition()).getGuid());
        map.put("code", list_checking.get(getNowPosition()).getCode());
        map.put("tz", taskBean.getTh());
        RetrofitHelp.createAPI(RequestService.class)
                .toRegionImgUrl(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<ReloadImgBean>(this, false) {
                    @Override
                    public void _onSuccess(ReloadImgBean listBean0) {
                        Log.i("== toRegionImgUrl", listBean0.getImage() + "");
                        list_checking.get(getNowPosition()).setImage(listBean0.getImage());
                        getNowMarkView().setPhotoUri(
                                Uri.parse(listBean0.getImage()),
                                activity,
                                list_checking.get(getNowPosition()).getMarks(),
                                rv_check.getWidth(),
                                rv_check.getHeight(),
                                scale);
                    }

                    // A failed reload leaves the old image in place.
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
                        preferenceBean = preferenceBean0;
                        // With a single scope there is only one child question, so the index is
                        // reset to it.
                        if (preferenceBean0.getScopes().size() == 1) {
                            nowChildThIndex = 0;
                        }
                        // A review opened from H5 is always in review mode. Otherwise the
                        // preference decides.
                        if (isReview1FromH5()) {
                            isAllChecked = true;
                        } else {
                            isAllChecked = preferenceBean.isReview();
                        }
                        // Review mode never requests unchecked papers.
                        if (isAllChecked) {
                            isLoadMore0 = false;
                        }
                        nowCheckedCount = preferenceBean.getCount();
                        nowTotal = preferenceBean.getTotal();
                        setTvIndex();
                        if (!TextUtils.isEmpty(preferenceBean.getTip()))
                            showTipDialog(preferenceBean.getTip());// 得到配置，显示提示框
                        if (isReview1FromH5()) {
                            // 从指定位置的前一条开始加载
                            toTasksList_1(taskBean.getIndex() > 0 ? taskBean.getIndex() - 1 : 0, true, "rightReview1", 5);
                            // These offsets are assigned after the request starts, but before its
                            // callback can read them. Results are delivered through the main
                            // thread, which is busy running this method.
                            index_reveiw1_left = taskBean.getIndex() > 0 ? taskBean.getIndex() - 1 : 0;
                            index_review1_right = taskBean.getIndex();
                        } else {
                            toTasksList_1(0, true, null, 5);
                        }
                    }

                    @Override
                    public void _onFail(String msg, int errorState) {
                        showPageFail(msg);
                        // Every later step reads preferenceBean, so the screen cannot continue
                        // without it.
                        onBackPressed();
                    }
                });
    }

}
