/*
 * Watches phone calls and asks the widget to refresh once a call is over. An outgoing call
 * broadcast starts polling at once. The first PHONE_STATE broadcast registers a call-state
 * listener, and ringing later starts polling too. Polling checks the call state every second. When
 * the phone is neither ringing nor off the hook, the poll stops itself and a refresh broadcast
 * goes out about one second later on the main thread.
 */
package com.qualetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneReceiver extends BroadcastReceiver{
	/**
	 * Context of the latest PHONE_STATE broadcast; the listener uses it when it starts polling.
	 */
	private static Context mcontext;
	/**
	 * Static, so the listener is registered once per process, from the first receiver instance
	 * that sees PHONE_STATE.
	 */
	private static boolean isRegister = false;
	private TimerTask task = null;
	private Timer timer = null;
	private Handler handler = null;
	@Override
    public void onReceive(Context context, Intent intent) {
		System.out.println("action"+intent.getAction());
		if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
			// 如果是去电
			Log.d("uexSkyWidget", "call OUT:" + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
			startMonitor(context);
		}else if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
			// 如果是来电
			mcontext = context;
			if(!isRegister){
				isRegister = true;
				TelephonyManager tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}
	
	PhoneStateListener listener = new PhoneStateListener() {
		// 重写onCallStateChanged
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("uexSkyWidget", "挂断");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("uexSkyWidget", "响铃:来电号码" + incomingNumber);
				// Starts polling on this receiver instance's timer and task fields.
				startMonitor(mcontext);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("uexSkyWidget", "接听");
				break;
			}
		}
	};
	
	/**
	 * Cancels both the task and its timer and clears the fields, so a later startMonitor starts
	 * from nothing.
	 */
	private void stopMonitor() {

		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Any earlier poll is cancelled first, so at most one timer per receiver is active. The first
	 * tick runs at once, so a phone that is already idle triggers the refresh right away.
	 */
	private synchronized void startMonitor(final Context context) {
		Log.i("uexSkyWidget", "startMonitor~~~~~~~~~");

		stopMonitor();

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Log.i("uexSkyWidget", "monitor~~~~~~~~~");
				if (!isTelephonyCalling(context)) {
					Log.i("uexSkyWidget", "refreshwidget~~~~~~~~~now");
					synchronized (PhoneReceiver.this) {
						if (task == this) { // a poll that a new ring started stays running
							stopMonitor();
						}
					}
					refreshWidget(context, 1000);
				}
			}
		};

		timer.schedule(task, 0, 1000);
	}

	// 用电话忙线来判断来电和去电的状态
	public boolean isTelephonyCalling(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Log.i("uexSkyWidget", " telephonyManager.getCallState():" + telephonyManager.getCallState());
		if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState() ||// 通讯状态为接听/摘机（来电/去电）
				TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The sleep runs on a new thread so the timer thread is not held. The broadcast is posted to
	 * the main looper with this package's name as pkgName.
	 */
	private void refreshWidget(final Context context, final int delay) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (handler == null)
					handler = new Handler(Looper.getMainLooper());
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setAction("pelletia.widget.update.all4");
						intent.putExtra("pkgName", context.getPackageName());
						context.sendBroadcast(intent);
					}
				});
			}

		});
		t.start();
	}
	
}
