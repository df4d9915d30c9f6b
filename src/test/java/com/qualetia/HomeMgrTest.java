/*
 * Checks HomeMgr's rules for a user's stored homes and current home, together with the ConfigTool
 * button store that removing a home also clears. add stores a home through updateHome with session
 * "s", empty net and mesh fields and no permission.
 */
package com.qualetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home rules that init, setBtn and the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeMgrTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final HomeMgr homes = HomeMgr.getInstance();
	private final ConfigTool cfg = ConfigTool.getInstance();

	private void add(String userID, String homeID) {
		homes.updateHome(ctx, userID, "Ann", homeID, "Home " + homeID, "s", "", "", "", null);
	}

	@Test
	public void autoDestroyReportsWhetherTheCurrentHomeWent() throws Exception {
		add("u", "h1");
		add("u", "h2");
		homes.setCurrentUserHome(ctx, "u", "h1");
		cfg.setBtnConfig(ctx, WidgetBtn.jsonToBtnConfig("{'userID':'u','homeID':'h1','btnID':1,'btnName':'a','type':'bleData'}"));

		// A null or empty home list removes nothing and reports false, so both homes stay.
		assertFalse(homes.autoDestroyHomesAndBtnsConfig(ctx, "u", null, "Ann", "", "s"));
		assertFalse(homes.autoDestroyHomesAndBtnsConfig(ctx, "u", new JSONArray(), "Ann", "", "s"));
		assertEquals(2, homes.loadUserHomes(ctx, "u").size());

		// h1 is missing from the list, so it and its slot-1 button are removed. h3 is stored,
		// leaving h2 and h3, and the call reports true because h1 was the current home.
		assertTrue(homes.autoDestroyHomesAndBtnsConfig(ctx, "u", new JSONArray("[{'homeID':'h2'},{'homeID':'h3'}]"), "Ann", "", "s"));
		assertNull(cfg.getBtnConfig(ctx, "u", "h1", 1));
		assertEquals(2, homes.loadUserHomes(ctx, "u").size());
		assertNull(homes.loadHomeByUseIDHomeID(ctx, "u", "h1"));

		// This time h2 is dropped, and the call reports false.
		assertFalse(homes.autoDestroyHomesAndBtnsConfig(ctx, "u", new JSONArray("[{'homeID':'h3'}]"), "Ann", "", "s"));
	}

	@Test
	public void updateHomeIsTrueOnlyForTheCurrentHome() {
		// The current home is set before any home is stored.
		homes.setCurrentUserHome(ctx, "u", "h1");
		// The result is true only when both user and home equal the current pair. For other users
		// or homes the home is still stored but the result is false.
		assertTrue(homes.updateHome(ctx, "u", "Ann", "h1", "Flat", "s", "", "", "", null));
		assertFalse(homes.updateHome(ctx, "u", "Ann", "h2", "Flat", "s", "", "", "", null));
		assertFalse(homes.updateHome(ctx, "u2", "Bob", "h1", "Flat", "s", "", "", "", null));
		// Updating h1 again renames it in place rather than adding a third home, so u keeps h1 and
		// h2.
		assertTrue(homes.updateHome(ctx, "u", "Ann", "h1", "Flat 2", "s", "", "", "", null));
		assertEquals(2, homes.loadUserHomes(ctx, "u").size());
		assertEquals("Flat 2", homes.loadCurHome(ctx).getHomeName());
	}
}
