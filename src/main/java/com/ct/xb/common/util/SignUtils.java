/*
 * Hashing, encryption and request-signing helpers that always turn text into UTF-8 bytes. encode
 * gives an MD5 hex digest, and encrypt and decrypt use AES/ECB/PKCS5Padding with the 16-byte MD5
 * of the key string as the key. A value only decrypts with the same key string it was encrypted
 * with. sign builds its signature from encode.
 */
package com.ct.xb.common.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密与签名
 */
public class SignUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 密码编码: MD5, lower-case hex.
     */
    public static String encode(String text) {
        // MD5 gives 16 bytes, so the result is always 32 hex characters; a null text throws
        // NullPointerException.
        return toHex(md5(text.getBytes(UTF8)));
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * AES with a 128-bit key made from the key string (its MD5); URL-safe Base64 out.
     */
    public static String encrypt(String plain, String key) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF8));
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String key) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), UTF8);
    }

    /**
     * 签名: returns the query with "&sign=" + MD5(query + key) appended.
     */
    public static String sign(String query, String key) throws Exception {
        // Example: query a=1 and key k give a=1&sign= followed by encode of the text a=1k.
        return query + "&sign=" + encode(query + key);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5(key.getBytes(UTF8)), "AES"));
        return cipher;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            // MD5 is a digest every Java platform must provide, and wrapping the checked exception
            // keeps callers free of it.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff turns negative bytes into 0 to 255, so -1 prints as ff, and %02x
            // pads 0x0a to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
