// Stand-in for com.b.c.d.a.a.b, the IC card slots, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c.d.a.a;

public enum b {
    IC1
}
