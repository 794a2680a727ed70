/*
 * A process-wide holder, created on the first getInstance call, for the application context and a
 * shared OkHttp client. init must be called once at startup. It stores the application context
 * that MySPUtils.newInstance depends on. It then builds a client that adds Token and Version
 * headers to each request, with the same timeouts and TLS settings as RetrofitHelp, and hands that
 * client to Fresco as its image-loading network stack. Last, it sets a framework flag by
 * reflection. Until init runs, getContext and getOkHttpClient return null.
 */
package com.mirovio.check.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.mirovio.check.net.SSLSocketClient;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TeacherCheckApp {
    private OkHttpClient okHttpClient;
    private Context context;
    private static TeacherCheckApp instance;
    /**
     * The lock object for the double-checked creation in getInstance.
     */
    private static final byte[] SYNC = new byte[1];
    public static TeacherCheckApp getInstance() {
        if (instance == null) {
            synchronized (SYNC) {
                if (instance == null) {
                    instance = new TeacherCheckApp();
                }
            }
        }
        return instance;
    }
    public Context getContext() {
        return context;
    }
    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
    public void init(Context context) {
        // Keeping the application context stops the singleton from holding on to an Activity that
        // is passed in.
        this.context = context.getApplicationContext();
        okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // The token is read per request, so image loads pick up a new login token without
                // a new client.
                builder.addHeader("Token", MySPUtils.newInstance().getToken());
                builder.addHeader("Version", Constants.version);
                return chain.proceed(builder.build());
            }
        }).readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
        // Fresco downloads through the same client and so sends the same headers. RGB_565 bitmaps
        // use two bytes per pixel instead of four, and downsampling lets images be decoded
        // smaller.
        Fresco.initialize(context, OkHttpImagePipelineConfigFactory
                .newBuilder(context, okHttpClient)
                .setDownsampleEnabled(true)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        closeAndroidPDialog();
    }
    /**
     * Each reflective step has its own try, so a failed lookup in the first does not skip the
     * second. Failures are only printed, and init finishes either way.
     */
    private void closeAndroidPDialog() {
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread =
                    clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver and returns
            // this process's ActivityThread.
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown =
                    clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true); // 免于弹窗提示
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
