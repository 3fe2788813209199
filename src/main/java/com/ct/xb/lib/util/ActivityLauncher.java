/*
 * Static helpers that build an Intent, either for an activity class or for a class name, and then
 * start it for a result or start it and finish the caller. Every start path applies the shared
 * transition when transitionEnabled is true and both animation ids are non-zero. These settings
 * are static, so they apply across the whole process. The plain startActivity overloads still
 * start for a result, using request code 1000.
 */
package com.ct.xb.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityLauncher {

    public static boolean transitionEnabled = false;

    public static int exitAnim = 0;

    public static int enterAnim = 0;

    public static void startActivity(Activity context, Class<?> clazz) {
        startActivityForResult(context, clazz, null, null, 1000);
    }

    public static void startActivity(Activity context, Class<?> clazz, Bundle bundle) {
        startActivityForResult(context, clazz, null, bundle, 1000);
    }

    public static void startActivityForResult(Activity context, Class<?> clazz, int requestCode) {
        startActivityForResult(context, clazz, null, null, requestCode);
    }

    public static void startActivityForResult(Activity context, Class<?> clazz, String action, Bundle bundle, int requestCode) {
        Intent intent = buildIntent(context, clazz, action, bundle);
        startActivityForResult(context, intent, requestCode);
    }

    public static void startActivityForResult(Activity context, Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
        if (transitionEnabled && enterAnim != 0 && exitAnim != 0) {
            // overridePendingTransition has to come right after the start call so that it applies
            // to that transition.
            context.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static void finishAndStart(Activity context, Class<?> clazz) {
        finishAndStart(context, clazz, null, null);
    }

    public static void finishAndStart(Activity context, Class<?> clazz, Bundle bundle) {
        finishAndStart(context, clazz, null, bundle);
    }

    public static void finishAndStart(Activity context, Class<?> clazz, String action, Bundle bundle) {
        Intent intent = buildIntent(context, clazz, action, bundle);
        startAndFinish(context, intent);
    }

    public static void startAndFinish(Activity context, Intent intent) {
        context.startActivity(intent);
        if (transitionEnabled && enterAnim != 0 && exitAnim != 0) {
            context.overridePendingTransition(enterAnim, exitAnim);
        }
        // The caller is finished only after the new activity has been launched.
        context.finish();
    }

    private static Intent buildIntent(Activity context, Class<?> clazz, String action, Bundle bundle) {
        Intent intent;

        // A non-blank action is used as a class name in the caller's package through setClassName,
        // and clazz is then ignored. An action of "  " trims to empty, so clazz is used instead.
        if (action != null && action.trim().length() != 0) {
            intent = new Intent();
            intent.setClassName(context, action);
        } else {
            intent = new Intent(context, clazz);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }
}
