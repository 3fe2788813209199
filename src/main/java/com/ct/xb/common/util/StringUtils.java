/*
 * Null-tolerant string helpers; toInt trims before parsing, so " 42 " gives 42, while "4.2", a
 * value beyond int range or null give 0.
 */
package com.ct.xb.common.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 0 for null or text that is not a number.
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
