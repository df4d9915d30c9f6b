/*
 * Drives EUExSkyGPRS and EUExSkyMarket against Robolectric's shadows of the location, package and
 * activity services. Each plugin gets the same activity and a page view that records each script
 * instead of loading it, so callbacks can be read back in order. Intents the plugins start are
 * taken from the shadows one at a time. For the market, the test checks which inputs start nothing
 * and which leave the package unset.
 */
package com.pelletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class SkyGPRSMarketTest {

	private final EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
	private final List<String> scripts = new ArrayList<>();
	/**
	 * loadUrl is overridden, so scripts holds each javascript: URL the plugins send, in the order
	 * sent.
	 */
	private final EBrowserView view = new EBrowserView(activity) {
		@Override
		public void loadUrl(String url) {
			scripts.add(url);
		}
	};

	@Test
	public void gprsAnswersTheLocationSettingAndOpensIt() {
		EUExSkyGPRS gprs = new EUExSkyGPRS(activity, view);
		LocationManager lm = activity.getSystemService(LocationManager.class);
		// The location switch is read on each call: off gives onState(0,0,'0'), on gives
		// onState(1,0,'1').
		shadowOf(lm).setLocationEnabled(false);
		gprs.isOpenGPRS(new String[0]);
		shadowOf(lm).setLocationEnabled(true);
		gprs.isOpenGPRS(new String[0]);
		assertEquals("javascript:if(uexSkyGPRS.onState){uexSkyGPRS.onState(0,0,'0');}", scripts.get(0));
		assertEquals("javascript:if(uexSkyGPRS.onState){uexSkyGPRS.onState(1,0,'1');}", scripts.get(1));
		gprs.openGPRS(new String[0]);
		// openGPRS starts the system location-source settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void marketOpensAppPagesAndBrowsers() {
		EUExSkyMarket market = new EUExSkyMarket(activity, view);
		ShadowApplication app = shadowOf(activity.getApplication());
		market.openMarketForApp(new String[] { "com.market", "com.app" });
		Intent intent = app.getNextStartedActivity();
		assertEquals("market://details?id=com.app", intent.getDataString());
		assertEquals("com.market", intent.getPackage());
		// An empty market package leaves the intent without a package.
		market.openMarketForApp(new String[] { "", "com.app" });
		assertNull(app.getNextStartedActivity().getPackage());
		// An empty app id starts nothing at all.
		market.openMarketForApp(new String[] { "com.market", "" });
		assertNull(app.getNextStartedActivity());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.app";
		// Registering the package with the shadow package manager is what lets isAppInstalled see
		// it.
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(market.isAppInstalled(new String[] { "com.app" }));
		assertFalse(market.isAppInstalled(new String[] { "com.none" }));

		String url = "http://127.0.0.1/app.apk";
		// With no activity that can view the URL, browserDownloadApp returns false and starts
		// nothing.
		assertFalse(market.browserDownloadApp(new String[] { url }));
		assertNull(app.getNextStartedActivity());
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "com.browser.Main";
		// Once a browser resolves ACTION_VIEW for this exact URL, the call returns true and starts
		// the view intent.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		assertTrue(market.browserDownloadApp(new String[] { url }));
		assertEquals(url, app.getNextStartedActivity().getDataString());
	}
}
