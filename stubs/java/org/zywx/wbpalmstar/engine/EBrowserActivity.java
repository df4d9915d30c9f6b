// Stand-in for the host engine's activity: it holds the page, hands data that another app sends
// in the "pelletiaTransmitData" extra to the listening plug-in (or keeps it for getData), and
// forwards permission results to the plug-in that asked.
package org.zywx.wbpalmstar.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EBrowserActivity extends Activity {

	private static final String TRANSMIT_DATA = "pelletiaTransmitData";
	private EUExBase mTransmitListener;
	private String mMonitorID = TRANSMIT_DATA;
	private EUExBase mPermissionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transmit(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		transmit(intent);
	}

	public void setDataTransmitListener(EUExBase listener, String monitorID) {
		mTransmitListener = listener;
		if (!TextUtils.isEmpty(monitorID)) {
			mMonitorID = monitorID;
		}
	}

	public void setPermissionListener(EUExBase listener) {
		mPermissionListener = listener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mPermissionListener != null) {
			mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void transmit(Intent intent) {
		String data = intent == null ? null : intent.getStringExtra(TRANSMIT_DATA);
		if (data == null) {
			return;
		}
		if (mTransmitListener != null) {
			mTransmitListener.onDataTransmit(data);
		} else {
			getSharedPreferences(mMonitorID, MODE_PRIVATE).edit().putString(mMonitorID, data).commit();
		}
	}
}
