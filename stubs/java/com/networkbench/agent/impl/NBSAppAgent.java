/*
 * Stand-in for the app-performance monitoring agent com.networkbench.agent.impl.NBSAppAgent that
 * LoadingActivity starts. There is no monitoring service here: the settings are taken and start()
 * only notes in the log that nothing is monitored.
 */
package com.networkbench.agent.impl;

import android.content.Context;
import android.util.Log;

public final class NBSAppAgent {

    private NBSAppAgent() {
    }

    public static NBSAppAgent setLicenseKey(String licenseKey) {
        return new NBSAppAgent();
    }

    public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
        return this;
    }

    public void start(Context context) {
        Log.i("NBSAppAgent", "stand-in: nothing is monitored");
    }
}
