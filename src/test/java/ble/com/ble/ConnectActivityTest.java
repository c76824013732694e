/*
 * Drives ConnectActivity end to end under Robolectric, with shadow objects standing in for the
 * host's Bluetooth and the device. setUp names one remote device and routes bindService to a real
 * BluetoothLeService binder. start enables the adapter, grants location and builds the activity.
 * connect types a password, scans, taps the device and has it connect and serve fff0. written
 * reads the last bytes the shadow GATT recorded, as spaced hex, so assertions compare whole
 * frames. idle drains the main looper so that broadcasts and callbacks land before each assertion.
 */
package ble.com.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md through the screen; the test plays only the host and the device. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * The frame login writes for password "1234": a 00 00 10 header, then the digits 01 02 03 04
     * twice.
     */
    private static final String LOGIN = "00 00 10 01 02 03 04 01 02 03 04";
    private Application application = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;
    private BluetoothGattCharacteristic fff1 = characteristic("fff1");
    private BluetoothGattCharacteristic fff2 = characteristic("fff2");

    @Before
    public void setUp() {
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Lock");
        // The activity's bindService receives this binder, so BleUtil drives a real service whose
        // GATT calls go to shadows.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application,
                BluetoothLeService.class), Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    private void start() {
        // The adapter must be on before the activity is built; otherwise onCreate would start the
        // enable request.
        adapter.enable();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        // Broadcasts and Bluetooth callbacks queued on the main looper run only when this is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ListView deviceList() {
        return activity.findViewById(R.id.devices);
    }

    private void found(BluetoothDevice found) {
        // Delivers one sighting to the scan callback the activity registered; the RSSI and record
        // bytes only need to be present.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(found, -60, new byte[] {2, 1, 6});
        idle();
    }

    private static BluetoothGattCharacteristic characteristic(String id) {
        // Every characteristic gets the configuration descriptor, so setCharacteristicNotification
        // has something to write.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000" + id
                + "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, 0));
        return c;
    }

    // Scans, taps the device, and has it connect and serve fff0 with fff1 and fff2.
    private BluetoothGatt connect(String password) {
        type(R.id.password, password);
        tap(R.id.scan);
        found(device);
        deviceList().performItemClick(null, 0, 0);
        idle();
        // The first GATT the device opened, which is the one from BluetoothLeService.connect.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService fff0 = new BluetoothGattService(UUID.fromString(
                "0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff0.addCharacteristic(fff1);
        fff0.addCharacteristic(fff2);
        // The service must be added before notifyConnection, because connecting starts discovery
        // at once.
        shadowOf(gatt).addDiscoverableService(fff0);
        // The following idle then runs connection, discovery, displayGattServices and login in
        // turn.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    private String written(BluetoothGatt gatt) {
        return BleUtil.byte2HexStr(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void startAsksForBluetoothWhenOffAndForLocation() {
        ConnectActivity off = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(off).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(off).getNextStartedActivity(); // the permission request, started last
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivity().getAction());

        start();
        // With the adapter on and location granted, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanListsEachNamedDeviceOnceAndTogglesFromAnEmptyList() {
        start();
        tap(R.id.scan);
        found(device);
        found(device);
        found(adapter.getRemoteDevice("00:11:22:33:AA:CC"));
        // The unnamed device at ...CC is not listed, and the repeated sighting is listed only
        // once.
        assertEquals(1, deviceList().getCount());
        assertEquals("Lock", deviceList().getItemAtPosition(0));

        tap(R.id.scan);
        assertFalse(activity.bleUtil.mScanning);
        // The third tap clears the list and scans again, so one sighting again gives exactly one
        // row.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        tap(R.id.scan);
        found(device);
        assertEquals(1, deviceList().getCount());
    }

    @Test
    public void connectDiscoverLoginRepliesAndConnectionState() {
        start();
        BluetoothGatt gatt = connect("1234");
        // Tapping a device has stopped the scan.
        assertFalse(activity.bleUtil.mScanning);
        assertTrue(activity.bleUtil.mConnected);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {fff1, fff2}) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    c.getDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        }
        // The notification descriptors are written first, so the last write is the login frame.
        assertEquals(LOGIN, written(gatt));

        fff1.setValue(new byte[] {0x12, (byte) 0xAB, 0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
        idle();
        // Bytes 0x12 0xAB 0x01 reach the reply view as "12 AB 01".
        assertEquals("12 AB 01", ((TextView) activity.findViewById(R.id.reply)).getText().toString());

        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertFalse(activity.bleUtil.mConnected);
    }

    @Test
    public void eachButtonWritesItsFrame() {
        start();
        BluetoothGatt gatt = connect("1234");
        type(R.id.new_name, "AB");
        type(R.id.new_password, "5678");
        type(R.id.device_id, "12AB");
        int[] buttons = {R.id.rename, R.id.change_password, R.id.get_device_id, R.id.status, R.id.open, R.id.close};
        // Rename "AB" writes 41 42, the ASCII codes of the two letters. The password "5678" is
        // doubled like the login one. Device-id commands begin with 12 AB taken from device_id,
        // while get_device_id is just 00 00 81.
        String[] frames = {"00 00 0B 41 42", "00 00 11 05 06 07 08 05 06 07 08", "00 00 81",
                "12 AB 05 03 04 00 00 00 00", "12 AB 05 06 01 00 00 00 00", "12 AB 05 06 02 00 00 00 00"};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals(frames[i], written(gatt));
        }
    }

    @Test
    public void anEmptyPasswordShowsAMessageInsteadOfLoggingIn() {
        start();
        BluetoothGatt gatt = connect("");
        // An empty password gives the bad_input toast, and no login frame is written.
        assertEquals(activity.getString(R.string.bad_input), ShadowToast.getTextOfLatestToast());
        assertEquals("01 00", written(gatt)); // the last write: a notification descriptor
    }

    @Test
    public void aCommandAfterDisconnectIsOnlyLogged() {
        start();
        BluetoothGatt gatt = connect("1234");
        tap(R.id.disconnect);
        assertTrue(shadowOf(gatt).isClosed());

        type(R.id.device_id, "12AB");
        tap(R.id.open);
        // Nothing new is written after disconnect, so the last write is still the login frame, and
        // the failure is only logged under BleUtil.TAG.
        assertEquals(LOGIN, written(gatt));
        assertTrue(ShadowLog.getLogsForTag(BleUtil.TAG).stream().anyMatch(l -> l.msg.equals("already disconnect")));
    }

    @Test
    public void leavingTheScreenStopsClosesUnbindsAndUnregisters() {
        start();
        BluetoothGatt gatt = connect("1234");
        // The scan is started again after connecting, so destroy has a scan to stop as well as a
        // connection to close.
        tap(R.id.scan);
        controller.destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
        // Exactly one service connection is unbound: the one made when the device was tapped.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(BleUtil.ACTION_GATT_HAS_SCAN)));
    }
}
