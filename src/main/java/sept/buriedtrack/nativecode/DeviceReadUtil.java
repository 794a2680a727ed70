/*
 * Collects device and app facts and turns them into JSON strings, either to return to JavaScript
 * or to store as analytics events. getParams builds a device-information object and returns it.
 * getStartEvent and getStayEvent build launch and active-time events from the same facts plus an
 * event type, a timestamp and user data from SPUtil, and write them through DBOperation.setEvent.
 * The private getters read screen metrics, build fields, package info, locale, a hash-based device
 * ID and a channel from manifest meta-data. Most of them catch failures and fall back to an empty
 * or default string, so one unreadable value does not stop the JSON from being built.
 */
package sept.buriedtrack.nativecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceReadUtil {

    /**
     * All values are strings, so numbers such as the screen width appear in the JSON as text, for
     * example "1080". Keys are copied in HashMap iteration order, so the key order in the output
     * is not the order written here.
     */
    public static String getParams(Context context) {
        //只是做这些示例，需要的字段可以自己加上。
        Map<String, String> map = new HashMap<>();
        //屏幕宽度
        map.put("$deviceScreenWidth", getSystemDisplayWidth(context));
        //屏幕高度
        map.put("$deviceScreenHeight", getSystemDisplayHeight(context));
        //设备名称 品牌:型号
        map.put("$deviceName", getDeviceBrand() + ":" + getSystemModel());
        //APP 版本号
        map.put("$appVersion", getAppVersionName(context));
        //构建号
        map.put("$buildNumber", "");
        //系统名称
        map.put("$systemName", "Android");
        //系统版本号
        map.put("$systemVersion", getSystemVersion());
        //唯一标识符
        map.put("$uuid", getUUID(context));
        // 系统语言
        map.put("$deviceLanguage", getSystemLanguage());
        // 渠道来源
        map.put("download_channel", getChannelName(context));
        JSONObject object = new JSONObject(map);
        return object.toString();
    }

    /**
     * 加载app
     */
    public static void getStartEvent(Context context) {
        //只是做这些示例，需要的字段可以自己加上。
        Map<String, String> map = new HashMap<>();
        //屏幕宽度
        map.put("$deviceScreenWidth", getSystemDisplayWidth(context));
        //屏幕高度
        map.put("$deviceScreenHeight", getSystemDisplayHeight(context));
        //事件类型
        map.put("$event_type", "app_launch");
        //事件描述
        map.put("$info", "APP启动");
        //事件发生时间
        map.put("$time", System.currentTimeMillis() + "");
        //设备名称 品牌:型号
        map.put("$model", getDeviceBrand() + ":" + getSystemModel());
        //APP 版本号
        map.put("$app_version", getAppVersionName(context));
        //应用标识
        map.put("token", "db_exampleorg_Android");
        //SDK版本号
        map.put("$lib_version", "1.2.0");
        //构建号
        map.put("$buildNumber", "");
        //系统名称
        map.put("$system_name", "Android");
        //系统版本号
        map.put("$system_version", getSystemVersion());
        //唯一标识符
        map.put("$distinct_id", getUUID(context));
        // 系统语言
        map.put("$language", getSystemLanguage());
        // 渠道来源
        map.put("download_channel", getChannelName(context));
        // 用户信息
        map.put("$user", SPUtil.getUser());
        // The launch event carries $time as epoch milliseconds in text and $user from
        // SPUtil.getUser. The whole map is then turned into one JSON string.
        JSONObject object = new JSONObject(map);
        // 存入数据库
        DBOperation.getInstance(context);
        // The event goes through the same DBOperation.setEvent call that the plugin's writeData
        // action uses.
        DBOperation.setEvent(object.toString());
    }

    /**
     * 活跃时长
     */
    public static void getStayEvent(Context context, Long timer) {
        //只是做这些示例，需要的字段可以自己加上。
        Map<String, String> map = new HashMap<>();
        // The raw duration goes to SPUtil.setUserTime before any field is built. TimerUtil passes
        // the difference of two System.currentTimeMillis readings, so timer is in milliseconds;
        // for example 30000 is stored under $path as "30000".
        SPUtil.setUserTime(timer);
        //活跃时长
        map.put("$path", timer + "");
        // 描述
        map.put("$info", "APP活跃时间");
        //屏幕宽度
        map.put("$deviceScreenWidth", getSystemDisplayWidth(context));
        //屏幕高度
        map.put("$deviceScreenHeight", getSystemDisplayHeight(context));
        //事件类型
        map.put("$event_type", "active_time");
        //事件发生时间
        map.put("$time", System.currentTimeMillis() + "");
        //设备名称 品牌:型号
        map.put("$model", getDeviceBrand() + ":" + getSystemModel());
        //APP 版本号
        map.put("$app_version", getAppVersionName(context));
        //应用标识
        map.put("token", "db_exampleorg_Android");
        //SDK版本号
        map.put("$lib_version", "1.2.0");
        //构建号
        map.put("$buildNumber", "");
        //系统名称
        map.put("$system_name", "Android");
        //系统版本号
        map.put("$system_version", getSystemVersion());
        //唯一标识符
        map.put("$distinct_id", getUUID(context));
        // 系统语言
        map.put("$language", getSystemLanguage());
        // 渠道来源
        map.put("download_channel", getChannelName(context));
        // 用户信息
        SPUtil.getInstance(context);
        map.put("$user", SPUtil.getUser());
        JSONObject object = new JSONObject(map);
        // 原始数据调试使用
        Log.e("DB","getParams : " + object.toString());
        // 存入数据库
        DBOperation.getInstance(context);
        // Like the launch event, the active-time event goes through DBOperation.setEvent.
        DBOperation.setEvent(object.toString());
    }

    /**
     * 获得系统屏幕的宽
     *
     * @return
     */
    private static String getSystemDisplayWidth(Context context) {
        // Pixel width from the current display metrics, as text. It follows the current
        // orientation, so width and height swap when the device rotates.
        return "" + context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获得系统屏幕的高
     *
     * @return
     */
    private static String getSystemDisplayHeight(Context context) {
        return "" + context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取手机品牌
     *
     * @return
     */
    private static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机型号
     *
     * @return
     */
    private static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 获取APP软件的版本号
     * 获取软件的版本号
     *
     * @param context
     * @return
     */
    private static String getAppVersionCode(Context context) {
        // versionCode is the integer build number from the package info, as text. It stays "" if
        // the package lookup fails.
        String versionCode = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取APP版本号（正式版）
     *
     * @param context
     * @return
     */
    private static String getAppVersionName(Context context) {
        // Returns "" both when the lookup fails and when the manifest has no version name, so this
        // method never returns null.
        String versionName = "";
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获得手机版本
     *
     * @return
     */
    private static String getSystemVersion() {
        // 获得手机版本，未知版本返回 SDK 版本号
        int v = Build.VERSION.SDK_INT;
        // The SDK level is switched on as a string. Levels 19 to 29 map to a release name, so 28
        // gives "Android 9.0", while any other level, such as 30, is returned as the bare number
        // "30".
        String systemVersion = "" + v;
        switch (systemVersion) {
            case "19":
                systemVersion = "Android 4.4";
                break;
            case "20":
                systemVersion = "Android 4.4W";
                break;
            case "21":
                systemVersion = "Android 5.0";
                break;
            case "22":
                systemVersion = "Android 5.1";
                break;
            case "23":
                systemVersion = "Android 6.0";
                break;
            case "24":
                systemVersion = "Android 7.0";
                break;
            case "25":
                systemVersion = "Android 7.1";
                break;
            case "26":
                systemVersion = "Android 8.0";
                break;
            case "27":
                systemVersion = "Android 8.1";
                break;
            case "28":
                systemVersion = "Android 9.0";
                break;
            case "29":
                systemVersion = "Android 10.0";
                break;
        }
        return systemVersion;
    }

    /**
     * 唯一标识符
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private static String getUUID(Context context) {
        // Any other failure ends in the empty string.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null ID into the text "null", so hashCode never hits a
            // null and a missing ID still hashes to a fixed value. IDs the app may not read (no
            // READ_PHONE_STATE grant, or any ordinary app from Android 10) count as missing.
            String tmDevice = "null";
            String tmSerial = "null";
            try {
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
            } catch (SecurityException e) {
                // Kept as "null" above.
            }
            // ANDROID_ID from Settings.Secure needs no permission. The "" + here likewise turns a
            // null into the text "null".
            String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The high half is the sign-extended ANDROID_ID hash. The low half holds the device-ID
            // hash in its upper 32 bits and the SIM-serial hash in its lower 32. E.g. an ANDROID_ID
            // hash of 5 gives a high half of 0x0000000000000005.
            long a = androidId.hashCode();
            long b = (long) tmDevice.hashCode() << 32 | (tmSerial.hashCode() & 0xffffffffL);
            // The result is deterministic: the same three inputs always give the same UUID text.
            // The ID therefore stays stable across launches as long as those inputs do not change.
            UUID deviceUuid = new UUID(a, b);
            String uniqueId = deviceUuid.toString();
            return uniqueId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取系统语言
     *
     * @return
     */
    private static String getSystemLanguage() {
        Locale locale;
        // From API 24 the user's first preferred locale is used; earlier versions have only the
        // single default locale. getLanguage gives the language code alone, for example "zh"
        // whatever the region.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * 渠道信息
     *
     * @param context
     * @return
     */
    public static String getChannelName(Context context) {
        // Reads the channel string from the application's meta-data. A missing bundle, a missing
        // key, a non-string value or any lookup error ends in the fixed fallback channel name, so
        // this method never returns empty or null.
        String channelName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(channelName)) {
            return "DEFULT_CHANNEL";
        }
        return channelName;
    }

}
