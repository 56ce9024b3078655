/*
 * Plain holder for one scan hit: a Bluetooth device, its RSSI and raw record bytes.
 */
package com.evririo.handshake.data;

import android.bluetooth.BluetoothDevice;

public class BTLEScanResult {

	public BluetoothDevice mDevice = null;
	public int mRSSI = -1;
	public byte[] mScanRecord = null;
	
}
