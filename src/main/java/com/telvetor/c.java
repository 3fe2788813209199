package com.telvetor;

import android.content.Context;

import java.util.Map;

/*
* The short names the screens call DeviceScanner by.
* */
public class c extends DeviceScanner {

    public c(Context ctx) {
        super(ctx);
    }

    public void a(e listener) {
        setListener(listener);
    }

    public void a(boolean useBle, boolean enable) {
        startScan(useBle, enable);
    }

    public boolean a(String mac) {
        return connect(mac);
    }

    public Map a() {
        return getResults();
    }

    public String b() {
        return getDeviceName();
    }

    public boolean d() {
        return stopScan();
    }
}
