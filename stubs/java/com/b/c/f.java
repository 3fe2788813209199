// Stand-in for com.b.c.f, the module types, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c;

public enum f {
    COMMON_ICCARDREADER
}
