/*
 * Joins the uexLedoBle plug-in to Robolectric's Bluetooth shadows for tests. The constructor
 * clears the plug-in's static state by reflection and sets whether the device reports Bluetooth
 * LE. It then builds an activity and an EUExBle whose view records every JavaScript callback in
 * js, starts the service the plug-in asked for, and calls init. advertise feeds scan records to
 * the shadow adapter's scan callback, and connected drives scan, connect and service discovery
 * against the shadow GATT. last and written read back what the page and the lamp received, and
 * idle advances the main looper so that delayed work runs.
 */
package com.mivato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** The page, the plug-in and a lamp, joined as the engine and Android join them. */
class BleFixture {
	/**
	 * The upper-case address names the shadow device; the lower-case one is what the page passes
	 * in and gets back in callbacks.
	 */
	static final String MAC = "C4:BE:84:00:00:01", mac = "c4:be:84:00:00:01";
	static final String SVC = "0000fff0-0000-1000-8000-00805f9b34fb";
	static final String RD = "0000fff1-0000-1000-8000-00805f9b34fb", WR = "0000fff2-0000-1000-8000-00805f9b34fb";
	/** company ID 0x0211 three times; product 5, type 1, used, version 3, address 7 */
	static final String NEW_LAMP = "0201060303110205161102000011ff11020000050101030007010200010100000000";
	/**
	 * Each entry is one callback with its 'uexLedoBle.' prefix removed, for example
	 * 'initCallback(1)'.
	 */
	final List<String> js = new ArrayList<>();
	final EUExBle ble;
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
	/** RD can be read and notifies, WR can only be written */
	final BluetoothGattCharacteristic rd = new BluetoothGattCharacteristic(UUID.fromString(RD),
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	final BluetoothGattCharacteristic wr = new BluetoothGattCharacteristic(UUID.fromString(WR),
			BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
	BluetoothGatt gatt;

	BleFixture(boolean hasBle) throws Exception {
		this(hasBle, false);
	}

	/** initFirst: the page calls init before the service that the plug-in starts has been created */
	BleFixture(boolean hasBle, boolean initFirst) throws Exception {
		set(BleSDK.class, "bleSdk", null);
		set(BleService.class, "mService", null);
		// These are statics of the plug-in, so they are cleared here; otherwise one test's
		// adapter, service, lock and found devices would carry over into the next test.
		BleService.mBluetoothAdapter = null;
		set(EUExBle.class, "sdkLock", false);
		set(BleService.class, "scanning", false);
		BleService.skBtDevList.clear();
		Application app = RuntimeEnvironment.getApplication();
		// When hasBle is false the device lacks the LE feature, and init then answers 0.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		ble = new EUExBle(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				// Keeps only the text between '){' and ';}else' of the loaded script, which is the
				// callback itself, and drops the prefix.
				js.add(url.substring(url.indexOf("){") + 2, url.indexOf(";}else")).replace("uexLedoBle.", ""));
			}
		});
		if (initFirst) {
			ble.init(new String[0]);
		}
		// Builds the service from the intent the plug-in started, as Android would, then runs its
		// create and start steps.
		Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		if (!initFirst) {
			ble.init(new String[0]);
		}
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	String last() {
		return js.get(js.size() - 1);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void advertise(BluetoothDevice d, String record) throws InterruptedException {
		Thread.sleep(20); // the scan drops an advertisement that comes within 10 ms of the last one
		// An rssi of -50, the value the tests expect to see in scan results.
		shadowOf(BleService.mBluetoothAdapter).getSingleLeScanCallback().onLeScan(d, -50, hex(record));
		idle(0);
	}

	/** Scans, finds and connects the lamp (which accepts), and discovers its service. */
	BleFixture connected() throws Exception {
		ble.scan(new String[] { "1000" });
		advertise(device, NEW_LAMP);
		// Lets the 1000 ms scan time out before connecting.
		idle(1000);
		ble.connect(new String[] { mac });
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(rd);
		s.addCharacteristic(wr);
		// The service appears only when discoverServices runs on the shadow GATT.
		shadowOf(gatt).addDiscoverableService(s);
		// Connecting the shadow GATT reports the connected state to the plug-in's callback, and
		// idle delivers it.
		gatt.connect();
		idle(0);
		ble.discoverServices(new String[] { mac });
		idle(300);
		return this;
	}

	byte[] written() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	static byte[] hex(String s) {
		// Reads two hex digits per byte; an odd trailing digit is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
