/*
 * Keeps one GATT link to a BLE push-to-talk button and turns its notifications into press and
 * release calls on MainActivity. There are two ways in. startScan finds the first device
 * advertising MainActivity.SERVICE_UUID and passes its address to connectBleDevice, or a caller
 * passes an address straight to connectBleDevice. connectBleDevice closes any previous link before
 * it opens the new one. The shared gattCallback then discovers services, enables notifications by
 * writing the client configuration descriptor, and reports the link up once that write succeeds;
 * each later notification goes through handlePttBytes. The gatt and scanCallback fields are read
 * and written under the instance lock, which the callbacks also take.
 */
package peldalin.latry_like;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;

/**
 * Process-wide singleton for the BLE PTT button: a GATT link to the device, with notifications of
 * its PTT characteristic. Presses and releases go to the native side as SppBluetoothManager's byte
 * patterns do.
 */
public class BleBluetoothManager {
    private static final String TAG = "QSOLink_BLE";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static BleBluetoothManager instance;
    /**
     * The current link. It is null before the first connect and after this same link disconnects,
     * and each connectBleDevice call replaces it.
     */
    private BluetoothGatt gatt;
    /**
     * Non-null while a scan runs; startScan returns early while it is set, so at most one scan
     * runs at a time.
     */
    private ScanCallback scanCallback;

    private BleBluetoothManager() {
    }

    public static synchronized BleBluetoothManager getInstance() {
        if (instance == null) {
            instance = new BleBluetoothManager();
        }
        return instance;
    }

    /**
     * Returns null while MainActivity has no live instance, so each caller must handle a missing
     * adapter.
     */
    private static BluetoothAdapter getAdapter() {
        if (MainActivity.instance == null) return null;
        BluetoothManager manager = (BluetoothManager) MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public synchronized void connectBleDevice(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            Log.e(TAG, "ERR: Bluetooth Engine not initialized");
            return;
        }
        // checkBluetoothAddress accepts only the upper-case, colon-separated form, so a lower-case
        // address is rejected here and reported to MainActivity as not connected.
        if (address == null || address.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "ERR: Invalid MAC Address");
            MainActivity.notifyBlePttStatus(false, "ERR: Invalid MAC Address");
            return;
        }
        // Closing the old link first keeps a single GATT client open. If a disconnect callback for
        // the old link still arrives, the gatt == g check there leaves the new link in place.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Log.i(TAG, "BLE: Connecting to " + address + "...");
            // autoConnect is false, so this makes one direct attempt; the outcome arrives in
            // gattCallback.onConnectionStateChange, not here.
            gatt = device.connectGatt(MainActivity.instance, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(TAG, "BLE: Security Exception: " + e.getMessage());
        }
    }

    /** Scans for a device advertising the PTT service; the first one found is connected. */
    public synchronized void startScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanCallback != null) return;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                synchronized (BleBluetoothManager.this) {
                    // Only the callback that is still registered acts, so a result delivered after
                    // the scan was stopped or replaced is dropped and each scan connects at most
                    // one device.
                    if (scanCallback != this) return;
                    scanner.stopScan(this);
                    scanCallback = null;
                }
                Log.i(TAG, "BLE: PTT button found: " + result.getDevice().getAddress());
                // The scan state is already cleared when the connect begins; connectBleDevice
                // takes the instance lock on its own.
                connectBleDevice(result.getDevice().getAddress());
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "BLE: Scan failed: " + errorCode);
                synchronized (BleBluetoothManager.this) {
                    scanCallback = null;
                }
            }
        };
        // Only advertisers of the PTT service are reported, and low-latency mode finds the button
        // quickly at the cost of more radio use.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MainActivity.SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "BLE: Security Exception: " + e.getMessage());
            // Clearing the field lets a later startScan try again.
            scanCallback = null;
        }
    }

    /**
     * Asks for a high-priority connection interval so notifications arrive with less delay;
     * without a link it does nothing.
     */
    public synchronized void boostBlePriority() {
        if (gatt != null) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "BLE: Connected, discovering services");
                // Services are discovered on every connect, and notifications are set up only once
                // discovery ends in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "BLE: Disconnected");
                synchronized (BleBluetoothManager.this) {
                    // The field is cleared only when the disconnected link is the current one, so
                    // a late callback for an old link cannot drop a newer one.
                    if (gatt == g) gatt = null;
                }
                g.close();
                MainActivity.notifyBlePttStatus(false, "");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(MainActivity.SERVICE_UUID);
            BluetoothGattCharacteristic ch = service != null ? service.getCharacteristic(MainActivity.CHARACTERISTIC_UUID) : null;
            BluetoothGattDescriptor descriptor = ch != null ? ch.getDescriptor(MainActivity.CLIENT_CHARACTERISTIC_CONFIG) : null;
            // A missing service, characteristic or descriptor ends the setup here, so
            // notifications stay off and the link is never reported up.
            if (descriptor == null) {
                Log.e(TAG, "BLE: PTT service not found on device");
                return;
            }
            // Both steps are needed: setCharacteristicNotification turns on local delivery, and
            // the descriptor write asks the device itself to send notifications.
            g.setCharacteristicNotification(ch, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The link is reported up only after the device accepts the descriptor write; a failed
            // write reports nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String name = g.getDevice().getName();
                Log.i(TAG, "BLE: PTT notifications enabled on " + name);
                MainActivity.notifyBlePttStatus(true, name != null ? name : "BLE-DEVICE");
            }
        }

        // Newer Android versions pass the value in this overload; older versions call the one
        // below, which reads the value from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            handlePttBytes(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            handlePttBytes(ch.getValue());
        }
    };

    /** The first byte that is a press (0x01, 'P') or release (0x00, 'R') decides. */
    private static void handlePttBytes(byte[] value) {
        // A null value is ignored, and a value with no matching byte does nothing.
        if (value == null) return;
        for (byte b : value) {
            // Masked to 0–255 so the comparisons see unsigned values. Example: for {0x20, 0x52,
            // 0x01}, 0x20 is skipped, 0x52 counts as a release, and 0x01 is never reached.
            int val = b & 0xFF;
            if (val == 0x01 || val == 0x50) {
                MainActivity.handleBtPttPressed();
                return;
            }
            if (val == 0x00 || val == 0x52) {
                MainActivity.handleBtPttReleased();
                return;
            }
        }
    }
}
