/*
 * Bridges a web page's JavaScript to a Bluetooth LE SDK: each public method takes the page's
 * arguments as a String array and forwards them to BleSDK or to Android services. Results come
 * back through the BleSDKInterface listener, which formats them as JavaScript literals and hands
 * them to doCallback. doCallback wraps them in a javascript: URL and sends it through the static
 * uexSDK, so init or isBackground must run before any result can be delivered. The static sdkLock
 * is taken by the request methods that check it and is released by every doCallback call,
 * whichever callback it is.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;
import java.util.List;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExBle extends EUExBase {
	/**
	 * Receiver for every callback URL; set by init and isBackground, so callbacks go to the most
	 * recent of those instances.
	 */
	static EUExBle uexSDK;
	/**
	 * Shared by all instances; true while a locked request waits for a callback.
	 */
	private static boolean sdkLock = false;
	private static final String init_func_on_callback = "uexLedoBle.initCallback";
	private static final String getBTState_func_on_callback = "uexLedoBle.getBTStateCallback";
	private static final String scan_func_on_callback = "uexLedoBle.scanResult";
	private static final String connect_func_on_callback = "uexLedoBle.connectCallback";
	private static final String dev_state_func_on_callback = "uexLedoBle.devStateCallback";
	private static final String discover_func_on_callback = "uexLedoBle.onDiscoverServices";
	private static final String startnotify_func_on_callback = "uexLedoBle.onNotify";
	private static final String senddata_func_on_callback = "uexLedoBle.onSendData";
	private static final String readData_func_on_callback = "uexLedoBle.onReadData";
	private static final String login_func_on_callback = "uexLedoBle.loginCallBack";
	private static final String addDev_func_on_callback = "uexLedoBle.addDevCallBack";
	private static final String isBackground_func_on_callback = "uexLedoBle.isBackgroundCallback";
	private static final String camSetUUID_func_on_callback = "uexLedoBle.camSetSSIDCallback";
	/**
	 * Created with the listener below; each listener method turns an SDK event into a
	 * comma-separated JavaScript argument list, quoting strings through jsString.
	 */
	private BleSDK bleSdk = BleSDK.getInstance(mContext,
			new BleSDKInterface() {

				@Override
				public void scanCallBack(int result, String devices) {
					// Logging is suppressed only for SCAN_RESULT events, since doCallback's third
					// argument just controls logging.
					doCallback(scan_func_on_callback, result + "," + jsString(devices), result != BleSDK.SCAN_RESULT);
				}

				@Override
				public void connectCallBack(int result,
						SkBtDevice device, int jobType) {
					if (device == null){
						// A missing device is sent as the bare token null, not the quoted string
						// 'null' that jsString would produce.
						doCallback(connect_func_on_callback, result+",null"+","+jobType, true);
					}else{
						doCallback(connect_func_on_callback, result+","+jsString(device.getMac())+","+jobType, true);						
					}
				}

				@Override
				public void connectStateCallBack(int result, SkBtDevice device) {
					if (device == null){
						doCallback(dev_state_func_on_callback, result+",null", true);						
					}else{
						doCallback(dev_state_func_on_callback, result+","+jsString(device.getMac()), true);						
					}
				}

				@Override
				public void onDiscoverServices(int result, SkBtDevice device) {
					// An error result is reported without the MAC even when a device is present.
					if (device == null || result == BleSDK.RESULT_ERROR){
						doCallback(discover_func_on_callback, result+",null", true);
					}else{
						doCallback(discover_func_on_callback, result+","+jsString(device.getMac())+","+device.servicesToJson(), true);						
					}
				}

				@Override
				public void onNotify(SkBtDevice device, byte[] value) {
					doCallback(startnotify_func_on_callback, jsString(device.getMac())+","+jsString(ELBtTools.ByteArrays2String(value)), true);			
				}

				@Override
				public void onSendData(int result, SkBtDevice device, byte[] data) {
					String mac = (device != null) ? jsString(device.getMac()) : "null";
					String value = (data != null) ? jsString(ELBtTools.ByteArrays2String(data)) : "null";
					doCallback(senddata_func_on_callback, result+","+mac+","+value, true);					
				}

				@Override
				public void onReadData(int result, SkBtDevice device,byte[] data) {
					String mac = (device != null) ? jsString(device.getMac()) : "null";
					String value = (data != null) ? jsString(ELBtTools.ByteArrays2String(data)) : "null";
					// The argument order is result, value, mac, unlike onSendData, which sends
					// result, mac, value.
					doCallback(readData_func_on_callback, result+","+value+","+mac, true);					
				}
				
				@Override
				public void loginCallback(int callbackValue) {
					doCallback(login_func_on_callback, callbackValue+"", true);					
				}

				@Override
				public void addDevCallback(int callbackValue) {
					doCallback(addDev_func_on_callback, callbackValue+"", true);
				}

				@Override
				public void camSetUUIDCallback(int callbackValue, String uuid) {
					doCallback(camSetUUID_func_on_callback, callbackValue+","+jsString(uuid), true);
				}


			});

	public EUExBle(Context context, EBrowserView view) {
		super(context, view);
	}

	@Override
	protected boolean clean() {
		return false;
	}

	/**
	 * Taking the lock fails only when it is already held. Releasing it always succeeds, so a
	 * failed request leaves the lock with its current owner.
	 */
	private boolean setSdkLock(boolean lock) {
		if (lock && sdkLock) {
			Log.e("BleSDK", "busy now!");
			return false;
		} else {
			sdkLock = lock;
		}
		return true;
	}

	public void log(String[] parm) {
		Log.e("BleSDK", "parm[0]：" + parm[0]);
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	public void copylog(String[] parm) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// The text is placed on the clipboard under the fixed label "Label".
		ClipData clip = ClipData.newPlainText("Label", parm[0]);
		cmb.setPrimaryClip(clip);
	}

	public void ShowKeyboard(String[] parm) {
		InputMethodManager imm = (InputMethodManager) mBrwView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED shows the keyboard even though the browser view did not request it.
		imm.showSoftInput(mBrwView, InputMethodManager.SHOW_FORCED);

	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// The % sign is written as \x25 so that percent-decoding of the javascript: URL cannot
			// change the text. The angle brackets are hex-escaped in the same way.
			case '%': sb.append("\\x25"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	private void doCallback(String function, String paramStr, boolean enable) {
		// The guard lets a page that does not define the handler get a console message instead of
		// a script error.
		final String js = "javascript:" + "if(" + function + "){" + function
				+ "(" + paramStr + ");}else{console.log('function " + function
				+ " not found.')}";
		if (enable) {
			Log.e("BleSDK", "~~~" + js);
		}
		// Every callback releases the lock, including scan results and notifications, not only the
		// reply to the request that took it.
		setSdkLock(false);
		uexSDK.onCallback(js);
	}

	/**
	 * Unlike doCallback, this loads the URL straight into this instance's view, neither escaping
	 * the value nor touching the lock.
	 */
	private void doCallback1(String function, Object callbackValue) {
		String js = "javascript:" + "if(" + function + "){" + function + "("
				+ callbackValue + ");}else{console.log('function " + function
				+ " not found.')}";
		mBrwView.loadUrl(js);
	}

	private String getMethodName() {
		long timestap = System.currentTimeMillis();
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		// 得到当前的方法名
		String runningMethodName = stackTraceElements[3].getMethodName();
		// The current millisecond time is appended so log lines can be ordered.
		runningMethodName += " time:" + timestap;
		return runningMethodName;
	}

	public void init(String[] parm) {
		// The timezone offset is logged only for tracing and is not passed to the SDK.
		Log.e("BleSDK", "ble sdk init：" + new Date().getTimezoneOffset());
		// Must precede the SDK's init callback, since doCallback sends through uexSDK.
		uexSDK = this;
		bleSdk.init(new BleInitInterface() {

			@Override
			public void sdkInitCallBack(int result) {
				doCallback(init_func_on_callback, result + "", true);
			}

		});
	}

	public void getBTState(String[] parm) {
		// The state is read synchronously and reported at once through the callback, which also
		// releases any held lock.
		int result = BleService.getIntance().isBTEnabled();
		doCallback(getBTState_func_on_callback, result + "", true);
	}

	public boolean scan(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		int timeout = Integer.parseInt(parm[0]);
		Log.e("BleSDK", "come  in ====>>>>>>==timeout======" + timeout);
		// The vendor defaults to 529 unless a second argument is given. For example, ["10"] scans
		// with timeout 10 and vendor 529. Non-numeric arguments throw NumberFormatException.
		int vendor = 529;
		if (parm.length > 1)
			vendor = Integer.parseInt(parm[1]);
		bleSdk.scan(timeout, null, vendor);
		return true;
	}
	
    public void stopScan(String[] parm){
    	Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		 bleSdk.stopScan();
    }

	public boolean connect(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());

		// A false return means another locked request is still waiting for its callback, and
		// nothing is sent to the SDK.
		if (!setSdkLock(true)) {
			return false;
		}

		bleSdk.connect(mContext, parm[0]);
		return true;
	}

	public boolean getDevConnectState(final String[] parm){
		if (!setSdkLock(true)) {
			return false;
		}
		if (parm != null && parm.length > 0) {
			// When no MAC is given, the lock is still taken and is held until some later callback.
			BleService.getDevConnectState(parm[0]);
		}
		return true;
	}
	
	public boolean disconnect(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());

		if (!setSdkLock(true)) {
			return false;
		}

		bleSdk.disconnect(parm[0]);
		return true;
	}

	public boolean discoverServices(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());

		if (!setSdkLock(true)) {
			return false;
		}
		bleSdk.discoverServices(parm[0]);
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean sendData(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());

		if (!setSdkLock(true)) {
			return false;
		}
		if (parm == null)
			return true;

		// The literal string "null" in parm[3] means no payload; any other value is converted to
		// bytes by ELBtTools.
		byte[] value = (!parm[3].equals("null")) ? ELBtTools
				.String2ByteArrays(parm[3]) : null;

		// The sixth argument is passed only when exactly six arguments are given and it is not the
		// literal "null"; otherwise null is passed. parm[4] must be numeric in both branches.
		if (parm.length == 6 && !parm[5].equals("null")) {
			int dataType = Integer.parseInt(parm[4]);
			bleSdk.sendData(parm[0], parm[1], parm[2], value, dataType, parm[5]);
		} else {
			int dataType = Integer.parseInt(parm[4]);
			bleSdk.sendData(parm[0], parm[1], parm[2], value, dataType, null);
		}
		return true;
	}

	public void readData(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		// Reads go through sendData with no payload and data type 0; this method does not take the
		// lock.
		bleSdk.sendData(parm[0], parm[1], parm[2], null, 0, parm[2]);
	}

	public void setNotify(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		int dataType = 0;
		// The data type defaults to 0 when only three arguments are given.
		if (parm.length > 3)
			dataType = Integer.parseInt(parm[3]);
		bleSdk.startNotify(parm[0], parm[1], parm[2], dataType);
	}
	

	public boolean login(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		if (!setSdkLock(true)) {
			return false;
		}
		Log.e("BleSDK", "parm[2], ====>>>>>>========" + parm[2]);
		// Six arguments are required, and the sixth must be an integer.
		bleSdk.login(parm[0], parm[1], parm[2], parm[3], parm[4],Integer.parseInt(parm[5]));
		return true;
	}

	public boolean addDev(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		if (!setSdkLock(true)) {
			return false;
		}
		// Nine arguments are required; parm[3], parm[6] and parm[8] must be integers.
		bleSdk.addDev(parm[0], parm[1], parm[2], Integer.parseInt(parm[3]), parm[4], parm[5], Integer.parseInt(parm[6]), parm[7],Integer.parseInt(parm[8]));
		return true;
	}
	
	public boolean camSetSSID(final String[] parm) {
		Log.e("BleSDK", "come  in ====>>>>>>========" + getMethodName());
		if (!setSdkLock(true)) {
			return false;
		}
		try {
			// The second and third arguments arrive Base64-encoded and are decoded in place. If
			// decoding fails, the exception is printed and the remaining raw values are passed on
			// unchanged.
			parm[1] = new String(Base64.decode(parm[1].getBytes(), Base64.DEFAULT));
			parm[2] = new String(Base64.decode(parm[2].getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Eight arguments are required; parm[3] and parm[7] must be integers.
		bleSdk.camSetSSID(parm[0], parm[1], parm[2], Integer.parseInt(parm[3]), parm[4],parm[5], parm[6], Integer.parseInt(parm[7]));
		return true;
	}

	public void isBackground(String[] parm) {
		uexSDK = this;
		 ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		 // The callback reports 1 only when the top activity of the most recent task belongs to
		 // another package. An empty task list or this app's own package reports 0.
		 List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
		 if(task.isEmpty()){
			 doCallback(isBackground_func_on_callback, 0+"", true);
		 }else if (!task.get(0).topActivity.getPackageName().equals(mContext.getPackageName())) {
			 doCallback(isBackground_func_on_callback, 1+"", true);
		 }else {
			 doCallback(isBackground_func_on_callback, 0+"", true);
		 }
	}

	public void setSystemVoice(String[] parm) {
		// Plays the default notification sound once; the arguments are not used.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone rt = RingtoneManager.getRingtone(mContext.getApplicationContext(), uri);
		rt.play();
	}
}
