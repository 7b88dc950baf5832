/*
 * Static string helpers: lenient int parsing with sentinel results, and an ASCII-only check based
 * on UTF-8 byte length.
 */
package com.welvidor.imichat.util;

import java.io.UnsupportedEncodingException;

public class StringUtils
{
    
    private StringUtils()
    {
    }
    
    /**
     * 字符串转换为int型
     * 
     * @param str
     * @return 如果字符串为无效字符串（null,""）,返回-1
     */
    public static int str2Int(String str)
    {
        int result = -1;
        if (str != null && str.length() != 0)
        {
            // Unparseable text such as "12a" yields 0, and null or empty yields -1, so a parsed
            // "0" or "-1" is indistinguishable from these.
            result = 0;
            try
            {
                result = Integer.parseInt(str);
            }
            catch (NumberFormatException exp)
            {
                exp.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * 判断字符串的UTF-8编码字节数是否与字符数相同
     * 
     * @param str 字符串
     * @return true:每个字符都只占一个字节 false:字符串为null或含有多字节字符
     */
    public static boolean isPureUtf8String(String str)
    {
        if (str == null)
        {
            return false;
        }
        byte[] array = null;
        try
        {
            array = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // UTF-8 uses one byte only for U+0000 to U+007F, so equal lengths mean all-ASCII; "é"
        // gives 2 bytes. Empty input returns true.
        if (array != null && array.length == str.length())
        {
            return true;
        }
        return false;
    }
}
