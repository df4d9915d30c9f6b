/*
 * Rebroadcasts start requests: each start intent that has an "action" extra produces a new
 * broadcast with that action, plus the buttonId and appID extras and any pkgName, homeID and
 * userID extras. Creation stores the instance in a static field and starts a timer that posts a
 * counter increment to the main looper every two seconds. Destruction cancels the timer and clears
 * the field. Binding returns null, so the service can only be started.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ActiveService extends Service {
	private final String tag = "uexSkyWidget";
	private static ActiveService service;
	private static Timer wTimer;
	private static Handler handler = null;
	private static TimerTask wTimerTask;
	private static int loopCount = 0;

	public static ActiveService getShareInstance() {
		return service;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "@@@ ------------onCreate");
		// Static reference read by getShareInstance; it is null before onCreate and after onDestroy.
		service = this ;
		delayFunc();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			String action = intent.getStringExtra("action");
			String pkgName = intent.getStringExtra("pkgName");
			if (action != null) {
				// Missing int extras become -1 and are always forwarded, while the string extras
				// are copied only when present.
				int buttonId = intent.getIntExtra("buttonId", -1);
				int appID = intent.getIntExtra("appID", -1);
				Intent intent2 = new Intent();
				intent2.setAction(action);
				intent2.putExtra("buttonId", buttonId);
				if(pkgName!=null){
					intent2.putExtra("pkgName", pkgName);
				}
				String homeID=intent.getStringExtra("homeID");
				if(homeID!=null){
					intent2.putExtra("homeID", homeID);
				}
				String userID=intent.getStringExtra("userID");
				if(userID!=null){
					intent2.putExtra("userID", userID);
				}
				intent2.putExtra("appID", appID);
				Log.i(tag, "@@@ ------------sendBroadcast buttonId:"+buttonId + " pkgName:"+pkgName);
				sendBroadcast(intent2);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopTimer();
		service = null;
		super.onDestroy();
	}

	private void stopTimer() {
		if (wTimerTask != null) {
			Log.i(tag, "@@@ ------------stop timer");
			wTimerTask.cancel();
			wTimerTask = null;
		}
		if (wTimer != null) {
			wTimer.cancel();
			wTimer = null;
		}
	}

	/**
	 * Cancels any earlier timer first, so repeated calls leave one timer running; the handler is
	 * made once and reused.
	 */
	private void delayFunc() {
		stopTimer();
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		loopCount = 0;
		wTimer = new Timer();
		wTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The timer thread only posts, so loopCount is changed on the main thread alone.
				handler.post(new Runnable() {
					public void run() {
						loopCount++;
						// Wraps to 0 on reaching Integer.MAX_VALUE - 1, so the count never
						// overflows.
						if(loopCount>=Integer.MAX_VALUE-1){
							loopCount=0;
						}
					}

				});
			}
		};
		wTimer.schedule(wTimerTask, 0, 2000);
	}
}
