/*
 * Thin wrappers over android.util.Log: the one-argument methods write under the fixed tag xiaobai,
 * the two-argument ones under the given tag, at debug level for log, d and debug and info level
 * for i and info.
 */
package com.ct.xb.common.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "xiaobai";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
