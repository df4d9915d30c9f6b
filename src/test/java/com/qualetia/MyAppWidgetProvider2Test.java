/*
 * Exercises the 8-button widget through WidgetHost: the plugin logs in and stores buttons, the
 * shadow AppWidgetManager holds the widget's views, and clicks go through performClick and settle.
 * Tap windows and panel timeouts run on the main looper's clock through after. Toasts and cloud
 * requests arrive from other threads, so they are awaited in real time.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zywx.wbpalmstar.engine.EBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetProvider2Test {
	/**
	 * Six brightness commands, one per level button: br3 runs "b3".
	 */
	private static final String LEVELS = "[\"b1\",\"b2\",\"b3\",\"b4\",\"b5\",\"b6\"]";
	private WidgetHost host;

	@Before
	public void setUp() throws Exception {
		host = new WidgetHost();
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/** Adds the widget for a logged-in user with a lamp (brightness commands) on slot 1 and a plug on slot 2, past the first-use tip. */
	private void addWithButtons() {
		host.login();
		// Slot 1 has brightness levels and slot 2 has none, which decides between brightness and
		// switch mode on a double tap.
		host.button("h1", 1, "Lamp", LEVELS);
		host.button("h1", 2, "Plug", "[]");
		host.add(MyAppWidgetProvider2.class, "plugin_uexskywidget_widget_layout_black2");
		// Dismisses the first-use tip so that the buttons are shown.
		host.click("tip_btn");
	}

	@Test
	public void addShowsTheCurrentHomesButtonsUnderTheAppName() {
		addWithButtons();
		// The 8-button widget's title is the app name rather than the home name, and icons use
		// their white variants.
		assertEquals("Smart Home", host.text("title_bar_title_id"));
		assertTrue(host.shown("btn_linear_1"));
		assertEquals("Lamp", host.text("tv1"));
		assertEquals("plugin_uexskywidget_light_icon_white", host.image("img1"));
		assertEquals("Plug", host.text("tv2"));
		assertFalse(host.shown("tv3"));
	}

	@Test
	public void tipChoice() throws Exception {
		host.add(MyAppWidgetProvider2.class, "plugin_uexskywidget_widget_layout_black2");
		// Before login the tip asks for a login. After login and a button with levels it explains
		// the double tap, and a click hides it.
		assertEquals("Please log in to the app first", host.text("tip_btn"));
		assertTrue(host.shown("tip_btn"));
		host.login();
		host.button("h1", 1, "Lamp", LEVELS);
		assertEquals("Double-tap a button to set its brightness", host.text("tip_btn"));
		host.click("tip_btn");
		assertFalse(host.shown("tip_btn"));
		host.plugin.logout(new String[] { "u1" });
		// Runs the widget refresh that logout asked for before the tip is read.
		host.settle();
		assertEquals("Please log in to the app first", host.text("tip_btn"));
		host.click("tip_btn");
		// Clicking the login tip records an authRequest action with all eight slot IDs and opens
		// EBrowserActivity.
		assertTrue(lastAction().contains("authRequest"));
		assertTrue(lastAction().contains("[1,2,3,4,5,6,7,8]"));
		assertEquals(EBrowserActivity.class.getName(), startedActivity().getComponent().getClassName());
	}

	@Test
	public void tapRunsTheButtonInTheCloudAndTellsTheResult() throws Exception {
		addWithButtons();
		host.click("btn1");
		// A single tap acts only once 200 ms pass without a second tap. The busy overlay shows
		// while the cloud answers with the success tip.
		host.after(200);
		assertTrue(host.shown("busy_transparent_id"));
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"devID\":\"183\""));
		// Emptying the cloud's devices, then its bridges, then moving the session to guests gives
		// the offline and no-permission toasts. A missing network fails before any request is
		// sent.
		host.cloud.devices.clear();
		assertEquals("The device is offline", tap("btn1"));
		host.cloud.bridges.clear();
		assertEquals("The bridge is offline", tap("btn1"));
		host.cloud.guests.addAll(host.cloud.sessions);
		host.cloud.sessions.clear();
		assertEquals("You have no permission for this device", tap("btn1"));
		host.net(-1);
		assertEquals("Network error, please try again", tap("btn1"));
		// With the network back and the session in neither set, the tap ends with the login tip
		// shown, which is awaited in real time.
		host.net(android.net.ConnectivityManager.TYPE_MOBILE);
		host.cloud.guests.clear();
		host.click("btn1");
		host.after(200);
		host.await(() -> host.shown("tip_btn"));
		assertEquals("Please log in to the app first", host.text("tip_btn"));
	}

	@Test
	public void doubleTapEntersBrightnessModeWhereALevelRunsItsCommand() throws Exception {
		addWithButtons();
		host.click("btn1");
		host.after(200);
		assertEquals("Done", host.toast());
		host.click("btn1");
		// The second click comes 199 ms after the first, inside the 200 ms window, so it counts as
		// a double tap.
		host.after(199);
		host.click("btn1");
		assertTrue(host.shown("bright_linear_1"));
		assertFalse(host.shown("btn_linear_1"));
		// Drops the single tap's request so that take() reads the level's request.
		host.cloud.requests.clear();
		host.click("br3");
		assertTrue(host.shown("br3_bg"));
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"data\":\"b3\""));
		// The brightness panel outlives the level tap by 2999 ms and gives way to the buttons at
		// 3000 ms.
		host.after(2999);
		assertTrue(host.shown("bright_linear_1"));
		host.after(1);
		assertTrue(host.shown("btn_linear_1"));
		host.click("btn1");
		host.click("btn1");
		// In brightness mode the switch-home icon becomes a back icon, and clicking it returns to
		// the buttons.
		assertEquals("plugin_uexskywidget_back_icon_white", host.image("title_bar_switch_home_id"));
		host.click("title_bar_switch_home_id");
		assertTrue(host.shown("btn_linear_1"));
	}

	@Test
	public void doubleTapOnAButtonWithoutLevelsEntersSwitchMode() throws Exception {
		addWithButtons();
		host.click("btn2");
		host.click("btn2");
		// Slot 2 has an empty level list, so a double tap opens the switch panel titled with the
		// button name, which also closes after 3000 ms.
		assertTrue(host.shown("switch_linear_1"));
		assertEquals("Plug", host.text("switch_up_title"));
		host.after(3000);
		assertTrue(host.shown("btn_linear_1"));
		host.click("btn2");
		host.click("btn2");
		// On and off send "on" and "off" from the button's switchCmdList ["t","off","on"].
		host.click("switch_down_turn_on");
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"data\":\"on\""));
		host.click("switch_down_turn_off");
		assertEquals("Done", host.toast());
		assertTrue(host.cloud.requests.take().contains("\"data\":\"off\""));
		host.click("switch_up_ret1");
		assertTrue(host.shown("btn_linear_1"));
	}

	@Test
	public void switchHomeListsTheHomesAndTheButtonsFollowTheOneTapped() {
		host.login();
		// The h2 button is stored first. addWithButtons then logs in again, which makes h1
		// current.
		host.button("h2", 1, "Fan", "[]");
		addWithButtons();
		host.click("title_bar_switch_home_id");
		// The home list shows Cabin in slot 1 and Flat in slot 2, and Flat, the current home,
		// carries the selected icon.
		assertEquals("Cabin", host.text("tv1"));
		assertEquals("Flat", host.text("tv2"));
		assertEquals("plugin_uexskywidget_home_select", host.image("img2"));
		// Tapping a home entry makes that home current and shows its buttons.
		host.click("btn1");
		assertEquals("[u1, h2]", HomeMgr.getInstance().getCurrentUserHome(host.app).toString());
		assertEquals("Fan", host.text("tv1"));
	}

	@Test
	public void configIconRecordsTheActionAndOpensTheApp() {
		addWithButtons();
		host.click("title_bar_jump_id");
		assertTrue(lastAction().contains("config"));
		assertEquals(EBrowserActivity.class.getName(), startedActivity().getComponent().getClassName());
	}

	private String lastAction() {
		// "0" reads the action without clearing it. The answer is the newest recorded script.
		host.plugin.getAction(new String[] { "u1", "0" });
		return host.scripts.get(host.scripts.size() - 1);
	}

	private Intent startedActivity() {
		// Returns null if nothing was started.
		return shadowOf(host.app).getNextStartedActivity();
	}

	/**
	 * Clicks, lets the 200 ms single-tap window pass and returns the next new toast.
	 */
	private String tap(String name) throws Exception {
		host.click(name);
		host.after(200);
		return host.toast();
	}
}
