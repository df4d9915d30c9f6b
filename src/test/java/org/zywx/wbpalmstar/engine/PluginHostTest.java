/*
 * Builds the activity, then a page view whose loadUrl records each script a plug-in sends back
 * instead of loading it. It reads the plug-in registry from the app's assets, checks that every
 * entry can be built the engine's way, builds uexSkyWidget, and calls its init with one JSON
 * argument. The test passes when the last recorded script is that plug-in's initCb callback.
 */
package org.zywx.wbpalmstar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A plug-in built as the engine builds it: from the registry, with the activity and the page's view. */
@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

	@Test
	public void registryBuildsPluginsThatCallBackToThePage() throws Exception {
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		final List<String> scripts = new ArrayList<>();
		EBrowserView view = new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		};
		Properties registry = new Properties();
		registry.load(activity.getAssets().open("plugins.properties"));
		assertEquals(9, registry.size());
		// getConstructor throws when a registered class lacks a (Context, EBrowserView)
		// constructor, failing the test before any plug-in is built.
		for (String name : registry.stringPropertyNames()) {
			Class.forName(registry.getProperty(name)).getConstructor(Context.class, EBrowserView.class);
		}
		Object widget = Class.forName(registry.getProperty("uexSkyWidget"))
				.getConstructor(Context.class, EBrowserView.class).newInstance(activity, view);
		// The cast passes the String[] as invoke's single argument; without it, its elements would
		// be spread as separate arguments.
		widget.getClass().getMethod("init", String[].class).invoke(widget, (Object) new String[] {
				"{\"userID\":\"u1\",\"homeID\":\"h1\",\"existHomes\":[{\"homeID\":\"h1\",\"homeName\":\"Flat\"}]}" });
		// On failure the message lists every recorded script.
		assertTrue(scripts.toString(), scripts.get(scripts.size() - 1).startsWith("javascript:uexSkyWidget.initCb("));
	}
}
