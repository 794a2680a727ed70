/*
 * Adapts an RxJava Observer of ResponseBean-wrapped replies into two callbacks that subclasses
 * implement, _onSuccess and _onFail. onSubscribe shows a loading dialog when enabled. onNext
 * routes by the reply's status field: 200 succeeds, 401 posts a logout event, and anything else
 * fails. onError turns the exception type into a message, optionally toasts it, and fails with
 * code -100. Both onComplete and onError dismiss the dialog, but only onComplete restores the
 * optional submit views after a one-second delay.
 */
package com.mirovio.check.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirovio.check.bean.ExitBean;
import com.mirovio.check.bean.ResponseBean;
import com.mirovio.check.customerview.CicleButton.CustomStatusView;
import com.mirovio.check.customerview.LoadingDialog;
import com.mirovio.check.utils.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

public abstract class ObserverImp<T> implements Observer<ResponseBean<T>> {
    /**
     * Defaults to false, so observers built without this flag never show the dialog.
     */
    private boolean isShowPorgress = false;
    private boolean isCancelable = false;
    /**
     * Defaults to true; only the four-flag constructor can turn error toasts off for both onError
     * and 403 replies.
     */
    private boolean isToastWhenError = true;
    private LoadingDialog progressDialog;
    private Context context;
    /**
     * This field and bt_procicle are set only by the three-argument constructor; elsewhere they
     * stay null and finishSubmit changes nothing.
     */
    private TextView tv_submit;
    private CustomStatusView bt_procicle;
    public ObserverImp(Context context) {
        this.context = context;
        // The dialog is built in every constructor whatever isShowPorgress says; the flag only
        // gates showing and dismissing it.
        initProgressDialog();
    }
    public ObserverImp(Context context, TextView tv_submit, CustomStatusView bt_procicle) {
        this.context = context;
        initProgressDialog();
        this.tv_submit = tv_submit;
        this.bt_procicle = bt_procicle;
    }

    public ObserverImp(Context context, boolean isShowPorgress) {
        this.isShowPorgress = isShowPorgress;
        isCancelable = false;
        this.context = context;
        initProgressDialog();
    }

    public ObserverImp(Context context, boolean isShowPorgress, boolean isCancelable) {
        this.isShowPorgress = isShowPorgress;
        this.isCancelable = isCancelable;
        this.context = context;
        initProgressDialog();
    }

    public ObserverImp(Context context, boolean isShowPorgress, boolean isCancelable, boolean isToastWhenError) {
        this.isShowPorgress = isShowPorgress;
        this.isCancelable = isCancelable;
        this.isToastWhenError = isToastWhenError;
        this.context = context;
        initProgressDialog();
    }

    @Override
    public void onComplete() {
        // Any exception from cleanup is printed here rather than thrown back into the RxJava
        // chain.
        try {
            dismissProgressDialog();
            finishRefresh();
            finishSubmit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void finishSubmit(){
        try {
            // The no-argument Handler binds to the calling thread's Looper, so onComplete must run
            // on a thread that has one; if it does not, the constructor throws and the catch below
            // swallows it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tv_submit != null) {
                        tv_submit.setVisibility(View.VISIBLE);
                    }
                    if (bt_procicle != null) {
                        bt_procicle.setVisibility(View.INVISIBLE);
                    }
                }
            }, 1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
        dismissProgressDialog();
        finishRefresh();
        String text = "网络错误";
        if (throwable instanceof HttpException) {
            text = "网络错误";
            try {
                HttpException httpException = (HttpException) throwable;
                int errorCode = httpException.code();
                // A 401 still uses the generic message and still reaches the toast and _onFail
                // below, after the logout event is posted.
                if (errorCode == 401){
                    reLogin();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (throwable instanceof ConnectException) {
            text = "网络错误";
        } else if (throwable instanceof SocketTimeoutException) {
            text = "请求超时";
        } else {
            text = "网络错误，请稍后再试";
        }
        if (isToastWhenError)
            ToastUtil.toast(context,text);
        // -100 marks a transport-level failure, so callers can tell it apart from the server
        // status codes that onNext passes on.
        _onFail(text, -100);
    }

    @Override
    public void onNext(ResponseBean<T> value) {
        try {
            String lMessage = value.getMessage();
            // Only status 200 succeeds. For example, 403 with message "x" toasts "x" when toasts
            // are enabled and then calls _onFail("x", 403), while 401 posts the logout event
            // without a toast and then fails with 401.
            if (value.getStatus() == 200) {
                _onSuccess(value.getData());
            }else {
                if (value.getStatus() == 401) {
                    reLogin();
                }else if (value.getStatus() == 403 && isToastWhenError && !TextUtils.isEmpty(lMessage)) {
                   ToastUtil.toast(context,lMessage);
                }
                _onFail(lMessage, value.getStatus());
            }
        }catch (Exception e){
            e.printStackTrace();
            _onFail("onNext错误", value.getStatus());
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Runs on the subscribing thread, and the dialog is shown before any reply arrives.
        showProgressDialog();
    }

    private void initProgressDialog() {
        progressDialog = new LoadingDialog(context);
    }

    private void showProgressDialog() {
        if (!isShowPorgress) {
            return;
        }
        // A null context skips showing, and the isShowing check keeps a second subscription from
        // showing it twice.
        if (null != progressDialog && null != context) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (!isShowPorgress) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public abstract void _onSuccess(T response);

    public abstract void _onFail(String error, int code);

    private void finishRefresh(){

    }
    private void reLogin() {
        // Posted on the default EventBus for whichever subscriber handles ExitBean; the observer
        // goes on to call _onFail itself.
        EventBus.getDefault().post(new ExitBean("401"));
    }
}
