/*
 * Exercises EUExSkyAES in two ways: round trips through AESEncode and the two decode calls, and
 * the byte layout that analyzeData reads from a Base64 string. A three-argument AESEncode puts a
 * flag byte before the cipher text. analyzeData returns that byte as flag1 and the cipher text as
 * data1, which then decodes with AESDecodeWithData. Each record analyzeData reads is one flag byte
 * and 16 data bytes, given back as lowercase hex.
 */
package com.pelletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class SkyAESTest {

	@Test
	public void encodesAndDecodesWithEachForm() throws Exception {
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		EUExSkyAES aes = new EUExSkyAES(activity, new EBrowserView(activity));
		String key = "0123456789abcdef";
		// two arguments: the data is encrypted with the key, so the key reads it back
		String encoded = aes.AESEncode(new String[] { "hello", key });
		assertEquals("hello", aes.AESDecodeWithString(new String[] { encoded, key }));
		// A wrong key makes the decode return null rather than throw.
		assertNull(aes.AESDecodeWithString(new String[] { encoded, "another key" }));
		// three arguments: the flag byte, then the cipher text, which analyzeData splits off
		JSONObject one = aes.analyzeData(new String[] { aes.AESEncode(new String[] { "hello", key, "1" }) });
		assertEquals(1, one.getInt("flag1"));
		assertEquals("hello", aes.AESDecodeWithData(new String[] { one.getString("data1"), key }));
		aes.log(new String[] { "logged" });
		// ShadowLog keeps what log wrote under EUExSkyAES.tag, and the newest entry is checked.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(EUExSkyAES.tag);
		assertEquals("logged", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void analyzeDataSplitsByTheLeadingFlag() throws Exception {
		EUExSkyAES aes = new EUExSkyAES(null, null);
		// Two records: bytes 0 and 17 are the flags (0 and 5), each followed by 16 data bytes, so
		// 0xab at byte 33 ends data2 as "ab".
		byte[] two = new byte[34];
		two[17] = 5;
		two[33] = (byte) 0xab;
		JSONObject obj = aes.analyzeData(new String[] { java.util.Base64.getEncoder().encodeToString(two) });
		assertEquals("{\"flag1\":0,\"data1\":\"00000000000000000000000000000000\",\"flag2\":5,"
				+ "\"data2\":\"000000000000000000000000000000ab\"}", obj.toString());
		// Three bytes give back only flag1, 7, with no data1 key.
		obj = aes.analyzeData(new String[] { java.util.Base64.getEncoder().encodeToString(new byte[] { 7, 1, 2 }) });
		assertEquals("{\"flag1\":7}", obj.toString());
		// flag 0 with a single block (short text encoded with flag 0), and no bytes at all
		assertNull(aes.analyzeData(new String[] { java.util.Base64.getEncoder().encodeToString(new byte[17]) }));
		assertNull(aes.analyzeData(new String[] { "" }));
	}
}
