// The host example: a stand-in for the engine that loads these plug-ins. It runs a script of lines
// under Robolectric, doing the engine's part (building plug-ins from the registry, calling their
// methods, showing the page's callbacks) and Android's where Robolectric does not do it by itself
// (starting the services that the code asked for, widget hosts, the network).
// Run: mvn -B test -Dtest=HostExample -Dscript=FILE   (README, "The start")
package host;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

import stubs.LocalWebSocketServer;
import stubs.MediaLibrary;
import com.qualetia.lan.SocketApi;

import stubs.LanGateway;
import stubs.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceVisualizer.class, HostExample.LampGatt.class})
public class HostExample {

	private final Properties registry = new Properties();
	private final Map<String, Object> plugins = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> widgets = new HashMap<>();
	private ActivityController<EBrowserActivity> activity;
	private EBrowserView view;
	private Context app;
	private int toastsShown;
	private LocalWebSocketServer wsServer;
	private MediaLibrary library;
	private LanGateway gateway;
	private CloudStandIn cloud;
	private final Map<String, List<BluetoothGattService>> lampServices = new HashMap<>();
	/** What each lamp characteristic answers on a read; a phone's write does not change it. */
	private static final Map<BluetoothGattCharacteristic, byte[]> answers = new HashMap<>();

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(EBrowserActivity.class).setup();
		view = new EBrowserView(activity.get());
		registry.load(app.getAssets().open("plugins.properties"));
		// the LAN discovery goes to this machine, where the gateway stand-in listens
		SocketApi.broadcastHost = LanGateway.HOST;
		// the phone has BLE, its Bluetooth is on, and it has a notification sound and a ringer volume
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// and a browser that opens web pages
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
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
			case "phone":
				phone(rest);
				break;
			case "wsserver":
				wsserver(rest.split("\\s+", 2));
				break;
			case "location":
				location(rest);
				break;
			case "permission":
				permission(rest.split("\\s+"));
				break;
			case "media":
				media(rest.split("\\s+", 2));
				break;
			case "gateway":
				gateway(rest.split("\\s+"));
				break;
			case "cloud":
				cloud(rest.split("\\s+", 2));
				break;
			case "lamp":
				lamp(rest.split("\\s+"));
				break;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(rest);
				while (System.currentTimeMillis() < end) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					settle();
				}
				break;
			default:
				call(words[0], rest);
			}
			settle();
		}
		gateway(new String[] { "stop" });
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
			startServices();
		}
		JSONArray array = new JSONArray(args.isEmpty() ? "[]" : args);
		String[] params = new String[array.length()];
		for (int i = 0; i < params.length; i++) {
			params[i] = array.isNull(i) ? null : array.getString(i);
		}
		Method method = plugin.getClass().getMethod(target.substring(dot + 1), String[].class);
		Object ret;
		try {
			ret = method.invoke(plugin, (Object) params);
		} catch (InvocationTargetException e) {
			// the engine logs a plug-in's exception and the page goes on
			System.out.println("error: " + e.getCause());
			return;
		}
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
			tap(root, root.findViewById(res(words[2], "id")));
		} else {
			show(root);
		}
	}

	/**
	 * A finger's tap at the centre of v, on the widget laid out at a fixed size: it lands on the topmost
	 * shown clickable view there, as Android dispatches touches, which may be one drawn above v.
	 */
	private void tap(View root, View v) {
		// A fixed 400 by 200 layout, where a widget host lays the widget out at the size its cells
		// give.
		root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 400, 200);
		int x = v.getWidth() / 2;
		int y = v.getHeight() / 2;
		for (View p = v; p != root; p = (View) p.getParent()) {
			if (p.getVisibility() != View.VISIBLE) {
				System.out.println("covered: " + name(v) + " is not shown, the tap lands elsewhere");
				return;
			}
			x += p.getLeft();
			y += p.getTop();
		}
		View hit = hit(root, x, y);
		View in = hit;
		while (in != null && in != v) {
			in = in.getParent() instanceof View ? (View) in.getParent() : null;
		}
		if (in == null) {
			System.out.println("covered: the tap on " + name(v) + " lands on " + (hit == null ? "nothing" : name(hit)));
		}
		if (hit != null) {
			hit.performClick();
		}
	}

	/** The view that takes a touch at (x, y) of v's parent: the last drawn shown clickable one. */
	private static View hit(View v, int x, int y) {
		// Children are tried in reverse index order, with translation and elevation ignored, where
		// Android tests transformed bounds and draws higher Z on top.
		if (v.getVisibility() != View.VISIBLE || x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y >= v.getBottom()) {
			return null;
		}
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View h = hit(((ViewGroup) v).getChildAt(i), x - v.getLeft(), y - v.getTop());
				if (h != null) {
					return h;
				}
			}
		}
		return v.isClickable() ? v : null;
	}

	private String name(View v) {
		return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : app.getResources().getResourceEntryName(v.getId());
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
		// The broadcast carries no extras, where Android's also sets EXTRA_NO_CONNECTIVITY once no
		// network is left.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** phone ringing|offhook|idle: the device's call state (its listeners hear it) and Android's phone-state broadcast */
	private void phone(String state) {
		int callState = Arrays.asList("idle", "ringing", "offhook").indexOf(state);
		// A word other than the three sets call state -1, which Android never reports.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(callState);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state.toUpperCase()));
	}

	/** wsserver start <port> | send <text> | stop: the WebSocket server stand-in on 127.0.0.1 */
	private void wsserver(String[] words) throws Exception {
		if ("start".equals(words[0])) {
			wsServer = new LocalWebSocketServer(Integer.parseInt(words[1]));
			wsServer.begin();
		} else if ("send".equals(words[0])) {
			wsServer.broadcast(words.length > 1 ? words[1] : "");
		} else {
			wsServer.stop(1000);
		}
	}

	/** location on|off: the device's location setting */
	private void location(String state) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled("on".equals(state));
	}

	/** permission <name> granted|denied|never: the state of a permission, and the user's answer when it is asked for */
	private void permission(String[] words) {
		if ("granted".equals(words[1])) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[0]);
		} else {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(words[0]);
		}
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(words[0], "denied".equals(words[1]));
	}

	/**
	 * The permission screen: answers the request as the user would, from each permission's state,
	 * and its result comes back to the activity that asked.
	 */
	private void answerPermissions(Intent request) {
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = app.checkSelfPermission(names[i]);
		}
		shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	/** media song <JSON of MediaStore columns> | deny | file <path> <ms> | fft <byte> ... | novisualizer */
	private void media(String[] words) throws Exception {
		if (library == null) {
			library = Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		}
		if ("song".equals(words[0])) {
			JSONObject json = new JSONObject(words[1]);
			ContentValues values = new ContentValues();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				values.put(key, json.getString(key));
			}
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} else if ("deny".equals(words[0])) {
			library.deny = true;
		} else if ("file".equals(words[0])) {
			String[] file = words[1].split("\\s+");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file[0]),
					new ShadowMediaPlayer.MediaInfo(Integer.parseInt(file[1]), 0));
		} else if ("fft".equals(words[0])) {
			String[] bytes = words[1].split("\\s+");
			byte[] fft = new byte[bytes.length];
			for (int i = 0; i < fft.length; i++) {
				fft[i] = Byte.parseByte(bytes[i]);
			}
			DeviceVisualizer.capture(fft);
		} else if ("novisualizer".equals(words[0])) {
			DeviceVisualizer.available = false;
		}
	}

	/** gateway <meshNet> <netID> | gateway stop: the home gateway stand-in on the LAN */
	private void gateway(String[] words) throws Exception {
		if (gateway != null) {
			gateway.stop();
			gateway = null;
		}
		if (!"stop".equals(words[0])) {
			gateway = new LanGateway(words[0], words[1]);
			gateway.start();
		}
	}

	/**
	 * lamp MAC advertise RSSI RECORD | lamp MAC service UUID CHARACTERISTIC_UUID... |
	 * lamp MAC answer CHARACTERISTIC_UUID HEX (what reads give) | lamp MAC notify CHARACTERISTIC_UUID HEX
	 */
	private void lamp(String[] w) {
		String mac = w[0].toUpperCase();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		List<BluetoothGattService> services = lampServices.get(mac);
		if (services == null) {
			final List<BluetoothGattService> offered = services = new ArrayList<>();
			lampServices.put(mac, services);
			// the lamp takes every connection and offers its services
			shadowOf(device).setGattConnectionInterceptor(gatt -> {
				for (BluetoothGattService s : offered) {
					shadowOf(gatt).addDiscoverableService(s);
				}
				gatt.connect();
			});
		}
		if ("advertise".equals(w[1])) {
			for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
				cb.onLeScan(device, Integer.parseInt(w[2]), hex(w[3]));
			}
		} else if ("service".equals(w[1])) {
			BluetoothGattService s = new BluetoothGattService(UUID.fromString(w[2]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 3; i < w.length; i++) {
				s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(w[i]), BluetoothGattCharacteristic.PROPERTY_READ
						| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
			}
			services.add(s);
		} else {
			for (BluetoothGattService s : services) {
				BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(w[2]));
				if (c != null && "answer".equals(w[1])) {
					answers.put(c, hex(w[3]));
				} else if (c != null) {
					c.setValue(hex(w[3]));
					for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
						shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
					}
				}
			}
		}
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** A lamp's GATT as Robolectric shadows it, except that a read gives what the lamp answers. */
	@Implements(BluetoothGatt.class)
	public static class LampGatt extends ShadowBluetoothGatt {
		@Implementation
		protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
			if (answers.containsKey(c)) {
				c.setValue(answers.get(c));
			}
			return super.readCharacteristic(c);
		}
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
			// Every start gets start ID 1, where Android gives each start of a service a new,
			// increasing one.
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
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				answerPermissions(intent);
			}
		}
	}
}
