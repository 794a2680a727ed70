package sept.buriedtrack.nativecode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored values of the tracking plug-in: last time, user info and the last active span.
 * DeviceReadUtil reads the user and saves the span before any getInstance on the launch and stay
 * paths, so those work (as empty / kept until getInstance) without an instance.
 */
public class SPUtil {

    private static final String SP_NAME = "buriedtrack";

    private static SharedPreferences preference;

    /**
     * 活跃时长，getInstance 之前保存的值先留在这里
     */
    private static Long pendingUserTime;

    /**
     * 获取sp实例
     *
     * @param context
     */
    public static synchronized void getInstance(Context context) {
        if (preference == null) {
            preference = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            if (pendingUserTime != null) {
                setUserTime(pendingUserTime);
                pendingUserTime = null;
            }
        }
    }

    /**
     * 存储最后时间
     */
    public static void setTime(String time) {
        preference.edit().putString("time", time).apply();
    }

    /**
     * 获取最后时间
     */
    public static String getTime() {
        return preference.getString("time", "");
    }

    /**
     * 存储登陆信息
     */
    public static void setUser(String user) {
        preference.edit().putString("user", user).apply();
    }

    /**
     * 获取登陆信息，未初始化时为空
     */
    public static String getUser() {
        if (preference == null) {
            return "";
        }
        return preference.getString("user", "");
    }

    /**
     * 存储活跃时长（毫秒）
     */
    public static synchronized void setUserTime(Long time) {
        if (preference == null) {
            pendingUserTime = time;
            return;
        }
        preference.edit().putLong("user_time", time).apply();
    }
}
