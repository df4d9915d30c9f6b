/*
 * Passes data between apps built on the same engine. openApp starts another package's
 * EBrowserActivity with a string extra. getData reads and clears a stored value. startMonitor
 * registers for onDataTransmit. setResult broadcasts a result, which the receiver passes to the
 * page. The static atsdk holds the instance most recently used by openApp, startMonitor or
 * getData, and both callbacks use it.
 */
package com.pelletia.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import org.zywx.wbpalmstar.base.BUtility;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExSkyAppTransmit extends EUExBase {

	private String TRANSMIT_BROADCAST_ACTION = "TRANSMIT_BROADCAST_ACTION";
	/**
	 * Because this is static, only the first instance constructed registers a receiver, and it
	 * does so on its own mContext.
	 */
	private static transmitBroadcastReceiver mTransmitBroadcastReceiver;
	private final static String get_data_func_on_callback = "uexEUExSkyAppTransmit.getDataCB";
	private final static String transmit_data_func_on_callback = "uexEUExSkyAppTransmit.onDataTransmit";
	private final static String setResult_func_on_callback = "uexEUExSkyAppTransmit.setResultCB";
	private static EUExSkyAppTransmit atsdk;
	
	public static final String TAG = "Ledo";

	public EUExSkyAppTransmit(Context context, EBrowserView inParent) {
		super(context, inParent);
		if(mTransmitBroadcastReceiver==null){
			registerReceiver();
		}
	}

	/**
	 * 检测APP是否安装 return false | true
	 */
	public boolean checkApp(String[] param) {
		// Only the first argument is used, and an empty or blank name gives false.
		if (param.length == 0) {
			return false;
		}
		String packname = param[0];
		if (TextUtils.isEmpty(packname)) {
			return false;
		}
		try {
			// GET_UNINSTALLED_PACKAGES also finds apps that were uninstalled but kept their data,
			// so true does not prove the app can be launched.
			mContext.getPackageManager().getApplicationInfo(packname,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * function action : open app, @param param[0]: package name. @param
	 * param[1]: transmit data
	 */
	public void openApp(String[] param) {
		atsdk = this;
		Intent intent = new Intent();
		/** 注意：打开activity需要创建在一个新的栈中 */
		if (param.length > 1) {
			// This extra name is the same as getData's default preferences name and key.
			intent.putExtra("pelletiaTransmitData", param[1]);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the package varies, and the activity class is fixed, so the target must contain
		// that engine activity. An empty param array throws here.
		intent.setComponent(new ComponentName(param[0],
				"org.zywx.wbpalmstar.engine.EBrowserActivity"));
		intent.setAction("android.intent.action.VIEW");
		startActivity(intent);
	}

	public void startMonitor(String[] param) {
		atsdk = this;
		String monitorID = "";
		if (param != null && param.length == 1) {
			// Any other argument count registers with an empty monitor ID.
			monitorID = param[0];
		}
		((EBrowserActivity) mContext).setDataTransmitListener(this, monitorID);
	}

	public void getData(String[] param) {
		atsdk = this;
		String monitorID = "pelletiaTransmitData";
		if (param != null && param.length == 1) {
			monitorID = param[0];
		}
		// The monitor ID serves as both the preferences file name and the key inside it.
		SharedPreferences mSP = mContext.getSharedPreferences(
				monitorID, Context.MODE_PRIVATE);
		String data = mSP.getString(monitorID, "");
		// Clearing the value after reading it means each value is returned once. A missing or
		// cleared value gives "".
		mSP.edit().putString(monitorID, "").commit();

		Log.e(TAG, "data @@@:"+data);
		atsdk.jsCallback(get_data_func_on_callback, 0,
				0, BUtility.transcoding(data));
	}

	public void setResult(String[] param) {
		Intent intent = new Intent();
		intent.setAction(TRANSMIT_BROADCAST_ACTION);
		// Only the first argument is sent. The receiver registered in the constructor passes it to
		// the page as setResultCB.
		intent.putExtra("result", param[0]);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onDataTransmit(String msg) {
		// This relies on atsdk being set, which startMonitor does before it registers this
		// listener.
		super.onDataTransmit(msg);
		Log.e(TAG, "plugin receive @@@ msg:"+msg);
		atsdk.jsCallback(transmit_data_func_on_callback, 0,
				0, BUtility.transcoding(msg));
	}

	@Override
	protected boolean clean() {
		return false;
	}

	private void registerReceiver() {
		mTransmitBroadcastReceiver = new transmitBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TRANSMIT_BROADCAST_ACTION);
		mContext.registerReceiver(mTransmitBroadcastReceiver, filter);
	}

	public class transmitBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "onReceive @@@ msg:"+intent.getAction());
			if (TRANSMIT_BROADCAST_ACTION.equals(intent.getAction())) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, " @@@ result:"+result);
				// A result that arrives before openApp, startMonitor or getData has set atsdk is
				// dropped.
				if (atsdk != null) {
					atsdk.jsCallback(setResult_func_on_callback, 0,
					0, BUtility.transcoding(result));
				}
			}
		}
	}
}
