package com.brivoto.dt.core.utils;

/**
 * 字符串工具。
 */
public class StringUtil {

    /**
     * True for null or "", while a blank string such as " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The exact negation of isEmpty, so " " counts as not empty.
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe: two nulls are equal, a null and a text are not.
     */
    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
