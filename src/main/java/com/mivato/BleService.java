/*
 * Runs the Bluetooth LE layer behind BleSDK as a service whose state is mostly static. isBLE,
 * reached from init or from onCreate through pendingInit, checks LE support, fetches the adapter
 * and installs the scan callback, so it must run before startScan or any command. A scan empties
 * the shared device list, throttles each advertisement, hands it to a main-looper handler and
 * turns it into an SkBtDevice that is reported as JSON. The address-based commands find the device
 * in that list and either forward to it or report an error code through sdkInterface.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleService extends Service {

	/**
	 * Devices parsed since the last startScan and looked up by MAC in findDevice; only the scan
	 * handler adds to it and only startScan empties it.
	 */
	static ArrayList<SkBtDevice> skBtDevList = new ArrayList<SkBtDevice>();
	/**
	 * Receives every result and error; set by BleSDK.init, replaced by startScan's cb, and called
	 * without a null check.
	 */
	static BleSDKInterface sdkInterface;
	/**
	 * True from scanDevice until stopScan; scanRun and the scan handler check it.
	 */
	private static boolean scanning;
	/**
	 * Manufacturer ID that isNewLamp searches for, stored at each startScan.
	 */
	private static int vendor;
	
	/**
	 * Comma-separated JSON of the devices reported in the current scan, wrapped in brackets when
	 * sent.
	 */
	private static String deviceJson = "";
	
	private static final byte START_FLAG1 = (byte) 0xFF;
	private static final byte START_FLAG2 = (byte) 'i';
	private static final byte START_FLAG3 = (byte) 'i';

	/**
	 * Bound to the looper of the thread that first loads this class; it only schedules scanRun.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Scan timeout: if stopScan already ran it does nothing; otherwise it sends SCAN_FINISH with
	 * all gathered JSON, or SCAN_TIMEOUT with the text [null] when no device was added, then
	 * stops.
	 */
	private static Runnable scanRun = new Runnable() {
		@Override
		public void run() {
			if (scanning == false) {
				mHandler.removeCallbacks(this);
				return;
			}
			Log.e(BleSDK.TAG, "scan finish!Count:" + skBtDevList.size());
			if (skBtDevList.size() > 0)
				sdkInterface.scanCallBack(BleSDK.SCAN_FINISH, '['+ deviceJson + ']');
			else
				sdkInterface.scanCallBack(BleSDK.SCAN_TIMEOUT, "[" + null + "]");
			stopScan();
			mHandler.removeCallbacks(this);
		}
	};

	/**
	 * Set by the ScanCallBack constructor during isBLE and null before then.
	 */
	private static LeScanCallback mLeScanCallback;
    public static final int SCAN_TYPE_MARMITEK_SPECTRAL = 1;

	/**
	 * Carries one scan hit, meaning the device, its signal strength and the raw advertisement, in
	 * a Message Bundle.
	 */
	private class SerBtDev implements Serializable{	
		private static final long serialVersionUID = 2012186010600386262L;
		BluetoothDevice btdev;
		int rssi; 
		byte[] scan_arg;
		SerBtDev(BluetoothDevice dev, int r, byte[] arg){
			btdev = dev;
			rssi = r;
			scan_arg = arg;
		}
	};
	
	/**
	 * Constructing one replaces the static LE callback, which throttles hits on the scan thread
	 * and posts the rest to a main-looper handler.
	 */
	private class ScanCallBack {
		static final String SCAN_BLEDEV_NAME = "SCAN_BLEDEV";
		private int time = 10;
		private long curTime = 0;
		/**
		 * An unknown address becomes a device via Create and is appended, then reported and marked
		 * sended only while scanning. A known address is refreshed by Update. Records that Create
		 * rejects are not stored, so they are parsed again on every hit.
		 */
		private Handler mCallbackHandle = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				SerBtDev dev_info = (SerBtDev) b.getSerializable(SCAN_BLEDEV_NAME);
				if (dev_info != null) {
					BluetoothDevice dev = dev_info.btdev;
					int rssi = dev_info.rssi;
					byte[] scan_arg = dev_info.scan_arg;
					SkBtDevice skBtDev = findDevice(dev.getAddress());					
					if (skBtDev == null) {
						SkBtDevice createDev = Create(dev, scan_arg, rssi, vendor);
						if (createDev != null) {
							skBtDevList.add(createDev);
							if(scanning)
							{
								createDev.sended = true;
								// listToJson returns the whole string, so after devices A and then
								// B the second report carries [A,B].
								sdkInterface.scanCallBack(BleSDK.SCAN_RESULT, '['+ listToJson(createDev)+ ']');
							}
						}
					} 
					else
					{
						Update(skBtDev, scan_arg, rssi, vendor);
					}
				}
				super.handleMessage(msg);
			}
		};

		@SuppressLint("NewApi")
		ScanCallBack() {
			mLeScanCallback = new LeScanCallback() {
				@Override
				@SuppressLint("UseValueOf")
				public void onLeScan(final BluetoothDevice dev, final int rssi, final byte[] scan_arg) {	
					Date now = new Date();
					long mtime = now.getTime();
					// 距上次回调不足 time 毫秒的扫描结果不转发
					if(mtime - curTime > time)
					{
						Message msg = new Message();
						Bundle b = new Bundle();
						SerBtDev d = new SerBtDev(dev, rssi, scan_arg);
						b.putSerializable(SCAN_BLEDEV_NAME, d);
						msg.setData(b);
						mCallbackHandle.sendMessage(msg);
					}
					// curTime moves on every hit, so close hits keep being dropped: hits at 5 and
					// 12 ms after a forwarded one have gaps of 5 and 7, and both are skipped.
					curTime = mtime;
				}
			};
		}		
	}

	static BluetoothAdapter mBluetoothAdapter;
	static BluetoothManager bluetoothManager;
	private static BleService mService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mService = this;
		registerBoradcastReceiver();
		// Finishes an init that arrived before the service existed, then clears it so it runs
		// once.
		if (pendingInit != null)
			isBLE(pendingInit);
		pendingInit = null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stateChangeReceiver);
		super.onDestroy();
	}

	/**
	 * Codes for sdkInitCallBack; OPENBLE comes only from isBLE's delayed check and CLOSEDBLE only
	 * from the state receiver.
	 */
	private static final int NOSUPPORT = 0;
	private static final int OPENEDBLE = 1;
	private static final int OPENBLE = 2;
	private static final int BANOPENBLE = 3;
	private static final int CLOSEDBLE = 4;

	private BleInitInterface mBleInitInterface = null;
	/** init 在服务启动前调用时暂存于此 */
	static BleInitInterface pendingInit;

	/**
	 * Also asks an off adapter to switch on and returns OPENBLE without waiting.
	 */
	private int isBtReady() {
		if (mBluetoothAdapter == null)
			return NOSUPPORT;
		else if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			return OPENBLE;
		} else {
			return OPENEDBLE;
		}

	}

	public int isBTEnabled(){
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ? 1 : 0;
	}
	
	static void closeBluetooth(){
		mBluetoothAdapter.disable();
	}
	static BleService getIntance() {
		return mService;
	}

	/**
	 * Forwards only settled states, STATE_ON as OPENEDBLE and STATE_OFF as CLOSEDBLE, to the
	 * latest init callback.
	 */
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int blueState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					if (mBleInitInterface != null)
						mBleInitInterface.sdkInitCallBack(OPENEDBLE);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_OFF:
					if (mBleInitInterface != null)
						mBleInitInterface.sdkInitCallBack(CLOSEDBLE);
					break;
				default:
					break;
				}
			}
		}
	};

	private void registerBoradcastReceiver() {
		IntentFilter stateChangeFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateChangeReceiver, stateChangeFilter);
	}

	/**
	 * Reports NOSUPPORT or OPENEDBLE at once. For an adapter that was off, it reports from a Timer
	 * thread 2000 ms later: OPENBLE if the adapter came on, else BANOPENBLE. Any exception becomes
	 * NOSUPPORT. The receiver may also report OPENEDBLE for the same switch-on.
	 */
	public void isBLE(final BleInitInterface btInf) {
		try {
			mBleInitInterface = btInf;
			//判断当前手机是否支持ble
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				btInf.sdkInitCallBack(NOSUPPORT);
				return;
			} else
				new ScanCallBack();
			
			{				
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				final int isReady = isBtReady();
				if (isReady == OPENBLE) {
					// 等待蓝牙打开后再检查一次
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							timer.cancel();
							if (isBtReady() == OPENEDBLE)
								btInf.sdkInitCallBack(isReady);
							else
								btInf.sdkInitCallBack(BANOPENBLE);
						};
					}, 2000);

				} else {
					Log.e(BleSDK.TAG, "isReady == OPENBLE else============="+ isReady);
					btInf.sdkInitCallBack(isReady);
				}
			} 
		} catch (Exception e) {
			btInf.sdkInitCallBack(NOSUPPORT);
		}
	}

	/**
	 * While a scan runs it returns false and keeps the list, though vendor and the gathered JSON
	 * are reset first either way; time is the timeout in milliseconds.
	 */
	static boolean startScan(int time, UUID[] uuids, BleSDKInterface cb, int curVendor) {
		vendor = curVendor; 
		deviceJson = "";
		if (scanning == false) {
			sdkInterface = cb;
			for (int i = 0; i < skBtDevList.size(); i++) {
				SkBtDevice dev = skBtDevList.get(i);
				// Disconnects connected devices before clearing, since once they are removed no
				// command can reach them.
				if (dev.connected) {	//如果已连接，则断开连接
					dev.disconnect();
				}
			}
			skBtDevList.clear();
			scanDevice(true, time, uuids);
			return true;
		} else
			return false;
	}

	@SuppressLint("NewApi")
	static void stopScan() {
		Log.e(BleSDK.TAG,"stopScan:"+scanning);
		if (scanning == true) {
			Log.e(BleSDK.TAG,"mBluetoothAdapter=========="  + mBluetoothAdapter);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			scanning = false;
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(18)
	private static void scanDevice(boolean enable, int time, UUID[] uuids) {
		
		if (enable) {
			mHandler.removeCallbacks(scanRun);
			mHandler.postDelayed(scanRun, time);
			scanning = true;
				if(uuids == null) {
					Log.e(BleSDK.TAG, "scan with no uuid.");
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} else {
					Log.e(BleSDK.TAG, "scan with uuid:" + uuids[0].toString());
					mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
				}
				Log.e(BleSDK.TAG, "start scan");
		} else {
			stopScan();
		}
	}

	/**
	 * Appends dev and returns the whole accumulated string, not only the new entry.
	 */
	private String listToJson(SkBtDevice dev) {
		if(deviceJson != "")
			deviceJson += ",";
		deviceJson += dev.toJson();
		return deviceJson;
    }

	//创建设备对象
	private SkBtDevice Create(BluetoothDevice dev, byte[] scanRecord, int rssi, int vendor) {
		// When the vendor ID occurs three times, native manuElem reads every field from the slice
		// starting there. Otherwise a record carrying the start flags yields only used and type,
		// with the rest zero. If neither matches, it returns null.
		int idx = isNewLamp(scanRecord, vendor);
		if(idx >= 0) {
			
			// For a 31-byte record matched at 20, the slice holds the last 11 bytes.
			byte b[] = new byte[scanRecord.length - idx];
			System.arraycopy(scanRecord, idx, b, 0, scanRecord.length - idx);
			
			ELBtBridge bridge = ELBtBridge.getInstance();
			return new SkBtDevice(dev,
					bridge.manuElem(b, MANUF_D_USED_ID) != 0,
					bridge.manuElem(b, MANUF_D_PRODUCT_ID),
					bridge.manuElem(b, MANUF_D_TYPE_ID),
					rssi,
					bridge.manuElem(b, MANUF_D_DEVADDR_ID),
					bridge.manuElem(b, MANUF_D_VERION_ID),
					bridge.manuElem(b, MANUF_D_MESHNET_ID),
					bridge.manuElem(b, MANUF_D_MESHNET_ID2),
					bridge.manuElem(b, MANUF_D_ALARM_ID) != 0,
					bridge.manuElem(b, MANUF_D_NETWORK_TYPE),
					bridge.manuElem(b, MANUF_D_NETWORK_STATUS),
					bridge.manuElem(b, MANUF_D_IMPORT_MODE),
					sdkInterface);
		}
		else
		{
			idx = findStartFlag(scanRecord);
			if(idx != -1) {
				return new SkBtDevice(dev,
						getUsed(scanRecord, idx),
						getType(scanRecord, idx),
						0,
						rssi,
						0,
						0,
						0,
						0, false, 0, 0, 0,
						sdkInterface);
			}
			return null;
		}
	}
	//更新该设备对象数据
	private void Update(SkBtDevice skBtDev, byte[] scanRecord, int rssi, int vendor) {
		// Refreshes only vendor-format hits; start-flag hits leave the device, rssi included,
		// unchanged.
		int idx = isNewLamp(scanRecord, vendor);
		if(idx >= 0) {
			byte b[] = new byte[scanRecord.length - idx];
			System.arraycopy(scanRecord, idx, b, 0, scanRecord.length - idx);
			
			ELBtBridge elb = ELBtBridge.getInstance();
			skBtDev.update(elb.manuElem(b, MANUF_D_USED_ID) != 0,
				elb.manuElem(b, MANUF_D_PRODUCT_ID),
				elb.manuElem(b, MANUF_D_TYPE_ID),
				rssi,
				elb.manuElem(b, MANUF_D_DEVADDR_ID),
				elb.manuElem(b, MANUF_D_VERION_ID),
				elb.manuElem(b, MANUF_D_MESHNET_ID),
				elb.manuElem(b, MANUF_D_MESHNET_ID2),
				elb.manuElem(b, MANUF_D_ALARM_ID) != 0,
				elb.manuElem(b, MANUF_D_NETWORK_TYPE),
				elb.manuElem(b, MANUF_D_NETWORK_STATUS),
				elb.manuElem(b, MANUF_D_IMPORT_MODE)
			);
		}
	}
	// 第三次出现厂商ID（低字节在前）时返回其位置
	private static int isNewLamp(byte b[], int g_id)
	{
		// Scans every adjacent byte pair for g_id's low 16 bits, low byte first: for 0x1234 it
		// looks for 0x34 then 0x12. It returns -1 when fewer than three pairs match.
		int count = 0;
		for(int i = 0; i < b.length-1;) {

			if(((b[i+1] & 0xff) == ((g_id >> 8) & 0xff)) && ((b[i] & 0xff) == (g_id & 0xff))) {
				count++;
				if(count == 3) {
					return i;
				}
			} 
			i++;
		}
		return -1;
	}	
	
	/**
	 * Stops at the first index above 0 where the three flag bytes follow, at least three bytes
	 * remain and the length byte before them is below the bytes left. It returns that index only
	 * if the length exceeds 9, else -1. Example: a 31-byte record with length 10 before a flag at
	 * 5 passes because 26 > 10. A signed length of 0x80 or above passes the fit check but yields
	 * -1.
	 */
	private int findStartFlag(byte [] b)
	{
		int i, imax;
		imax = b.length;
		for(i=0; i < imax; i++)
		{
			if(b[i] == START_FLAG1 && i > 0)
			{
				if((imax - i) > 2 && ((imax - i) > b[i - 1]))
				{
					if(b[i + 1] == START_FLAG2 && b[i + 2] == START_FLAG3)							
					{
						if(getDlen(b, i) > 9)
							return i;
						else
							return -1;
					}
				}					
			}
		}
		return -1;
	}
	/**
	 * Field indices passed to native manuElem, which decides their byte mapping.
	 */
	private static final int MANUF_D_PRODUCT_ID = 4;
	private static final int MANUF_D_TYPE_ID = 5;		
	private static final int MANUF_D_USED_ID = 6;		
	private static final int MANUF_D_VERION_ID = 7;
	private static final int MANUF_D_DEVADDR_ID = 9; 
	private static final int MANUF_D_MESHNET_ID = 10;
	private static final int MANUF_D_MESHNET_ID2 = 11;
	private static final int MANUF_D_ALARM_ID	= 12; 
	private static final int MANUF_D_NETWORK_TYPE = 13; 
	private static final int MANUF_D_NETWORK_STATUS = 14;
	private static final int MANUF_D_IMPORT_MODE = 15;
	private int getDlen(byte [] b, int idx)
	{
		return b[idx - 1]; 
	}
	/**
	 * Only a length of exactly 10 carries the flag, in the span's last byte, which is b[14] for a
	 * flag at 5.
	 */
	private boolean getUsed(byte []b, int idx)
	{
		int len = getDlen(b, idx);
		if(len == 10)
			return b[idx + len - 1] != 0;
		return false;
	}
	private int getType(byte []b, int idx)
	{
		// Little-endian value from the bytes 3 and 4 past the flag, so 0x34 then 0x12 gives
		// 0x1234. findStartFlag's length check keeps both bytes in range.
		return (b[idx + 4] & 0xff) << 8 | (b[idx + 3] & 0xff);
	}
  /**
   * Case-insensitive linear MAC search; returns the first match or null.
   */
  static SkBtDevice findDevice(String addr){
  	for(int i = 0; i< skBtDevList.size();i++){
  		SkBtDevice dev = skBtDevList.get(i);
  		if(dev.getMac().equalsIgnoreCase(addr)){
  			return dev;
  		}
  	}
  	return null;
  }

  /**
   * An unknown address gives CONNECT_ERROR with a null device and job type 0, as disconnect does.
   */
  static void connect(Context context, String address){
  	SkBtDevice dev = findDevice(address);
  	if (dev == null){
  		Log.i("qjp","0308 sdk connect dev == null");
  		sdkInterface.connectCallBack(BleSDK.CONNECT_ERROR, null, 0);
  	}
  	else
  		dev.connect(context);
  }

  static void disconnect(String address){
  	Log.e(BleSDK.TAG, "~~disconnect:"+ address);
  	SkBtDevice dev = findDevice(address);
  	Log.e(BleSDK.TAG, "~~dev:"+ address);
  	if (dev != null)
  		dev.disconnect();
  	else{
  		sdkInterface.connectCallBack(BleSDK.CONNECT_ERROR, null, 0);
  	}
  }

  static void getDevConnectState(String address){
  	SkBtDevice dev = findDevice(address);
  	if (dev == null)
  		sdkInterface.connectStateCallBack(BleSDK.CONNECT_ERROR, null);
  	else{
  		if (dev.connected)
  			sdkInterface.connectStateCallBack(BleSDK.CONNECT_SUCCESS, dev);
  		else{
  			sdkInterface.connectStateCallBack(BleSDK.DISCONNECT, dev);
  		}
  	}
  }

  static void discoverServices(String address){
  	SkBtDevice dev = findDevice(address);
  	if (dev == null)
  		sdkInterface.onDiscoverServices(BleSDK.RESULT_ERROR, null);
  	else
  		dev.discoverServices();
  }

  static void sendData(String address, String sk_uuid, String sk_cid, byte[] data, int sk_rsp_flag, String readCharacteristic){
  	SkBtDevice dev = findDevice(address);
  	if (dev == null)
  		sdkInterface.onSendData(BleSDK.RESULT_ERROR, null, null);
  	else
  	{
  		if (readCharacteristic != null)
  			dev.sendData(address, sk_uuid, sk_cid, data, sk_rsp_flag, readCharacteristic);
  		else
  			dev.sendData(address, sk_uuid, sk_cid, data, sk_rsp_flag, null);
  	}
  }

  /**
   * An unknown address produces no callback here.
   */
  static void startNotify(String address, String sk_uuid, String sk_cid, int sk_rsp_flag){
  	SkBtDevice dev = findDevice(address);
  	if (dev != null){
  		dev.startNotify(sk_uuid, sk_cid, sk_rsp_flag);
  	}
  }

  static void login(String address, String userName, String password, String service, String characteristic, int pktType){
  	SkBtDevice dev = findDevice(address);
  	if (dev != null){
  		dev.login(userName, password, service, characteristic, pktType);
  	} else {
  		sdkInterface.loginCallback(BleSDK.RESULT_ERROR);
  	}
  }

  static void addDev(String address, String name, String pwd, String sk_ltk, 
		  int devAddr, String service, String pairChar, int pktType, String changeChar, int meshNet){
  	SkBtDevice dev = findDevice(address);
  	// Needs a known and connected device, otherwise RESULT_ERROR; camSetSSID keeps the same rule.
  	if(dev != null && dev.connected){
  		dev.addDev(address, name, pwd, sk_ltk, devAddr, service, pairChar, pktType, changeChar, meshNet);
  	} else {
  		sdkInterface.addDevCallback(BleSDK.RESULT_ERROR);
  	}
  }
  
  static void camSetSSID(String address, String sk_uuid, String sk_cid, int sk_rsp_flag, String SSID, String service, String characteristic, int pktType){
	  SkBtDevice dev = findDevice(address);
	  if(dev != null && dev.connected){
		  dev.setCammerSSID(address, sk_uuid, sk_cid, sk_rsp_flag, SSID, service, characteristic, pktType);
	  } else {
		  sdkInterface.camSetUUIDCallback(BleSDK.RESULT_ERROR, null);
	  }
  }
}
