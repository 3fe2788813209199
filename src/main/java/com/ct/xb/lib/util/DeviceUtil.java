/*
 * Decides from the running SDK level alone and returns true on API 19 and above.
 */
package com.ct.xb.lib.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {

    /**
     * 是否支持沉浸式状态栏 (Android 4.4 and later).
     */
    public static boolean isImmersive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
