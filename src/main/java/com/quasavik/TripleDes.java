/*
 * Decrypts data with Triple DES in CBC mode, using a key and IV supplied by the caller, and
 * removes no padding.
 */
package com.quasavik;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDes  {

    /**
     * 解密算法
     */
    public static byte[] decryptDesEde(byte[] key, byte[] rgbIV, byte[] dataBuff) throws Exception {

        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey securekey = keyFactory.generateSecret(keySpec);

        // Because of NoPadding, dataBuff must be a multiple of 8 bytes and the IV must be 8 bytes.
        // DESedeKeySpec reads the first 24 key bytes and throws if the key is shorter.
        Cipher cipher = Cipher.getInstance("desede/CBC/NoPadding");
        IvParameterSpec iv = new IvParameterSpec(rgbIV);
        cipher.init(Cipher.DECRYPT_MODE, securekey, iv);

        return cipher.doFinal(dataBuff);
    }
}
