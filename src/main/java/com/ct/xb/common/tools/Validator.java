/*
 * Static checks of user input against fixed regular expressions; each check returns false for null
 * and needs the whole text to match, so extra leading or trailing characters fail.
 */
package com.ct.xb.common.tools;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Validator {

    private static final Pattern PHONE = Pattern.compile("^\\d{11}$");
    /**
     * Example: 1 followed by 3 and nine more digits passes, while 12 followed by nine digits fails
     * on the second digit.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");

    /** 11 位数字 */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    /** 手机号段: 1, then 3-9, then 9 digits */
    public static boolean isMobileNumber(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }

    /** 6 到 16 位, no blanks */
    public static boolean isPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }
}
