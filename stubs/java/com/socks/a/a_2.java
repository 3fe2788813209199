package com.socks.a;

import android.util.Log;

/**
 * Stand-in for the obfuscated log helper of a third-party logging library (com.socks): only the
 * call the app makes, writing to the Android log.
 */
public class a_2 {

    public static void a(String msg) {
        Log.d("log", msg);
    }
}
