/*
 * Encrypts data with Triple DES in CBC mode. padToBlock zero-fills the input to a multiple of 8
 * bytes, toKey24 widens the key to 24 bytes, and encryptDesEde runs both before a cipher that adds
 * no padding of its own.
 */
package com.telvetor;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES encryption helpers
 *
 */
public class TripleDes
{

    public static byte[] padToBlock(byte[] data)
    {
        byte[] block = null;
        // For example, 13 bytes give lmd 5, len 16 and 3 zero bytes. Aligned or empty input is
        // copied unchanged, so a fresh array is always returned.
        int lmd = data.length % 8;
        if(lmd != 0)
        {
            // padding by 8
            int len = ( 1 + data.length / 8) * 8;
            block = new byte[len];
            System.arraycopy(data, 0, block, 0, data.length);
            int pad = 8 - lmd;
            for(int i = 0; i < pad; i ++) block[data.length + i] = 0x00;
        }
        else
        {
            // construct the new block
            block = new byte[data.length];
            System.arraycopy(data, 0, block, 0, data.length);
        }
        return block;
    }

    public static byte[] toKey24(byte[] key16)
    {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, key16.length);
        // A 16-byte key K1K2 becomes K1K2K1 by repeating its first 8 bytes. A 24-byte key is
        // copied as it is, and a longer key makes arraycopy throw.
        if(key16.length == 16)
        {
            System.arraycopy(key16, 0, key24, 16, 8);
        }

        return key24;
    }
    /**
     * TripleDes encryption
     * input : key
     * iv : initial vector
     * value : the content
     */
    public static byte[] encryptDesEde(byte[] key16, byte[] iv, byte[] value) throws Exception
    {
        //construct the data first
        byte[] data = padToBlock(value);
        //key to 24 bytes
        byte[] key24 = toKey24(key16);
        DESedeKeySpec desKeySpec = new DESedeKeySpec(key24);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey key = keyFactory.generateSecret(desKeySpec);
        // NoPadding needs whole 8-byte blocks, which padToBlock guarantees.
        Cipher cipher = Cipher.getInstance("desede/CBC/NoPadding");
        // A null iv is replaced by the bytes 0 to 7.
        if(null == iv){
            iv = new byte[8];
            for(int ii = 0; ii < 8; ii ++) iv[ii] = (byte)ii;
        }
        AlgorithmParameterSpec ivSpec = new IvParameterSpec( iv );
        cipher.init(Cipher.ENCRYPT_MODE, key,ivSpec);
        byte[] encryptedData = cipher.doFinal(data);
        return encryptedData;
    }


}
