/*
 * Wraps one scanned BLE peripheral: it keeps the advertised fields, opens a GATT connection, and
 * runs writes, delayed reads, notifications and multi-step exchanges (login, adding a device,
 * sending network SSID settings) on it. GATT callbacks are forwarded as Messages to a main-looper
 * Handler, whose handleMessage reports each result to the BleSDKInterface listener, picking the
 * branch from jobType, the one field that names the operation in progress. A write may schedule a
 * read of a characteristic 500 ms later, and each read or connect arms waitDataTimer, which
 * reports failure for the current job unless an answer removes it first. Callers connect, wait for
 * the connect callback, then discover services and enable notifications; sending, notifying and
 * discovery need mGatt set and connected true.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class SkBtDevice {
	/**
	 * Failure code passed to every listener callback; connectCallBack also gets it as its third
	 * argument except when CONNECT_CB arrives during an SSID job.
	 */
	private static final int EL_RESULT_FAIL = 0;
	/**
	 * Message codes that mGattCallback.sendMsg and disconnect post to mCallbackHandle;
	 * handleMessage switches on them.
	 */
	public static final int CONNECT_CB = 1;
	public static final int DISCOVER_CB = 2;
	public static final int SEND_CB = 3;
	public static final int READ_CB = 4;
	public static final int NOTIFY_CB = 5;
	public static final int READ_DATA = 6;
	public static final int STATE_BT_ERROR = 15;
	public static final int cbDelay = 20;
	public static final int connectedDelay = 1000;
	/**
	 * Delay between a write and the read that follows it; readCharacteristicData also arms
	 * waitDataTimer at 6 times this (3000 ms) for SSID and add-device jobs and twice this (1000
	 * ms) otherwise.
	 */
	public static final int DELAY_FOR_READ_DATA = 500;
	/**
	 * Used by connect as the 10 s limit for a connection attempt before waitDataTimer reports
	 * failure.
	 */
	public static final int discoverServiceTimeout = 10000;
	/**
	 * Job kinds stored in jobType; the READ_CB handling and waitDataTimer branch on them and reset
	 * to OTHER after reporting.
	 */
	private static final int DEV_JOB_TYPE_OTHER = 0;

	private static final int DEV_JOB_TYPE_NOTIFY = 1;
	private static final int DEV_JOB_TYPE_ADDDEV = 2;
	private static final int DEV_JOB_TYPE_CONNECT = 4;
	private static final int DEV_JOB_TYPE_LOGIN = 5;
	private static final int DEV_JOB_TYPE_SETSSID = 6;

	private static final int DEV_JOB_TYPE_READ = 7;
	/**
	 * The single pending operation; starting a new one overwrites it, so a late answer or timeout
	 * is reported against whichever job is current when it is handled.
	 */
	private  int jobType = DEV_JOB_TYPE_OTHER;
	/**
	 * Upper bound for both SSID polling counters; with one read every 500 ms, 120 reads mean at
	 * least a minute of polling.
	 */
	private static final int CAMSETSSID_READ_MAX = 120;
	/**
	 * camSetSSID_Read counts SSID answers that neither carry a result nor trigger a resend;
	 * camSetSSID_WaitConnect counts reads since a result whose status was neither "1" nor "2".
	 * setCammerSSID resets both.
	 */
	private int camSetSSID_Read=0,camSetSSID_WaitConnect=0;
	/**
	 * Characteristic chosen by the latest sendData; READ_CB ignores reads of any other
	 * characteristic.
	 */
	private BluetoothGattCharacteristic curChar = null;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object; it holds waitDataTimer, the addDev steps and the discovery runnable, while
	 * readDataTimer goes to mCallbackHandle.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only by onConnectionStateChange; checked by connect, disconnect, sendData, startNotify
	 * and discoverServices.
	 */
	public Boolean connected;
	public Boolean sended;
	/**
	 * rtnMac is the device address taken in the last successful read or notification callback and
	 * handed to the ELBtBridge reply handling; camSetService and camSetChar are kept by
	 * setCammerSSID for repeated reads and resends.
	 */
	private String rtnMac,camSetService;
	private String camSetChar;
	/**
	 * Alias of this for the anonymous handlers and runnables, which pass it to the listener.
	 */
	private SkBtDevice me;
	private BluetoothDevice device;
	private int rssi;
	private boolean used;
	private int type;
	private int stype;
	private int devAddr;
	private int ver;
	private int meshNet;
	private int meshNet2;
	private boolean alarm;
	private int networkType;
	private int networkStatus;
	private int importMode;
	/**
	 * Discovery watchdog created by discoverGattServicesAfter; onServicesDiscovered and a link
	 * drop cancel it.
	 */
	private ELBtTimer dsElTimer;

	/**
	 * Pending discovery runnable, kept so disconnect and a link drop can remove it; the runnable
	 * sets it to null once it has run.
	 */
	private Runnable discoverRun;

	private BleSDKInterface sdkInterface;
	/**
	 * Runs on the main looper, so every listener callback routed through it is delivered on the
	 * main thread whichever thread the GATT callback came from.
	 */
	private Handler mCallbackHandle=new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.e("BleSDK","msg.what>>>>>>>>>>>>>>> "+msg.what + "  ");
			// Handles a new connection, a failed connect, a link drop and disconnect() on an
			// unconnected device alike: any pending read and timeout are removed, and the third
			// argument is DEV_JOB_TYPE_SETSSID only when an SSID job was running.
			if (msg.what== CONNECT_CB) {
				mCallbackHandle.removeCallbacks(readDataTimer);
				mHandler.removeCallbacks(waitDataTimer);
				sdkInterface.connectCallBack(msg.arg1, me,jobType==DEV_JOB_TYPE_SETSSID?DEV_JOB_TYPE_SETSSID:EL_RESULT_FAIL);
				jobType = DEV_JOB_TYPE_OTHER;
			} else if (msg.what== DISCOVER_CB) {
				sdkInterface.onDiscoverServices(msg.arg1, me);
			} else if (msg.what== NOTIFY_CB) {
				// The byte copy taken in the notification callback; with needEncPkt 0 (the
				// default, or pktType 0 given to startNotify) it goes through decPkt with rtnMac,
				// and any other pktType passes it on as received.
				byte[] data = (byte[]) msg.obj;
				if (needEncPkt == 0) {
					data = ELBtBridge.getInstance().decPkt(rtnMac, data);
				}
				Log.i("BleSDK", "@@@ NOTIFY_CB data:"+data);
				sdkInterface.onNotify(me, data);
			} else if (msg.what== SEND_CB) {
				sdkInterface.onSendData(msg.arg1, me, null);
			} else if (msg.what== READ_CB) {
				// Removes the pending timeout first; the characteristic check follows, and a read
				// of any characteristic other than curChar is dropped without reporting.
				mHandler.removeCallbacks(waitDataTimer);
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
				if (!characteristic.equals(curChar))  {
					return;
				}
				byte[] data = characteristic.getValue();
				Log.e("BleSDK","READ_CB jobType" + jobType + "  ");
				if (jobType == DEV_JOB_TYPE_NOTIFY) {
					sdkInterface.onNotify(me, data);
					jobType = DEV_JOB_TYPE_OTHER;
				} else if (jobType == DEV_JOB_TYPE_LOGIN) {
					// Login and add-device replies are parsed by ELBtBridge with rtnMac and the
					// integer result goes straight to the listener.
					int ret = ELBtBridge.getInstance().rspTlLogin(rtnMac, data);
					sdkInterface.loginCallback(ret);
					jobType = DEV_JOB_TYPE_OTHER;
				} else if (jobType == DEV_JOB_TYPE_ADDDEV) {
					int ret = ELBtBridge.getInstance().rspTlAdd(rtnMac, data);
					sdkInterface.addDevCallback(ret);
					jobType = DEV_JOB_TYPE_OTHER;
				} else if(jobType == DEV_JOB_TYPE_SETSSID){
					// rst steers polling: 1 means the result string from getSetSSIDUUID is
					// examined, above 1 may resend the stored packet, 0 is only counted, and a
					// negative value leaves the loop unless a result was already seen.
					int rst = ELBtBridge.getInstance().procSetSSID(data);
					Log.e("BleSDK","read DEV_JOB_TYPE_SETSSID:" + rst + "  camSetSSID_Read:"+camSetSSID_Read);

					// Example: with camSetSSID_Read at 119, an answer with rst 0 raises it to 120
					// and schedules one more read; that next answer fails this test and, if no
					// result was ever seen, ends with failure.
					if (rst >= 0 && camSetSSID_Read < CAMSETSSID_READ_MAX && camSetSSID_WaitConnect < CAMSETSSID_READ_MAX) {
						if(rst==1) {
							String resUUID = ELBtBridge.getInstance().getSetSSIDUUID();
							Log.e("BleSDK","get ok uuid :"+resUUID);
							// The result string holds two space-separated tokens: the first goes
							// to the listener, the second selects success ("1"), failure ("2") or
							// further polling.
							String uuid[] = resUUID.split(" ");
							Log.e("BleSDK","get ok uuid2 :"+uuid[0] + "  rst:"+uuid[1]);
							if (uuid[1].equals("1")) {
								jobType = DEV_JOB_TYPE_OTHER;
								sdkInterface.camSetUUIDCallback(BleSDK.RESULT_SUCCESS, uuid[0]);
								return;
							}else if (uuid[1].equals("2")) {
								jobType = DEV_JOB_TYPE_OTHER;
								sdkInterface.camSetUUIDCallback(EL_RESULT_FAIL, uuid[0]);
								return;
							}else {
								++camSetSSID_WaitConnect;
							}
						} else if(rst>1 && camSetSSID_Read==0) {
							// The resend uses a write with response (pktType 1) and no follow-up
							// read, since the read below is scheduled anyway; as camSetSSID_Read
							// stays 0, each rst above 1 before the first counted answer resends
							// again.
							byte[] SetSSIDPck = ELBtBridge.getInstance().getSetSSIDPck();
							sendData(null, camSetService, camSetChar, SetSSIDPck, 1, null);
						}else { ++camSetSSID_Read;}

						// Every non-final SETSSID outcome schedules another read after 500 ms, until
						// either counter reaches CAMSETSSID_READ_MAX.
						readCharacteristicData(camSetService,camSetChar,DELAY_FOR_READ_DATA);
					} else {
						// Once a result string has been seen, failed reads are retried until the
						// counter reaches CAMSETSSID_READ_MAX. Answers past either bound come here too.
						if((camSetSSID_WaitConnect>0)&&camSetSSID_WaitConnect<CAMSETSSID_READ_MAX) {
							Log.e("BleSDK","-----------------camSetSSID read again  "+camSetSSID_WaitConnect);

							++camSetSSID_WaitConnect;
							readCharacteristicData(camSetService,camSetChar,DELAY_FOR_READ_DATA);
							return;
						}else {
							// camSetSSID_WaitConnect has reached the limit: the first token of the
							// latest result is reported with failure.
							if (camSetSSID_WaitConnect > 0 ) {
								String resUUID = ELBtBridge.getInstance().getSetSSIDUUID();
								Log.e("BleSDK","get ok uuid :"+resUUID);
								String uuid[] = resUUID.split(" ");
								jobType = DEV_JOB_TYPE_OTHER;
								sdkInterface.camSetUUIDCallback(EL_RESULT_FAIL, uuid[0]);
								return;
							} else {
								jobType = DEV_JOB_TYPE_OTHER;
								// When no result was ever seen, the failure string is "2" for rst
								// == -2 and "1" for any other rst.
								if (rst == -2)
									sdkInterface.camSetUUIDCallback(EL_RESULT_FAIL, String.valueOf(2));
								else sdkInterface.camSetUUIDCallback(EL_RESULT_FAIL, String.valueOf(1));
							}
						}
					}
				} else if (jobType == DEV_JOB_TYPE_READ) {
					// Plain reads report the read status from arg1 together with the value.
					sdkInterface.onReadData(msg.arg1, me, data);
					jobType = DEV_JOB_TYPE_OTHER;
				}
			}
		}
	};

	/**
	 * Timeout for the current job: when it runs it reports failure for whichever job jobType
	 * names, then clears jobType; connect, disconnect and readCharacteristicData post it and
	 * READ_CB or CONNECT_CB remove it.
	 */
	private Runnable waitDataTimer=new Runnable() {
		@Override
		public void run() {
			Log.e("BleSDK","waitDataTimer jobType:" + jobType);
			if (jobType == DEV_JOB_TYPE_LOGIN) {
				sdkInterface.loginCallback(EL_RESULT_FAIL);
			} else if (jobType == DEV_JOB_TYPE_ADDDEV) {
				// An add-device timeout also drops the link before reporting.
				mGatt.disconnect();
				sdkInterface.addDevCallback(EL_RESULT_FAIL);
			} else if (jobType == DEV_JOB_TYPE_CONNECT) {
				// A connection still pending is closed, so a retry does not leave it open.
				if (mGatt != null) {
					mGatt.close();
				}
				connecting = false;
				sdkInterface.connectCallBack(EL_RESULT_FAIL, me, EL_RESULT_FAIL);
			} else if (jobType == DEV_JOB_TYPE_SETSSID) {
				// An SSID timeout reports an empty result string.
				sdkInterface.camSetUUIDCallback(EL_RESULT_FAIL,"");
			} else if (jobType == DEV_JOB_TYPE_READ) {
				sdkInterface.onReadData(EL_RESULT_FAIL, me, null);
			}
			jobType = DEV_JOB_TYPE_OTHER;
			// Also drops any other posts of this same runnable still queued, since
			// readCharacteristicData posts it without removing earlier ones.
			mHandler.removeCallbacks(this);
		}
	};
    /**
     * One shared read runnable: readCharacteristicData removes the queued one before retargeting
     * it, so at most one delayed read is pending.
     */
    private ReadDataTimer readDataTimer=new ReadDataTimer();;
    private class ReadDataTimer implements Runnable {
        private String serviceCharacteristic = null, readCharacteristic = null;
        public void setServiceAndCharacteristic(String serviceCharacteristic, String readCharacteristic) {
			this.serviceCharacteristic = serviceCharacteristic;
			this.readCharacteristic = readCharacteristic;
		}
		@Override
		public void run() {
			// Looks up service and characteristic by UUID only when it fires, so mGatt must still
			// be set; disconnect removes this runnable before nulling mGatt.
			BluetoothGattService service = mGatt.getService(UUID.fromString(serviceCharacteristic));
			BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(readCharacteristic));
            // The boolean only says whether the read was started; the value arrives through
            // onCharacteristicRead as READ_CB.
            boolean readRet = mGatt.readCharacteristic(cha);
			Log.e("BleSDK","read characteristic readRet:"+readRet+" readCharacteristic:"+readCharacteristic);
		}
	}
    /**
     * Step counter for the addDev sequence, reset to 0 when it starts.
     */
    private int addSends = 0;
    /**
     * Created by connect and set to null by disconnect().
     */
    private BluetoothGatt mGatt;
    /**
     * connecting, connected and sended start false because unset Boolean fields are null, and
     * unboxing them in connect or the send checks would throw.
     */
    @SuppressLint("NewApi") SkBtDevice(BluetoothDevice device, boolean used, int type, int stype, int rssi, int devAddr, int ver,
									   int meshNet, int meshNet2, boolean alarm, int networkType, int networkStatus, int importMode,
									   BleSDKInterface sdkInterface) {
        this.device = device;
        this.rssi = rssi;
        this.used = used;
        this.type = type;
        this.stype = stype;
        this.devAddr = devAddr;
        this.ver = ver;
        this.meshNet = meshNet;
        this.meshNet2 = meshNet2;
        this.alarm = alarm;
        this.networkType = networkType;
        this.networkStatus = networkStatus;
        this.importMode = importMode;
		this.connecting = false;
		this.connected = false;
		this.sended = false;
		this.me = this;
		this.sdkInterface = sdkInterface;
    }

	/**
	 * Refreshes the advertised fields from a newer scan result while keeping the device, GATT,
	 * listener and job state.
	 */
	void update(boolean used, int type, int stype, int rssi, int devAddr, int ver, int meshNet, int meshNet2,
				boolean alarm, int networkType, int networkStatus, int importMode) {
        this.rssi = rssi;
        this.used = used;
        this.type = type;
        this.stype = stype;
        this.devAddr = devAddr;
        this.ver = ver;
        this.meshNet = meshNet;
        this.meshNet2 = meshNet2;
        this.alarm = alarm;
        this.networkType = networkType;
        this.networkStatus = networkStatus;
        this.importMode = importMode;
    }
    
    /**
     * mac is lowercased, rssi is written as a quoted string while the other numbers are bare, and
     * the two flags become bare true or false.
     */
    String toJson() {
		return String
				.format("{\"mac\":\"%s\",\"rssi\":\"%d\",\"used\":%s,\"type\":%d,\"stype\":%d,\"id\":%d,\"version\":%d,\"MeshNet\":%d,\"MeshNet2\":%d,\"alarm\":%s,\"networkType\":%d,\"networkStatus\":%d,\"importMode\":%d}",
						device.getAddress().toLowerCase(), rssi, used ? "true" : "false", type, stype, devAddr, ver,
						meshNet, meshNet2, alarm ? "true" : "false", networkType, networkStatus, importMode);
	}
	
	/**
	 * Needs mGatt set; with nothing discovered it returns "[]". Each service becomes an object
	 * with its UUID and a Characteristic array of UUID, permissions and properties, with a comma
	 * before every element but the first, e.g. two services of one characteristic each give
	 * [{..,"Characteristic":[{..}]},{..,"Characteristic":[{..}]}].
	 */
	String servicesToJson() {
		String js = "[";
		List<BluetoothGattService> services = mGatt.getServices();
		for (int i = 0; i < services.size(); i++) {
			BluetoothGattService s = services.get(i);
			String sjs = String.format("{\"UUID\":\"%s\",\"Characteristic\":[", s.getUuid().toString());
			
			if (i != 0) {
				js += ",";
			}
			js += sjs;
			
			List<BluetoothGattCharacteristic> cs = s.getCharacteristics();
			for (int j = 0; j < cs.size(); j++) {
				BluetoothGattCharacteristic c = cs.get(j);
				String cjs = String.format("{\"UUID\":\"%s\",\"permissions\":%d,\"properties\":%d}", c.getUuid().toString(), c.getPermissions(), c.getProperties());
				if (j != 0) {
					js += ",";
				}
				js += cjs;
			}
			js += "]}";
		}
		js += "]";
		Log.e("BleSDK", "js====" + js);
		return js;
	}
    
    BluetoothDevice getDev() {
    	return device;
    }
    
    /**
     * Same lowercase form as toJson; login passes it to setTlLoginData.
     */
    String getMac() {
    	return device.getAddress().toLowerCase();
    }

    int getRssi() {
		return rssi;
	}

    /**
     * True from the connectGatt call until the first state change or the connect timeout; a drop
     * while it is still true is reported as CONNECT_ERROR rather than DISCONNECT.
     */
    private Boolean connecting;

	/**
	 * An established link is reported at once as success with the current GATT; while an attempt
	 * is under way, further calls return the pending GATT without a second connectGatt. A new
	 * attempt (autoConnect false, a direct connection) arms a 10 s timeout that CONNECT_CB
	 * removes.
	 */
	@SuppressLint("NewApi") BluetoothGatt connect (Context context) {
    	if (connected) {
            sdkInterface.connectCallBack(BleSDK.CONNECT_SUCCESS, this, EL_RESULT_FAIL);
			return mGatt;
    	}
    	if (!connecting) {
    		connecting = true;
            mGatt = device.connectGatt(context, false, mGattCallback);
			jobType = DEV_JOB_TYPE_CONNECT;
		    mHandler.postDelayed(waitDataTimer,discoverServiceTimeout);
		}
		return mGatt;
    }

	/**
	 * jobType is set before the write so the reply read that sendData schedules on the same
	 * characteristic is handled by rspTlLogin; with key null the byte overload does not encrypt
	 * the login packet.
	 */
	void login(String userName, String password, String service, String noti, int pktType) {
		jobType = DEV_JOB_TYPE_LOGIN;
		String mac = getMac();
		Log.e("BleSDK","@@@@@@@@@@@@@@@@@@@@@ mac:"+mac);
		byte[] data = ELBtBridge.getInstance().setTlLoginData(userName, password, mac);
		sendData(null ,service, noti, data, pktType, noti);
	}

	/**
	 * Runs as a chain of 500 ms steps on mHandler driven by addSends. With meshNet and devAddr
	 * both non-zero: mesh write (0), address write (1), add parts 0, 1, 2 (steps 2 to 4, the last
	 * followed by a read of the characteristic named read), and the tick at 5 stops, about 3 s
	 * after the call. With meshNet 0 the counter jumps from 0 to 2, so parts start on the first
	 * tick and the address write at step 1 is not reached.
	 */
	@SuppressLint("NewApi")
	void addDev(final String strMac, final String name, final String pwd, final String ltk, final int devAddr, final String servicN, final String read, final int pktType, final String chaS, final int meshNet) {
		jobType = DEV_JOB_TYPE_ADDDEV;
		addSends = 0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(meshNet!=0 && addSends==0) {
					byte[] data = ELBtBridge.getInstance().setMeshNet2(strMac, meshNet);
					sendData(null, servicN, chaS, data, pktType, null);
				}else if(devAddr!=0 && addSends==1){
					Log.e("BleSDK","@@@@@@@@@@@@@@@@@@@@@ devAddr:" + devAddr);
					byte[] data = ELBtBridge.getInstance().setTlDevAddrData(strMac, devAddr);
					sendData(null, servicN, chaS, data, pktType, null);
				}else if(addSends==0){
					addSends+=2;
				}
				if (addSends > 1 && addSends < 5) {
					Log.e("BleSDK","***mac:"+strMac+
							"***addSends:"+addSends +
							"***uName:"+ name +
							" ***pairChar:"+ read +
							" changeChar:"+ chaS +
							" flag:"+ pktType);
					// setTlAddData gets the part index addSends-2, that is 0, 1 and 2.
					byte[] data = ELBtBridge.getInstance().setTlAddData(strMac, addSends-2, name, pwd, ltk);
					// Only the last part is followed by a read; jobType ADDDEV gives that read a 3
					// s timeout, and READ_CB passes the answer to rspTlAdd.
					if (addSends == 4) {
						sendData(null, servicN, read, data, pktType, read);
					} else {
						sendData(null ,servicN, read, data, pktType, null);
					}
				} else if (addSends >= 5) {
					// Ends the chain: there is no repost, and removeCallbacks clears any queued
					// copy.
					mHandler.removeCallbacks(this);
					return;
				}
				addSends++;
				mHandler.postDelayed(this, 500);
			}
		}, 500);
	}

	/**
	 * A null packet from initSetSSID is only logged: no callback, and jobType is left as it was.
	 * Otherwise the service, characteristic and counters are set before the write, whose follow-up
	 * read on the same characteristic starts the polling loop in READ_CB.
	 */
	void setCammerSSID(String SSID, String passwd, String token, int authMode, String time,String service, String noti, int pktType) {
		byte[] data = ELBtBridge.getInstance().initSetSSID(SSID, passwd, token, authMode, time);
		if(data!=null){
			camSetService = service;
			camSetChar = noti;
			jobType = DEV_JOB_TYPE_SETSSID;
			camSetSSID_Read = 0;
			camSetSSID_WaitConnect = 0;
			sendData(null ,service, noti, data, pktType, noti);
		}else{
			Log.e("BleSDK","error:data==null");
		}
	}
    
    /**
     * Without a connected GATT the listener gets failure at once; otherwise discovery starts 200
     * ms later.
     */
    void discoverServices() {
        if (mGatt != null && connected) {
            Log.e("BleSDK", "discoverServices");
            discoverGattServicesAfter(200);
        } else {
            sdkInterface.onDiscoverServices(EL_RESULT_FAIL,this);
        }
    }

	/**
	 * Either branch calls discoverServices and the result comes back through onServicesDiscovered
	 * as DISCOVER_CB; the ELBtTimer watchdog is created first only when the GATT has no cached
	 * services.
	 */
	private void discoverGattServicesAfter(int time) {
		mHandler.postDelayed(discoverRun = new Runnable() {
			@Override
			public void run() {
				if (mGatt.getServices() == null || mGatt.getServices().size() <= 0) {
					// Give up and disconnect if discovery does not finish in time
					dsElTimer = new ELBtTimer(new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            mGatt.disconnect();
                            sdkInterface.onDiscoverServices(EL_RESULT_FAIL,me);
                            super.handleMessage(msg);
                        }
                    }, 5000);
					mGatt.discoverServices();
					mHandler.removeCallbacks(this);
					discoverRun = null;
					return;
				}
				// Services are already cached, so rediscovery runs with no watchdog.
				mGatt.discoverServices();
				mHandler.removeCallbacks(this);
				discoverRun = null;
			}
		}, time);
	}

	/**
	 * An unconnected device still gets a CONNECT_CB failure through the main handler, so the
	 * listener hears back in both branches.
	 */
	void disconnect() {
		if (!connected) {
			Message msg = new Message();
			msg.what= CONNECT_CB;
			msg.arg1 = EL_RESULT_FAIL;
			mCallbackHandle.sendMessage(msg);
		}else {
			// Pending reads and discovery would use the GATT dropped here.
			mCallbackHandle.removeCallbacks(readDataTimer);
			if (discoverRun != null) {
				mHandler.removeCallbacks(discoverRun);
			}
			mGatt.disconnect();
			mGatt = null;
			// jobType CONNECT with a 3 s timeout covers a missing disconnect callback: CONNECT_CB
			// removes the timeout when the drop is reported, otherwise waitDataTimer reports
			// failure, and with mGatt already null it skips the close.
			jobType = DEV_JOB_TYPE_CONNECT;
			mHandler.postDelayed(waitDataTimer,3000);
		}
	}

    /**
     * Does nothing unless connected; pktType is stored as needEncPkt, which also decides
     * encryption in both sendData overloads and decryption of notifications.
     */
    @SuppressLint("NewApi")
	void startNotify(String service, String characteristic, int pktType) {
        if (mGatt != null && connected) {
            this.needEncPkt = pktType;
            BluetoothGattService gs = mGatt.getService(UUID.fromString(service));
            BluetoothGattCharacteristic gc = gs.getCharacteristic(UUID.fromString(characteristic));
            boolean notify = mGatt.setCharacteristicNotification(gc, true);
            Log.e("BleSDK", "~~startNotify:" + characteristic + " ret:" + notify);
        }
    }
    
    /**
     * String payload: exactly "1" becomes the single byte 0x01 and is not encrypted; anything else
     * is converted by ELBtTools.String2ByteArrays and encrypted with key when needEncPkt is 0.
     * pktType 1 asks for a write with response, any other value a write without response. Unlike
     * the byte overload it does not change jobType.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
	void sendData(String key, String service, String noti, String data, int pktType, String camSetRead) {
        if (mGatt != null && connected) {
            BluetoothGattService gs = mGatt.getService(UUID.fromString(service));
            BluetoothGattCharacteristic gc = gs.getCharacteristic(UUID.fromString(noti));
            curChar = gc;
            byte[] value = new byte[1];
            if (data.equals("1")) {
                value[0] = (byte) 0x01;
            } else {
                value = ELBtTools.String2ByteArrays(data);
                if (needEncPkt == 0) {
                    value = ELBtBridge.getInstance().encPkt(key, value);
                }
            }
            gc.setWriteType(pktType == 1 ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gc.setValue(value);
            if (!mGatt.writeCharacteristic(gc)) {
                Log.e("BleSDK", "send data error.");
            } else {
                Log.e("BleSDK", "send data success. flag:" + pktType + " data:" + data);
            }
            if(camSetRead!=null){
               readCharacteristicData(service,camSetRead,DELAY_FOR_READ_DATA);
            }
        } else {
            sdkInterface.onSendData(EL_RESULT_FAIL, me, null);
        }
    }

	/**
	 * 0 by default, meaning packets go through encPkt and decPkt; startNotify replaces it with its
	 * pktType.
	 */
	private int needEncPkt = 0;
	/**
	 * Writes to the three listed characteristics, and null data, skip encryption; with camSetRead
	 * set they switch jobType to READ so the answer goes to onReadData. Other writes are encrypted
	 * only with a non-null key, needEncPkt 0 and data other than the single byte 1. For example
	 * (key, svc, noChr1, null, 1, noChr1) writes nothing and only reads noChr1 500 ms later.
	 */
	void sendData(String key, String service, String noti, byte[] data, int pktType,String camSetRead) {
		if (mGatt != null && connected) {
			BluetoothGattService gs = mGatt.getService(UUID.fromString(service));
			BluetoothGattCharacteristic gc = gs.getCharacteristic(UUID.fromString(noti));
			curChar = gc;
			if (noChr1.equals(noti) || noChr2.equals(noti) || noChr3.equals(noti) || data == null) {
				Log.e("BleSDK","readCharacter:" + camSetRead);
				if(camSetRead!=null) {
					jobType = DEV_JOB_TYPE_READ;
				}
			}else {
				if (key != null && (data.length != 1 || data[0] != 1)) {
					if (needEncPkt == 0) {
						data = ELBtBridge.getInstance().encPkt(key, data);
						Log.e("BleSDK", "send data encPkt.");
					}
				}
			}

			if (data != null) {
				gc.setWriteType(pktType == 1 ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gc.setValue(data);
				if (!mGatt.writeCharacteristic(gc)) {
					Log.e("BleSDK", "send data error.");
				} else {
					Log.e("BleSDK", "send data success. flag:" + pktType + " data:" + data);
				}
			}
			if(camSetRead!=null){
               readCharacteristicData(service,camSetRead,DELAY_FOR_READ_DATA);
			}
		} else {
			sdkInterface.onSendData(EL_RESULT_FAIL, me, null);
		}
	}

    /**
     * Moves the shared read to the new target and queues it on the main looper, then arms
     * waitDataTimer; READ_CB removes every queued copy of it when an answer arrives.
     */
    private void readCharacteristicData(String service, String camSetRead, int ms) {
		mCallbackHandle.removeCallbacks(readDataTimer);
		readDataTimer.setServiceAndCharacteristic(service,camSetRead);
		mCallbackHandle.postDelayed(readDataTimer,ms);
		if (jobType == DEV_JOB_TYPE_SETSSID || jobType == DEV_JOB_TYPE_ADDDEV)
			mHandler.postDelayed(waitDataTimer, ms * 6);
		else
			mHandler.postDelayed(waitDataTimer, ms * 2);
	}

	// Characteristics whose data is written without packet encryption
	private String noChr1 = "19210d0c-0b0a-0908-0706-050403020100";
	private String noChr2 = "00010203-0405-0607-0809-0a0b0c0d1913";
	private String noChr3 = "19220d0c-0b0a-0908-0706-050403020100";

	@SuppressLint("NewApi")
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		void sendMsg(int what, int arg1, int arg2, Object obj) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			mCallbackHandle.sendMessage(msg);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.e("BleSDK", "onConnectionStateChange:" + newState + " time:" + System.currentTimeMillis());
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// connected is set here, before posting, so a sendData called from the listener's
				// connect callback already sees it.
				connected = true;
				sendMsg(CONNECT_CB, BleSDK.CONNECT_SUCCESS, newState, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				// Closing on each drop releases the client; a later connect opens a new one with
				// connectGatt.
				gatt.close();
				if (discoverRun != null) {
					mHandler.removeCallbacks(discoverRun);
				}
				if (dsElTimer != null) {
					dsElTimer.cancel();
				}
				if (connecting) {
					sendMsg(CONNECT_CB, BleSDK.CONNECT_ERROR, newState, null);
				} else {
					sendMsg(CONNECT_CB, BleSDK.DISCONNECT, newState, null);
				}
			}

			// Cleared after any state change, so once a link is up a later drop reports
			// DISCONNECT.
			connecting = false;
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.e("BleSDK", "onServicesDiscovered:" + status);
			// The watchdog is cancelled whatever the status.
			if (dsElTimer != null) {
				dsElTimer.cancel();
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMsg(DISCOVER_CB, BleSDK.RESULT_SUCCESS, status, null);
			} else {
				sendMsg(DISCOVER_CB, EL_RESULT_FAIL, status, null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e("BleSDK", "onCharacteristicRead:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// rtnMac is only updated on success; a failed read still posts READ_CB with the
				// failure code.
				rtnMac = gatt.getDevice().getAddress();
				sendMsg(READ_CB, BleSDK.RESULT_SUCCESS, 0, characteristic);
			} else {
				sendMsg(READ_CB, EL_RESULT_FAIL, status, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e("BleSDK", "onCharacteristicChanged:");
			rtnMac = gatt.getDevice().getAddress();
			// The value goes with the message: the next notification overwrites the characteristic's.
			sendMsg(NOTIFY_CB, 1, 0, characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e("BleSDK", "onCharacteristicWrite:" + status);
            // Every write, including each addDev step and SSID resend, ends up as an onSendData
            // callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendMsg(SEND_CB, BleSDK.RESULT_SUCCESS, status, null);
			}else {
                sendMsg(SEND_CB, EL_RESULT_FAIL, status, null);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.e("BleSDK", "onDescriptorWrite" + status);
		}
	};

}
