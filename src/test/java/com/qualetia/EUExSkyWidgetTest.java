/*
 * Drives EUExSkyWidget the way the page does. Each method gets its arguments as a String[], writes
 * through the ConfigTool and HomeMgr singletons, and answers by loading a javascript: URL into the
 * EBrowserView. The view's loadUrl is overridden to record those URLs in scripts. last() runs the
 * main looper before reading the newest one, so answers posted there have arrived. Tests then
 * check stored homes, buttons, actions and themes. One test also checks the labels that the
 * 8-button widget gets through the shadow AppWidgetManager.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** uexSkyWidget called as the page calls it: a plug-in built with the engine's activity and view. */
@RunWith(RobolectricTestRunner.class)
public class EUExSkyWidgetTest {

	/**
	 * The login for u1 with h1 as its current home and two existing homes, where only h1 carries a
	 * permission object. The top-level netID ends up stored on h1.
	 */
	static final String INIT = "{'userID':'u1','userName':'Ann','homeID':'h1','homeName':'Flat','session':'s1','netID':'n1',"
			+ "'existHomes':[{'homeID':'h1','homeName':'Flat','permission':{'ctrl':1}},{'homeID':'h2','homeName':'Cabin'}]}";

	private EBrowserActivity ctx;
	private final List<String> scripts = new ArrayList<>();
	private EUExSkyWidget plugin;
	private final ConfigTool cfg = ConfigTool.getInstance();
	private final HomeMgr homes = HomeMgr.getInstance();

