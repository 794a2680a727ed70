/*
 * Declares the server endpoints as a Retrofit interface that RetrofitHelp.createAPI turns into a
 * client whose calls return RxJava Observables. Every endpoint except toGetEntirePaper returns a
 * ResponseBean envelope for ObserverImp to unwrap by status, message and data; toGetEntirePaper
 * returns the raw ResponseBody.
 */
package com.mirovio.check.net;

import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.CheckingListBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.ReloadImgBean;
import com.mirovio.check.bean.ResponseBean;
import com.mirovio.check.bean.RqYichangBean;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.bean.loginBean;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

public interface RequestService {

    /**
     * Sent form-encoded, so the two values travel as usercode and password fields in the body, not
     * in the URL.
     */
    @FormUrlEncoded
    @POST("/login")
    Observable<ResponseBean<loginBean>> login(@Field("usercode") String usercode, @Field("password") String password);

    /**
     * This and toCheckingList0 both hit GET /mark with the caller's query map. They differ only in
     * how Gson parses data, as a list of CheckingBean or as one CheckingListBean, so the caller
     * must choose the one that matches the reply's shape.
     */
    @GET("/mark")
    Observable<ResponseBean<List<CheckingBean>>> toCheckingList1(@QueryMap Map<String, String> options);

    @GET("/mark")
    Observable<ResponseBean<CheckingListBean>> toCheckingList0(@QueryMap Map<String, String> options);

    @GET("/mark/regionImgUrl")
    Observable<ResponseBean<ReloadImgBean>> toRegionImgUrl(@QueryMap Map<String, String> options);

    /**
     * The caller builds every multipart part, including names and content types; Retrofit sends
     * them in list order.
     */
    @Multipart
    @POST("/mark")
    Observable<ResponseBean<Object>> toSubmit(@Part List<MultipartBody.Part> parts);

    @GET("/mark/preference")
    Observable<ResponseBean<PreferenceBean>> toGetPreference(@QueryMap Map<String, String> options);

    @GET("/mark/entirePaper")
    @Streaming
    Observable<ResponseBody> toGetEntirePaper(@QueryMap Map<String, String> options);

    @GET("/mark/answerurl")
    Observable<ResponseBean<List<String>>> toGetAnswerurl(@QueryMap Map<String, String> options);

    @GET("/mark/tasks")
    Observable<ResponseBean<List<TaskListBean>>> toTasksList(@Query("yjType") String yjType);

    /**
     * Every argument is sent as its own form field, named by its annotation.
     */
    @FormUrlEncoded
    @POST("/mark/exception")
    Observable<ResponseBean<Object>> toPutexception(@Field("ru") String ru, @Field("examGuid") String examGuid, @Field("km") String km, @Field("th") String th, @Field("regionGuid") String regionGuid, @Field("teacherGuid") String teacherGuid, @Field("yjType") String yjType,@Field("errType") String errType);

    /**
     * The request object is serialized to JSON by the Gson converter that RetrofitHelp registers.
     */
    @POST("/api/JoinInfo/InfoLive")
    Observable<ResponseBean<Object>> InfoLive(@Body RqYichangBean options);
}
