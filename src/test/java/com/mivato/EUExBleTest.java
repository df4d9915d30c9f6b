/*
 * Calls each uexLedoBle job as a page would, each test on a fresh BleFixture. It checks the
 * JavaScript callbacks the page receives and the bytes written to the shadow GATT. Tests that need
 * a lamp start from connected() and then advance the main looper with idle so that timers, reads
 * and replies run. Setting a characteristic's value before idling gives the plug-in the lamp's
 * reply to read. The last tests cover the jobs that do not touch Bluetooth: sound, clipboard,
 * keyboard and log.
 */
package com.mivato;

import static com.mivato.BleFixture.NEW_LAMP;
import static com.mivato.BleFixture.RD;
import static com.mivato.BleFixture.SVC;
import static com.mivato.BleFixture.WR;
import static com.mivato.BleFixture.hex;
import static com.mivato.BleFixture.mac;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each job of uexLedoBle as a page calls it, with Robolectric's Bluetooth shadows as the lamp. */
@RunWith(RobolectricTestRunner.class)
public class EUExBleTest {
	/**
	 * The expected entry for NEW_LAMP in a scan result, with single quotes turned into the escaped
	 * double quotes the page receives; the rssi of -50 comes from advertise.
	 */
	private static final String JSON = ("{'mac':'c4:be:84:00:00:01','rssi':'-50','used':true,'type':5,'stype':1,'id':7,"
			+ "'version':3,'MeshNet':1,'MeshNet2':2,'alarm':false,'networkType':1,'networkStatus':1,'importMode':0}")
					.replace("'", "\\\"");

	@Test
	public void initAnswersOneWithTheAdapterOnAndOnlyZeroWithoutBle() throws Exception {
		// Without BLE, init answers 0 and nothing else is sent.
		assertEquals(Arrays.asList("initCallback(1)"), new BleFixture(true).js);
		assertEquals(Arrays.asList("initCallback(0)"), new BleFixture(false).js);
		// init right after the plug-in is built, before Android has created the service
		assertEquals(Arrays.asList("initCallback(1)"), new BleFixture(true, true).js);
	}

	@Test
	public void getBTState() throws Exception {
		BleFixture f = new BleFixture(true);
		f.ble.getBTState(null);
		assertEquals("getBTStateCallback(1)", f.last());
		f = new BleFixture(false);
		f.ble.getBTState(null);
		assertEquals("getBTStateCallback(0)", f.last());
	}

	@Test
	public void scanReportsEachLampCumulativelyThenAllAtTheTimeout() throws Exception {
		BleFixture f = new BleFixture(true);
		BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:02");
		assertTrue(f.ble.scan(new String[] { "1000" }));
		f.advertise(f.device, NEW_LAMP);
		f.advertise(second, NEW_LAMP);
		// The repeated advertisement from the first lamp adds no third result: each result lists
		// the lamps found so far, each one once.
		f.advertise(f.device, NEW_LAMP);
		String two = JSON + "," + JSON.replace(":01", ":02");
		assertEquals(Arrays.asList("initCallback(1)", "scanResult(1,'[" + JSON + "]')", "scanResult(1,'[" + two + "]')"),
				f.js);
		// When the 1000 ms timeout ends the scan, the full list arrives with status 2.
		f.idle(1000);
		assertEquals("scanResult(2,'[" + two + "]')", f.last());
		f.ble.scan(new String[] { "1000" });
		f.idle(1000);
		// A scan that finds nothing ends with status 0 and a list holding null.
		assertEquals("scanResult(0,'[null]')", f.last());
	}

	@Test
	public void stopScanEndsTheScanWithoutATimeoutResult() throws Exception {
		BleFixture f = new BleFixture(true);
		f.ble.scan(new String[] { "1000" });
		f.ble.stopScan(null);
		f.idle(1000);
		// A stopScan before the timeout leaves only the init callback: there are no results and no
		// timeout report.
		assertEquals(Arrays.asList("initCallback(1)"), f.js);
	}

