/*
 * Receives wifi and connectivity changes and the widget's availability action, and on each may
 * send a warm-up cloud request. If the widget is not available, it only refreshes the widget UI.
 * Otherwise, when ConfigTool says it is time to keep alive, it runs HttpRequest.runCloudRequest.
 * The timing log is then posted to the main thread and passed to ConfigTool.clipData.
 */
package com.qualetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

/**
 * Reacts to wifi and connectivity broadcasts and to the 8-button widget's WIDGET_AVAILABLE_ACTION.
 */
public class StateMonitor extends BroadcastReceiver {
	
	/**
	 * Created lazily on the main looper and shared by all instances, so log callbacks from
	 * OkHttp's threads reach the main thread.
	 */
	private static Handler handler;
	public final static String	WIDGET_AVAILABLE_ACTION = "widget_available_action";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				|| action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {	
			dealWithNetworkStateChange(context, intent);
			autoRunCloud(context);
		} else if (action.equals(WIDGET_AVAILABLE_ACTION)) {
			autoRunCloud(context);
		}
	}
	
	private void loadHandler() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
	}
	
	private void autoRunCloud(final Context context) {
		
		if (!MyAppWidgetProvider2.isWidgetAvailable(context)) {
			MyAppWidgetProvider2.refreshWidgetUI(context);
			return ;
		}
		loadHandler();
		
		ConfigTool configTool = ConfigTool.getInstance();
		Log.e("uexSkyWidget", " autoRunCloud");
		
		if (configTool.isTimeToKeepAlive(context, false)) {//run cloud
			
			HttpRequest request = new HttpRequest();
			
			request.runCloudRequest(context, new LogCallback(){
				@Override
				public void onData(final StringBuilder sb) {
					// onData is called on OkHttp's worker thread, or right away on this thread, so
					// clipData is posted to the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							ConfigTool.getInstance().clipData(context, sb.toString());
						}
					});
				}
			});
		}
	}

	/**
	 * Reads the connection state from the wifi broadcast; the result is not used here.
	 */
	private void dealWithNetworkStateChange(Context context, Intent intent) {
		
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if(parcelable!=null){
				NetworkInfo networkInfo = (NetworkInfo) parcelable;
				NetworkInfo.State state = networkInfo.getState();
				boolean isConnected = state == NetworkInfo.State.CONNECTED;
			}
		}
	}
	
	interface LogCallback {
		public void onData(StringBuilder sb);
	}
}
