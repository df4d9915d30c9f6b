// Stand-in for the host engine's resource helper: finds this app's resources by name.
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}

	public static int getResIdID(String name) {
		return getResID(name, "id");
	}

	public static int getResDrawableID(String name) {
		return getResID(name, "drawable");
	}

	public static int getResLayoutID(String name) {
		return getResID(name, "layout");
	}

	public static String getString(String name) {
		return sContext.getString(getResID(name, "string"));
	}

	private static int getResID(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}
}
