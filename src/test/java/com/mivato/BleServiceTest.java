package com.mivato;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which advertisements the scan takes for lamps (isNewLamp, findStartFlag), and what it reads from them. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

	/**
	 * vendor goes in as the scan's second argument, the company ID to look for.
	 */
	private static String scan(BleFixture f, String vendor, String... records) throws Exception {
		f.ble.scan(vendor == null ? new String[] { "1000" } : new String[] { "1000", vendor });
		for (int i = 0; i < records.length; i++) {
			// Each record comes from its own lamp, ...:00:0i; i must stay below 10 for the address
			// to stay valid.
			f.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:0" + i), records[i]);
		}
		f.idle(1000);
		// Drops escaped quotes, the rssi and everything from stype to the end of each object, so
		// only mac, used and type are compared.
		return f.last().replace("\\\"", "").replaceAll(",rssi:-50|,stype[^}]*", "");
	}

	@Test
	public void lampsAreToldFromTheirRecords() throws Exception {
		BleFixture f = new BleFixture(true);
		// Records 1 and 3 are refused, so only lamps 0, 2 and 4 appear.
		assertEquals("scanResult(2,'[{mac:c4:be:84:00:00:00,used:true,type:5},{mac:c4:be:84:00:00:02,used:true,type:3},"
				+ "{mac:c4:be:84:00:00:04,used:false,type:259}]')", scan(f, null,
						BleFixture.NEW_LAMP,
						// the company ID only twice, no start flag
						"0201060303110211ff11020000050101030007010200010100000000",
						// start flag ff 'i' 'i' after a length of 10: type from bytes 3-4, used from the last
						"0201060aff6969030000000000010000",
						// start flag after a length of 9: too short
						"02010609ff696903000000000001000000",
						// a longer one: not used
						"0201060bff696903010000000000010000"));
		// company ID 1234 (d2 04, a byte past 0x7f) three times
		assertEquals("scanResult(2,'[{mac:c4:be:84:00:00:01,used:true,type:9}]')", scan(f, "1234",
				BleFixture.NEW_LAMP,
				"0201060303d2040516d204000011ffd2040000090101030007010200010100000000"));
	}
}
