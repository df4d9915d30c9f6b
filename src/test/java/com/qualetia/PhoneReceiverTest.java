/*
 * Checks that the 4-button widget picks up a saved button only once a phone call goes back to
 * idle.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

	@Test
	public void whenACallEndsThe4ButtonWidgetShowsTheCurrentButtons() throws Exception {
		WidgetHost host = new WidgetHost();
		try {
			host.login();
			host.add(MyAppWidgetProvider.class, "plugin_uexskywidget_widget_layout_black");
			// The button is saved straight through ConfigTool and not the plugin, so the widget is
			// not refreshed and slot 2 still shows the add label.
			ConfigTool.getInstance().setBtnConfig(host.app, WidgetBtn.jsonToBtnConfig("{\"userID\":\"u1\",\"homeID\":\"h1\","
					+ "\"btnID\":2,\"btnName\":\"Fan\",\"btnIcon\":\"plugin_uexskywidget_switch_icon\",\"type\":\"bleData\"}"));
			assertEquals("Add", host.text("tv2"));
			// The phone-state broadcast is sent before the call state changes.
			host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			host.settle();
			ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
			phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
			// Waits in real time while ringing, and the label must still be unchanged afterwards.
			Thread.sleep(1500);
			assertEquals("Add", host.text("tv2"));
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			// Returning to idle makes the widget show Fan, which is awaited for up to about ten
			// seconds.
			host.await(() -> host.text("tv2").equals("Fan"));
			assertEquals("Fan", host.text("tv2"));
		} finally {
			host.stop();
		}
	}
}
