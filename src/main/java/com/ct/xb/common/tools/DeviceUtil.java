/*
 * Returns the device model name with each '&' replaced by '_'.
 */
package com.ct.xb.common.tools;

import android.os.Build;

public class DeviceUtil {

    public static int value = 1;

    public static String getDeviceModel(){
        return Build.MODEL.replace("&","_");

    }
}
