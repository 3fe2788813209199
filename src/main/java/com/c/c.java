package com.c;

import com.quasavik.TripleDes;

/**
 * The short name the screens call com.quasavik.TripleDes.decryptDesEde by.
 */
public class c {

	public static byte[] a(byte[] key, byte[] rgbIV, byte[] dataBuff) throws Exception {
		return TripleDes.decryptDesEde(key, rgbIV, dataBuff);
	}
}
