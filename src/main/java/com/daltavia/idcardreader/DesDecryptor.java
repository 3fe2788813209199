/*
 * Decrypts a card reply with Triple DES in CBC mode without padding and returns the plaintext as a
 * UTF-8 string. Each set-up step catches and prints its own exception.
 */
package com.daltavia.idcardreader;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesDecryptor {
	public static String decrypt(byte[] data, byte[] key, byte[] iv) {

		DESedeKeySpec dks = null;
		try {
			// DESedeKeySpec reads the first 24 bytes of key. IdCardReader fills these as 16 key
			// bytes followed by the first 8 repeated, so the key is laid out K1 K2 K1.
			dks = new DESedeKeySpec(key);
		} catch (InvalidKeyException e2) {
			e2.printStackTrace();
		}
		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("desede");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		SecretKey securekey = null;
		try {
			securekey = keyFactory.generateSecret(dks);
		} catch (InvalidKeySpecException e2) {
			e2.printStackTrace();
		}

		Cipher cipher = null;
		/* Cipher对象实际完成解密操作 */
		try {
			// With NoPadding, data must be a multiple of 8 bytes. For example, 20 bytes makes
			// doFinal throw IllegalBlockSizeException, and rev stays empty.
			cipher = Cipher.getInstance("desede/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		}

		// iv must be the 8-byte DESede block size. IdCardReader takes it from the serial-number
		// reply.
		IvParameterSpec iv_key = new IvParameterSpec(iv);
		try {
			try {
				cipher.init(Cipher.DECRYPT_MODE, securekey, iv_key);
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// stays empty when the data does not decrypt, so "" is returned for the caller's check
		byte[] rev = new byte[0];
		try {
			rev = cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		try {
			// Nothing is stripped after decryption, so any fill bytes at the end of the last block
			// stay in the string.
			return new String(rev, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
