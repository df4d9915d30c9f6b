/*
 * Shared constants: string keys, window names, PRO_TYPE and PRO_STYPE values, tip types and a
 * keep-alive interval in milliseconds.
 */
package com.qualetia;

public class Header {
	
	public static final String KEY_USER_ID = "userID";
	
	public static final String WIN_NAME_SESSION_EXPIRED = "authRequest";
	
	public static final String WIN_NAME_CONFIG = "config";
	
	public static final String WIN_NAME_SWITCH_HOME = "switchHome";
	
	public static final int PRO_TYPE_SPO3 = 2;
	public static final int PRO_STYPE_SPO3 = 8;
	public static final int PRO_TYPE_DRC = 10;
	public static final int PRO_STYPE_DRC = 2;
	
	public static final int TIP_TYPE_NONE = 0;
	public static final int TIP_TYPE_USAGE_BRIGHT = 1;
	public static final int TIP_TYPE_SESSION_EXPIRED = 2;
	
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 milliseconds.
	 */
	public static final int NET_KEEP_ALIVE_INTERVAL = 2 * 60 * 60 * 1000; //2小时
	
	/**
	 * notifyUpdateWidget sends these two keys as extras on its update broadcast.
	 */
	public static final String KEY_PKG_NAME = "pkgName";
	public static final String KEY_SHOW_DEFAULT = "showDefault";
	public static final String KEY_BUTTON_ID = "buttonId";
	public static final String KEY_ACTION = "action";
	
	public static final String KEY_APPID = "appID";
	public static final String KEY_HOME_ID = "homeID";
	
}
