/*
 * Checks that adding the widget and connectivity broadcasts send the cloud keep-alive only when
 * the stamp stored in WIDGET_CONFIG_SP is at least one interval old.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMonitorTest {

	@Test
	public void theWidgetAndNetworkChangesRunTheKeepAliveAtMostEvery2Hours() throws Exception {
		WidgetHost host = new WidgetHost();
		try {
			host.login();
			host.add(MyAppWidgetProvider2.class, "plugin_uexskywidget_widget_layout_black2");
			SharedPreferences sp = host.app.getSharedPreferences("WIDGET_CONFIG_SP", Context.MODE_PRIVATE);
			// Adding the widget stamped the time without sending anything, as the empty 300 ms
			// poll shows.
			long first = sp.getLong("NET_KEEP_ALIVE", 0);
			assertTrue(first > 0);
			assertNull(host.cloud.requests.poll(300, TimeUnit.MILLISECONDS));
			// Backdating by one whole interval makes the next connectivity broadcast due.
			sp.edit().putLong("NET_KEEP_ALIVE", first - Header.NET_KEEP_ALIVE_INTERVAL).commit();
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			host.settle();
			// The keep-alive is the only request, with body {"isBodyEmpty":"1"}.
			assertEquals("{\"isBodyEmpty\":\"1\"}", host.cloud.requests.poll(10, TimeUnit.SECONDS));
			// The stamp was just refreshed, so an immediate second broadcast sends nothing.
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			host.settle();
			assertNull(host.cloud.requests.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			host.stop();
		}
	}
}
