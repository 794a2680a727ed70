/*
 * Downloads the whole paper for one region of a question and pages through it. onCreate reads the
 * task, region guid and code from the intent, fixes the target file, asks for storage write
 * permission, builds the views and starts the download. It then waits for the pager's first layout
 * to build the adapter with the measured size. The download copies the response body into
 * paperFile on an io thread and hands its file URI to the main thread, which adds it to list_url
 * and shows the pager, or shows the error layout on failure. onDestroy deletes the written files.
 */
package com.mirovio.check.checking.fulltask;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import com.mirovio.check.net.RequestService;
import com.mirovio.check.net.RetrofitHelp;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MD5Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Shows the whole paper of one marked region ("guid", "code") of the question in "taskBean". The
 * streamed image of /mark/entirePaper is written to a file under Constants.dir and paged through
 * FullTaskPagerAdapter; onDestroy deletes the files.
 */
public class FullTaskActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private ViewPager vp_full;
    private RelativeLayout ll_error;
    private TextView tv_fail;
    private TaskListBean taskBean;
    private String guid;
    private String codeStr;
    private FullTaskPagerAdapter adapter;
    /**
     * URIs of the downloaded papers, given to the adapter. toGetEntirePaper runs once per
     * onCreate, so this holds at most one entry.
     */
    private List<String> list_url = new ArrayList<>();
    private File paperFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏，去掉电池条
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_task);
        taskBean = getIntent().getParcelableExtra("taskBean");
        guid = getIntent().getStringExtra("guid");
        codeStr = getIntent().getStringExtra("code");
        // The file name is derived by MD5Utils.encode from "entirePaper" plus the region guid and
        // code, so each region and code pair gets its own file under Constants.dir.
        paperFile = new File(Constants.dir, MD5Utils.encode("entirePaper" + guid + codeStr));
        RxPermissions rxPermissions = new RxPermissions(this);
        // A denial only shows a toast. The download below starts without waiting for the answer.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (!aBoolean) {
                    Toast.makeText(FullTaskActivity.this, "请在设备的设置中开启SD卡读写权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
        initView();
        toGetEntirePaper();
        //只有等待这里的View绘制完之后，才能得到他的宽和高
        vp_full.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                vp_full.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adapter = new FullTaskPagerAdapter(FullTaskActivity.this, list_url, vp_full.getWidth(), vp_full.getHeight());
                vp_full.setAdapter(adapter);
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
        vp_full = findViewById(R.id.vp_full);
        ll_error = findViewById(R.id.ll_error);
        tv_fail = findViewById(R.id.tv_fail);

        // The title is the question number th wrapped in the "question n, whole paper" text.
        tv_title.setText("第" + taskBean.getTh() + "题 整卷");
    }

    private void toGetEntirePaper() {
        // The request names the task through its fields and the region through the guid and code
        // taken from the intent.
        Map<String, String> param = new HashMap<>();
        param.put("ru", taskBean.getRu());
        param.put("examGuid", taskBean.getExamGuid());
        param.put("km", taskBean.getKm());
        param.put("th", taskBean.getTh());
        param.put("teacherGuid", taskBean.getTeacherGuid());
        param.put("regionGuid", guid);
        param.put("code", codeStr);

        RetrofitHelp.createAPI(RequestService.class)
                .toGetEntirePaper(param)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, String>() {
                    @Override
                    public String apply(ResponseBody body) throws Exception {
                        return saveFile(body);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<String>bindToLifecycle())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String uri) {
                        vp_full.setVisibility(View.VISIBLE);
                        ll_error.setVisibility(View.GONE);
                        list_url.add(uri);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        vp_full.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        tv_fail.setText("加载失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Writes the streamed image to paperFile and returns its URI.
     */
    private String saveFile(ResponseBody body) throws Exception {
        try {
            // Constants.dir is created on demand, including missing parents, before the file is
            // opened.
            File dirfile = new File(Constants.dir);
            if (!dirfile.exists()) {
                dirfile.mkdirs();
            }
            InputStream inputStream = body.byteStream();
            FileOutputStream fos = new FileOutputStream(paperFile);
            byte[] temp = new byte[8 * 1024];
            int len;
            // The body is copied in 8 KB chunks. read returns -1 at the end of the stream, and
            // each write uses only the len bytes actually read.
            while ((len = inputStream.read(temp, 0, temp.length)) != -1) {
                fos.write(temp, 0, len);
            }
            fos.close();
            inputStream.close();
            return Uri.fromFile(paperFile).toString();
        } finally {
            // The body is closed in finally, so the connection is released on success and on
            // failure.
            body.close();
        }
    }

    /**
     * 销毁：删除下载的整卷和适配器缓存的文件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup errors are caught and printed, so a failed delete cannot crash the activity
        // while it is being destroyed.
        try {
            for (String url : list_url) {
                // For each URI, it deletes the file whose name is the MD5Utils.encode of that URI,
                // if it exists, and then deletes paperFile itself.
                File file = new File(Constants.dir, MD5Utils.encode(url));
                if (file.exists()) {
                    file.delete();
                }
            }
            if (paperFile.exists()) {
                paperFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
