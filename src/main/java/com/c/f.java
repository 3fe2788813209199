package com.c;

import com.quasavik.HexUtil;

/**
 * The short name the screens call com.quasavik.HexUtil.hexStringToBytes by.
 */
public class f {

	public static byte[] a(String hexString) {
		return HexUtil.hexStringToBytes(hexString);
	}
}
