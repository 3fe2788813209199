// Stand-in for com.b.c.b.c, the device events' type, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c.b;

public interface c {
}
