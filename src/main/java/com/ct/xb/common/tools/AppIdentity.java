/*
 * Reads the app's own PackageInfo on each call. packageInfo turns any exception, such as
 * PackageManager.NameNotFoundException, into null, and both getters then return "". getAppId turns
 * the int versionCode into text; for example, 12 becomes "12".
 */
package com.ct.xb.common.tools;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 应用版本信息
 */
public class AppIdentity {

    /** versionName from the manifest, "" if unknown */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /** the build's id: versionCode from the manifest, as text; "" if unknown */
    public static String getAppId(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
