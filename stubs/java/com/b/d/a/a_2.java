// Stand-in for com.b.d.a.a_2, the connection parameters, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.d.a;

public class a_2 {
}