	@Test
	public void connectAnswersForTheLampAndNullForAnUnknownAddress() throws Exception {
		BleFixture f = new BleFixture(true);
		f.ble.connect(new String[] { mac });
		// Before any scan the plug-in does not know the lamp, so the answer is 0 with a null
		// address.
		assertEquals("connectCallback(0,null,0)", f.last());
		f.connected();
		// Checked with contains, because connected() also produces scan and discovery callbacks
		// after this one.
		assertTrue(f.js.contains("connectCallback(1,'" + mac + "',0)"));
	}

	@Test
	public void getDevConnectState() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		assertTrue(f.ble.getDevConnectState(new String[] { mac }));
		assertEquals("devStateCallback(1,'" + mac + "')", f.last());
	}

	@Test
	public void disconnectDropsTheLink() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.disconnect(new String[] { mac });
		f.idle(0);
		// Status 2 is the disconnected state, reported both by the connect callback and by
		// getDevConnectState.
		assertEquals("connectCallback(2,'" + mac + "',0)", f.last());
		f.ble.getDevConnectState(new String[] { mac });
		assertEquals("devStateCallback(2,'" + mac + "')", f.last());
	}

	@Test
	public void discoverServicesListsServicesAndCharacteristics() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// properties 26 is rd's READ 2 + WRITE 8 + NOTIFY 16; 8 is wr's WRITE alone; permissions
		// are 0, as the fixture builds them.
		assertEquals("onDiscoverServices(1,'" + mac + "',[{\"UUID\":\"" + SVC + "\",\"Characteristic\":[{\"UUID\":\"" + RD
				+ "\",\"permissions\":0,\"properties\":26},{\"UUID\":\"" + WR + "\",\"permissions\":0,\"properties\":8}]}])",
				f.last());
	}

	@Test
	public void sendDataWritesThePayloadEncryptedWithTheMac() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.sendData(new String[] { mac, SVC, WR, "01_02_03_04_05_06_07", "1", "null" });
		f.idle(0);
		// onSendData arrives only after the main looper runs the write's callback.
		assertEquals("onSendData(1,'" + mac + "',null)", f.last());
		// XOR with c4 be 84 00 00 01, so the encrypted packet reads back as the payload
		assertEquals("c5bc87040507c3", ELBtTools.ByteArrays2String(f.written()));
	}

	@Test
	public void readDataAndSendDataWithoutPayloadReadTheLamp() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// The shadow read returns whatever value is set on rd.
		f.rd.setValue(hex("b0b1"));
		f.ble.readData(new String[] { mac, SVC, RD });
		f.idle(500);
		assertEquals("onReadData(1,'b0b1','" + mac + "')", f.last());
		f.rd.setValue(hex("b2"));
		// With a payload of 'null', sendData reads the characteristic given last instead of
		// writing to it.
		f.ble.sendData(new String[] { mac, SVC, RD, "null", "1", RD });
		f.idle(500);
		assertEquals("onReadData(1,'b2','" + mac + "')", f.last());
	}

	@Test
	public void setNotifyHandsOnTheDecryptedNotification() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.setNotify(new String[] { mac, SVC, RD });
		// two notifications before the main thread handles the first
		f.rd.setValue(hex("c5bc87"));
		// The GATT callback is called directly, twice, before idle runs; both notifications reach
		// the page in order, each one decrypted, for example c5bc87 XOR c4be84 gives 010203 and
		// c5bc86 gives 010202.
		shadowOf(f.gatt).getGattCallback().onCharacteristicChanged(f.gatt, f.rd);
		f.rd.setValue(hex("c5bc86"));
		shadowOf(f.gatt).getGattCallback().onCharacteristicChanged(f.gatt, f.rd);
		f.idle(0);
		assertEquals(Arrays.asList("onNotify('" + mac + "','010203')", "onNotify('" + mac + "','010202')"),
				f.js.subList(f.js.size() - 2, f.js.size()));
	}

	@Test
	public void loginSendsTheLoginPacketAndJudgesTheLampsReply() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.login(new String[] { mac, "user", "pass", SVC, RD, "1" });
		// 0c, then 0x10 = 16 more bytes: 04 and 'user', 04 and 'pass', and the six address bytes.
		assertEquals("0c1004757365720470617373c4be84000001", ELBtTools.ByteArrays2String(f.written()));
		f.idle(400);
		f.rd.setValue(hex("0d06c4be84000001"));
		f.idle(100);
		// A reply of 0d 06 followed by the lamp's address is judged a success.
		assertEquals("loginCallBack(1)", f.last());
	}

	@Test
	public void addDevSendsItsPartsEveryHalfSecondThenJudgesTheReply() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		f.ble.addDev(new String[] { mac, "mesh", "pw", "7", SVC, RD, "1", WR, "1" });
		String cmds = "";
		// Each 500 ms step writes the next part; the first bytes of the five parts read 0a 0b 04
		// 05 06.
		for (int i = 0; i < 5; i++) {
			f.idle(500);
			cmds += String.format("%02x", f.written()[0]);
		}
		assertEquals("0a0b040506", cmds);
		// 07 06 followed by the address is the success reply after the last part.
		f.rd.setValue(hex("0706c4be84000001"));
		f.idle(500);
		assertEquals("addDevCallBack(1)", f.last());
	}

	@Test
	public void camSetSSIDSendsTheSetupWhenAskedAndReportsTheUuid() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// The SSID is passed Base64-encoded, as the page sends it.
		String ssid = Base64.encodeToString("HomeWifi".getBytes(), Base64.NO_WRAP);
		f.ble.camSetSSID(new String[] { mac, ssid, "c2VjcmV0", "3", "key", SVC, RD, "1" });
		assertEquals(0x20, f.written()[0]);
		f.idle(400);
		f.rd.setValue(hex("220102"));
		f.idle(200);
		// The lamp's 22 reply asks for the setup, which goes out as 0x21 and carries the decoded
		// SSID.
		assertEquals(0x21, f.written()[0]);
		assertTrue(new String(f.written()).contains("HomeWifi"));
		f.rd.setValue(hex("230301abcd"));
		f.idle(500);
		// The uuid in the callback, 'abcd', is taken from the trailing bytes of the 23 reply.
		assertEquals("camSetSSIDCallback(1,'abcd')", f.last());
	}

	@Test
	public void busyLockAnswersFalseUntilACallbackReleasesIt() throws Exception {
		BleFixture f = new BleFixture(true).connected();
		// The login is written to WR; until its onSendData runs on idle, the busy lock makes
		// connect and getDevConnectState answer false.
		assertTrue(f.ble.login(new String[] { mac, "user", "pass", SVC, WR, "1" }));
		assertFalse(f.ble.connect(new String[] { mac }));
		assertFalse(f.ble.getDevConnectState(new String[] { mac }));
		f.idle(0); // onSendData
		assertTrue(f.ble.getDevConnectState(new String[] { mac }));
		// a lamp that was never scanned: the error releases the lock too
		assertTrue(f.ble.login(new String[] { "C4:BE:84:00:00:09", "user", "pass", SVC, WR, "1" }));
		f.idle(0);
		assertEquals("loginCallBack(0)", f.last());
		assertTrue(f.ble.connect(new String[] { mac }));
	}

	@Test
	public void isBackground() throws Exception {
		BleFixture f = new BleFixture(true);
		f.ble.isBackground(null);
		assertEquals("isBackgroundCallback(0)", f.last());
	}

	@Test
	public void setSystemVoicePlaysTheNotificationSound() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registers the default notification sound with ShadowMediaPlayer so that a player can
		// load it; the ring volume is set to 5 before the plug-in plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		final List<MediaPlayer> players = new ArrayList<>();
		// Collects each MediaPlayer the plug-in creates, so the first one can be checked for
		// playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		new BleFixture(true).ble.setSystemVoice(null);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void copylogPutsTheTextOnTheClipboard() throws Exception {
		new BleFixture(true).ble.copylog(new String[] { "line 1" });
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The first item of the primary clip holds the text that was passed in.
		assertEquals("line 1", cm.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void showKeyboard() throws Exception {
		new BleFixture(true).ble.ShowKeyboard(null);
		InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void logWritesToTheLog() throws Exception {
		new BleFixture(true).ble.log(new String[] { "hello" });
		// Looks for a BleSDK log entry whose message ends with the text passed in.
		assertTrue(ShadowLog.getLogsForTag("BleSDK").stream().anyMatch(l -> l.msg.endsWith("hello")));
	}
}
