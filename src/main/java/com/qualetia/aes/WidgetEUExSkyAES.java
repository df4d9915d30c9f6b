/*
 * Entry points built on WidgetAESCryptUtil. The encode methods return single-line Base64 text, and
 * the decode methods accept hex or Base64 cipher text. analyzeData splits a Base64 payload into
 * flag bytes and hex-encoded data blocks and returns them as JSON. The tag constant is also the
 * log tag used by WidgetAESCryptUtil.
 */
package com.qualetia.aes;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetEUExSkyAES {
	public static final String tag = "uexSkyAES";
	private static final int BYTE_SIZE_DATA = 16;
	private static final int BYTE_SIZE_FLAG = 1;

	/**
	 * Line breaks from default Base64 encoding are removed so the result is one line; the argument
	 * order here is source, key, flag.
	 */
	public static String AESEncode(String source, String key, int flag) {
		return WidgetAESCryptUtil.encrypt(source, key, flag)
				.replaceAll("\n", "").replaceAll("\r\n", "");
	}

	/**
	 * The key comes first here, unlike in the three-argument form.
	 */
	public static String AESEncode(String key, String source) {
		return WidgetAESCryptUtil.encrypt(source, key).replaceAll("\n", "")
				.replaceAll("\r\n", "");
	}

	public static String AESDecodeWithData(String source, String keyStr) {
		// The source must be hex text; the key's bytes are padded by init when needed.
		byte[] data = WidgetAESCryptUtil.hexStringToByte(source);
		return WidgetAESCryptUtil.decrypt(data, keyStr.getBytes());
	}

	@SuppressLint("NewApi")
	public String AESDecodeWithString(String[] parm) {
		// This expects exactly the Base64 cipher text followed by the key.
		if (parm == null || parm.length != 2) {
			return null;
		}
		return WidgetAESCryptUtil.decrypt(Base64.decode(parm[0], 0),
				parm[1].getBytes());
	}

	// The leading flag byte selects the layout: 0 = two flag/16-byte blocks,
	// 1 = flag followed by the remaining data, otherwise only the flag.
	@SuppressLint("NewApi")
	public static JSONObject analyzeData(String mSouceData) {

		if (mSouceData == null || mSouceData.equals("")) {
			return null;
		}

		byte[] encryptData = Base64.decode(mSouceData, 0);
		// no flag, or flag 0 without both flag + data blocks: nothing to split
		if (encryptData.length < BYTE_SIZE_FLAG || encryptData[0] == 0
				&& encryptData.length < (BYTE_SIZE_FLAG + BYTE_SIZE_DATA) * 2) {
			return null;
		}
		byte[] mContent1Flagbyte = new byte[BYTE_SIZE_FLAG];
		System.arraycopy(encryptData, 0, mContent1Flagbyte, 0,
				BYTE_SIZE_FLAG);
		byte flag1 = mContent1Flagbyte[0];
		// Flag 0 reads 34 bytes: byte 0 is flag1, bytes 1-16 are data1, byte 17 is flag2 and bytes
		// 18-33 are data2. Any bytes after these are ignored.
		if (flag1 == 0) {
			byte mContent1Flagbyte1[] = new byte[BYTE_SIZE_FLAG];
			byte mContent1data1[] = new byte[BYTE_SIZE_DATA];
			byte mContent1Flagbyte2[] = new byte[BYTE_SIZE_FLAG];
			byte mContent1data2[] = new byte[BYTE_SIZE_DATA];
			System.arraycopy(encryptData, 0, mContent1Flagbyte1, 0,
					BYTE_SIZE_FLAG);
			System.arraycopy(encryptData, 0 + BYTE_SIZE_FLAG,
					mContent1data1, 0, 0 + BYTE_SIZE_DATA);
			System.arraycopy(encryptData, 0 + BYTE_SIZE_FLAG
					+ BYTE_SIZE_DATA, mContent1Flagbyte2, 0,
					BYTE_SIZE_FLAG);
			System.arraycopy(encryptData, 0 + BYTE_SIZE_FLAG
					+ BYTE_SIZE_DATA + BYTE_SIZE_FLAG,
					mContent1data2, 0, BYTE_SIZE_DATA);

			String d1 = WidgetAESCryptUtil.toHex(mContent1data1);
			String d2 = WidgetAESCryptUtil.toHex(mContent1data2);
			int f1 = mContent1Flagbyte1[0];
			// The flag is widened as a signed byte, so 0xff is reported as -1.
			int f2 = mContent1Flagbyte2[0];

			JSONObject mResult = new JSONObject();
			try {
				mResult.put("flag1", f1);
				mResult.put("data1", d1);
				mResult.put("flag2", f2);
				mResult.put("data2", d2);
				return mResult;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (flag1 == 1) {
			// Flag 1 takes every byte after the first as data1; a one-byte payload gives an empty
			// data1 string.
			byte mContet1Flagbyte1[] = new byte[BYTE_SIZE_FLAG];
			byte mContet1data1[] = new byte[encryptData.length
					- BYTE_SIZE_FLAG];
			System.arraycopy(encryptData, 0, mContet1Flagbyte1, 0,
					BYTE_SIZE_FLAG);
			System.arraycopy(encryptData, 0 + BYTE_SIZE_FLAG,
					mContet1data1, 0, encryptData.length
							- BYTE_SIZE_FLAG);

			String cd1 = WidgetAESCryptUtil.toHex(mContet1data1);
			int f1 = mContet1Flagbyte1[0];
			JSONObject mResult = new JSONObject();
			try {
				mResult.put("flag1", f1);
				mResult.put("data1", cd1);
				return mResult;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			JSONObject Result = new JSONObject();
			try {
				// Any other flag value is reported alone as a signed byte, so 0x80 becomes -128.
				Result.put("flag1", flag1);
				return Result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This is reached only when a JSONException was caught above.
		return null;
	}

	public void log(String[] parm) {
		if (null != parm && parm.length > 0) {
			// Only the first element is logged.
			Log.i(tag, parm[0]);
		}

	}

}
