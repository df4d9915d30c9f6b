/*
 * Checks how EUExSkyAppTransmit passes text between apps through activity intents. openApp builds
 * an intent for another package's EBrowserActivity with the text as the pelletiaTransmitData
 * extra. Handing that intent back with newIntent stands in for it arriving. Without a monitor the
 * text is held until getData. After startMonitor it goes straight to onDataTransmit. Every answer
 * reaches the page as a script captured by the overridden loadUrl.
 */
package com.pelletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class SkyAppTransmitTest {

	@Test
	public void handsDataBetweenApps() {
		// The controller is kept so newIntent can deliver intents to the running activity.
		ActivityController<EBrowserActivity> controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
		EBrowserActivity activity = controller.get();
		final List<String> scripts = new ArrayList<>();
		EUExSkyAppTransmit transmit = new EUExSkyAppTransmit(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		// checkApp is true for this app's own package and false for an unknown or empty name.
		assertTrue(transmit.checkApp(new String[] { activity.getPackageName() }));
		assertFalse(transmit.checkApp(new String[] { "com.none" }));
		assertFalse(transmit.checkApp(new String[] { "" }));

		transmit.openApp(new String[] { "com.other", "it's me" });
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("com.other/org.zywx.wbpalmstar.engine.EBrowserActivity", intent.getComponent().flattenToShortString());
		assertEquals("it's me", intent.getStringExtra("pelletiaTransmitData"));

		// data that arrives with nobody listening is kept for getData, which clears it
		controller.newIntent(intent);
		transmit.getData(new String[0]);
		transmit.getData(new String[0]);
		// The apostrophe is escaped inside the JS string literal; the second getData finds the
		// text already cleared.
		assertEquals("javascript:if(uexEUExSkyAppTransmit.getDataCB){uexEUExSkyAppTransmit.getDataCB(0,0,'it\\'s me');}", scripts.get(0));
		assertEquals("javascript:if(uexEUExSkyAppTransmit.getDataCB){uexEUExSkyAppTransmit.getDataCB(0,0,'');}", scripts.get(1));

		transmit.startMonitor(new String[] { "m1" });
		controller.newIntent(intent);
		// With a monitor started, the arriving intent is reported at once, without a getData call.
		assertEquals("javascript:if(uexEUExSkyAppTransmit.onDataTransmit){uexEUExSkyAppTransmit.onDataTransmit(0,0,'it\\'s me');}", scripts.get(2));

		transmit.setResult(new String[] { "ok" });
		// setResultCB only appears after the main looper runs, so the call posts its work there.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:if(uexEUExSkyAppTransmit.setResultCB){uexEUExSkyAppTransmit.setResultCB(0,0,'ok');}", scripts.get(3));
		// Four scripts in all: no intent delivery added an extra callback.
		assertEquals(4, scripts.size());
	}
}
