/*
 * Callbacks through which BleService reports scan JSON, connection changes, read, send and notify
 * results, service discovery, and add, login and SSID outcomes; address misses pass a null device.
 */
package com.mivato;

/**
 * BleSDK提供给外部的接口
 */
public interface BleSDKInterface {

	/** 匹配扫描返回设备 */
	public void scanCallBack(int state, String dev);
	
	public void connectCallBack(int state, SkBtDevice dev, int jobType);
	
	public void connectStateCallBack(int state, SkBtDevice dev);

	public void onReadData(int code, SkBtDevice dev, byte[] data);
	
	public void onSendData(int code, SkBtDevice dev, byte[] data);

	public void onNotify(SkBtDevice dev, byte[] data);

	public void onDiscoverServices(int code, SkBtDevice dev);
	
	public void addDevCallback(int state);
	public void camSetUUIDCallback(int state, String UUID);
	public void loginCallback(int state);
	
}
