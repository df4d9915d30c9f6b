// Stand-in for the host engine's plug-in base class (the engine is not part of this project):
// it keeps the context and the page's view, and hands each callback script to the view.
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	protected abstract boolean clean();

	public void destroy() {
		clean();
	}

	public void onCallback(String js) {
		if (mBrwView != null) {
			mBrwView.loadUrl(js);
		}
	}

	public void jsCallback(String name, int opCode, int dataType, String data) {
		onCallback("javascript:if(" + name + "){" + name + "(" + opCode + "," + dataType + ",'" + data + "');}");
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	public void onDataTransmit(String data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
