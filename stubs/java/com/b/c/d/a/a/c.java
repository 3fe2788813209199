// Stand-in for com.b.c.d.a.a.c, the IC card types, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c.d.a.a;

public enum c {
    CPUCARD
}
