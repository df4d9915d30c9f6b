/*
 * Plugin methods called by the web engine with string-array arguments. AESEncode returns Base64
 * ciphertext. AESDecodeWithData and AESDecodeWithString decrypt hex or Base64 ciphertext, with
 * AESCryptUtil doing the AES work. analyzeData decodes a Base64 payload and splits it into signed
 * flag bytes and hex-encoded data blocks, which it returns as JSON.
 */
package com.pelletia;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExSkyAES extends EUExBase {
    /**
     * AESCryptUtil also logs its failures under this tag.
     */
    public final static String tag = "uexSkyAES";
    private final static int BYTE_SIZE_FLAG = 1;
    private final static int BYTE_SIZE_DATA = 16;

    public EUExSkyAES(Context context, EBrowserView inParent) {
        super(context, inParent);
    }

    public String AESEncode(String[] parm) {
        String encodedData = null;
        if (parm != null && parm.length >= 2) {
            String plainData = parm[0];
            String password = parm[1];
            // Exactly three arguments select the flagged format. Any other count of two or more
            // uses plain encryption. A non-numeric flag throws NumberFormatException, which is not
            // caught here.
            if (parm.length == 3) {
                int flag = Integer.parseInt(parm[2]);
                encodedData = AESCryptUtil.encrypt(plainData, password, flag);
            } else {
                encodedData = AESCryptUtil.encrypt(plainData, password);
            }
        }
        if (encodedData == null) {
            return null;
        }
        // Strips the line breaks that Base64.DEFAULT adds, so the page receives a single-line
        // string.
        return encodedData.replaceAll("\n", "").replaceAll("\r\n", "");
    }

    public String AESDecodeWithData(String[] parm) {
        String decodedData = null;
        // Any count other than exactly two arguments returns null. The password is converted to
        // bytes with the platform default charset.
        if (parm != null && parm.length == 2) {
            String decryptString = parm[0];
            String password = parm[1];
            // Here the ciphertext arrives as hex text, which hexStringToByte turns back into
            // bytes.
            decodedData = AESCryptUtil.decrypt(
                    AESCryptUtil.hexStringToByte(decryptString), password.getBytes());
        }
        return decodedData;
    }

    public String AESDecodeWithString(String[] parm) {
        String decodedData = null;
        if (parm != null && parm.length == 2) {
            String decryptString = parm[0];
            String password = parm[1];
            // Here the ciphertext arrives as Base64, which is decoded with the same DEFAULT flag
            // the encrypt methods use.
            decodedData = AESCryptUtil.decrypt(
                    Base64.decode(decryptString, Base64.DEFAULT), password.getBytes());
        }
        return decodedData;
    }

    public JSONObject analyzeData(String[] parm) {
        JSONObject obj = null;
        // Any count other than exactly one argument returns null. Invalid Base64 makes
        // Base64.decode throw IllegalArgumentException.
        if (parm != null && parm.length == 1) {
            String encryptString = parm[0];
            byte[] encryptData = Base64.decode(encryptString, Base64.DEFAULT);
            // no flag, or flag 0 without both flag + data blocks: nothing to split
            if (encryptData.length < BYTE_SIZE_FLAG || encryptData[0] == 0
                    && encryptData.length < (BYTE_SIZE_FLAG + BYTE_SIZE_DATA) * 2) {
                // For flag 0 the threshold is (1 + 16) * 2 = 34 bytes. Because && binds tighter
                // than ||, any other flag passes with a single byte.
                return null;
            }

            byte[] flagBytes = new byte[BYTE_SIZE_FLAG];
            System.arraycopy(encryptData, 0, flagBytes, 0, BYTE_SIZE_FLAG);
            byte flag = flagBytes[0];

            if (flag == 0) {
                // 两段：标志1 + 数据1 + 标志2 + 数据2
                byte[] cardFlagBytes = new byte[BYTE_SIZE_FLAG];
                byte[] cardDataBytes = new byte[BYTE_SIZE_DATA];
                byte[] signFlagBytes = new byte[BYTE_SIZE_FLAG];
                byte[] signDataBytes = new byte[BYTE_SIZE_DATA];
                System.arraycopy(encryptData, 0, cardFlagBytes, 0, BYTE_SIZE_FLAG);
                // The offsets are: first flag at 0, first data at 1–16, second flag at 17 and
                // second data at 18–33. Bytes past index 33 are ignored.
                System.arraycopy(encryptData, 0 + BYTE_SIZE_FLAG, cardDataBytes, 0, BYTE_SIZE_DATA);
                System.arraycopy(encryptData, BYTE_SIZE_FLAG + BYTE_SIZE_DATA, signFlagBytes, 0, BYTE_SIZE_FLAG);
                System.arraycopy(encryptData, BYTE_SIZE_FLAG * 2 + BYTE_SIZE_DATA, signDataBytes, 0, BYTE_SIZE_DATA);
                String cardData = AESCryptUtil.toHex(cardDataBytes);
                String signData = AESCryptUtil.toHex(signDataBytes);

                // Flags are signed bytes widened to int, so a second flag byte of 0x80 appears in
                // the JSON as -128.
                int flag1 = cardFlagBytes[0];
                int flag2 = signFlagBytes[0];

                obj = new JSONObject();
                try {
                    obj.put("flag1", flag1);
                    obj.put("data1", cardData);
                    obj.put("flag2", flag2);
                    obj.put("data2", signData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (flag == 1) {
                // 一段：标志 + 其余全部数据
                byte[] pwdFlagBytes = new byte[BYTE_SIZE_FLAG];
                // Every byte after the flag becomes data1. For example, a 17-byte payload yields
                // 16 bytes, which is 32 hex characters.
                byte[] pwdDataBytes = new byte[encryptData.length - BYTE_SIZE_FLAG];
                System.arraycopy(encryptData, 0, pwdFlagBytes, 0, BYTE_SIZE_FLAG);
                System.arraycopy(encryptData, BYTE_SIZE_FLAG, pwdDataBytes, 0, encryptData.length - BYTE_SIZE_FLAG);
                String data = AESCryptUtil.toHex(pwdDataBytes);
                int flag1 = pwdFlagBytes[0];

                obj = new JSONObject();
                try {
                    obj.put("flag1", flag1);
                    obj.put("data1", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For any other flag value only the flag is reported, with no data.
                obj = new JSONObject();
                try {
                    obj.put("flag1", flag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    public void log(String[] parm) {
        if (null != parm && parm.length > 0) {
            Log.i(tag, parm[0]);
        }
    }

    @Override
    protected boolean clean() {
        return false;
    }
}
