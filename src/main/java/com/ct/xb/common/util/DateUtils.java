/*
 * Parses date text with a pattern given on each call; any failure, such as a bad pattern, null
 * text or text that does not fit, gives null.
 */
package com.ct.xb.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * null if the text does not match the pattern.
     */
    public static Date parseDate(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
