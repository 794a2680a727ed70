/*
 * Reads and writes login and marking settings in the app's default SharedPreferences. newInstance
 * wraps the context held by TeacherCheckApp, so TeacherCheckApp.init must have run first.
 * Per-question settings use keys built from a caller key plus a suffix and sometimes an index,
 * while the others use fixed keys. Every write goes through apply, so the value is visible in
 * memory at once and is saved to disk in the background.
 */
package com.mirovio.check.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirovio.check.checking.value.ValuesBean;

import java.util.ArrayList;

public class MySPUtils {

    /**
     * 获取sp实例
     */
    private SharedPreferences preference;

    public MySPUtils(Context context) {
        this.preference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a new wrapper on each call; the values read and written are the same shared default
     * preferences.
     */
    public static MySPUtils newInstance() {
        return new MySPUtils(TeacherCheckApp.getInstance().getContext());
    }
    /**
     * 获取用户的token
     * @return
     */
    public String getToken() {
        // Returns "" until a token is saved, and the HTTP clients send whatever this returns as
        // the Token header.
        return preference.getString("user_token", "");
    }

    /**
     * 设置用户的token
     * @param token token
     */
    public void setToken(String token) {
        preference.edit().putString("user_token", token).apply();
    }

    public String getUserId() {
        return preference.getString("userid", "");
    }

    /**
     * 设置用户的userid
     * @param userId userid
     */
    public void setUserId(String userId) {
        preference.edit().putString("userid", userId).apply();
    }
    /**
     * 获取用户的pd
     * @return
     */
    public String getPD() {
        return preference.getString("pd", "");
    }

    /**
     * 设置用户的PD
     * @param PD PD
     */
    public void setPD(String PD) {
        preference.edit().putString("pd", PD).apply();
    }

    public void setValuesList(String key, int currentIndex, ArrayList<ValuesBean> valuesList) {
        Gson gson = new Gson();
        String lJson = gson.toJson(valuesList);
        // The key joins caller key, suffix and index: key "q1" with index 3 is stored as
        // "q1&valuesList&3".
        preference.edit().putString(key + "&valuesList&" + currentIndex, lJson).apply();
    }

    public ArrayList<ValuesBean> getValuesList(String key, int currentIndex) {
        ArrayList<ValuesBean> valuesList = new ArrayList<>();
        String lJson = preference.getString(key + "&valuesList&" + currentIndex, "");
        // Nothing saved yet: the empty list, not Gson's null for empty text.
        if (lJson.isEmpty())
            return valuesList;
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so Gson builds ValuesBean objects rather than
        // maps.
        valuesList = gson.fromJson(lJson, new TypeToken<ArrayList<ValuesBean>>() {
        }.getType());
        return valuesList;
    }

    /**
     * The key argument is not part of the stored key, so one IsAutoSubmit flag is shared by every
     * caller.
     */
    public void setIsAutoSubmit(String key, boolean isAutoSubmit) {
        preference.edit().putBoolean("IsAutoSubmit", isAutoSubmit).apply();
    }

    public boolean getIsAutoSubmit(String key) {
        return preference.getBoolean("IsAutoSubmit",false);
    }

    public void setMarkType(String key, int MarkType) {
        preference.edit().putInt(key + "&MarkType", MarkType).apply();
    }

    public int getMarkType(String key) {
        // Falls back to MARKTYPE_NORMAL (1) when nothing has been stored for this key.
        return preference.getInt(key + "&MarkType", Constants.MARKTYPE_NORMAL);
    }

    public void setAddSubType(String key, int AddSubType) {
        preference.edit().putInt(key + "&AddSubType", AddSubType).apply();
    }

    public int getAddSubType(String key) {
        // Falls back to ADDSUBTYPE_ADD (1) when unset.
        return preference.getInt(key + "&AddSubType", Constants.ADDSUBTYPE_ADD);
    }

    public void setIsReverse(String key, int currentIndex, boolean isReverse) {
        preference.edit().putBoolean(key + "&isReverse&" + currentIndex, isReverse).apply();
    }
    public boolean getIsReverse(String key, int currentIndex) {
        return preference.getBoolean(key + "&isReverse&" + currentIndex, false);
    }
    public void setIsZeroFullTop(String key, int currentIndex, boolean isZeroFullTop) {
        // Values saved earlier can only be found under this exact key spelling. When unset, the
        // getter defaults to true.
        preference.edit().putBoolean(key + "&isZereFullTop&" + currentIndex, isZeroFullTop).apply();
    }
    public boolean getIsZeroFullTop(String key, int currentIndex) {
        return preference.getBoolean(key + "&isZereFullTop&" + currentIndex, true);
    }

    public void setIsShowId( boolean isShowId) {
        preference.edit().putBoolean("isShowID", isShowId).apply();
    }
    public boolean getIsShowId() {
        // Defaults to true, so the ID is shown until it is turned off.
        return preference.getBoolean("isShowID", true);
    }

    public void setIsMarkLeader(boolean isMarkLeader) {
        preference.edit().putBoolean("isMarkLeader", isMarkLeader).apply();
    }
    public boolean getIsMarkLeader() {
        return preference.getBoolean("isMarkLeader", false);
    }

    public void setIsMarkLeader2(boolean isMarkLeader) {
        preference.edit().putBoolean("isMarkLeader2", isMarkLeader).apply();
    }
    public boolean getIsMarkLeader2() {
        return preference.getBoolean("isMarkLeader2", false);
    }

    public String getAuthorization() {
        return preference.getString("authorization", "");
    }

    /**
     * 设置Authorization
     * @param authorization authorization
     */
    public void setAuthorization(String authorization) {
        preference.edit().putString("authorization", authorization).apply();
    }

    public String getHostUrl() {
        // Falls back to a built-in default host when none has been saved.
        return preference.getString("hosturl", "http://mobile-ui.example");
    }
    public void setHostUrl(String url) {
        preference.edit().putString("hosturl", url).apply();
    }
    /**
     * Resets only the token and user id to ""; pd, authorization, host URL and all marking
     * settings are kept.
     */
    public void clearAll() {
        preference.edit().putString("user_token", "").apply();
        preference.edit().putString("userid", "").apply();
    }
}
