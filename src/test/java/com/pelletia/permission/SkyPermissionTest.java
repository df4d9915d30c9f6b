/*
 * Checks EUExSkyPermission's checkPermission, requestPermission and gotoAppInfo. Each permission
 * call answers through permissionCb with three JSON arrays: allowed, denied and never-ask-again. A
 * denied permission with no rationale falls in both denied and never-ask-again. The request's
 * answer arrives through the activity's onRequestPermissionsResult, and the grants the earlier
 * check saw are merged in. Pages receive the callbacks as scripts caught by an overridden loadUrl.
 */
package com.pelletia.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class SkyPermissionTest {

	private static final String CAMERA = "android.permission.CAMERA", AUDIO = "android.permission.RECORD_AUDIO",
			CONTACTS = "android.permission.READ_CONTACTS", PHONE = "android.permission.CALL_PHONE";

	/**
	 * Builds the exact script expected, with the three arrays as quoted strings, a fixed 35 and a
	 * console fallback when the page lacks the function.
	 */
	private static String cb(String allowed, String denied, String never) {
		return "javascript:if(uexSkyPermission.permissionCb){uexSkyPermission.permissionCb('" + allowed + "','" + denied
				+ "','" + never + "',35);}else{console.log('function uexSkyPermission.permissionCb not found.')}";
	}

	@Test
	public void checksRequestsAndOpensAppInfo() {
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		final List<String> scripts = new ArrayList<>();
		EUExSkyPermission permission = new EUExSkyPermission(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		// Only CAMERA is granted before the check.
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		// AUDIO shows a rationale, so it is denied but not never-ask-again; CONTACTS does not, so
		// it is both.
		pm.setShouldShowRequestPermissionRationale(AUDIO, true);
		// a denied permission without rationale counts as don't-ask-again
		permission.checkPermission(new String[] { "[\"" + CAMERA + "\",\"" + AUDIO + "\",\"" + CONTACTS + "\"]" });
		assertEquals(cb("[\"" + CAMERA + "\"]", "[\"" + AUDIO + "\",\"" + CONTACTS + "\"]", "[\"" + CONTACTS + "\"]"), scripts.get(0));

		String[] asked = { AUDIO, CONTACTS, PHONE };
		permission.requestPermission(new String[] { "[\"" + AUDIO + "\",\"" + CONTACTS + "\",\"" + PHONE + "\"]" });
		// All three permissions are asked for, in the order given.
		assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// the user's answers, as Android hands them to the activity; the grants that the check saw stay allowed
		activity.onRequestPermissionsResult(0, asked,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertEquals(cb("[\"" + CAMERA + "\",\"" + PHONE + "\"]", "[\"" + AUDIO + "\",\"" + CONTACTS + "\"]", "[\"" + CONTACTS + "\"]"), scripts.get(1));
		// A second answer, under request code 1, adds no script.
		activity.onRequestPermissionsResult(1, asked, new int[3]);
		assertEquals(2, scripts.size());

		permission.gotoAppInfo(new String[0]);
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		// gotoAppInfo opens the app-details settings page for this app's own package.
		assertEquals("package:" + activity.getPackageName(), intent.getDataString());
	}
}
