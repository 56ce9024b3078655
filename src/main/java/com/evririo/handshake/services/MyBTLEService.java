/*
 * Bound Android service that wraps one BluetoothGatt connection at a time. A client binds through
 * LocalBinder, calls initialize to get the adapter, and then calls connect with a device address.
 * The GATT callback updates mConnectionState, starts service discovery once connected, and turns
 * successful reads and notifications into broadcasts. broadcastUpdate decodes characteristics of
 * the service whose UUID equals UUID_FHI into typed extras: major and minor, slogan, NAW and
 * time-on. Each of those extras is tagged by a "type" extra. It shows characteristics of any other
 * service as text and hex, and it adds the address of the last connect call to every broadcast.
 * close releases the connection and also runs on unbind.
 */
package com.evririo.handshake.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MyBTLEService extends Service {


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * The single live connection; close sets it to null, and the read, notify and disconnect
     * methods then return early after logging.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic characteristic;
    private boolean enabled;
    /**
     * Holds one of the STATE_ values: connect sets CONNECTING, and the callback sets CONNECTED or
     * DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    public final static String ACTION_GATT_CONNECTED = "com.evririo.handshake.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.evririo.handshake.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.evririo.handshake.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.evririo.handshake.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.evririo.handshake.le.EXTRA_DATA";
    /**
     * These extra names are also used as the value of the "type" extra, so a receiver reads "type"
     * and then fetches the extra stored under that same key.
     */
    public final static String EXTRA_DATA_MAMI = "com.evririo.handshake.le.EXTRA_DATA_MAMI";
    public final static String EXTRA_DATA_SLOGAN = "com.evririo.handshake.le.EXTRA_DATA_SLOGAN";
    public final static String EXTRA_DATA_NAW = "com.evririo.handshake.le.EXTRA_DATA_NAW";
    public final static String EXTRA_DATA_TIMEON = "com.evririo.handshake.le.EXTRA_DATA_TIMEON";
    /**
     * Compared both with a characteristic's service UUID in broadcastUpdate and with a
     * characteristic's own UUID in setCharacteristicNotification.
     */
    public final static UUID UUID_FHI = UUID.fromString(SampleGattAttributes.FHI);
    /**
     * Set by queryCharacteristics, which takes only its head; the remaining entries stay queued.
     */
    private ConcurrentLinkedQueue<BluetoothGattCharacteristic> mCurrentGATTCharQueue;
    private static final String TAG = MyBTLEService.class.getSimpleName();

  
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState){

            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED){
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // discoverServices is called inside the log text, and its boolean result is
                // logged; the outcome arrives later in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            // A failed discovery is only logged, so clients get no broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS){
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
           // Failed reads produce no broadcast.
           if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            // Notified values go through the same decoding as read results, so a receiver gets the
            // same action for both.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Lets a client in the same process get the service object directly from the IBinder returned
     * by onBind.
     */
    public class LocalBinder extends Binder{
        public MyBTLEService getService(){
            return MyBTLEService.this;
        }

    }



    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();




    /**
     * Caches the manager but fetches the adapter on every call; returns false when either is
     * unavailable, and connect then refuses to run.
     */
    public boolean initialize(){

        if (mBluetoothManager == null){
            mBluetoothManager =(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null){
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null){
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true once an attempt has started, not once it succeeds; success is reported later
     * through ACTION_GATT_CONNECTED. A repeat call for the last address reuses the existing gatt
     * while it has not been closed.
     */
    public boolean connect(final String address){

        if (mBluetoothAdapter == null || address == null){

            Log.w(TAG,"BluetoothAdapter not initialized or unspecified address.");
            return false;

        }

        // Previously connected device.  Try to reconnect.
        if ( mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null){
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()){
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null){
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false. The gatt of an earlier device is closed first.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Remembering the address enables the reuse path above and tags later data broadcasts.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;

    }


    /**
     * Only drops the link and keeps the gatt, so a later connect to the same address can reuse it;
     * the disconnect is reported by the callback.
     */
    public void disconnect(){

        if (mBluetoothAdapter == null || mBluetoothGatt == null){

            Log.w(TAG,"BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();

    }

    /**
     * Setting the field to null makes the next connect build a new gatt even for the same address,
     * because the reuse path needs a non-null gatt.
     */
    public void close(){
        if (mBluetoothGatt != null ){
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The value arrives asynchronously in onCharacteristicRead and is then broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null){

            Log.w(TAG,"BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);


    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Enables local delivery of changes. The remote descriptor is written only when the
        // characteristic's own UUID equals UUID_FHI, and that same UUID is used to look up the
        // descriptor.
        mBluetoothGatt.setCharacteristicNotification(characteristic,enabled);
        if (UUID_FHI.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.FHI));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }


    /**
     * Handles one characteristic per call: it stores the queue, removes the head, turns on
     * notifications for it and then reads it.
     */
    public void queryCharacteristics(BluetoothDevice btd, ConcurrentLinkedQueue<BluetoothGattCharacteristic> btGATTCharas){
        this.mCurrentGATTCharQueue = btGATTCharas;
        BluetoothGattCharacteristic btg = this.mCurrentGATTCharQueue.poll();
        setCharacteristicNotification(btg, true);
        readCharacteristic(btg);
    }


    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect and after close.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    public void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Picks a decoder first by the owning service's UUID and then by the characteristic's
        // UUID.
        if (MyBTLEService.UUID_FHI.equals(characteristic.getService().getUuid())) {
            characteristic.getProperties();
            UUID characteristicUUID = characteristic.getUuid();
            if(characteristicUUID.equals(UUID.fromString("78531701-0268-2c0b-a63b-71c9804dbbfc"))){
                //FHI major minor
                Log.d(TAG, "FHI format 0x1701.");
                byte[] majorminor = characteristic.getValue();
                if (majorminor != null && majorminor.length >= 4) {
                    // Two little-endian unsigned 16-bit values; the 0xff masks stop sign
                    // extension. For example, bytes 01 02 03 00 give major 2*256+1 = 513 and minor
                    // 0*256+3 = 3.
                    int major = ((majorminor[1]&0xff)*256) + ((majorminor[0]&0xff));
                    int minor = ((majorminor[3]&0xff)*256) + ((majorminor[2]&0xff));
                    int[] mami = new int[2];
                    mami[0] = major;
                    mami[1] = minor;
                    intent.putExtra(EXTRA_DATA_MAMI, mami);
                    // The "type" value tells the receiver which extra holds the payload.
                    intent.putExtra("type",EXTRA_DATA_MAMI);
                } else {
                    Log.w(TAG, "FHI format 0x1701 value too short.");
                }
            }
            else if(characteristicUUID.equals(UUID.fromString("78531702-0268-2c0b-a63b-71c9804dbbfc"))){
                //FHI slogan
                Log.d(TAG, "FHI format 0x1702.");
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    String slogan = null;
                    try {
                        slogan = new String(data,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(EXTRA_DATA_SLOGAN, slogan);
                    intent.putExtra("type",EXTRA_DATA_SLOGAN);
                }
            }else if(characteristicUUID.equals(UUID.fromString("78531703-0268-2c0b-a63b-71c9804dbbfc"))){
                //FHI NAW UUID
                Log.d(TAG, "FHI format 0x1703.");
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    String naw = null;
                    try {
                        naw = new String(data,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(EXTRA_DATA_NAW, naw);
                    intent.putExtra("type",EXTRA_DATA_NAW);
                }
            }else if(characteristicUUID.equals(UUID.fromString("78531704-0268-2c0b-a63b-71c9804dbbfc"))){
                //FHI proximity UUID
                Log.d(TAG, "FHI format 0x1704.");
                byte[] data = characteristic.getValue();
                if (data != null && data.length >= 2) {
                    // Little-endian unsigned 16-bit value sent as decimal text; for example, bytes
                    // 2C 01 give 1*256+44 = 300, sent as "300".
                    intent.putExtra(EXTRA_DATA_TIMEON, String.valueOf((data[1]&0xff)*256 + (data[0]&0xff)));
                    intent.putExtra("type",EXTRA_DATA_TIMEON);
                } else {
                    Log.w(TAG, "FHI format 0x1704 value too short.");
                }

            }else{
                //FHI device UUID / default
                Log.d(TAG, "FHI format UINT8.");
            }
        } else {
            // For all other profiles, writes the data formatted in HEX.

            final byte[] data = characteristic.getValue();

            // Sends the bytes as default-charset text, then a newline, then space-separated hex;
            // for example, bytes 48 69 give "Hi\n48 69 ".
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
                
            }
        }

        //Add Device for references:
        intent.putExtra("address", mBluetoothDeviceAddress);

        // Sent even when no branch added a payload or "type", so each read or change produces
        // exactly one broadcast carrying the address.
        sendBroadcast(intent);
    }

}
