package com.mivato;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelletia.log.LogcatHelper;

import java.util.UUID;

/**
 * 该类包含所有BleSDK中需要实现的公共方法
 * 
 * 请使用本类下的 getInstance(Context context , BleSDKInterface mBleSDKInterface)方法进行实例化
 * 
 */
public class BleSDK {

	public static final String TAG = "BleSDK";

	/** 匹配扫描超时 */
	public static final int SCAN_TIMEOUT = 0;
	/** 匹配扫描到匹配数据 */
	public static final int SCAN_RESULT = 1;
	/** 匹配扫描结束 */
	public static final int SCAN_FINISH = 2;

	/** 灯连接成功 */
	public static final int CONNECT_SUCCESS = 1;
	/** 灯连接失败 */
	public static final int CONNECT_ERROR = 0;
	
	/** 灯断开连接 */
	public static final int DISCONNECT =2;

	/** 当前灯接受数据成功或发送数据结果成功 读取到数据/发送数据成功 */
	public static final int RESULT_SUCCESS = 1;
	/** 当前灯接受数据错误或发送数据错误 */
	public static final int RESULT_ERROR = 0;

	private BleSDKInterface bleSdkCb;

	/** SDK版本号 */
	private static final String VERSION = "1.0";
	private Context mContext;
	private static BleSDK bleSdk;
	
	/**
	 * Always null, so addDev always hands BleService a null sk_ltk.
	 */
	private static final String skLtk = null;
	/**
	 * 该类包含所有BleSDK中需要实现的公共方法
	 * 
	 * 请使用本类下的 getInstance(Context context , BleSDKInterface
	 * mBleSDKInterface)方法进行实例化
	 */
	public BleSDK(Context context, BleSDKInterface mBleSDKInterface) {
		mContext = context;
		bleSdkCb = mBleSDKInterface;
		Log.e(TAG, "BleSDK create start");
		// startService only queues the start, and BleService.onCreate runs later on the main
		// thread. This is why init has to cope with getIntance() still being null.
		mContext.startService(new Intent(mContext, BleService.class));
		LogcatHelper.getInstance(context).start();
		// getInstance relies on this assignment rather than on the result of the new expression,
		// so the singleton is set here.
		bleSdk = this;
		Log.e(TAG, "BleSDK create end");
	}

	/**
	 * Only the first call's context and callback are kept. Later calls get the existing instance
	 * and their arguments are ignored.
	 */
	public static BleSDK getInstance(Context context,
			BleSDKInterface mBleSDKInterface) {
		if (bleSdk == null) {
			new BleSDK(context, mBleSDKInterface);
		}
		return bleSdk;
	}

	/**
	 * Returns null until a constructor has run.
	 */
	public static BleSDK getInstance() {
		return bleSdk == null ? null : bleSdk;
	}

	/**
	 * 获取SDK当前版本号
	 * 
	 * @return 版本号(String类型)
	 */
	public static String getSDKVersion() {
		return VERSION;
	}

	/**
	 * 初始化sdk和蓝牙
	 */
	public void init(BleInitInterface bii) {
		// Set before init so results have a target even before the first scan. startScan sets it
		// again from its own argument.
		BleService.sdkInterface = bleSdkCb;
		// If the service does not exist yet, bii is parked in pendingInit and run by onCreate.
		// Otherwise it runs now.
		if (BleService.getIntance() == null)
			BleService.pendingInit = bii; // 服务的 onCreate 尚未执行，由它接着初始化
		else
			BleService.getIntance().isBLE(bii);
	}

	/**
	 * 扫描匹配设备结果回调，开始扫描，尽量使用UUID扫描 避免其它厂家设备也被扫描出来
	 * 
	 * @param time
	 *            最长扫描时间 (在创建时间内扫描LedoSmart灯并返回结果)
	 */
	public void scan(int time, UUID[] uuids, int vendor) {
		Log.e(TAG, "vendor====>>>>>>========" + vendor);
		// vendor is the 16-bit manufacturer id that isNewLamp looks for, low byte first in the
		// scan record.
		BleService.startScan(time, uuids, bleSdkCb, vendor);
	}

	/**
	 * 停止扫描
	 */
	public void stopScan() {
		BleService.stopScan();
	}

	/**
	 * 连接灯<br>
	 * 灯连接状态发生改变回调:connectStateCallBack();连接灯回调:connectCallBack()
	 * 
	 * @param address
	 *            蓝牙地址
	 */
	public void connect(Context context, String address) {
		BleService.connect(context, address);
	}

	/**
	 * 断开灯
	 */
	public void disconnect(String address) {
		BleService.disconnect(address);
	}

	/**
	 * 灯登录
	 * 
	 * @param address
	 *            当前蓝牙地址 密码_用户名 密钥 密码 用户名
	 */
	public void login(String address, String userName, String password,
			String service, String characteristic, int flag) {
		BleService.login(address, userName, password, service, characteristic, flag);
	}

	/**
	 * 获取当前灯连接状态 结果回调：connectStateCallBack()
	 */
	public void getDevConnectState(String address) {
		BleService.getDevConnectState(address);
	}

	/**
	 * 重新发现灯服务
	 */
	public void discoverServices(String address) {
		BleService.discoverServices(address);
	}

	/**
	 * 发送数据
	 * 
	 * @param sk_uuid
	 *            desc sk_uuid
	 * @param sk_cid
	 *            desc sk_cid
	 * @param data
	 *            需要发送的数据
	 * @param sk_rsp_flag
	 *            desc是否需要返回标识（TRUE:结果反馈spBtCallback，
	 *            FALSE:仅网络层反馈，如网络不通，则返回False）
	 * @param readCharacteristic
	 *            写入后要读取的特征，不读取时为null
	 */
	public void sendData(String address, String sk_uuid, String sk_cid,
			byte[] data, int sk_rsp_flag, String readCharacteristic) {
		BleService.sendData(address, sk_uuid, sk_cid, data, sk_rsp_flag,
				readCharacteristic);
	}

	/**
	 * 开始接受notify或indication模式的数据
	 * 
	 * @param sk_uuid
	 *            srvUuid
	 * @param sk_cid
	 *            desc chaUuid
	 * @param sk_rsp_flag
	 *            desc 是否需要返回标识（True：结果反馈spBtCallback，
	 *            False：仅网络侧反馈，如网络不通，则返回False）
	 */
	public void startNotify(String address, String sk_uuid, String sk_cid,
			int sk_rsp_flag) {
		BleService.startNotify(address, sk_uuid, sk_cid, sk_rsp_flag);
	}
	
	/**
	 * 添加设备
	 * @param address
	 * @param name
	 * @param pwd
	 * @param devAddr
	 * @param service
	 * @param pairChar
	 * @param pktType
	 * @param changeChar
	 * @param meshNet
	 */
	public void addDev(String address, String name, String pwd,
			int devAddr, String service, String pairChar, int pktType, String changeChar, int meshNet) {
		BleService.addDev(address, name, pwd,
				skLtk, devAddr, service, pairChar, pktType, changeChar, meshNet);
	}
	
	public void camSetSSID(String address, String sk_uuid, String sk_cid,
			int sk_rsp_flag, String SSID, String service, String characteristic, int pktType) {
		BleService.camSetSSID(address, sk_uuid, sk_cid, sk_rsp_flag, SSID, service, characteristic, pktType);
	}

}
