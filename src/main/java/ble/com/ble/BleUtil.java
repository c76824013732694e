/*
 * Runs a Bluetooth LE session: it scans for devices, connects to one by name through a bound
 * BluetoothLeService, picks out the device's write characteristic, and sends fixed-format command
 * frames. Each scan result with a name not seen before is stored in addressByName and announced
 * with an ACTION_GATT_HAS_SCAN broadcast carrying the name. bindService(name) looks up that name's
 * address, binds the service and stops scanning; the connection callback then initializes the
 * service and connects. displayGattServices must run after service discovery and before any
 * command method, because it sets writeBluetoothGattCharacteristic and then sends
 * ACTION_GATT_HAS_DISCOVERED. login, getStatus, open and close read their password or device id
 * from static fields of ConnectActivity.
 */
package ble.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class BleUtil {
    public static String TAG = BleUtil.class.getSimpleName();
    /**
     * Set by onServiceConnected and cleared on unbind or service disconnect, so it is null until
     * the asynchronous bind has completed.
     */
    private BluetoothLeService mBluetoothLeService;
    public final static String ACTION_GATT_HAS_DISCOVERED = "ble.com.ble.ACTION_GATT_HAS_DISCOVERED";
    public final static String ACTION_GATT_HAS_SCAN = "ble.com.ble.ACTION_GATT_HAS_SCAN";

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler handler;

    /**
     * Public flags; within this class mConnected and isLogin are only ever reset, in onDestroy.
     */
    public boolean mConnected = false;

    public boolean mScanning = false;

    public boolean isLogin = false;

    /**
     * Maps each advertised device name to the first address seen with it; a second device sharing
     * a name is ignored.
     */
    private HashMap<String , String> addressByName;

    static final long SCAN_PERIOD =3000;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set only by displayGattServices when an fff2 characteristic is found; while it is null every
     * command write throws, and the catch logs "already disconnect".
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic;


    public BleUtil(Context context) {
        this.context = context;
        addressByName=new HashMap<String, String>();
        handler = new Handler();
        // The system BLUETOOTH_SERVICE is cast to BluetoothManager, and its adapter is kept for
        // both scanning and stopping.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public BluetoothAdapter getBleAdapter() {
        return mBluetoothAdapter;
    }

    public void scanDevice(boolean isEnable) {
        // A fresh map on every call, start or stop, so names are announced again on the next scan;
        // stopping this way also forgets addresses, which bindService(name) needs.
        addressByName = new HashMap<String , String>();
        scanLeDevice(isEnable);
    }

    /**
     * There is no timeout here; a started scan runs until it is stopped with enable false.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            Log.i(TAG, "onScan");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    //蓝牙扫描回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String record = bytes2HexString(reverseBytes(scanRecord)).replace("-", "")
                    .toLowerCase();
            Log.i(TAG, "device name " + device.getName());
            Log.i(TAG , "device address " + device.getAddress());
            // Unnamed devices are skipped, and a name already in the map sends no second
            // broadcast.
            if (device.getName() != null && addressByName.get(device.getName()) == null) {
                addressByName.put(device.getName() , device.getAddress());
                Intent intent = new Intent(ACTION_GATT_HAS_SCAN);
                // The name sent here is the key that bindService(name) later uses to find the
                // address.
                intent.putExtra(BluetoothLeService.EXTRA_DATA , device.getName());
                context.sendBroadcast(intent);
            }
        }
    };

    /**
     * Returns true once the binder has been delivered, and false before that or after
     * onServiceDisconnected or onDestroy.
     */
    public boolean checkBluetoothLeService(){
        if (mBluetoothLeService == null){
            return false;
        }else {
            return true;
        }
    }

    public void disconnect(){
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
    }

    /**
     * Closes the GATT link first, then stops the scan, then unbinds; the catch absorbs the
     * IllegalArgumentException unbindService throws when no bind was ever made.
     */
    public void onDestroy() {
        disconnect();
        scanDevice(false);
        // Nulled only after scanDevice(false), because stopLeScan must receive the same callback
        // instance that started the scan.
        mLeScanCallback = null;
        if (mServiceConnection != null){
            try {
                context.unbindService(mServiceConnection);
                mBluetoothLeService = null;
            } catch (Exception e) {}
        }
        isLogin = false;
        mConnected = false;
        mScanning = false;
    }

    //去连接
    public void bindService(String name) {
        mDeviceName = name;
        Log.i(TAG , "when bindService the neme is "+name);
        Log.i(TAG , "when bindService the address is "+addressByName.get(name));
        // An unknown name gives a null address, which is still passed on to connect in
        // onServiceConnected.
        mDeviceAddress = addressByName.get(name);
        bindService();

        // Stops through scanLeDevice directly, not scanDevice, so addressByName stays filled.
        scanLeDevice(false);
    }

    private void bindService() {
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; connection arrives later in
        // onServiceConnected, so nothing here can use mBluetoothLeService yet.
        if (context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            System.out.println("---------------");
        } else {
            System.out.println("===============");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds because the service hands back its LocalBinder to this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; connect is still attempted.
            if (!mBluetoothLeService.initialize()) {
                Log.i(TAG, "Unable to initialize Bluetooth");
            }
            Log.i(TAG , "try to connect ..." + mDeviceAddress);
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    //显示gatt服务
    public void displayGattServices() {
        // Throws NullPointerException if called before the service is bound.
        displayGattServices(mBluetoothLeService.getSupportedGattServices());
    }

    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            // Matches on a substring of the full UUID string, so a standard 16-bit UUID such as
            // 0000fff0-0000-1000-8000-00805f9b34fb qualifies.
            if(gattService.getUuid().toString().contains("fff0")){
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics){
                String uuid = gattCharacteristic.getUuid().toString();
                if(uuid.contains("fff1")) {
                    Log.i(TAG , uuid);
                    // Notifications are enabled on both fff1 and fff2; only fff2 is also kept for
                    // writes.
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                }else if(uuid.contains("fff2")){
                    Log.i(TAG , uuid);
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic ,true);
                    //记录下fff2 写数据
                    writeBluetoothGattCharacteristic = gattCharacteristic;
                }
            }

                // Sent once per matching service after its characteristics are handled, even if no
                // fff2 characteristic was found.
                Intent intent = new Intent(ACTION_GATT_HAS_DISCOVERED);
                context.sendBroadcast(intent);
            }
        }
    }

    //修改设备名
    public void changeName(String name) {
        // Frame is 00 00 0B followed by one byte per character; the byte cast keeps only the low 8
        // bits. For example, "Lock" becomes 00 00 0B 4C 6F 63 6B, seven bytes.
        byte[] byteName = new byte[3 + name.length()];
        byteName[0] = (byte) 0x00;
        byteName[1] = (byte) 0x00;
        byteName[2] = (byte) 0x0b;
        for(int i = 0;i < name.length(); i++){
            byteName[i + 3] = (byte)name.charAt(i);
        }
        try {
            // Both a null characteristic and a null service throw here and are caught and logged.
            writeBluetoothGattCharacteristic.setValue(byteName);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }

    }

    //修改密码
    public void changePassword(String newpassword) {

        // Eleven bytes: header 00 00 11, then the first four characters each parsed as one hex
        // digit, written twice. "1a2b" gives 00 00 11 01 0A 02 0B 01 0A 02 0B.
        byte[] byteChange = new byte[3 + 8];
        byteChange[0] = (byte) 0x00;
        byteChange[1] = (byte) 0x00;
        byteChange[2] = (byte) 0x11;
        // i from 3 to 6 reads characters 0 to 3 and fills bytes 3 to 6, while i+4 fills bytes 7 to
        // 10; a string shorter than four characters or a non-hex character throws here, outside
        // the try.
        for(int i = 3 ; i<=6 ; i++){
            Log.i(TAG , "the value is " + Integer.parseInt(newpassword.substring(i-3,i-2) , 16));
            byteChange[i] = (byte)Integer.parseInt(newpassword.substring(i-3,i-2),16);
            byteChange[i+4] = (byte)Integer.parseInt(newpassword.substring(i-3,i-2),16);
        }
        try {
            writeBluetoothGattCharacteristic.setValue(byteChange);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }

    }

    //登录
    public void login() {
        // Same layout as changePassword, with command byte 0x10, and the digits come from
        // ConnectActivity.password.
        byte[] byteLogin = new byte[3 + 8];
        byteLogin[0] = (byte) 0x00;
        byteLogin[1] = (byte) 0x00;
        byteLogin[2] = (byte) 0x10;
        for(int i = 3 ; i<=6 ; i++){
            Log.i(TAG , "the value is " + Integer.parseInt(ConnectActivity.password.substring(i-3,i-2) , 16));
            byteLogin[i] = (byte)Integer.parseInt(ConnectActivity.password.substring(i-3,i-2),16);
            byteLogin[i+4] = (byte)Integer.parseInt(ConnectActivity.password.substring(i-3,i-2),16);
        }
        try {
            writeBluetoothGattCharacteristic.setValue(byteLogin);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }
    }

    //获取deviceID
    public void getDeviceId() {
        // A three-byte request with no payload: 00 00 81.
        byte[] byteGetDeviceId = new byte[3];
        byteGetDeviceId[0] = (byte) 0x00;
        byteGetDeviceId[1] = (byte) 0x00;
        byteGetDeviceId[2] = (byte) 0x81;
        try {
            writeBluetoothGattCharacteristic.setValue(byteGetDeviceId);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }
    }

    //获取当前状态
    public void getStatus() {
        // The first two bytes come from the first four hex characters of deviceID, so "12AB" gives
        // 0x12 and 0xAB, stored as the byte -85 with the same bits; the rest is 05 03 04 00 00 00
        // 00.
        byte[] byteGetStatus = new byte[9];
        Log.i(TAG , "the divece id is " + ConnectActivity.deviceID.substring(0,2));
        Log.i(TAG , "the divece id is " + ConnectActivity.deviceID.substring(2,4));
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16));
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16));
        byteGetStatus[0] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16);
        byteGetStatus[1] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16);
        byteGetStatus[2] = (byte) 0x05;
        byteGetStatus[3] = (byte) 0x03;
        byteGetStatus[4] = (byte) 0x04;
        byteGetStatus[5] = (byte) 0x00;
        byteGetStatus[6] = (byte) 0x00;
        byteGetStatus[7] = (byte) 0x00;
        byteGetStatus[8] = (byte) 0x00;
        try {
            writeBluetoothGattCharacteristic.setValue(byteGetStatus);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }
    }

    public void open() {
        byte[] byteOpen = new byte[9];
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16));
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16));
        // Same device-id header as getStatus; open and close differ only in byte 4, 01 here and 02
        // in close.
        byteOpen[0] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16);
        byteOpen[1] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16);
        byteOpen[2] = (byte) 0x05;
        byteOpen[3] = (byte) 0x06;
        byteOpen[4] = (byte) 0x01;
        byteOpen[5] = (byte) 0x00;
        byteOpen[6] = (byte) 0x00;
        byteOpen[7] = (byte) 0x00;
        byteOpen[8] = (byte) 0x00;
        Log.i(TAG , "on" + byteOpen);
        try {
            writeBluetoothGattCharacteristic.setValue(byteOpen);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }
    }

    public void close() {
        byte[] byteClose = new byte[9];
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16));
        Log.i(TAG , "the divece id is " + Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16));
        // deviceID must hold at least four hex characters, or substring or parseInt throws before
        // the try is reached.
        byteClose[0] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(0,2),16);
        byteClose[1] = (byte)Integer.parseInt(ConnectActivity.deviceID.substring(2,4),16);
        byteClose[2] = (byte) 0x05;
        byteClose[3] = (byte) 0x06;
        byteClose[4] = (byte) 0x02;
        byteClose[5] = (byte) 0x00;
        byteClose[6] = (byte) 0x00;
        byteClose[7] = (byte) 0x00;
        byteClose[8] = (byte) 0x00;
        Log.i(TAG , "off" + byteClose);
        try {
            writeBluetoothGattCharacteristic.setValue(byteClose);
            mBluetoothLeService.writeCharacteristic(writeBluetoothGattCharacteristic);
        }catch (Exception e){
            Log.i(TAG , "already disconnect");
        }
    }



    /**
     * Returns a new reversed copy and leaves the input unchanged; {1,2,3} becomes {3,2,1}.
     */
    private static byte[] reverseBytes(byte[] arr) {
        byte[] result = new byte[arr.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = arr[arr.length - 1 - i];
        }
        return result;
    }

    public static String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 prints as FF rather
            // than ffffffff.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Each space-separated hex token becomes one char; "4C 6F" gives "Lo". An empty string splits
     * to one empty token, and parseInt throws NumberFormatException.
     */
    public static String hexStr2String(String str) {
        StringBuffer buff = new StringBuffer();
        String strs[] = str.split(" ");
        for (int i = 0; i < strs.length; i++) {
            Log.i(TAG, "fuck"+strs[i]);
            buff.append((char) Integer.parseInt(strs[i] ,16));
            Log.i(TAG, "fuck"+buff);
        }
        return buff.toString();
    }

    /**
     * Writes two uppercase hex digits per byte, separated by spaces; {0x0B, -1} gives "0B FF", and
     * trim drops the trailing space. An empty array gives "".
     */
    public static String byte2HexStr(byte[] b)
    {
        String stmp="";
        StringBuilder sb = new StringBuilder("");
        for (int n=0;n<b.length;n++)
        {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length()==1)? "0"+stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }
}
