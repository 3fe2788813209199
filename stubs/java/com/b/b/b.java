// Stand-in for com.b.b.b, the device manager, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.b;

import android.content.Context;

/** Connects to the terminal and hands out its modules. It also stands for the connected device. */
public class b {
    private boolean connected;

    /** Sets up the driver; the stand-in terminal takes any. */
    public void a(Context context, String driver, com.b.d.a.a_2 params, com.b.c.b.d listener) {
    }

    /** Connects. */
    public void a() {
        connected = true;
    }

    /** Disconnects. */
    public void c() {
        connected = false;
    }

    /** The connected device. */
    public b b() {
        return this;
    }

    /** Applies the connection parameters; the stand-in has none to apply. */
    public void a(com.b.d.a.a_2 params) {
    }

    /** A module of the connected device; the terminal has one, the IC card reader. */
    public Object a(com.b.c.f module) {
        if (!connected) {
            throw new IllegalStateException("device not connected");
        }
        return new com.b.c.d.a.a.a_2();
    }
}
