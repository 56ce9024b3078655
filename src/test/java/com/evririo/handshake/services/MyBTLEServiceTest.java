/*
 * Tests how MyBTLEService turns a characteristic into an ACTION_DATA_AVAILABLE broadcast. FHI
 * characteristics 1 to 4 give the MAMI, slogan, NAW and time-on extras, tagged by "type". Values
 * too short for their kind get no extra, and values from other services come as text plus hex.
 * fhiService and characteristic build GATT fixtures shared with HandshakeActivityTest.
 */
package com.evririo.handshake.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBTLEServiceTest {

	/** An eBrace's FHI service, empty. */
	public static BluetoothGattService fhiService() {
		return new BluetoothGattService(MyBTLEService.UUID_FHI, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/** Adds characteristic 0x170N holding value to service. */
	public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int n, byte[] value) {
		// n must be a single hex digit so that the first group of the UUID keeps eight characters.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
				UUID.fromString("7853170" + n + "-0268-2c0b-a63b-71c9804dbbfc"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value);
		service.addCharacteristic(c);
		return c;
	}

	private final MyBTLEService service = Robolectric.setupService(MyBTLEService.class);

	private Intent broadcast(BluetoothGattCharacteristic c) {
		// Calls broadcastUpdate directly, without any connection, and returns the last broadcast
		// sent.
		service.broadcastUpdate(MyBTLEService.ACTION_DATA_AVAILABLE, c);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void fhiValuesAreParsed() {
		BluetoothGattService fhi = fhiService();
		// The bytes 7,0 and 123,0 give major 7 and minor 123.
		Intent mami = broadcast(characteristic(fhi, 1, new byte[] { 7, 0, 123, 0 }));
		assertEquals(MyBTLEService.EXTRA_DATA_MAMI, mami.getStringExtra("type"));
		assertArrayEquals(new int[] { 7, 123 }, mami.getIntArrayExtra(MyBTLEService.EXTRA_DATA_MAMI));
		assertEquals("Hé daar", broadcast(characteristic(fhi, 2, "Hé daar".getBytes(UTF_8)))
				.getStringExtra(MyBTLEService.EXTRA_DATA_SLOGAN));
		assertEquals("Jan,Évririo", broadcast(characteristic(fhi, 3, "Jan,Évririo".getBytes(UTF_8)))
				.getStringExtra(MyBTLEService.EXTRA_DATA_NAW));
		// 0x2C,0x01 read little-endian is 0x012C, sent as the text "300".
		assertEquals("300", broadcast(characteristic(fhi, 4, new byte[] { 0x2C, 0x01 }))
				.getStringExtra(MyBTLEService.EXTRA_DATA_TIMEON));
	}

	@Test
	public void tooShortValuesAreLeftOut() {
		BluetoothGattService fhi = fhiService();
		// Three bytes are too few for MAMI, and one byte too few for time-on. The MAMI broadcast
		// then has no "type" either, so HandshakeActivity only records its address.
		Intent mami = broadcast(characteristic(fhi, 1, new byte[] { 7, 0, 123 }));
		assertFalse(mami.hasExtra(MyBTLEService.EXTRA_DATA_MAMI));
		assertFalse(mami.hasExtra("type"));
		assertFalse(broadcast(characteristic(fhi, 4, new byte[] { 1 })).hasExtra(MyBTLEService.EXTRA_DATA_TIMEON));
	}

	@Test
	public void otherServicesComeAsTextAndHex() {
		BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// "Hi" comes as text, a newline, then each byte in hex followed by a space: 48 and 69.
		assertEquals("Hi\n48 69 ", broadcast(characteristic(other, 1, "Hi".getBytes(UTF_8)))
				.getStringExtra(MyBTLEService.EXTRA_DATA));
	}
}
