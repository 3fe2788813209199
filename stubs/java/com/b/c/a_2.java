// Stand-in for com.b.c.a_2, a device event, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c;

public class a_2 implements com.b.c.b.c {
}
