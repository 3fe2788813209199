/*
 * Shows a short toast from a string resource or plain text, doing nothing when the context is
 * null.
 */
package com.ct.xb.common.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, int resId) {
        if (context != null) {
            // The resource id is resolved to text through the same context.
            Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

}
