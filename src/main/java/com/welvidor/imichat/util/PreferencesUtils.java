/*
 * Stores and reads user settings in one private SharedPreferences file named by PREFERENCES_NAME.
 * The named getters and setters wrap generic String, int and boolean helpers, each of which opens
 * the same file again on every call. Every write goes through an Editor and commit(), so the value
 * is on disk when the call returns. Keys share one namespace across all value types.
 */
package com.welvidor.imichat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    /**
     * All helpers use this one file, so clear() wipes user name, token, device values and any
     * flags together.
     */
    private static final String PREFERENCES_NAME = "imichat";
    private static final String KEY_USER_NAME = "_userName";
    private static final String KEY_TOKEN = "_token";

    private static final String KEY_IMSI = "_imsi";
    private static final String KEY_IMEI = "_imei";
    private static final String KEY_PHONE = "_phone";
    private static final String KEY_IMI_VERSION = "_imiVersion";

    public static String getUserName(Context context) {
        return getValue(context, KEY_USER_NAME);
    }

    public static void setUserName(Context context, String nickName) {
        setValue(context, KEY_USER_NAME, nickName);
    }

    public static String getToken(Context context) {
        return getValue(context, KEY_TOKEN);
    }

    public static void setToken(Context context, String token) {
        setValue(context, KEY_TOKEN, token);
    }

    public static String getImsi(Context context) {
        return getValue(context, KEY_IMSI);
    }

    public static void setImsi(Context context, String imsi) {
        setValue(context, KEY_IMSI, imsi);
    }

    public static String getImei(Context context) {
        return getValue(context, KEY_IMEI);
    }

    public static void setImei(Context context, String imei) {
        setValue(context, KEY_IMEI, imei);
    }

    public static String getPhone(Context context) {
        return getValue(context, KEY_PHONE);
    }

    public static void setPhone(Context context, String phoneNumber) {
        setValue(context, KEY_PHONE, phoneNumber);
    }

    /**
     * Returns -1 when no version code has ever been stored, because it goes through the
     * two-argument getIntValue.
     */
    public static int getImiVersionCode(Context context) {
        return getIntValue(context, KEY_IMI_VERSION);
    }

    public static void setImiVersionCode(Context context, int code) {
        setValue(context, KEY_IMI_VERSION, code);
    }

    /**
     * Returns null when the key is absent. A key holding a non-String value makes getString throw
     * ClassCastException, so keys must not be reused across types.
     */
    public static String getValue(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public static int getIntValue(Context context, String key) {
        return getIntValue(context, key, -1);
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    /**
     * commit() writes synchronously, so this blocks the calling thread on disk I/O. Passing a null
     * value makes the editor remove the key, after which getValue returns null.
     */
    public static void setValue(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void setValue(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Removes every key in the file in one commit, including boolean flags set through
     * setIsRecommend.
     */
    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * The key is chosen by the caller and defaults to false when absent; it lives in the same file
     * as the string and int keys, so it must not collide with them.
     */
    public static boolean getIsRecommend(Context context,String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    public static void setIsRecommend(Context context,String key,boolean isrecommned) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, isrecommned);
        editor.commit();
    }
}
