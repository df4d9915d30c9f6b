/*
 * Outcomes that analyseHttpRequestResult assigns to a server reply.
 */
package com.qualetia;

public enum HttpRequestResult{
	OP_NETWORK_ERROR,    //网络错误
	OP_BRIDGE_OFFLINE,   //桥接器 isBridgeOnline为false
	OP_DEVICE_OFFLINE,
	OP_SUCCESS,
	OP_INVALID_SESSIONTOKEN,
	OP_OTHER_ERROR,
	OP_IS_GUEST;
};
