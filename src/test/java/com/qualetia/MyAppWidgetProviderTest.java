/*
 * Covers the 4-button widget, set up logged in with a six-level lamp on slot 1 of home h1, plus
 * HttpRequest's handling of cloud replies. Here a tap waits 350 ms for a second one, and a
 * brightness panel closes after 3000 ms. Each click is carried to the provider by
 * WidgetHost.settle, which starts the services the widget asks for.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 4-button widget, whose taps reach it through ActiveService. */
@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetProviderTest {
	private WidgetHost host;

	@Before
	public void setUp() throws Exception {
		host = new WidgetHost();
		host.login();
		host.button("h1", 1, "Lamp", "[\"b1\",\"b2\",\"b3\",\"b4\",\"b5\",\"b6\"]");
		host.add(MyAppWidgetProvider.class, "plugin_uexskywidget_widget_layout_black");
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void addShowsTheHomeNameAppIconAndButtonsPastTheFirstUseTip() {
		// The first-use tip covers the buttons until clicked.
		assertEquals("Double-tap a button to set its brightness", host.text("tip_btn"));
		assertTrue(host.shown("tip_btn"));
		host.click("tip_btn");
		assertTrue(host.shown("btn_linear_1"));
		// Unlike the 8-button widget, the title is the current home's name next to the app logo.
		// An empty slot shows the addTip text and the add icon.
		assertEquals("Flat", host.text("title_bar_title_id"));
		assertNotNull(((ImageView) host.view("title_bar_app_logo_id")).getDrawable());
		assertEquals("Lamp", host.text("tv1"));
		assertEquals("plugin_uexskywidget_light_icon_white", host.image("img1"));
		assertEquals("Add", host.text("tv4"));
		assertEquals("plugin_uexskywidget_add_icon_white", host.image("img4"));
	}

	@Test
	public void tapRunsTheButtonInTheCloud() throws Exception {
		host.click("tip_btn");
		host.click("btn1");
		// After 350 ms with no second tap, the single tap sends "t", the first of the switch
		// commands.
		host.after(350);
		assertTrue(host.shown("busy_Linear_id"));
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"data\":\"t\""));
		// With no active network the tap fails with the network-error toast.
		host.net(-1);
		host.click("btn1");
		host.after(350);
		assertEquals("Network error, please try again", host.toast());
	}

	@Test
	public void doubleTapWithin350msEntersBrightnessModeUntilCancelOrTimeout() throws Exception {
		host.click("tip_btn");
		host.click("btn1");
		// 349 ms is inside the 350 ms window, so the second click counts as a double tap.
		host.after(349);
		host.click("btn1");
		assertTrue(host.shown("bright_linear_1"));
		// Level 2 runs "b2", the second brightness command.
		host.click("br2");
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"data\":\"b2\""));
		host.after(2999);
		assertTrue(host.shown("bright_linear_1"));
		host.after(1);
		assertTrue(host.shown("btn_linear_1"));
		host.click("btn1");
		host.click("btn1");
		// ret1 cancels the brightness panel before its timeout.
		host.click("ret1");
		assertTrue(host.shown("btn_linear_1"));
	}

	@Test
	public void switchHomeListsTheHomesAndTheButtonsFollowTheOneTapped() {
		host.click("tip_btn");
		host.click("title_bar_switch_home_id");
		assertEquals("Cabin", host.text("tv1"));
		assertEquals("plugin_uexskywidget_home", host.image("img2"));
		// Choosing Cabin makes h2 current. h2 has no buttons, so slot 1 shows the add label.
		host.click("btn1");
		assertEquals("Cabin", host.text("title_bar_title_id"));
		assertEquals("Add", host.text("tv1"));
	}

	@Test
	public void aTapActsOnTheWidgetTappedWhenTwoAreShown() throws Exception {
		host.click("tip_btn");
		int first = host.id;
		host.add(MyAppWidgetProvider.class, "plugin_uexskywidget_widget_layout_black");
		int second = host.id;
		// Points host back at the first widget so that the click and the checks act on it and not
		// on the one added last.
		host.id = first;
		host.click("btn1");
		host.after(350);
		assertTrue(host.shown("busy_Linear_id"));
		assertEquals("Done", host.toast());
		// Removes the second widget, since stop removes only host.id.
		new MyAppWidgetProvider().onDeleted(host.app, new int[] { second });
	}

	@Test
	public void aButtonSavedWithoutItsCommandListsStillTellsTheResult() throws Exception {
		// This button has no switch or brightness command lists, and the tap still ends with the
		// success toast.
		host.plugin.setBtn(new String[] { "{\"userID\":\"u1\",\"homeID\":\"h1\",\"devID\":\"183\",\"btnID\":2,"
				+ "\"btnName\":\"Lamp 2\",\"btnIcon\":\"plugin_uexskywidget_light_icon\",\"type\":\"bleData\"}" });
		host.click("tip_btn");
		host.click("btn2");
		host.after(350);
		assertEquals("Done", host.toast());
	}

	@Test
	public void activeServiceLetsGoOfItselfWhenDestroyed() {
		Robolectric.buildService(ActiveService.class).create().destroy();
		assertNull(ActiveService.getShareInstance());
	}

	@Test
	public void cloudRepliesGzippedOrWithoutAResultObject() throws Exception {
		HttpRequest request = new HttpRequest();
		// A result that is a string rather than an object is counted as OP_OTHER_ERROR.
		assertEquals(HttpRequestResult.OP_OTHER_ERROR, request.analyseHttpRequestResult("{\"result\":\"queued\"}"));
		// Port 0 lets the system pick a free port, which the URL reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer before body.size() is read, so the
			// declared length matches the bytes sent.
			try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
				gzip.write("{\"result\":{}}".getBytes());
			}
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		server.start();
		String[] reply = new String[1];
		// Sends "t" for the slot-1 button of the current home. The callback has stored the
		// unzipped reply by the time the assertion runs.
		request.doHttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", ConfigTool.getInstance().getBtnConfig(host.app,
				"u1", "h1", 1), ConfigTool.getInstance().getWidgetCfg(host.app, "u1"), res -> reply[0] = res, HomeMgr.getInstance().loadCurHome(host.app), "t");
		server.stop(0);
		assertEquals("{\"result\":{}}", reply[0]);
	}
}
