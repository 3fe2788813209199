/*
 * Keeps the running Application as a static instance and installs CrashHandler when the process
 * starts.
 */
package com.ct.xb.base.application;

import android.app.Application;

import com.ct.xiaobai.CrashHandler;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHandler.getInstance().init(this);
    }
}
