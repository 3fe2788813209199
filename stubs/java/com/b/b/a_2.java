// Stand-in for com.b.b.a_2, the device manager's factory, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.b;

public class a_2 {
    private static final b manager = new b();

    public static b a() {
        return manager;
    }
}
