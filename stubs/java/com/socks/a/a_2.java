/*
 * Stand-in for the obfuscated debug logger com.socks.a.a_2 that HttpManager and MainActivity call:
 * a(String) writes the text to the Android debug log.
 */
package com.socks.a;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "a_2";

    private a_2() {
    }

    public static void a(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
