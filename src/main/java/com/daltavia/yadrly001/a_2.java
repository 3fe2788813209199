package com.daltavia.yadrly001;

import com.daltavia.idcardreader.Base64Decoder;

/**
 * The short name the screens call Base64Decoder.decode by.
 */
public class a_2 {

    public static byte[] a(String s) {
        return Base64Decoder.decode(s);
    }
}
