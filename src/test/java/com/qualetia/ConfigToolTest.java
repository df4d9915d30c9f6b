/*
 * Checks ConfigTool, the singleton store of per-user and per-home widget buttons, keep-alive
 * stamps, themes and the app icon, against Robolectric's application context. Each test writes
 * through cfg and reads the result back through cfg or the SharedPreferences it returns.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the widget store that the uexSkyWidget methods and the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigToolTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConfigTool cfg = ConfigTool.getInstance();

	/**
	 * Parses single-quoted JSON, which org.json accepts, fixing user "u", home "h", type bleData,
	 * proType 23 and proStype 1, so a test varies only slot, device, button type and name.
	 */
	private WidgetBtn btn(int btnID, int devID, int btnType, String name) {
		return WidgetBtn.jsonToBtnConfig("{'userID':'u','homeID':'h','devID':" + devID + ",'btnType':" + btnType
				+ ",'btnID':" + btnID + ",'btnName':'" + name + "','type':'bleData','proType':23,'proStype':1}");
	}

	@Test
	public void setBtnConfigRefusesIDsOutsideOneToEight() {
		// Slots 0 and 9 lie either side of the accepted range 1 to 8. Both are refused and nothing
		// is written, so the home's config still reads as the empty object.
		assertFalse(cfg.setBtnConfig(ctx, btn(0, 1, 1, "a")));
		assertFalse(cfg.setBtnConfig(ctx, btn(9, 1, 1, "a")));
		assertEquals("{}", ConfigTool.getConfig("u", "h", ctx));
		assertTrue(cfg.setBtnConfig(ctx, btn(8, 1, 1, "a")));
		assertEquals("a", cfg.getBtnConfig(ctx, "u", "h", 8).getBtnName());
	}

	@Test
	public void renameBtnMatchesOnlyDevIDAndType() {
		cfg.setBtnConfig(ctx, btn(1, 7, 1, "a"));
		cfg.setBtnConfig(ctx, btn(2, 7, 2, "a"));
		cfg.setBtnConfig(ctx, btn(3, 8, 1, "a"));
		// Arguments are slot 1, device "7", the new name, a null icon and -1 for both pro values.
		// Only slot 1 has device 7 with type 1, so slot 2 (device 7, type 2) and slot 3 (device 8)
		// keep "a". The -1 values leave the stored proType of 23 in place.
		assertTrue(cfg.renameBtn(ctx, "u", "h", 1, "7", "b", null, -1, -1));
		assertEquals("b", cfg.getBtnConfig(ctx, "u", "h", 1).getBtnName());
		assertEquals(23, cfg.getBtnConfig(ctx, "u", "h", 1).getProType());
		assertEquals("a", cfg.getBtnConfig(ctx, "u", "h", 2).getBtnName());
		assertEquals("a", cfg.getBtnConfig(ctx, "u", "h", 3).getBtnName());
		// the same name again changes nothing; an unknown device matches nothing
		assertFalse(cfg.renameBtn(ctx, "u", "h", 1, "7", "b", null, 24, -1));
		assertFalse(cfg.renameBtn(ctx, "u", "h", 1, "9", "c", null, -1, -1));
		// The fourth argument is matched against the button type and the fifth against the device.
		// Slot 3 has type 1 and device 8, so (3, 8) matches nothing and (1, 8) removes that slot.
		assertFalse(cfg.delDev(ctx, "u", "h", 3, 8));
		assertTrue(cfg.delDev(ctx, "u", "h", 1, 8));
		assertNull(cfg.getBtnConfig(ctx, "u", "h", 3));
	}

	@Test
	public void keepAliveFirstCallTwoHoursAndReset() {
		SharedPreferences sp = cfg.getSharePreferences(ctx);
		// The first check finds no stamp, so it only stores the current time and answers false.
		assertFalse(cfg.isTimeToKeepAlive(ctx, false));
		assertTrue(sp.getLong("NET_KEEP_ALIVE", 0) > 0);
		assertFalse(cfg.isTimeToKeepAlive(ctx, false));
		// Backdates the stamp one second past Header.NET_KEEP_ALIVE_INTERVAL so the next check
		// sees the interval as elapsed. That check restamps, so the check after it is false again.
		sp.edit().putLong("NET_KEEP_ALIVE", System.currentTimeMillis() - Header.NET_KEEP_ALIVE_INTERVAL - 1000).commit();
		assertTrue(cfg.isTimeToKeepAlive(ctx, false));
		assertFalse(cfg.isTimeToKeepAlive(ctx, false));
		// Passing true clears the stamp to 0 and answers false.
		assertFalse(cfg.isTimeToKeepAlive(ctx, true));
		assertEquals(0, sp.getLong("NET_KEEP_ALIVE", -1));
	}

	@Test
	public void themeDefaultsToBlack() {
		// With nothing stored the theme reads black. Storing 0 gives white, and 5, an unknown
		// value, reads back as black.
		assertEquals(ThemeColor.THEME_COLOR_BLACK, cfg.getThemeStyle(ctx, "u", "h"));
		cfg.setThemeStyle(ctx, "u", "h", 0);
		assertEquals(ThemeColor.THEME_COLOR_WHITE, cfg.getThemeStyle(ctx, "u", "h"));
		cfg.setThemeStyle(ctx, "u", "h", 5);
		assertEquals(ThemeColor.THEME_COLOR_BLACK, cfg.getThemeStyle(ctx, "u", "h"));
	}

	@Test
	public void appIconThatIsNoBitmapGivesNull() {
		// A ColorDrawable registered as the app's icon is not a bitmap, so getAppIconBitmap has no
		// bitmap to return and gives null.
		shadowOf(ctx.getPackageManager()).setUnbadgedApplicationIcon(ctx.getPackageName(), new ColorDrawable(0xff0000ff));
		assertNull(cfg.getAppIconBitmap(ctx));
	}
}
