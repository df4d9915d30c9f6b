/*
 * Sets up the widgets' surroundings. It starts CloudStandIn knowing session r:s1, bridge h1 and
 * device 183, builds a plugin whose view records scripts, and reports a mobile network. Helpers
 * log in with hostName aimed at the local cloud port, store buttons, add a widget and read, click
 * and time the views of widget id. Every helper that changes state ends in settle, which runs the
 * main looper and starts each service the widget asked for.
 */
package com.qualetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

import stubs.CloudStandIn;

/** The widgets' surroundings in the tests: the page's uexSkyWidget, the cloud stand-in, the home screen, Android's service starts. */
class WidgetHost {
	final CloudStandIn cloud = new CloudStandIn();
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> scripts = new ArrayList<>();
	final EUExSkyWidget plugin;
	/**
	 * The widget that view, click and the readers act on. add sets it to the newest widget, and
	 * tests may point it back.
	 */
	int id;
	/**
	 * How many toasts have already been returned by toast().
	 */
	private int toasts;
	private Class<? extends AppWidgetProvider> provider;

	WidgetHost() throws IOException {
		// The seeded session, bridge and device match what login and button send, so taps succeed
		// until a test edits these sets.
		cloud.sessions.add("r:s1");
		cloud.bridges.add("h1");
		cloud.devices.add("183");
		// Port 0 picks a free port, which login reads back through cloud.port().
		cloud.start(0);
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		plugin = new EUExSkyWidget(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		net(ConnectivityManager.TYPE_MOBILE);
	}

	void login() {
		// Session r:s1 matches the cloud's seeded session. The tips supply the success toast, the
		// failure text and the empty-slot label.
		plugin.init(new String[] { "{\"userID\":\"u1\",\"userName\":\"ann\",\"homeID\":\"h1\",\"homeName\":\"Flat\","
				+ "\"session\":\"r:s1\",\"hostName\":\"http://127.0.0.1:" + cloud.port() + "/fn\",\"getDevStateFunc\":\"ctrl\","
				+ "\"successTip\":\"Done\",\"failTip\":\"Failed\",\"addTip\":\"Add\",\"existHomes\":[{\"homeID\":\"h1\","
				+ "\"homeName\":\"Flat\"},{\"homeID\":\"h2\",\"homeName\":\"Cabin\"}]}" });
	}

	/** Device 183 on a slot of a home; bright is the JSON array of brightness commands. */
	void button(String home, int slot, String name, String bright) {
		// Every button uses device 183 with switch commands t, off and on.
		plugin.setBtn(new String[] { "{\"userID\":\"u1\",\"homeID\":\"" + home + "\",\"devID\":\"183\",\"btnType\":1,"
				+ "\"btnID\":" + slot + ",\"btnName\":\"" + name + "\",\"btnIcon\":\"plugin_uexskywidget_light_icon\","
				+ "\"switchCmdList\":[\"t\",\"off\",\"on\"],\"brightCmdList\":" + bright + ",\"type\":\"bleData\"}" });
		settle();
	}

	void add(Class<? extends AppWidgetProvider> provider, String layout) {
		this.provider = provider;
		// Replaces id with the new widget's ID.
		id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, res(layout, "layout"));
		settle();
	}

	/** Stops the cloud and removes the widget, as the home screen would (the providers keep their widgets in statics). */
	void stop() throws Exception {
		cloud.stop();
		if (provider != null) {
			// Deletes only the widget in id.
			provider.getConstructor().newInstance().onDeleted(app, new int[] { id });
		}
	}

	void net(int type) {
		// A negative type means no active network at all.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	View view(String name) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(res(name, "id"));
	}

	boolean shown(String name) {
		// Walks up from the view to the root: false at the first hidden view or if no view is
		// found, true once the parent is no longer a View.
		for (View v = view(name); v != null; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
			if (!(v.getParent() instanceof View)) {
				return true;
			}
		}
		return false;
	}

	String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	String image(String name) {
		// Names the resource the drawable was created from, so checks can compare icon names.
		return app.getResources().getResourceEntryName(shadowOf(((ImageView) view(name)).getDrawable()).getCreatedFromResId());
	}

	void click(String name) {
		view(name).performClick();
		settle();
	}

	/** Lets ms of the main looper's time pass. */
	void after(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Waits in real time (the cloud answers on other threads) for a toast not yet seen and returns it. */
	String toast() throws InterruptedException {
		// If no new toast appears within the wait, null is returned. Otherwise the count is kept
		// so that the same toast is never returned twice.
		await(() -> ShadowToast.shownToastCount() > toasts);
		if (ShadowToast.shownToastCount() == toasts) {
			return null;
		}
		toasts = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Gives up silently after 1000 rounds of 10 ms, about ten seconds, so callers assert on
		// their own afterwards.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
	}

	/** Runs the main looper and starts the services that the code asked for, as Android would. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Every started service intent goes to a freshly built ActiveService. The looper is run
		// after each one because the service may post work or ask for more services.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(ActiveService.class, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int res(String name, String type) {
		// Returns 0 when no resource has that name and type.
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
