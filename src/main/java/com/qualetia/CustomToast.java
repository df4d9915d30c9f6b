package com.qualetia;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Single shared toast whose visible time is set by a timeout in milliseconds through a delayed
 * cancel.
 */
public class CustomToast {

	private static Handler mHandler = new Handler();
	private static Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			mToast.cancel();
		}
	};
	private static Toast mToast;

	public static void showToast(Context con, String text, int timeout) {
		// Drops any pending cancel so a new message is not hidden early by an older timeout.
		mHandler.removeCallbacks(hideRunnable);
		if (mToast != null) {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_LONG);
		} else {
			// Shown for the long length, so that the handler's cancel after the timeout ends it;
			// made with the application context, which outlives any screen.
			mToast = Toast.makeText(con.getApplicationContext(), text, Toast.LENGTH_LONG);
		}

		mHandler.postDelayed(hideRunnable, timeout);
		mToast.show();
	}

	public static void showToast(Context con, int textId, int timeout) {
		String text = con.getResources().getString(textId);
		showToast(con, text, timeout);
	}

}
