/*
 * Lets the web page open the system location settings screen and ask whether location is on. The
 * answer goes back through the uexSkyGPRS.onState callback.
 */
package com.pelletia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

@SuppressLint("InlinedApi")
public class EUExSkyGPRS extends EUExBase {

	public static final String onFunction = "uexSkyGPRS.onState";
	
	static EUExSkyGPRS uexSkyGPRS;
	
	public EUExSkyGPRS(Context context, EBrowserView inParent) {
		super(context, inParent);
	}
	
	public void openGPRS(String[] parm) {
		// This requires mContext to be an Activity, or the cast throws. The result of the settings
		// screen is not handled here.
		Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		((Activity)mContext).startActivityForResult(locationIntent, 0);
	}

	public void isOpenGPRS(String[] parm) {
		uexSkyGPRS = this;
		boolean isOpen = false;
		// Before KitKat only the GPS provider is checked. From KitKat on, any location mode other
		// than off counts as open, including modes that use only the network.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			isOpen = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} else {
			// If the setting is missing, off is used as the default.
			int locationMode = Settings.Secure.getInt(mContext.getContentResolver(),
					Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
				isOpen = false;
			}else {
				isOpen = true;
			}
		}
		// Sends the state both as an int and as the string "1" or "0".
		uexSkyGPRS.jsCallback(onFunction, (isOpen?1:0), 0, (isOpen?"1":"0"));
	}
	
	@Override
	public boolean clean() {
		return true;
	}

}
