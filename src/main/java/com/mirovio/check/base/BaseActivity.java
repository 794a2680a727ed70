/*
 * Gives every screen that extends it shared setup: a MySPUtils instance, an EventBus registration
 * kept from onCreate to onDestroy, an optional title bar and back button, keyboard hiding on
 * pause, and a runtime request for microphone, camera and storage permissions. On an ExitBean
 * whose code is "401", each registered screen finishes itself and posts a FinishEvent carrying
 * that code, which Mark in this document forwards to the web layer. Subclasses call
 * checkCameraAndMicPermission and hideBottomUIMenu when they need them.
 */
package com.mirovio.check.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.bean.ExitBean;
import com.mirovio.check.customerview.mark.FinishEvent;
import com.mirovio.check.utils.MySPUtils;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract, so only subclasses are ever created; extending RxAppCompatActivity lets subclasses
 * bind Rx streams to this activity's lifecycle.
 */
public abstract class BaseActivity extends RxAppCompatActivity {
    /**
     * Created once per activity in onCreate, so it is ready for subclass code that runs after
     * super.onCreate.
     */
    protected MySPUtils mSp;
    protected Activity activity;
    /**
     * Set by init only when the current layout has a view with id tv_title; it stays null
     * otherwise, and setTitle then does nothing.
     */
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSp = new MySPUtils(this);
        activity = this;
        // Registration must happen before an ExitBean is posted for this screen to react to it;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        // Runs right after super.onCreate, so the views it looks up are found only if a layout is
        // already set at this point.
        init();

    }

    /**
     * Delivered on the main thread because the handler changes orientation and finishes the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getExit(ExitBean exitBean) {
        // Stored for every ExitBean but acted on only for "401"; the delayed runnable below reads
        // this field when it runs.
        code = exitBean.getCode();
        if ("401".equals(exitBean.getCode())) {
            // In landscape the screen is first turned back to portrait and the finish waits 500
            // ms, giving the rotation time to start before the activity closes; in portrait it
            // finishes at once.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // 切换回竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        // Posted after finish() is requested; Mark subscribes to FinishEvent and
                        // passes it on to the web side.
                        EventBus.getDefault().post(new FinishEvent(code));
                    }
                }, 500);
            } else {
                finish();
                EventBus.getDefault().post(new FinishEvent(code));
            }
        }
    }

    /**
     * Last code received through getExit; null until the first ExitBean arrives.
     */
    protected String code;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate; without it EventBus would keep a reference to
        // this destroyed activity and keep delivering to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Wires the shared title bar: the text comes from the activity's label through getTitle(), and
     * tapping iv_back finishes the screen. Both views are optional and are skipped when absent.
     */
    private void init() {
        tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(getTitle());
        }
        ImageView mImageView = findViewById(R.id.iv_back);
        if (mImageView != null) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Overloads Activity.setTitle with a String parameter; a call with a String argument picks
     * this version, which updates only tv_title and not the window title.
     */
    public void setTitle(String s) {
        if (tv_title != null) {
            tv_title.setText(s);
        }
    }

    /**
     * 隐藏虚拟按键（底部导航栏），滑动边缘时临时显示
     */
    protected void hideBottomUIMenu() {
        // This call replaces all current system UI visibility flags with these two, so flags set
        // earlier by other code are cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground, but only when some
        // view holds focus and is attached to a window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //-------权限动态申请：
    static final int REQUEST_CODE = 63;

    /***
     * 检测权限并在不具备的时候申请，申请权限的回调在:onRequestPermissionsResult()
     */
    protected void checkCameraAndMicPermission() {
        // Below Android 6.0 permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //只有6.0以上版本需要申请权限
            return;
        }
        // Collects only permissions not yet granted, in the order microphone, camera, storage; for
        // example, with the camera already granted the request holds RECORD_AUDIO then
        // WRITE_EXTERNAL_STORAGE.
        List<String> permissionNeeded = new ArrayList<String>();
        if (!checkPermissionAudioRecorder()) {
            permissionNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!checkPermissionCamera()) {
            permissionNeeded.add(Manifest.permission.CAMERA);
        }
        if (!checkPermissionStorage()) {
            permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        // When all three are granted no dialog is shown and no result callback follows.
        if (permissionNeeded.size() < 1)
            return;

        ActivityCompat.requestPermissions(this, permissionNeeded.toArray(new String[0]), REQUEST_CODE);

    }


    /***
     * 只判断音频权限是否申请
     */
    private boolean checkPermissionAudioRecorder() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }


    /***
     * 只判断视频权限是否申请
     */
    private boolean checkPermissionCamera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }


    /***
     * 只判断存储权限是否申请
     *
     * @return true 有权限
     */
    private boolean checkPermissionStorage() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /***
     * 检测权限申请回调，观察是否有权限未申请
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {


            // permissions and grantResults are parallel arrays, so index i names the same
            // permission in both.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // True when the user denied this time without choosing never to be asked
                    // again; only that case is logged, and a denial without rationale passes
                    // silently.
                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (show) {
                        // 用户选择了"拒绝"按钮
                        Log.i("== onRequestPerm", permissions[i] + " 权限未申请");
                    }
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
