/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding through the BouncyCastle
 * provider, and converts between bytes and hex text. Every encrypt or decrypt call first runs init
 * with the key it was given. init rebuilds the static key and cipher, which stay shared by all
 * callers until the next call replaces them; the cipher is then set up with the fixed IV.
 * Encrypted output is Base64 text, optionally prefixed by one flag byte, while decrypt takes raw
 * cipher bytes.
 */
package com.qualetia.aes;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" }) public class WidgetAESCryptUtil {

	static final String algorithmStr = "AES/CBC/PKCS7Padding";
	private static Cipher cipher;
	private static SecretKeySpec key;
	static final String KEY_ALGORITHM = "AES";
	// This fixed 16-byte IV is used for every encryption and decryption, so both sides must use
	// the same array.
	static byte[] iv = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
			0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };
	boolean isInited = false;

	public static void init(byte[] keyBytes) {
		byte[] keyByte = null;
		// Keys whose length is not a multiple of 16 are zero-padded up to the next multiple: a
		// 10-byte key becomes 16 bytes and a 20-byte key becomes 32. A 16-byte key is used
		// unchanged.
		if (keyBytes.length % 16 != 0) {
			keyByte = new byte[(keyBytes.length / 16 + (keyBytes.length % 16 != 0 ? 1
					: 0)) * 16];
			Arrays.fill(keyByte, (byte) 0);
			System.arraycopy(keyBytes, 0, keyByte, 0, keyBytes.length);
		} else {
			keyByte = keyBytes;
		}

		// Security.addProvider leaves an already installed provider of the same name in place, so
		// repeated init calls do not stack duplicates.
		Security.addProvider(new BouncyCastleProvider());
		key = new SecretKeySpec(keyByte, KEY_ALGORITHM);
		try {
			// If lookup fails, the error is only printed, and cipher keeps its previous value, or
			// null on the first call.
			cipher = Cipher.getInstance(algorithmStr, "BC");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}

	private static byte[] encryptData(byte[] data, byte[] key) {
		init(key);
		byte[] encryptContent = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, WidgetAESCryptUtil.key,
					new IvParameterSpec(iv));
			// On any failure encryptContent stays null.
			encryptContent = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptContent;
	}

	public static String encrypt(String str, String keyStr) {
		// A null or empty input is returned unchanged.
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		try {
			// Base64 flag 0 is the default mode, which inserts line breaks; the WidgetEUExSkyAES
			// callers strip them.
			return Base64.encodeToString(
					encryptData(str.getBytes(), keyStr.getBytes()), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encrypt(String str, String keyStr, int flag1) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		try {
			byte[] data = encryptData(str.getBytes(), keyStr.getBytes());
			// one leading flag byte followed by the cipher text
			byte[] dataWithFlag = new byte[data.length + 1];
			// Only the low 8 bits of flag1 are kept, so 257 is stored as 1.
			dataWithFlag[0] = (byte) flag1;
			System.arraycopy(data, 0, dataWithFlag,
					1, data.length);
			return Base64.encodeToString(dataWithFlag, 0);
		} catch (Exception e) {
			Log.i(WidgetEUExSkyAES.tag, e.toString());
			return null;
		}
	}

	public static String decrypt(byte[] data, byte[] key) {
		return decryptData(data, key);
	}

	private static String decryptData(byte[] data, byte[] key) {
		init(key);
		String str = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, WidgetAESCryptUtil.key,
					new IvParameterSpec(iv));
			// Decrypted bytes are turned into text with the platform default charset, matching
			// getBytes in encrypt; on any failure null is returned.
			str = new String(cipher.doFinal(data));
		} catch (Exception e) {
			Log.i(WidgetEUExSkyAES.tag, e.toString());
		}
		return str;
	}

	public static byte[] hexStringToByte(String hex) {
		// A trailing odd character is ignored, so "a1f" yields the single byte 0xa1. A non-hex
		// character throws NumberFormatException.
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			int high = Integer.parseInt(hex.substring(pos, pos + 1), 16) << 4;
			// The high digit is shifted into the top nibble and ORed with the low one: "7f" gives
			// 0x70 | 0x0f = 127.
			result[i] = (byte) (Integer.parseInt(hex.substring(pos + 1, pos + 2), 16) | high);
		}
		return result;

	}

	public static String toHex(byte[] buf) {
		// A null array gives an empty string.
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private final static String HEX = "0123456789abcdef";

	private static void appendHex(StringBuffer sb, byte b) {
		// Masking with 0x0f keeps negative bytes correct, so -1 becomes "ff".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
