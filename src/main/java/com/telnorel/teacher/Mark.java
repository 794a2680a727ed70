/*
 * Cordova plugin that lets the web layer open native screens and hear back from them. execute
 * starts CheckingActivity for "show" or a full-size photo screen for "showImage", and "onExit"
 * stores a callback context. Through EventBus, each FinishEvent posted by BaseActivity is turned
 * into JSON and sent to that stored callback, and each CheckingNotifyBean becomes an analytics
 * event. The plugin listens from initialize until onDestroy.
 */
package com.telnorel.teacher;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.mirovio.check.bean.CheckingNotifyBean;
import com.mirovio.check.checking.CheckingActivity;
import com.mirovio.check.checking.fulltask.FullPhotoActivity;
import com.mirovio.check.checking.fulltask.FullPhotoLandActivity;
import com.mirovio.check.customerview.mark.FinishEvent;
import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mark extends CordovaPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registering here lets the main-thread subscribers below receive events from any activity
        // for as long as the plugin lives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExit(FinishEvent event) {
        // Gson turns the event into a JSON string, which is parsed into a JSONObject because
        // PluginResult takes that type; if parsing fails the result carries null.
        Gson gson = new Gson();
        String eventJson = gson.toJson(event);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(eventJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
        // Keeping the callback lets the same JavaScript callback receive every later FinishEvent,
        // not only the first.
        pluginResult.setKeepCallback(true);
        // Relies on the "onExit" action having stored a callback context before any FinishEvent
        // arrives.
        onExitCallbackContext.sendPluginResult(pluginResult);

    }


    CallbackContext onExitCallbackContext = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckingPageNotify(CheckingNotifyBean bean) {
        try {
            Log.i("== onCheckingPageNotify", bean.toString());
            // Reports the bean's event id to Umeng analytics; any exception is caught so the main
            // thread keeps running.
            MobclickAgent.onEvent(cordova.getContext(), bean.getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("show")) {
            // Starting the activity is posted to the UI thread, so execute returns before the
            // screen opens and the callback fires later from that thread.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(cordova.getActivity(), CheckingActivity.class);
                    try {
                        Log.i("Mark", args.getString(0));
                        // The first argument is passed through unchanged as the "task" string
                        // extra.
                        intent.putExtra("task", args.getString(0));
                        cordova.getActivity().startActivity(intent);

                        callbackContext.success("start activity mark success");
                    } catch (JSONException e) {
                        e.printStackTrace();

                        callbackContext.error(e.getMessage());
                    }


                }
            });
        } else if (action.equals("onExit")) {
            // Only the latest context is kept; a second onExit call replaces the first.
            onExitCallbackContext = callbackContext;

        } else if (action.equals("showImage")) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject imageObj = args.getJSONObject(0);
                        // landscape defaults to false when missing, which picks FullPhotoActivity;
                        // url is required and a missing one ends in the error callback, while
                        // title is optional.
                        Intent intent = new Intent(cordova.getActivity(), imageObj.optBoolean("landscape") ? FullPhotoLandActivity.class : FullPhotoActivity.class);
                        Log.i("showImage", args.getString(0));
                        intent.putExtra("url", imageObj.getString("url"));
                        intent.putExtra("title", imageObj.optString("title"));
                        cordova.getActivity().startActivity(intent);

                        callbackContext.success("showImage success");
                    } catch (JSONException e) {
                        e.printStackTrace();

                        callbackContext.error(e.getMessage());
                    }


                }
            });
        }

        // Returns true for every action, including names that match no branch, which then get no
        // callback.
        return true;
    }
}
