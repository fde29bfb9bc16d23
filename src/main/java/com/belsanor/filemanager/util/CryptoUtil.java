/*
 * Turns a text password into a 32-byte AES key and uses it either to encrypt or decrypt a byte
 * array in one call, or to hand out a ready Cipher for stream use. transform calls getCipher,
 * which calls getSecureKey. Failures are logged and come back as null rather than as exceptions.
 */
package com.belsanor.filemanager.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private CryptoUtil() {
	}

	/**
	 * Returns src itself for a null or empty password, the processed bytes on success, and null
	 * when no cipher is available or doFinal fails.
	 */
	public static byte[] transform(byte[] src, String pwd, boolean encrypt) {
		byte[] result;
		if (pwd == null || pwd.length() == 0) {
			result = src;
		} else {
			result = null;
			Cipher cipher = getCipher(pwd, encrypt);
			if (cipher != null) {
				try {
					result = cipher.doFinal(src);
				} catch (IllegalBlockSizeException e) {
					Log.e("com.example.backup", e.getMessage(), e);
				} catch (BadPaddingException e) {
					Log.e("com.example.backup", e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Mode and padding are left to the provider's default for "AES". Returns null only when
	 * getInstance fails. pwd must not be null here, because getSecureKey calls getBytes on it.
	 */
	public static Cipher getCipher(String pwd, boolean encrypt) {

		SecretKeySpec key = getSecureKey(pwd);

		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance("AES");
			cipher.init((encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), key);
		} catch (NoSuchAlgorithmException e) {
			Log.e("com.example.backup", e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			Log.e("com.example.backup", e.getMessage(), e);
		} catch (InvalidKeyException e) {
			Log.e("com.example.backup", e.getMessage(), e);
		}
		return cipher;
	}

	private static SecretKeySpec getSecureKey(String pwd) {

		// Example: a 5-byte password gives those 5 bytes followed by 27 zero bytes, and a 40-byte
		// password keeps only its first 32 bytes.
		byte[] pwdBytes = pwd.getBytes();
		byte[] key = new byte[32];
		// password bytes fill the key, truncated or zero-padded to 32 bytes
		System.arraycopy(pwdBytes,
						0,
						key,
						0,
						pwdBytes.length > key.length ? key.length : pwdBytes.length);

		SecretKeySpec secKey = new SecretKeySpec(key, "AES");

		return secKey;
	}
}
