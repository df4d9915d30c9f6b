/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS7 padding through the BouncyCastle
 * provider, and converts between bytes and lowercase hex. Each encrypt or decrypt call first runs
 * init with the raw key bytes. Init zero-pads the key to a multiple of 16 and replaces the static
 * key and cipher. The caller then initialises that shared cipher with the one static IV. The
 * String encrypt overloads Base64-encode the ciphertext, and one of them puts a flag byte in front
 * of it.
 */
package com.pelletia;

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

public class AESCryptUtil {
    static final String algorithmStr = "AES/CBC/PKCS7Padding";
    static final String KEY_ALGORITHM = "AES";
    private static Cipher cipher;
    private static SecretKeySpec key;
    /**
     * Every encryption and decryption uses this same 16-byte IV, so the same key and plaintext
     * always give the same ciphertext.
     */
    static byte[] iv = {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
    boolean isInited = false;

    public static void init(byte[] keyBytes) {

        // 如果密钥长度不是16的倍数，那么就用0补足
        int base = 16;
        // A key whose length is already a multiple of 16 is used unchanged. Otherwise it is
        // rounded up to the next multiple. For example, a 20-byte key gives groups = 1 + 1 = 2, so
        // it becomes 32 bytes with 12 trailing zeros. A 24-byte key also becomes 32 bytes, which
        // selects AES-256 rather than AES-192.
        if (keyBytes.length % base != 0) {
            int groups = keyBytes.length / base + (keyBytes.length % base != 0 ? 1 : 0);
            byte[] temp = new byte[groups * base];
            Arrays.fill(temp, (byte) 0);
            System.arraycopy(keyBytes, 0, temp, 0, keyBytes.length);
            keyBytes = temp;
        }
        // 初始化
        Security.addProvider(new BouncyCastleProvider());
        // 转化成JAVA的密钥格式
        key = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
        // Failures are only printed, so cipher keeps its previous value, which is null on the
        // first call. The caller's cipher.init then throws, and the caller's catch returns null.
        try {
            // 初始化cipher
            cipher = Cipher.getInstance(algorithmStr, "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加密
     *
     * @param data 要加密的数据
     * @param key  加密key
     * @return 加密的结果
     */
    private static byte[] encryptData(byte[] data, byte[] key) {
        // Returns the raw ciphertext, or null if the cipher cannot be initialised or finished.
        init(key);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, AESCryptUtil.key, new IvParameterSpec(AESCryptUtil.iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encrypt(String plainData, String key) {
        String encodedData = null;
        // Null or empty plaintext is returned as is, so "" encrypts to "".
        if (TextUtils.isEmpty(plainData)) {
            // plainData为空，不需要加密直接返回
            return plainData;
        }
        try {
            // If encryptData returns null, encoding it throws. The empty catch then leaves null.
            // Base64.DEFAULT inserts line breaks, which EUExSkyAES strips.
            encodedData = Base64.encodeToString(encryptData(plainData.getBytes(),
                    key.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
        }
        return encodedData;
    }

    public static String encrypt(String plainData, String key, int flag) {
        if (TextUtils.isEmpty(plainData)) {
            // plainData为空，不需要加密直接返回
            return plainData;
        }
        try {
            // The output layout is one flag byte followed by the ciphertext. The cast keeps only
            // the low 8 bits of flag, so 257 is stored as 1. A null result from encryptData throws
            // at dataBytes.length, which is logged, and the method returns null.
            byte[] dataBytes = encryptData(plainData.getBytes(), key.getBytes());
            byte[] targetBytes = new byte[dataBytes.length + 1];
            targetBytes[0] = (byte) flag;
            System.arraycopy(dataBytes, 0, targetBytes, 1, dataBytes.length);
            return Base64.encodeToString(targetBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.i(EUExSkyAES.tag, e.toString());
        }
        return null;
    }

    /**
     * 直传二进制解密
     *
     * @param data 要解密的数据
     * @param key  解密key
     * @return 解密的结果
     */
    public static String decrypt(byte[] data, byte[] key) {
        // Takes raw ciphertext. Hex or Base64 decoding is left to the caller.
        return decryptData(data, key);
    }

    /**
     * 解密的方法
     *
     * @param decryptData 要解密的数据
     * @param key         解密key
     * @return 解密的结果
     */
    private static String decryptData(byte[] decryptData, byte[] key) {
        init(key);
        try {
            cipher.init(Cipher.DECRYPT_MODE, AESCryptUtil.key, new IvParameterSpec(AESCryptUtil.iv));
            // The bytes are turned into a String with the platform default charset, matching the
            // getBytes call used in encrypt. A wrong key, bad padding or a length that is not a
            // multiple of 16 is logged and gives null.
            return new String(cipher.doFinal(decryptData));
        } catch (Exception e) {
            Log.i(EUExSkyAES.tag, e.toString());
        }
        return null;
    }

    /**
     * Reads two hex digits per byte, in either case. An odd trailing digit is ignored, so "abc"
     * gives one byte, 0xab. For "7f" the result is 7 << 4 | 15 = 127. A non-hex character throws
     * NumberFormatException, which is not caught here.
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (Integer.parseInt(hex.substring(pos, pos + 1), 16) << 4
                    | Integer.parseInt(hex.substring(pos + 1, pos + 2), 16));
        }
        return result;
    }

    private static final String HEX = "0123456789abcdef";

    public static String toHex(byte[] data) {
        if (data == null) {
            // Null input gives an empty string rather than throwing.
            return "";
        }
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            appendHex(hex, data[i]);
        }
        return hex.toString();
    }

    private static void appendHex(StringBuffer hex, byte b) {
        // The mask discards sign extension, so the byte -1 gives (b >> 4) & 0x0f = 15 and b & 0x0f
        // = 15, which is "ff".
        hex.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
