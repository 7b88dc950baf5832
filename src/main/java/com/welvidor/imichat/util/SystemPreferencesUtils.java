package com.welvidor.imichat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Title: SystemPreferencesUtils.java
 * @Package com.welvidor.imichat.util
 * @Description:系统相关参数配置
 *
 */
public class SystemPreferencesUtils
{

    private static final String PREFERENCES_NAME = "imichat";
    
    public static final int ENABLE = 1;
    public static final int DISABLE = 0;
    
    /**
     * 画质模式
     **/
    public static final String VEDIO_MODE = "vedio_mode";
    
    /**
     * 手机搜索设置
     */
    public static final String SEARCH = "search";

    /**
     * 提示音
     */
    public static final String PROMPT_TONE = "prompt_tone";
    
    /**
     * 是否将短信整合至聊天信息
     */
    public static final String INTEGRATE_SMS = "integrate_sms";
    
    /**
     * 是否接收离线用户短信（非本机短信）
     */
    public static final String OFF_LINE_SMS = "off_line_sms";
    
    /**
     * 设置画质
     * 
     * @param context 上下文对象
     * @param nVedioMode 画质
     */
    public static void setVedioMode(Context context, int nVedioMode)
    {
        setValue(context, VEDIO_MODE, nVedioMode);
    }
    
    /**
     * 获取画质
     * 
     * @param context 上下文对象
     * @param callType 通话方式
     *            
     */
    public static int getVedioMode(Context context, int callType)
    {
        int nVideoMode = getIntValue(context, VEDIO_MODE, 2);
        if (callType == 0 && nVideoMode == 2)
        {
            boolean isHighSpeedConnection = SystemUtils.isHighSpeedConnection(context);
            if (isHighSpeedConnection)
                nVideoMode = 4;
        }
        return nVideoMode;
    }
    
    /**
     * 设置搜索设置
     * 
     * @param context 上下文对象
     * @param nSearchSet 搜索设置
     */
    public static void setSearchSet(Context context, int nSearchSet)
    {
        setValue(context, SEARCH, nSearchSet);
    }
    
    /**
     * 获取搜索设置
     * 
     * @param context 上下文对象
     */
    public static int getSearchSet(Context context)
    {
        return getIntValue(context, SEARCH, 0);
    }
    
    /**
     * 设置提示音
     * 
     * @param context
     * @param promtpTone 0：关 1：开
     */
    public static void setPromptTone(Context context, int promtpTone)
    {
        setValue(context, PROMPT_TONE, promtpTone);
    }
    
    /**
     * 获取提示音状态
     * 
     * @param context 上下文对象
     * @return 0：关 1：开
     */
    public static int getPromptTone(Context context)
    {
        return getIntValue(context, PROMPT_TONE, ENABLE);
    }
    
    /**
     * 设置是否将短信整合至聊天信息
     * 
     * @param integrateSms
     */
    public static void setIntegrateSms(Context context, int integrateSms)
    {
        setValue(context, INTEGRATE_SMS, integrateSms);
    }
    
    /**
     * 获取是否将短信整合至聊天信息
     * 
     * @return 0.关 1.开
     */
    public static int getIntegrateSms(Context context)
    {
        return getIntValue(context, INTEGRATE_SMS, DISABLE);
    }
    
    /**
     * 设置是否接收离线用户短信（非本机短信）
     * 
     * @param offLineSms
     */
    public static void setOffLineSms(Context context, int offLineSms)
    {
        setValue(context, OFF_LINE_SMS, offLineSms);
    }
    
    /**
     * 获取是否接收本机离线用户短信设置
     */
    public static int getOffLineSms(Context context)
    {
        return getIntValue(context, OFF_LINE_SMS, DISABLE);
    }
    
    /**
     * 读取整型配置值
     * 
     * @param context 上下文对象
     * @param name 键
     * @param defvalue 默认值
     */
    private static int getIntValue(Context context, String name, int defvalue)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(name, defvalue);
    }
    
    /**
     * 保存SharedPreferences
     * 
     * @param context Activity context
     * @param key the Key to be stored
     * @param value the String value to be stored
     */

    public static void setValue(Context context, String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    public static void removeValue(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 保存SharedPreferences
     * 
     * @param context Activity context
     * @param key the Key to be stored
     * @param value the int value to be stored
     */

    private static void setValue(Context context, String key, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void clear(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
