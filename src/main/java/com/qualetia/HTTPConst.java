/*
 * Holds the UTF-8 charset name and HTTP cookie header names as constants.
 */
package com.qualetia;

public class HTTPConst {

	public final static String UTF_8 = "UTF-8";
	public static final String COOKIE = "Cookie";
	public static final String COOKIE2 = "Cookie2";
	
	public static String SET_COOKIE="Set-Cookie";
}
