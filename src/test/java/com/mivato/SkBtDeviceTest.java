package com.mivato;

import static com.mivato.BleFixture.RD;
import static com.mivato.BleFixture.SVC;
import static com.mivato.BleFixture.WR;
import static com.mivato.BleFixture.hex;
import static com.mivato.BleFixture.mac;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lamp's job rules: SETSSID polling and the job timeouts. */
@RunWith(RobolectricTestRunner.class)
public class SkBtDeviceTest {

	/** camSetSSID, the lamp giving each answer to one read (every 500 ms), then its last answer from then on. */
	private static String ssid(BleFixture f, String... answers) {
		f.ble.camSetSSID(new String[] { mac, "U1NJRA==", "UEFTUw==", "3", "key", SVC, RD, "1" });
		for (String a : answers) {
			// Each answer is set mid-way through a 500 ms read period, so exactly one read sees
			// it.
			f.idle(250);
			f.rd.setValue(hex(a));
			f.idle(250);
		}
		// Long enough for every retry and timeout to run out, whatever the answers.
		f.idle(70000);
		return f.last();
	}

	@Test
	public void setSsidPollingOutcomes() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// 02 in the third byte fails, yet the uuid still comes back.
		assertEquals("camSetSSIDCallback(0,'abcd')", ssid(f, "230302abcd"));
		assertEquals("camSetSSIDCallback(0,'2')", ssid(f, "2201fe"));
		assertEquals("camSetSSIDCallback(0,'1')", ssid(f, "ff"));
		// busy, still joining, an unreadable answer read again, joined
		assertEquals("camSetSSIDCallback(1,'abcd')", ssid(f, "220100", "230300abcd", "ff", "230301abcd"));
		// still joining, then nothing readable until the retries run out
		assertEquals("camSetSSIDCallback(0,'abcd')", ssid(f, "230300abcd", "ff"));
	}

	@Test
	public void jobsTimeOutWhenTheLampDoesNotAnswer() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// WR cannot be read, so no reply comes
		f.ble.login(new String[] { mac, "user", "pass", SVC, WR, "1" });
		f.idle(1000);
		assertEquals("loginCallBack(0)", f.last());
		f.ble.sendData(new String[] { mac, SVC, WR, "null", "1", WR });
		f.idle(1000);
		assertEquals("onReadData(0,null,'" + mac + "')", f.last());
		f.ble.camSetSSID(new String[] { mac, "U1NJRA==", "UEFTUw==", "3", "key", SVC, WR, "1" });
		// 3500 ms covers the SETSSID job's timeout when no answer can be read.
		f.idle(3500);
		assertEquals("camSetSSIDCallback(0,'')", f.last());
		f.ble.addDev(new String[] { mac, "mesh", "pw", "0", SVC, WR, "1", WR, "0" });
		f.idle(5000);
		int add = f.js.indexOf("addDevCallBack(0)");
		assertTrue(f.js.toString(), add > 0);
		// A failed addDev is followed at once by a disconnect.
		assertEquals("connectCallback(2,'" + mac + "',0)", f.js.get(add + 1));
		// a lamp that never takes the connection
		f.ble.scan(new String[] { "1000" });
		f.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:02"), BleFixture.NEW_LAMP);
		f.idle(1000);
		f.ble.connect(new String[] { "c4:be:84:00:00:02" });
		// 10 s covers the connect timeout.
		f.idle(10000);
		assertEquals("connectCallback(0,'c4:be:84:00:00:02',0)", f.last());
	}

	@Test
	public void disconnectWhileTheLoginReplyIsAwaitedDropsTheRead() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.login(new String[] { mac, "user", "pass", SVC, RD, "1" });
		f.idle(0); // the reply is read in 500 ms
		BluetoothGattCallback cb = shadowOf(f.gatt).getGattCallback();
		// Without a callback, the shadow does not report the disconnect at once; the test delivers
		// it later by hand, after the 500 ms read has come due.
		shadowOf(f.gatt).setGattCallback(null); // the lamp confirms the disconnect later
		f.ble.disconnect(new String[] { mac });
		f.idle(600);
		cb.onConnectionStateChange(f.gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		f.idle(0);
		assertEquals("connectCallback(2,'" + mac + "',0)", f.last());
	}
}
