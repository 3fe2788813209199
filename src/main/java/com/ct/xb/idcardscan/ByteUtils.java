/*
 * A single Base64 conversion; NO_WRAP keeps the output on one line, without a newline every 76
 * characters.
 */
package com.ct.xb.idcardscan;

import android.util.Base64;

/**
 * Byte helpers of the reader screens.
 */
public class ByteUtils {

    /** The bytes as Base64 text (the card's raw read is sent this way, undecrypted). */
    public static String bytesToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
