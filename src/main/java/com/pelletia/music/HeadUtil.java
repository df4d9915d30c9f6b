/*
 * Returns the package name of the given context, as it stands.
 */
package com.pelletia.music;

import android.content.Context;

public class HeadUtil {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

}
