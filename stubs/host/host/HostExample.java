// The host example: a stand-in for the engine that loads these plug-ins. It runs a script of lines
// under Robolectric, doing the engine's part (building plug-ins from the registry, calling their
// methods, showing the page's callbacks) and Android's where Robolectric does not do it by itself
// (starting the services that the code asked for, widget hosts, the network).
// Run: mvn -B test -Dtest=HostExample -Dscript=FILE   (README, "The start")
package host;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

import stubs.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

	private final Properties registry = new Properties();
	private final Map<String, Object> plugins = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> widgets = new HashMap<>();
	private ActivityController<EBrowserActivity> activity;
	private EBrowserView view;
	private Context app;
	private int toastsShown;
	private CloudStandIn cloud;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(EBrowserActivity.class).setup();
		view = new EBrowserView(activity.get());
		registry.load(app.getAssets().open("plugins.properties"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "widget":
				widget(rest.split("\\s+"));
				break;
			case "net":
				net(rest);
				break;
			case "cloud":
				cloud(rest.split("\\s+", 2));
				break;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(rest);
				while (System.currentTimeMillis() < end) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					startServices();
					showToast();
				}
				break;
			default:
				call(words[0], rest);
			}
			settle();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** cloud <port> {"sessions":[..],"guests":[..],"bridges":[homeID..],"devices":[id..]} */
	private void cloud(String[] words) throws Exception {
		if (cloud == null) {
			cloud = new CloudStandIn();
			cloud.start(Integer.parseInt(words[0]));
		}
		JSONObject state = new JSONObject(words[1]);
		List<Set<String>> sets = Arrays.asList(cloud.sessions, cloud.guests, cloud.bridges, cloud.devices);
		String[] keys = { "sessions", "guests", "bridges", "devices" };
		for (int i = 0; i < keys.length; i++) {
			Set<String> set = sets.get(i);
			set.clear();
			JSONArray list = state.optJSONArray(keys[i]);
			for (int j = 0; list != null && j < list.length(); j++) {
				set.add(list.getString(j));
			}
		}
	}

	/** uexName.method ["arg", ...] */
	private void call(String target, String args) throws Exception {
		int dot = target.indexOf('.');
		String name = target.substring(0, dot);
		Object plugin = plugins.get(name);
		if (plugin == null) {
			plugin = Class.forName(registry.getProperty(name)).getConstructor(Context.class, EBrowserView.class)
					.newInstance(activity.get(), view);
			plugins.put(name, plugin);
		}
		JSONArray array = new JSONArray(args.isEmpty() ? "[]" : args);
		String[] params = new String[array.length()];
		for (int i = 0; i < params.length; i++) {
			params[i] = array.isNull(i) ? null : array.getString(i);
		}
		Method method = plugin.getClass().getMethod(target.substring(dot + 1), String[].class);
		Object ret = method.invoke(plugin, (Object) params);
		if (method.getReturnType() != void.class) {
			System.out.println("return: " + ret);
		}
	}

	/** widget 4|8 add | click <view id name> | show */
	private void widget(String[] words) throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager shadow = shadowOf(manager);
		boolean four = "4".equals(words[0]);
		if ("add".equals(words[1])) {
			Class<? extends android.appwidget.AppWidgetProvider> provider = four
					? com.qualetia.MyAppWidgetProvider.class : com.qualetia.MyAppWidgetProvider2.class;
			String layout = four ? "plugin_uexskywidget_widget_layout_black" : "plugin_uexskywidget_widget_layout_black2";
			widgets.put(words[0], shadow.createWidget(provider, res(layout, "layout")));
			return;
		}
		View root = shadow.getViewFor(widgets.get(words[0]));
		if ("click".equals(words[1])) {
			root.findViewById(res(words[2], "id")).performClick();
		} else {
			show(root);
		}
	}

	private void show(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println("text: " + ((TextView) v).getText());
		} else if (v instanceof ImageView) {
			Drawable d = ((ImageView) v).getDrawable();
			int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			if (id > 0) {
				System.out.println("image: " + app.getResources().getResourceEntryName(id));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				show(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** net wifi|mobile|none (and Android's connectivity broadcast) */
	private void net(String type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = "none".equals(type) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				"wifi".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private int res(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/** Runs the main looper, starts what the code asked Android to start, and shows a new toast. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		startServices();
		showToast();
	}

	private void showToast() {
		// CustomToast shows one Toast object again with new text, so shows are counted.
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	@SuppressWarnings("unchecked")
	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String cls = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(cls);
			try {
				if (controller == null) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
					services.put(cls, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			controller.withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName c = intent.getComponent();
			if (c != null && c.getClassName().equals(EBrowserActivity.class.getName())
					&& c.getPackageName().equals(app.getPackageName())) {
				activity.newIntent(intent);
			}
			System.out.println("started: " + intent.toUri(0));
		}
	}
}
