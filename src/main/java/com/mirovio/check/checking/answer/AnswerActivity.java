/*
 * Shows the answer images for one question in a full-screen pager. The TaskListBean from the
 * intent supplies the title number and the request parameters. The server's URL list is added to
 * list_imgurl, the same list object the pager adapter reads, so refreshing the adapter is enough
 * to show new pages. The adapter is built only after the pager's first layout, when its size is
 * known. On destroy, the cached file for each URL, which the adapter writes into Constants.dir, is
 * deleted.
 */
package com.mirovio.check.checking.answer;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.net.ObserverImp;
import com.mirovio.check.net.RequestService;
import com.mirovio.check.net.RetrofitHelp;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MD5Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private ViewPager vp_answer;
    private RelativeLayout ll_error;
    private TextView tv_fail;
    private TaskListBean taskBean;
    private AnswerPagerAdapter adapter;
    private List<String> list_imgurl = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏，去掉电池条
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_answer);
        // The extra must be present: initView and toGetAnswerurl both read fields of taskBean and
        // would fail on null.
        taskBean = getIntent().getParcelableExtra("taskBean");
        RxPermissions rxPermissions = new RxPermissions(this);
        // A refusal only shows a toast; the screen keeps loading either way.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (!aBoolean) {
                    Toast.makeText(AnswerActivity.this, "请在设备的设置中开启SD卡读写权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // initView must run first because the request callbacks use vp_answer, ll_error and
        // tv_fail.
        initView();
        toGetAnswerurl();
        //只有等待这里的View绘制完之后，才能得到他的宽和高
        vp_answer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, because global layout fires again on later
                // layouts and would otherwise build a new adapter each time.
                vp_answer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adapter = new AnswerPagerAdapter(AnswerActivity.this, list_imgurl, vp_answer.getWidth(), vp_answer.getHeight());
                vp_answer.setAdapter(adapter);
            }
        });
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = findViewById(R.id.tv_title);
        vp_answer = findViewById(R.id.vp_answer);
        ll_error = findViewById(R.id.ll_error);
        tv_fail = findViewById(R.id.tv_fail);

        // For example, a th of 5 gives the title 第5题.
        tv_title.setText("第" + taskBean.getTh() + "题");
    }

    private void toGetAnswerurl() {

        // The four keys ru, examGuid, km and th are copied from the bean and sent as the request
        // parameters for this question's answer images.
        Map<String, String> param = new HashMap<>();
        param.put("ru", taskBean.getRu());
        param.put("examGuid", taskBean.getExamGuid());
        param.put("km", taskBean.getKm());
        param.put("th", taskBean.getTh());

        // The call runs on an IO thread and delivers on the main thread so the callbacks can
        // change views. It is tied to the activity lifecycle through bindToLifecycle.
        RetrofitHelp.createAPI(RequestService.class)
                .toGetAnswerurl(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new ObserverImp<List<String>>(this, true) {

                    @Override
                    public void _onSuccess(List<String> imgurllist) {

                        // A null or empty list is treated as no answer: the pager is hidden and
                        // the error panel shows the no-answer text.
                        if (imgurllist != null && imgurllist.size() > 0) {
                            vp_answer.setVisibility(View.VISIBLE);
                            ll_error.setVisibility(View.GONE);

                            list_imgurl.addAll(imgurllist);
                            // Before the first layout there is no adapter yet; the one made then
                            // takes the filled list.
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            vp_answer.setVisibility(View.GONE);
                            ll_error.setVisibility(View.VISIBLE);
                            tv_fail.setText("暂无答案");
                        }

                    }

                    @Override
                    public void _onFail(String msg, int code) {
                        // On failure, the pager is hidden and the message passed in by ObserverImp
                        // is shown.
                        vp_answer.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        tv_fail.setText(msg);

                    }
                });
    }


    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        try {

            // Each non-empty URL maps to the file name MD5Utils.encode(url) in Constants.dir, the
            // same name the pager adapter caches it under, so the downloaded images are removed
            // when the screen closes. Any exception is printed and ignored, so destroy still
            // completes.
            if (list_imgurl != null && list_imgurl.size() > 0) {

                for (String imgurl : list_imgurl) {
                    if (!TextUtils.isEmpty(imgurl)) {
                        File dirfile = new File(Constants.dir);
                        if (!dirfile.exists()) {
                            dirfile.mkdirs();
                        }
                        File file = new File(dirfile, MD5Utils.encode(imgurl));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
