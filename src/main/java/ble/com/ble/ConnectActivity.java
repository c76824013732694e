/*
 * Connects the screen to BleUtil and reacts to the service's and BleUtil's broadcasts. onCreate
 * builds the views, creates BleUtil, asks for Bluetooth and location when missing, and registers
 * one receiver for all six actions. A scanned name is added to the list, and tapping it binds the
 * service for that name. Discovery is handed to bleUtil.displayGattServices, whose
 * ACTION_GATT_HAS_DISCOVERED then logs in by calling onClick as if the password field were
 * clicked. The static password and deviceID are refreshed on every onClick. onDestroy unregisters
 * the receiver and then tears BleUtil down.
 */
package ble.com.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher screen: scans, lists the named devices found, connects to the one tapped, logs in
 * once its services are discovered and sends the device's commands through BleUtil.
 */
public class ConnectActivity extends Activity {
    // Read by BleUtil's login and commands.
    public static String password;
    /**
     * Static, so the value outlives this activity instance until the next onClick overwrites it.
     */
    public static String deviceID;

    /**
     * Package-visible; the tests read its mScanning and mConnected through it.
     */
    BleUtil bleUtil;
    private ArrayAdapter<String> devices;
    private EditText passwordText;
    private EditText deviceIdText;
    private EditText newNameText;
    private EditText newPasswordText;
    private TextView replyText;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for actions that carry no extra; only the scan and data actions use it.
            String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            if (BleUtil.ACTION_GATT_HAS_SCAN.equals(action)) {
                // The list does no filtering itself; the scan test shows two sightings of one
                // device plus a nameless device still give one row.
                devices.add(data);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                bleUtil.displayGattServices();
            } else if (BleUtil.ACTION_GATT_HAS_DISCOVERED.equals(action)) {
                // Passing passwordText sends onClick down the R.id.password branch, so login uses
                // the fields' current text.
                onClick(passwordText);
            } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // mConnected follows these broadcasts rather than being read from the service.
                bleUtil.mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                bleUtil.mConnected = false;
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Replies show as spaced hex; the bytes 0x12 0xAB 0x01 appear as "12 AB 01".
                replyText.setText(data);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        passwordText = findViewById(R.id.password);
        deviceIdText = findViewById(R.id.device_id);
        newNameText = findViewById(R.id.new_name);
        newPasswordText = findViewById(R.id.new_password);
        replyText = findViewById(R.id.reply);
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.devices);
        deviceList.setAdapter(devices);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row holds the device's name, and that name is what bindService receives.
                bleUtil.bindService(devices.getItem(position));
            }
        });

        bleUtil = new BleUtil(this);
        // Asks the user to turn Bluetooth on; when it is already on, nothing is started.
        if (!bleUtil.getBleAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
        // The tests grant this beforehand, so then no permission request is made.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
        IntentFilter filter = new IntentFilter(BleUtil.ACTION_GATT_HAS_SCAN);
        filter.addAction(BleUtil.ACTION_GATT_HAS_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // The receiver stays registered until onDestroy, so broadcasts are handled even while the
        // screen is stopped.
        registerReceiver(receiver, filter);
    }

    // The buttons' handler, and login's on ACTION_GATT_HAS_DISCOVERED: the fields are copied to
    // where BleUtil reads them, and input it cannot parse is shown as a message.
    public void onClick(View view) {
        // Both fields are copied before any branch, so every command sees the current text, and an
        // empty password reaches login.
        password = passwordText.getText().toString();
        deviceID = deviceIdText.getText().toString();
        try {
            switch (view.getId()) {
                case R.id.password: bleUtil.login(); break;
                case R.id.scan:
                    // Every scanDevice call starts BleUtil's map of names afresh, and the list with it.
                    devices.clear();
                    // The argument is the opposite of the current scan state, so a tap during a
                    // scan stops it and the next tap starts a new one.
                    bleUtil.scanDevice(!bleUtil.mScanning);
                    break;
                case R.id.get_device_id: bleUtil.getDeviceId(); break;
                case R.id.status: bleUtil.getStatus(); break;
                case R.id.open: bleUtil.open(); break;
                case R.id.close: bleUtil.close(); break;
                case R.id.rename: bleUtil.changeName(newNameText.getText().toString()); break;
                case R.id.change_password: bleUtil.changePassword(newPasswordText.getText().toString()); break;
                case R.id.disconnect: bleUtil.disconnect(); break;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Toast.makeText(this, R.string.bad_input, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps the receiver from reaching bleUtil while bleUtil is being torn
        // down.
        unregisterReceiver(receiver);
        bleUtil.onDestroy();
        super.onDestroy();
    }
}
