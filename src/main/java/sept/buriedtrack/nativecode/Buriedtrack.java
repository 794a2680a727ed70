/*
 * Cordova plugin that lets JavaScript store and read analytics events, a last-time value, login
 * info and device information. When the plugin starts, pluginInitialize attaches the lifecycle
 * timing in TimerUtil to the host application and then asks for the phone-state permission. Each
 * JavaScript call goes through execute, which matches the action name and passes the first
 * argument string to one helper. Every helper does nothing unless that string is non-null and
 * non-empty, and the readers send their string back through callbackContext.success. Event helpers
 * go through DBOperation, and time and user helpers go through SPUtil, each after calling
 * getInstance with the activity.
 */
package sept.buriedtrack.nativecode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Buriedtrack extends CordovaPlugin {

    @Override
    protected void pluginInitialize() {
        // TimerUtil.init runs before the permission request. init registers its lifecycle
        // callbacks only once per process, so initialising the plugin again does not add a second
        // set.
        super.pluginInitialize();
        // 初始化时间统计
        TimerUtil.init(cordova.getActivity().getApplication());
        checkPermission();
    }

    /**
     * 获取动态权限
     * READ_PHONE_STATE
     */
    private void checkPermission() {
        // Runtime permissions exist only from API 23. On older versions the install-time grant
        // applies and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> premissList = new ArrayList<>();
            // Only a permission that is not yet granted goes into the list, so a device that
            // already granted it makes no request at all.
            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                premissList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (premissList.size() != 0) {
                // The dialog is shown asynchronously and this method returns before the user
                // answers. A getUUID call made meanwhile may still lack the permission and use its
                // fallback value.
                ActivityCompat.requestPermissions(cordova.getActivity(), premissList.toArray(new String[]{}), 100);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        // Each recognised action returns true after dispatching. args.getString(0) throws
        // JSONException when the array is empty, and that exception propagates to Cordova.
        if (action.equals("writeData")) {
            setData(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("readData")) {
            getDatas(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("deleteData")) {
            clearAll(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("writeTime")) {
            setTime(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("readTime")) {
            getTime(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("getInformation")) {
            getInformation(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("writeUserInfo")) {
            setUserInfo(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("readUserInfo")) {
            getUserInfo(args.getString(0), callbackContext);
            return true;
        }


        // Cordova reports an unknown action name, for which false is returned, to JavaScript as an
        // invalid action.
        return false;
    }

    /**
     * 保存事件
     *
     * @param params
     * @param callbackContext
     */
    private void setData(String params, CallbackContext callbackContext) {
        // params is the event payload itself and is handed to DBOperation.setEvent unchanged.
        if (params != null && params.length() > 0) {
            // 将数据存储到数据库中
            DBOperation.getInstance(cordova.getActivity());
            DBOperation.setEvent(params);
        }
    }

    /**
     * 获取事件
     *
     * @param params
     * @param callbackContext
     */
    private void getDatas(String params, CallbackContext callbackContext) {
        // Here params only acts as a non-empty flag. Its content is not used, and the reply is
        // whatever DBOperation.queryEvent returns.
        if (params != null && params.length() > 0) {
            DBOperation.getInstance(cordova.getActivity());
            String data = DBOperation.queryEvent();
            // 数据回调
            callbackContext.success(data);

        }
    }

    /**
     * 清空事件
     *
     * @param params
     * @param callbackContext
     */
    private void clearAll(String params, CallbackContext callbackContext) {
        // params is only checked for being non-empty and is not passed on to deleteEvent.
        if (params != null && params.length() > 0) {
            DBOperation.getInstance(cordova.getActivity());
            DBOperation.deleteEvent();
        }
    }

    /**
     * 存储最后时间
     *
     * @param params
     * @param callbackContext
     */
    private void setTime(String params, CallbackContext callbackContext) {
        // params is the value to store and goes to SPUtil.setTime as given.
        if (params != null && params.length() > 0) {
            SPUtil.getInstance(cordova.getActivity());
            SPUtil.setTime(params);
        }
    }

    /**
     * 获取最后时间
     *
     * @param params
     * @param callbackContext
     */
    private void getTime(String params, CallbackContext callbackContext) {
        // params is only a non-empty flag. The reply is the string from SPUtil.getTime.
        if (params != null && params.length() > 0) {
            SPUtil.getInstance(cordova.getActivity());
            String arg = SPUtil.getTime();
            // 数据回调
            callbackContext.success(arg);
        }
    }

    /**
     * 存储登陆信息
     *
     * @param params
     * @param callbackContext
     */
    private void setUserInfo(String params, CallbackContext callbackContext) {
        // params is the login info itself and is stored through SPUtil.setUser as given.
        if (params != null && params.length() > 0) {
            SPUtil.getInstance(cordova.getActivity());
            SPUtil.setUser(params);
        }
    }

    /**
     * 获取登陆信息
     *
     * @param params
     * @param callbackContext
     */
    private void getUserInfo(String params, CallbackContext callbackContext) {
        // params is only a non-empty flag. The reply is the string from SPUtil.getUser.
        if (params != null && params.length() > 0) {
            SPUtil.getInstance(cordova.getActivity());
            String arg = SPUtil.getUser();
            // 数据回调
            callbackContext.success(arg);
        }
    }

    /**
     * 获取设备信息
     *
     * @param params
     * @param callbackContext
     */
    private void getInformation(String params, CallbackContext callbackContext) {
        // The argument is only checked for being non-empty. The reply is the JSON string built by
        // DeviceReadUtil.getParams.
        if (params != null && params.length() > 0) {

            String arg = DeviceReadUtil.getParams(cordova.getActivity());

            // 数据回调
            callbackContext.success(arg);
        }
    }


}
