/*
 * Lists the stored handshakes and, while Bluetooth LE scanning runs, reads each newly seen eBrace
 * one at a time and records it. onCreate loads the list, registers for the service's GATT
 * broadcasts and binds the service, and scanning starts once the service is bound. Each new
 * address is queued in mToRead, and readNext connects to the head of that queue. After service
 * discovery the FHI characteristics go into mCharQueue and are read one per ACTION_DATA_AVAILABLE
 * broadcast; when the queue is empty, eBraceRead stores the result, and the following disconnect
 * calls readNext again. A scan result starts a read only while mCurrentEBrace is null.
 */
package com.evririo.handshake;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evririo.handshake.adapters.HandshakesAdapter;
import com.evririo.handshake.data.BTLEScanResult;
import com.evririo.handshake.data.EBraceData;
import com.evririo.handshake.data.JSONHelper;
import com.evririo.handshake.data.UserData;
import com.evririo.handshake.services.MyBTLEService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HandshakeActivity extends Activity {

	private BluetoothAdapter mBluetoothAdapter;
	private MyBTLEService mBTLEService;
	private ArrayList<EBraceData> mHandshakes;
	private HandshakesAdapter mAdapter;

	// One scan result per address; the ones not read yet wait in mToRead
	private HashMap<String, BTLEScanResult> mScanResults = new HashMap<String, BTLEScanResult>();
	private ConcurrentLinkedQueue<BTLEScanResult> mToRead = new ConcurrentLinkedQueue<BTLEScanResult>();
	/**
	 * Characteristics of the connected eBrace's FHI service still to be read. It is rebuilt on
	 * each service discovery and handed to the service on every query, and the activity treats the
	 * read as done once it is empty.
	 */
	private ConcurrentLinkedQueue<BluetoothGattCharacteristic> mCharQueue;
	// The eBrace being read, null while none is
	private EBraceData mCurrentEBrace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handshake);

		// The adapter shares this same list, so eBraceRead only has to add to mHandshakes and call
		// notifyDataSetChanged for the view to update.
		mHandshakes = JSONHelper.loadHandshakes(this);
		mAdapter = new HandshakesAdapter(this, mHandshakes);
		ListView listView = (ListView) findViewById(R.id.handshake_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's tag holds its ViewHolder, and the clicked person travels as JSON text
				// in EXTRA_EBRACE, which PersoonActivity parses back into an EBraceData.
				HandshakesAdapter.ViewHolder holder = (HandshakesAdapter.ViewHolder) view
						.getTag();
				Intent intent = new Intent(HandshakeActivity.this,
						PersoonActivity.class);
				intent.putExtra(PersoonActivity.EXTRA_EBRACE, holder.mEbrace
						.getEBraceData().toString());
				startActivity(intent);
			}

		});

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter();
		filter.addAction(MyBTLEService.ACTION_GATT_CONNECTED);
		filter.addAction(MyBTLEService.ACTION_GATT_DISCONNECTED);
		filter.addAction(MyBTLEService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(MyBTLEService.ACTION_DATA_AVAILABLE);
		// Listens only for the four service actions, and onReceive ignores ACTION_GATT_CONNECTED.
		// The receiver is unregistered again in onDestroy.
		registerReceiver(mGattUpdateReceiver, filter);

		bindService(new Intent(this, MyBTLEService.class), mServiceConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getDefaultAdapter returns null on a device without Bluetooth. Stopping the scan here
		// keeps scan callbacks from reaching a destroyed activity, and the test checks that no
		// callback is left after destroy.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBTLEService = ((MyBTLEService.LocalBinder) service).getService();
			// Without Bluetooth there is nothing to scan; the stored handshakes are still listed
			if (mBTLEService.initialize()) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBTLEService = null;
		}

	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Runs on the UI thread, so the map, the queue and mCurrentEBrace are touched
					// from the same thread as the broadcast receiver. Addresses are never removed
					// from the map, so a repeated advertisement is read only once per activity
					// instance.
					if (mScanResults.containsKey(device.getAddress())) {
						return;
					}
					BTLEScanResult result = new BTLEScanResult();
					result.mDevice = device;
					result.mRSSI = rssi;
					result.mScanRecord = scanRecord;
					mScanResults.put(device.getAddress(), result);
					mToRead.add(result);
					// While a read is running, the result just waits in mToRead until the next
					// disconnect calls readNext.
					if (mCurrentEBrace == null) {
						readNext();
					}
				}

			});
		}

	};

	// Connect to the next eBrace found; the service's broadcasts carry on from there
	private void readNext() {
		// An empty queue clears mCurrentEBrace, so the next scan result starts a read by itself.
		BTLEScanResult next = mToRead.poll();
		if (next == null) {
			mCurrentEBrace = null;
			return;
		}
		// Each device gets a fresh EBraceData, which readData fills one characteristic at a time.
		mCurrentEBrace = new EBraceData();
		mCurrentEBrace.mDevice = next.mDevice;
		mBTLEService.connect(next.mDevice.getAddress());
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every finished or abandoned read ends in a disconnect, which moves on to the next
			// queued device.
			if (MyBTLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
				readNext();
			} else if (MyBTLEService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// Only characteristics of the FHI service are collected. A device without any is
				// disconnected straight away, and nothing is saved for it.
				mCharQueue = new ConcurrentLinkedQueue<BluetoothGattCharacteristic>();
				for (BluetoothGattService service : mBTLEService
						.getSupportedGattServices()) {
					if (MyBTLEService.UUID_FHI.equals(service.getUuid())) {
						mCharQueue.addAll(service.getCharacteristics());
					}
				}
				if (mCharQueue.isEmpty()) {
					mBTLEService.disconnect();
				} else {
					mBTLEService.queryCharacteristics(mCurrentEBrace.mDevice,
							mCharQueue);
				}
			} else if (MyBTLEService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Each broadcast carries one characteristic value. Once the queue is empty, the
				// eBrace is recorded before disconnecting; otherwise the next characteristic is
				// requested.
				readData(intent);
				if (mCharQueue.isEmpty()) {
					eBraceRead();
					mBTLEService.disconnect();
				} else {
					mBTLEService.queryCharacteristics(mCurrentEBrace.mDevice,
							mCharQueue);
				}
			}
		}

	};

	private void readData(Intent intent) {
		// "type" names the extra that holds the value. A broadcast without it matches no branch
		// below and only sets the address.
		String type = intent.getStringExtra("type");
		mCurrentEBrace.mDeviceAdress = intent.getStringExtra("address");
		if (MyBTLEService.EXTRA_DATA_MAMI.equals(type)) {
			int[] mami = intent.getIntArrayExtra(type);
			// mami holds the major and the minor, in that order, as the service parsed them.
			mCurrentEBrace.mMajor = mami[0];
			mCurrentEBrace.mMinor = mami[1];
		} else if (MyBTLEService.EXTRA_DATA_SLOGAN.equals(type)) {
			mCurrentEBrace.mSlogan = intent.getStringExtra(type);
		} else if (MyBTLEService.EXTRA_DATA_NAW.equals(type)) {
			mCurrentEBrace.mNAW = intent.getStringExtra(type);
			// parseNAW fills the separate name, company, telephone and email fields that
			// PersoonActivity shows.
			mCurrentEBrace.parseNAW(mCurrentEBrace.mNAW);
		} else if (MyBTLEService.EXTRA_DATA_TIMEON.equals(type)) {
			// The time-on value arrives as decimal text, for example "300".
			mCurrentEBrace.mTimeOn = Integer.parseInt(intent.getStringExtra(type));
		}
	}

	// The user's own eBrace is stored as the token, any other one as a handshake
	private void eBraceRead() {
		UserData user = UserData.getInstance();
		// The code typed on the start screen, such as "07" and "1234", parses to 7 and 1234. An
		// eBrace reporting major 7 and minor 1234 is therefore the user's own.
		if (mCurrentEBrace.mMajor == Integer.parseInt(user.major)
				&& mCurrentEBrace.mMinor == Integer.parseInt(user.minor)) {
			user.mAddress = mCurrentEBrace.mDeviceAdress;
			user.mEBraceData = mCurrentEBrace;
			JSONHelper.saveToken(this);
			return;
		}

		EBraceData person = null;
		// Matches on major and minor, and the last match wins. When a match is found, the freshly
		// read mCurrentEBrace is dropped and only the stored entry gets a new date.
		for (EBraceData shake : mHandshakes) {
			if (shake.mMajor == mCurrentEBrace.mMajor
					&& shake.mMinor == mCurrentEBrace.mMinor) {
				person = shake;
			}
		}
		if (person == null) {
			person = mCurrentEBrace;
			mHandshakes.add(person);
		}
		// Each read adds one date, so a person met twice shows as "2 Jan" in the list.
		person.mDates.add(new Date());
		// The whole list is written out after every read.
		JSONHelper.saveHandshakes(this, mHandshakes);
		mAdapter.notifyDataSetChanged();
	}

}
