/*
 * Static helpers for hex logging, IPv4 text from integers, URL-safe Base64 and conversion between
 * byte arrays and hex text.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

@SuppressLint("InlinedApi")
class ELBtTools {
static void printByte(String tag, byte[] b)
{
	String hexdump = "";
	int i;
	for (i = 0; i < b.length; i++)
	{
		// Each byte gives two lowercase hex digits and a space, so {0x0a, (byte)0xff} logs "0a ff
		// ".
		String hex = String.format("%02x ", b[i]);
		hexdump += hex;
	}
	Log.e(tag, hexdump);
}

/**
 * 获得当前WiFi连接的ip地址
 * @return ip地址，未连接时为null
 */
@SuppressWarnings("deprecation")
static String getlocalip(Context context){
	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
    int ipAddress = wifiInfo.getIpAddress();  
    if (ipAddress == 0) return null;  
    return ((ipAddress & 0xff)+"."+(ipAddress>>8 & 0xff)  
            +"."+(ipAddress>>16 & 0xff)+"."+(ipAddress>>24 & 0xff));  
}
static String long2ip(long ip){
	int i[] = new int[4] ;
	i[3] = (int)((ip>>24)&0xff) ;
	i[2] = (int)((ip>>16)&0xff) ;
	i[1] = (int)((ip>>8)&0xff) ;
	i[0] = (int)(ip&0xff) ;
	return (Integer.toString(i[3])) +"."+(Integer.toString(i[2]))+"."+(Integer.toString(i[1]))+"."+(Integer.toString(i[0]));
}
	
//字节流编码成Base64字符串
static String byteArray2Base64(byte[] input ) {
		
		// Uses - and _ in place of + and / with no line breaks; decoding needs the same flags.
		return new String(Base64.encode(input, Base64.NO_WRAP | Base64.URL_SAFE));
}

//Base64字符串解码成字节流
static  byte[] base642ByteArray(String str) {

			return Base64.decode(str.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

}
	
	/**
     * 以"_"分隔的十六进制字符串转换成byte的数组
     * @param values
     * @return byte[]
     */
    public static byte[] String2ByteArrays(String values) {
    	
    	if(values.length() == 1 && values.equals("1"))
		{
    		byte []b = new byte[1];
    		b[0] = (byte)1;
			return b;
		}

        String[] splitStr = values.split("_");
        
        
        int[] int_s=new int[splitStr.length];  
        byte[] s2=new byte[splitStr.length];  
        for(int i=0;i<splitStr.length;i++) {
        	// Each part is parsed as hex and keeps its low byte, so "0a_ff_100" gives {0x0a, 0xff,
        	// 0x00}. Empty or non-hex parts throw NumberFormatException.
        	int_s[i]=Integer.parseInt(splitStr[i], 16); 
        	s2[i]=(byte)(int_s[i]&0xff); 
        }
        return s2;
    }

    /*
     * byte[]数组转换为十六进制String
     * @return String
     */
    public static String ByteArrays2String(byte[] value) {
        String result = "";
        String temp = "";
        // Joins two-digit lowercase hex with no separators, so {0x0a, (byte)0xff} gives "0aff".
        for (int i = 0; i < value.length; i++) {
            int a = (value[i] & 0xFF);
            temp = Integer.toString(a, 16);
            if(a < 16){
            	temp = "0" + temp;
            }
            result += temp;
        }
        return result;
    }
}
