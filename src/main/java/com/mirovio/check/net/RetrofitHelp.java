/*
 * Builds the Retrofit instance lazily, once per singleton, and uses it to turn interfaces such as
 * RequestService into RxJava clients. The private constructor assembles an OkHttp client wrapped
 * by RetrofitUrlManager. That client adds Token and Version headers to each request, logs request
 * lines, sets timeouts and applies SSLSocketClient's TLS settings. The constructor then binds the
 * client to Constants.Url with Gson conversion. createAPI goes through getInstance, and
 * clearRetrofitHelp drops the singleton so that the next createAPI rebuilds everything.
 */
package com.mirovio.check.net;

import android.util.Log;

import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelp {

    private static RetrofitHelp mRetrofitHelp;
    /**
     * Static, but assigned only by the constructor, so it is replaced only when a new singleton is
     * built.
     */
    private static Retrofit retrofit;

    private RetrofitHelp() {
        HttpLoggingInterceptor httpLogger = new HttpLoggingInterceptor(new HttpLogger());
        // Headers and bodies carry the token and the password, so only request lines are logged
        httpLogger.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = RetrofitUrlManager.getInstance().with(new OkHttpClient.Builder())
                .addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // The token is read from preferences on every request, so a token saved after
                // login applies without rebuilding the client.
                builder.addHeader("Token", MySPUtils.newInstance().getToken());
                builder.addHeader("Version", Constants.version);
                return chain.proceed(builder.build());
            }
        }).addNetworkInterceptor(httpLogger)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
        // Constants.Url is read only here, so a changed URL takes effect only after
        // clearRetrofitHelp followed by another createAPI.
        retrofit = new Retrofit.Builder()
                .baseUrl(Constants.Url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static <T> T createAPI(Class<T> clazz) {
        return getInstance().retrofit2Create(clazz);
    }

    private static RetrofitHelp getInstance() {
        if (mRetrofitHelp == null) {
            mRetrofitHelp = new RetrofitHelp();
        }
        return mRetrofitHelp;
    }

    /**
     * API objects created before the reset keep the old Retrofit instance; only later createAPI
     * calls get the rebuilt one.
     */
    public static void clearRetrofitHelp() {
        if (mRetrofitHelp != null) {
            mRetrofitHelp = null;
        }
    }

    /**
     * An inner class that sends each log line to Logcat under the HttpLogInfo tag.
     */
    public class HttpLogger implements HttpLoggingInterceptor.Logger {

        @Override
        public void log(String message) {
            Log.i("HttpLogInfo", message);
        }
    }

    public <T> T retrofit2Create(Class<T> clazz) {
        return retrofit.create(clazz);
    }
}
