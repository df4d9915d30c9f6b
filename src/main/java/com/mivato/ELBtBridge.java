/*
 * Lazily created singleton over native entry points, whose library loads when the class
 * initializes. If that load fails, class initialization throws UnsatisfiedLinkError. Within this
 * code only manuElem is called, by BleService, to read fields from an advertisement slice.
 */
package com.mivato;

public class ELBtBridge {
	private static ELBtBridge mELBtBridge;
	
	static { System.loadLibrary("pelletia-jni");}

	//静态方法，实例化该类对象
	public static ELBtBridge getInstance() {
		// Later calls return the same instance.
		if (mELBtBridge == null)
			mELBtBridge = new ELBtBridge();
		return mELBtBridge;
	}
	//调用libskytone-jni.so共享库的方法
	native int manuElem(byte[] scanRecord, int i);
	native byte[] setMeshNet2(String local_mac, int wait_cnt);
	native byte[] encPkt(String sk_user_name, byte[] bt_key);
	native byte[] decPkt(String sk_user_name, byte[] pkt);
	native byte[] setTlDevAddrData(String sk_user_name, int wait_cnt);
	native int rspTlLogin(String sk_user_name, byte[] pkt);

	native byte[] setTlLoginData(String sk_user_name, String sk_ser_passwd, String ltkbyte);
	native int rspTlAdd(String sk_password, byte[] pkt);
	native byte[] setTlAddData(String sk_user_name, int wait_cnt, String sk_mesh_key,
			                	String ltkbyte, String sk_group_id);

        native byte[] initSetSSID(String cammer_ssid, String cammer_pass, String cammer_mac,
	                            int cammer_ip, String cammer_mesh_key);
        native byte[] getSetSSIDPck();
        native int procSetSSID(byte[] rsp);
        native String getSetSSIDUUID();
}