	@Before
	public void setUp() {
		// A fully set-up activity is needed to build the plugin. The overridden view only records
		// each URL and never loads it.
		ctx = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		plugin = new EUExSkyWidget(ctx, new EBrowserView(ctx) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
	}

	/**
	 * A type-1 light button on device devID in slot btnID of the given home, written as
	 * single-quoted JSON.
	 */
	static String btn(String home, int btnID, int devID, String name) {
		return "{'userID':'u1','homeID':'" + home + "','devID':" + devID + ",'btnType':1,'btnID':" + btnID
				+ ",'btnName':'" + name + "','btnIcon':'plugin_uexskywidget_light_icon','type':'bleData','proType':23,'proStype':1}";
	}

	/**
	 * Throws if nothing has been recorded, because index -1 is out of range.
	 */
	private String last() {
		shadowOf(Looper.getMainLooper()).idle();
		return scripts.get(scripts.size() - 1);
	}

	@Test
	public void initStoresConfigPrunesHomesAndAnswers() {
		// Home h0, with a button on slot 1, is made current before init. INIT's existHomes lacks
		// h0, so init has to drop h0, its button and the current-home setting.
		homes.updateHome(ctx, "u1", "Ann", "h0", "Old", "s0", "", "", "", null);
		cfg.setBtnConfig(ctx, WidgetBtn.jsonToBtnConfig(btn("h0", 1, 7, "Gone")));
		homes.setCurrentUserHome(ctx, "u1", "h0");

		plugin.init(new String[] { INIT });

		// The answer's JSON is escaped inside a JavaScript string literal. Style 1 is what an
		// unset theme reports, and btnIDs lists all eight slots.
		assertEquals("javascript:uexSkyWidget.initCb(\"{\\\"isSupport\\\":1,\\\"style\\\":1,\\\"btnIDs\\\":[1,2,3,4,5,6,7,8]}\");", last());
		assertEquals("s1", cfg.getWidgetCfg(ctx, "u1").getSession());
		assertEquals(Arrays.asList("u1", "h1"), homes.getCurrentUserHome(ctx));
		assertFalse(homes.isLogout(ctx, "u1"));
		assertNull(cfg.getBtnConfig(ctx, "u1", "h0", 1));
		// Only h1 and h2 remain, the homes named in existHomes.
		assertEquals(2, homes.loadUserHomes(ctx, "u1").size());
		HomeInfo h1 = homes.loadHomeByUseIDHomeID(ctx, "u1", "h1");
		assertEquals("n1", h1.getNetID());
		assertEquals(1, h1.getPermission().optInt("ctrl"));
		assertEquals("Cabin", homes.loadHomeByUseIDHomeID(ctx, "u1", "h2").getHomeName());

		scripts.clear();
		// A second init carrying only userID and homeID still answers and moves the current home
		// to h2, which the first init stored.
		plugin.init(new String[] { "{'userID':'u1','homeID':'h2'}" });
		assertTrue(last().startsWith("javascript:uexSkyWidget.initCb("));
		assertEquals(Arrays.asList("u1", "h2"), homes.getCurrentUserHome(ctx));
	}

	/**
	 * Joins the text of each visible TextView, each followed by '|', walking visible groups depth
	 * first, so a hidden group hides its whole subtree. For example, visible labels "Home" and
	 * "Lamp" give "Home|Lamp|", and searching for "|Lamp|" then matches only a whole label that
	 * follows another.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void changesReachTheEightButtonWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// The widget's layout is looked up by name because the test refers to the resource by that
		// string.
		int id = widgets.createWidget(MyAppWidgetProvider2.class,
				ctx.getResources().getIdentifier("plugin_uexskywidget_widget_layout_black2", "layout", ctx.getPackageName()));
		plugin.init(new String[] { INIT });
		plugin.setBtn(new String[] { btn("h1", 1, 183, "Lamp") });
		// Called only to run the main looper so that the widget update has landed before its views
		// are read.
		last();
		assertTrue(texts(widgets.getViewFor(id)).contains("|Lamp|"));
		plugin.renameBtn(new String[] { "u1", "h1", "1", "183", "Desk lamp", "plugin_uexskywidget_light_icon" });
		last();
		assertTrue(texts(widgets.getViewFor(id)).contains("|Desk lamp|"));
		// Deleting home h1 removes its buttons as well, so the widget no longer shows the renamed
		// lamp.
		plugin.delHome(new String[] { "u1", "h1" });
		last();
		assertFalse(texts(widgets.getViewFor(id)).contains("Desk lamp"));
	}

	@Test
	public void setRenameAndDeleteButtons() {
		plugin.init(new String[] { INIT });
		plugin.setBtn(new String[] { btn("h2", 1, 183, "Lamp") });
		// Storing a button for h2 also makes h2 the current home.
		assertEquals(Arrays.asList("u1", "h2"), homes.getCurrentUserHome(ctx));
		plugin.setBtn(new String[] { btn("h2", 2, 184, "Plug") });

		// Arguments are user, home, slot, device, name, icon, proType and proStype, all as
		// strings. Here all four stored fields change.
		plugin.renameBtn(new String[] { "u1", "h2", "1", "183", "Desk lamp", "icon2", "24", "2" });
		WidgetBtn b = cfg.getBtnConfig(ctx, "u1", "h2", 1);
		assertEquals("Desk lamp", b.getBtnName());
		assertEquals("icon2", b.getBtnIcon());
		assertEquals(24, b.getProType());
		assertEquals(2, b.getProStype());

		// Arguments are user, home, device and button type. Only slot 2 holds device 184, so slot
		// 1 with device 183 stays.
		plugin.delDev(new String[] { "u1", "h2", "184", "1" });
		assertNull(cfg.getBtnConfig(ctx, "u1", "h2", 2));
		assertEquals("Desk lamp", cfg.getBtnConfig(ctx, "u1", "h2", 1).getBtnName());

		plugin.delBtn(new String[] { "u1", "h2", "1" });
		assertNull(cfg.getBtnConfig(ctx, "u1", "h2", 1));
	}

	@Test
	public void getActionOnceOrKeptAndCleanAction() {
		plugin.init(new String[] { INIT });
		// Records a "config" action for u1 on home h1 with -1 and the eight slot IDs. The stored
		// action text is compared below to see whether getAction kept it.
		cfg.setAction(ctx, "u1", "", "h1", -1, "config", ConfigTool.BT_IDS8);
		String action = cfg.loadAction(ctx, "u1");
		assertTrue(action.contains("\"winName\":\"config\""));

		// A second argument of "0" answers with the action and keeps it stored, while "1" answers
		// and clears it.
		plugin.getAction(new String[] { "u1", "0" });
		assertTrue(last().startsWith("javascript:uexSkyWidget.getActionCb(\"{\\\"userID\\\":\\\"u1\\\""));
		assertEquals(action, cfg.loadAction(ctx, "u1"));

		scripts.clear();
		plugin.getAction(new String[] { "u1", "1" });
		assertTrue(last().contains("winName"));
		assertEquals("", cfg.loadAction(ctx, "u1"));

		cfg.setAction(ctx, "u1", "", "h1", 2, "switchHome", ConfigTool.BT_IDS8);
		plugin.cleanAction(new String[] { "u1" });
		assertEquals("", cfg.loadAction(ctx, "u1"));
	}

	@Test
	public void setStyleIsWhatInitAnswers() {
		plugin.init(new String[] { INIT });
		// Arguments are user, home and theme. 0 stores white for h2 and also makes h2 current.
		plugin.setStyle(new String[] { "u1", "h2", "0" });
		assertEquals(ThemeColor.THEME_COLOR_WHITE, cfg.getThemeStyle(ctx, "u1", "h2"));
		assertEquals(Arrays.asList("u1", "h2"), homes.getCurrentUserHome(ctx));
		// Re-logs in with h2 as the current home. The answer's style is then 0, the theme stored
		// for h2, rather than 1.
		plugin.init(new String[] { INIT.replace("'homeID':'h1','homeName':'Flat','session'", "'homeID':'h2','homeName':'Cabin','session'") });
		assertTrue(last().contains("\\\"style\\\":0"));
	}

	@Test
	public void delHomeMovesCurrentToNextHomeOrNone() {
		plugin.init(new String[] { INIT });
		plugin.setBtn(new String[] { btn("h1", 1, 183, "Lamp") });

		// Deleting the current home h1 moves current to h2, the home left, and drops h1's button.
		plugin.delHome(new String[] { "u1", "h1" });
		assertEquals(Arrays.asList("u1", "h2"), homes.getCurrentUserHome(ctx));
		assertNull(cfg.getBtnConfig(ctx, "u1", "h1", 1));
		assertEquals(1, homes.loadUserHomes(ctx, "u1").size());

		plugin.delHome(new String[] { "u1", "h2" });
		// With no home left, current reads as two empty strings.
		assertEquals(Arrays.asList("", ""), homes.getCurrentUserHome(ctx));
	}

	@Test
	public void homeAndAccountMethods() {
		plugin.init(new String[] { INIT });
		// Arguments are user, user name, home, home name, session, netID, meshNet, meshNet2 and
		// the permission JSON.
		plugin.updateOrAddHome(new String[] { "u1", "Ann", "h3", "Barn", "s1", "n3", "m3", "m32", "{'ctrl':0}" });
		HomeInfo h3 = homes.loadHomeByUseIDHomeID(ctx, "u1", "h3");
		assertEquals("n3", h3.getNetID());
		assertEquals("m3", h3.getMeshNet());
		assertEquals("m32", h3.getMeshNet2());

		plugin.setCurrentHome(new String[] { "u1", "h3" });
		assertEquals(Arrays.asList("u1", "h3"), homes.getCurrentUserHome(ctx));

		plugin.renameHome(new String[] { "u1", "h3", "Shed" });
		assertEquals("Shed", homes.loadCurHome(ctx).getHomeName());

		// The new session is written to every home of the user, which the loop checks.
		plugin.doAuth(new String[] { "u1", "s2" });
		for (HomeInfo h : homes.loadUserHomes(ctx, "u1")) {
			assertEquals("s2", h.getSession());
		}

		plugin.logout(new String[] { "u1" });
		assertTrue(homes.isLogout(ctx, "u1"));
	}

	@Test
	public void testInitAndSetBtnStoresSampleConfigAndButton() {
		// Stores a sample widget config and a slot-1 button for fixed IDs. The checks read back
		// its state function, its device and its six brightness commands.
		EUExSkyWidget.testInitAndSetBtn(ctx);
		assertEquals("checkDevStateForWidgetAndCtrl", cfg.getWidgetCfg(ctx, "Jj2kWHx60X").getDevStateAndCtrlFunc());
		WidgetBtn b = cfg.getBtnConfig(ctx, "Jj2kWHx60X", "Ixpr1NzZI4", 1);
		assertEquals("183", b.getDevID());
		assertEquals(6, b.getBrightCmdList().length());
	}
}
