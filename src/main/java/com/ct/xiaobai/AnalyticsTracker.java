/*
 * Static entry points that forward launch, page start and stop, quit and user binding to
 * UsrActionAgent. Each passes the application instance from BaseApplication.getInstance() as the
 * Context, never a parameter.
 */
package com.ct.xiaobai;

import android.content.Context;

import com.ct.xb.base.application.BaseApplication;

import cn.welravia.android.usragent.UsrActionAgent;

/**
 * The app's analytics calls, forwarded to the analytics SDK (UsrActionAgent) with the application
 * as Context.
 */
public class AnalyticsTracker {

    public static void trackLaunch(Context context) {
        UsrActionAgent.onAppStart(BaseApplication.getInstance());
    }

    public static void trackActivityStart(String page) {
        UsrActionAgent.onResume(BaseApplication.getInstance());
    }

    public static void trackActivityStop() {
        UsrActionAgent.onPause(BaseApplication.getInstance());
    }

    public static void trackQuit() {
        UsrActionAgent.onAppEnd(BaseApplication.getInstance());
    }

    /** Binds the user's phone number; the SDK has no city to set. */
    public static void trackUserInfo(String userName, String city) {
        // userName is passed as the number to bind, and no result callback is given, so the caller
        // never learns whether binding worked.
        UsrActionAgent.onBindPhonenum(BaseApplication.getInstance(), userName, null);
    }
}
