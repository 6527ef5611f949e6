/*
 * Produces a short device code and converts strings to and from hex-encoded AES ciphertext keyed
 * by the MD5 digest of a seed string, so AdManager can store codes in files. decrypt reverses
 * encrypt only when both use the same seed.
 */
package com.ralrodex.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CodeCipher {
	/**
	 * Uses ANDROID_ID, or a random 130-bit number in decimal when that is null or empty, then
	 * keeps the first 6 characters, uppercased; "a1b2c3d4e5f6" becomes "A1B2C3". A random code
	 * differs on every call, so only the stored copy keeps it stable.
	 */
	public static String getDeviceCode(Context context) {
		String deviceId = "";
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (deviceId == null) {
			deviceId = "";
		}
		final SecureRandom random = new SecureRandom();
		if (deviceId.equals("")) {
			deviceId = new BigInteger(130, random).toString();
		}
		if (deviceId.length() > 6) {
			deviceId = deviceId.substring(0, 6);
		}
		deviceId = deviceId.toUpperCase();
		return deviceId;
	}

	public static String encrypt(String seed, String cleartext)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The MD5 digest gives a 16-byte key, which makes this AES-128.
		byte[] rawKey = md5Key(seed.getBytes());
		byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
		return toHex(result);
	}

	/**
	 * Writes two uppercase hex digits per byte, so {0x0F, (byte)0xA0} gives "0FA0"; null gives "".
	 */
	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private final static String HEX = "0123456789ABCDEF";

	private static void appendHex(StringBuffer sb, byte b) {
		// Masking after the shift drops the sign extension of negative bytes: (byte)0xA0 >> 4 is
		// -6, which masks to 10, giving 'A'.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	private static byte[] aesEncrypt(byte[] raw, byte[] clearbytes)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clearbytes);
	}
	
	/**
	 * Reverses encrypt with the same seed; a wrong seed or damaged hex surfaces as an exception
	 * that AdManager's callers catch.
	 */
	public static String decrypt(String seed, String encrypted)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] rawKey = md5Key(seed.getBytes());
		byte[] enc = fromHex(encrypted);
		byte[] result = aesDecrypt(rawKey, enc);
		return new String(result);
	}
		private static byte[] md5Key(byte[] bkey)
			throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("MD5");
		byte[] key = sha.digest(bkey);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		return skeySpec.getEncoded();
	}

	private static byte[] aesDecrypt(byte[] raw, byte[] clearbytes)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(clearbytes);
	}
	
	/**
	 * Reads hex digit pairs, so "0FA0" gives {15, -96} because 0xA0 cast to byte is -96. A
	 * trailing odd digit is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] fromHex(String hex) {
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) Integer.parseInt(
					hex.substring(2 * i, 2 * i + 2), 16);
		}
		return binary;
	}

}
