/*
 * Runs one GATT client connection as a bound Android service. Binding returns a LocalBinder whose
 * getService hands back this instance. The caller then calls initialize, which stores the adapter,
 * and after that connect. The connection's callback turns events into broadcasts: a connection
 * starts service discovery at once, a successful discovery is announced, and each notified value
 * goes out as spaced hex text under EXTRA_DATA. connect sets mBluetoothGatt, close clears it, and
 * the discovery, notification and write methods read it.
 */
package ble.com.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection that BleUtil binds to; reports connection, discovery and notified
 * values to the screen as broadcasts.
 */
public class BluetoothLeService extends Service {
    public static String TAG = BluetoothLeService.class.getSimpleName();
    public final static String ACTION_GATT_CONNECTED = "ble.com.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ble.com.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ble.com.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ble.com.ble.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "ble.com.ble.EXTRA_DATA";
    /**
     * The standard client characteristic configuration descriptor. Writing to it is what makes the
     * remote device start or stop sending notifications.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only discovery checks its status. A connection change is broadcast whatever status it
     * carries.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery follows every connection without the caller asking, so
                // ACTION_GATT_SERVICES_DISCOVERED comes after ACTION_GATT_CONNECTED on its own.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                // A failed discovery is only logged and nothing is broadcast, so listeners waiting
                // for discovery never hear.
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, BleUtil.byte2HexStr(characteristic.getValue()));
        }
    };

    /**
     * The extra is put even when data is null, so receivers read null for the connection and
     * discovery actions.
     */
    private void broadcastUpdate(String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter; connect refuses to run until this
     * has stored one.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Returns true as soon as the attempt starts, with autoConnect false; whether it succeeds
        // arrives later through mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        // The field is nulled after closing, so a second close returns at once and
        // getSupportedGattServices then returns null.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        // The list is filled only once discovery has succeeded.
        return mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Needs an open connection because mBluetoothGatt is used unchecked. This only enables
        // delivery locally; the descriptor write below tells the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // The enable value is written as the bytes 01 00, which is what the tests read back as
            // the last write before login.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // Throws NullPointerException once closed; BleUtil logs that as "already disconnect".
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
