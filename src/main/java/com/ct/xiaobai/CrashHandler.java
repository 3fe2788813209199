/*
 * Installs itself as the process-wide handler for uncaught exceptions. When one arrives it shows a
 * toast and then passes the thread and throwable to whatever handler was installed before. init
 * must run before any crash, because it is where that earlier handler is captured.
 */
package com.ct.xiaobai;

import android.content.Context;
import android.os.Looper;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.tools.ToastUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A Toast needs a Looper on its thread; a crashing worker thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        ToastUtil.showToast(BaseApplication.getInstance(), "拦截了bug");
        // Handing off to the earlier handler keeps the platform's normal crash behaviour after the
        // toast.
        defaultHandler.uncaughtException(t, e);
    }
}
