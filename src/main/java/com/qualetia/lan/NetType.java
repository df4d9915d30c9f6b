/*
 * Connection kinds returned by WidgetUtil.checkConnectType: Wi-Fi, mobile or none.
 */
package com.qualetia.lan;

public enum NetType{
	NET_CONNECT_WIFI,
	NET_CONNECT_MOBILE,
	NET_CONNECT_NONE
}
