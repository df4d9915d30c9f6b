package com.mivato;

/**
 * 用来实现蓝牙初始化回调
 **/

public interface BleInitInterface {
	
	/**
	 * 蓝牙初始化的回调结果
	 * @param bleState
	 */
	public void sdkInitCallBack(int bleState);

}
