/*
 * Robolectric tests that drive HandshakeActivity through a faked scan and GATT exchange. Setup
 * types 071234 on the start screen, so UserData holds major "07" and minor "1234", and keeps the
 * intent the start screen sends. answer builds an FHI service with four characteristics and
 * completes the connection the activity opened. The tests cover one-at-a-time reading, repeated
 * addresses, the split between token and handshakes, storage across a restart, and the detail
 * screen.
 */
package com.evririo.handshake;

import static com.evririo.handshake.services.MyBTLEServiceTest.characteristic;
import static com.evririo.handshake.services.MyBTLEServiceTest.fhiService;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.handshake.data.EBraceData;
import com.evririo.handshake.data.JSONHelper;
import com.evririo.handshake.data.JSONHelperTest;
import com.evririo.handshake.data.UserData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HandshakeActivityTest {

	/**
	 * OWN becomes the token, because answer gives it major 7 and minor 1234, matching the typed
	 * code.
	 */
	private static final String OWN = "00:00:00:00:00:07", JAN = "00:00:00:00:00:01", PIET = "00:00:00:00:00:02";

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private Intent handshake;

	/** The user types 071234 on the start screen, which hands on this intent. */
	@Before
	public void typeCode() {
		// Clears the UserData singleton left over from other tests. Bluetooth is enabled so that
		// OK opens the handshake screen instead of asking to turn Bluetooth on.
		new StartActivityTest().forgetUser();
		shadowOf(adapter).setEnabled(true);
		StartActivity start = StartActivityTest.launch().get();
		StartActivityTest.type(start, "071234");
		start.findViewById(R.id.ok_button).performClick();
		handshake = shadowOf(start).getNextStartedActivity();
	}

	private ActivityController<HandshakeActivity> open() {
		assertEquals(HandshakeActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(handshake, 0).activityInfo.name);
		ActivityController<HandshakeActivity> controller = Robolectric
				.buildActivity(HandshakeActivity.class, handshake).setup();
		// Lets posted work, such as the service binding and the runOnUiThread blocks, run before
		// the test goes on.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The eBrace at address, once the app connects to it, answers with these values. */
	private void answer(String address, int major, int minor, String naw) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		BluetoothGattService fhi = fhiService();
		// Major is the low byte and minor a little-endian pair in bytes 2 and 3: 1234 gives 0xD2
		// and 0x04. Characteristic 4 gives a time-on of 42.
		characteristic(fhi, 1, new byte[] { (byte) major, 0, (byte) minor, (byte) (minor >> 8) });
		characteristic(fhi, 2, "Hallo".getBytes(UTF_8));
		characteristic(fhi, 3, naw.getBytes(UTF_8));
		characteristic(fhi, 4, new byte[] { 42, 0 });
		// Uses the device's latest GATT, the one opened by the current connect, so GATTs from an
		// earlier activity instance are skipped. Idling afterwards runs the whole read, the
		// disconnect and the connect to the next device.
		int gatts = shadowOf(device).getBluetoothGatts().size();
		shadowOf(shadowOf(device).getBluetoothGatts().get(gatts - 1)).addDiscoverableService(fhi);
		shadowOf(shadowOf(device).getBluetoothGatts().get(gatts - 1)).notifyConnection(address);
		ShadowLooper.idleMainLooper();
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// A row reads as its count and the name, for example "1 Jan".
		return ((TextView) row.findViewById(R.id.fraghand_listview_number_textview)).getText() + " "
				+ ((TextView) row.findViewById(R.id.fraghand_listview_name_textview)).getText();
	}

	@Test
	public void foundEBracesAreReadOneByOneIntoHandshakesAndToken() {
		ActivityController<HandshakeActivity> controller = open();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// JAN is scanned twice to check that a repeated address is not read again.
		for (String address : new String[] { JAN, OWN, PIET, JAN }) {
			scan.onLeScan(adapter.getRemoteDevice(address), -60, new byte[0]);
		}
		// Only JAN is connected so far; OWN and PIET wait in the queue.
		assertEquals(0, shadowOf(adapter.getRemoteDevice(OWN)).getBluetoothGatts().size());
		// The answers follow queue order, and each one finishes a read and leads to the connection
		// to the next device.
		answer(JAN, 1, 2, "Jan,Evririo,0611111111,jan@maker.example");
		answer(OWN, 7, 1234, "Ik,Evririo,0677777777,ik@maker.example");
		answer(PIET, 3, 4, "Piet,Maker,0622222222,piet@maker.example");
		// One GATT for JAN despite two scans, and it is closed after its read.
		assertEquals(1, shadowOf(adapter.getRemoteDevice(JAN)).getBluetoothGatts().size());
		assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(JAN)).getBluetoothGatts().get(0)).isClosed());

		ListView list = controller.get().findViewById(R.id.handshake_listview);
		// OWN is absent from the list because it was stored as the token.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1 Jan", row(list, 0));
		assertEquals("1 Piet", row(list, 1));
		assertEquals(2, JSONHelper.loadHandshakes(RuntimeEnvironment.getApplication()).size());
		// Clearing the address shows that loadToken brings it back from the file.
		UserData.getInstance().mAddress = "";
		JSONHelper.loadToken(RuntimeEnvironment.getApplication());
		assertEquals(OWN, UserData.getInstance().mAddress);
		assertEquals("Ik", UserData.getInstance().mEBraceData.nawName);

		// After destroy no scan callback is left. The reopened activity has an empty address map,
		// so JAN is read again and its stored entry gets a second date.
		controller.destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		list = open().get().findViewById(R.id.handshake_listview);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(JAN), -60, new byte[0]);
		answer(JAN, 1, 2, "Jan,Evririo,0611111111,jan@maker.example");
		assertEquals("2 Jan", row(list, 0));
		assertEquals(2, JSONHelper.loadHandshakes(RuntimeEnvironment.getApplication()).get(0).mDates.size());
	}

	@Test
	public void tappingAPersonShowsTheirDetailsAndDates() {
		// Seeds storage with jan(), which already has two dates.
		JSONHelper.saveHandshakes(RuntimeEnvironment.getApplication(), new ArrayList<EBraceData>(Arrays.asList(JSONHelperTest.jan())));

		HandshakeActivity activity = open().get();
		ListView list = activity.findViewById(R.id.handshake_listview);
		// The click goes through onItemClick via the row's tag, and the intent it starts builds
		// PersoonActivity.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PersoonActivity persoon = Robolectric
				.buildActivity(PersoonActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		String details = "";
		for (int id : new int[] { R.id.persoon_name_textview, R.id.persoon_company_textview,
				R.id.persoon_telephone_textview, R.id.persoon_email_textview }) {
			details += ((TextView) persoon.findViewById(id)).getText() + ";";
		}
		// jan()'s NAW text has a fifth field, "Y", which does not show up among the four details.
		assertEquals("Jan Jansen;Evririo;0612345678;jan@maker.example;", details);
		ListView dates = persoon.findViewById(R.id.persoon_listview);
		assertEquals(2, dates.getAdapter().getCount());
		View second = dates.getAdapter().getView(1, null, dates);
		// The second date row is numbered "2".
		assertEquals("2", ((TextView) second.findViewById(R.id.listview_item_number_textview)).getText());
	}
}
