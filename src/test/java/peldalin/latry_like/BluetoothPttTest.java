/*
 * Drives the app's Bluetooth push-to-talk paths through Robolectric shadows and checks which calls
 * reach NativeCore. The SPP tests pair and bond a microphone and connect to it by address. They
 * then write bytes into the shadow socket's input feeder and wait until NativeCore's count for the
 * expected notifyPttEvent call rises. The BLE tests inject a scan result that advertises service
 * 0xFFE0 and let MainActivity's scan open a GATT. They then build the service, notifying
 * characteristic and descriptor on the shadow GATT before signalling the connection. State is read
 * back from the SppBluetoothManager singleton, NativeCore's recorded calls and the QSOLink_BT
 * preferences.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import peldalin.latry_like.core.NativeCore;

public class BluetoothPttTest extends AppTestBase {
    /**
     * Address of the bonded microphone most SPP tests connect to.
     */
    private static final String MIC = "00:11:22:33:44:55";
    /**
     * Prefix of the entries NativeCore records for calls made from SppBluetoothManager, in the
     * form "SppBluetoothManager.method(args)".
     */
    private static final String P = "SppBluetoothManager.";

    /**
     * The adapter whose shadow the helpers below configure, reached through BluetoothManager.
     */
    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Only creates and names the remote device; it is not bonded until passed to bond.
     */
    private BluetoothDevice pair(String address, String name) {
        BluetoothDevice d = adapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    private void bond(BluetoothDevice... devices) {
        // LinkedHashSet keeps the argument order, so the bonded list is deterministic; the
        // reconnect test depends on that order.
        Set<BluetoothDevice> set = new LinkedHashSet<>();
        for (BluetoothDevice d : devices) set.add(d);
        shadowOf(adapter()).setBondedDevices(set);
        shadowOf(adapter()).setEnabled(true);
    }

    private BluetoothSocket sppSocket() throws Exception {
        // Reads two private fields by reflection, the manager's connection and then its socket, so
        // it only works after a connection exists.
        return (BluetoothSocket) field(field(SppBluetoothManager.getInstance(), "connection"), "socket");
    }

    private OutputStream connectMic() throws Exception {
        startApp();
        bond(pair(MIC, "ANYTONE BT01"));
        MainActivity.connectSppByAddress(MIC);
        // The connected status arrives later, so the test waits for it; the status carries the
        // device name.
        assertTrue(await(() -> recorded(P + "notifySppStatus(true, ANYTONE BT01)")));
        // The feeder is the device side: bytes written here are what the app reads from the
        // socket.
        return shadowOf(sppSocket()).getInputStreamFeeder();
    }

    private void send(OutputStream device, byte[] data, String expected) throws Exception {
        // The count is taken before writing, so the wait looks for a new call and is not satisfied
        // by an earlier identical one, such as the second notifyPttEvent(true) in a test.
        long before = NativeCore.count(expected);
        device.write(data);
        device.flush();
        assertTrue(expected, await(() -> NativeCore.count(expected) > before));
    }

    @Test
    public void sppMicrophoneConnectsAndReportsPtt() throws Exception {
        OutputStream device = connectMic();
        // Paired SPP devices are listed as "name|address".
        assertArrayEquals(new String[]{"ANYTONE BT01|" + MIC}, MainActivity.getPairedSppDevices());
        // The connected address is kept under last_spp_address.
        assertEquals(MIC, activity.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).getString("last_spp_address", ""));

        // The sink holds what the app wrote to the device; the first bytes after connecting must
        // be the PTT enable command.
        InputStream written = shadowOf(sppSocket()).getOutputStreamSink();
        // The buffer is sized by the command: 10 characters, one byte each in US-ASCII.
        byte[] at = new byte["AT+PTT=1\r\n".length()];
        assertEquals(at.length, written.read(at));
        assertEquals("AT+PTT=1\r\n", new String(at, StandardCharsets.US_ASCII));

        // The text and single-byte forms both map: "PTT=P" and 0x01 press, "PTT=R" and 0x00
        // release.
        send(device, "PTT=P".getBytes(), P + "notifyPttEvent(true)");
        send(device, "PTT=R".getBytes(), P + "notifyPttEvent(false)");
        send(device, new byte[]{0x01}, P + "notifyPttEvent(true)");
        send(device, new byte[]{0x00}, P + "notifyPttEvent(false)");

        // Clearing the record first means the check below can only be matched by the disconnect,
        // which reports an empty name.
        NativeCore.reset();
        SppBluetoothManager.getInstance().disconnect();
        assertTrue(recorded(P + "notifySppStatus(false, )"));
    }

    @Test
    public void sppParsingRules() throws Exception {
        OutputStream device = connectMic();
        // "button=10" is expected to count as a press.
        send(device, "button=10".getBytes(), P + "notifyPttEvent(true)");
        // A payload that carries both a release and a press marker is expected to report a press.
        send(device, "PTT=R+PTTP".getBytes(), P + "notifyPttEvent(true)");
        send(device, new byte[]{0x00, 0x01}, P + "notifyPttEvent(false)");
        // The press count is snapped, then five 0x01 bytes are written without waiting; the
        // release sent next waits on its own count, so the unchanged press count shows the five
        // bytes gave no press.
        long pressed = NativeCore.count(P + "notifyPttEvent(true)");
        device.write(new byte[]{1, 1, 1, 1, 1});
        send(device, "PTT_R".getBytes(), P + "notifyPttEvent(false)");
        assertEquals("payloads over 4 bytes are not read as bytes", pressed, NativeCore.count(P + "notifyPttEvent(true)"));
        // Closing the feeder ends the device's stream, and the loss must be reported exactly once.
        device.close();
        assertTrue("the device ending the link is reported", await(() -> NativeCore.count(P + "notifySppStatus(false, )") == 1));
    }

    @Test
    public void sppErrorPaths() throws Exception {
        startApp();
        // An empty address is rejected through notifySppVerbose before any socket is made.
        SppBluetoothManager.getInstance().connectDevice("");
        assertTrue(recorded(P + "notifySppVerbose(ERR: Invalid MAC Address)"));
        // A malformed address fails at socket creation and is reported as a failed status, after a
        // delay, hence the wait.
        SppBluetoothManager.getInstance().connectDevice("not-a-mac");
        assertTrue(await(() -> recorded(P + "notifySppStatus(false, RFCOMM Socket Error)")));
    }

    @Test
    public void manualReconnectPicksFirstKnownMicrophone() throws Exception {
        startApp();
        // Three devices are bonded in this order; KST BT-PTT is expected although ANYTONE BT01 is
        // also bonded, because it comes first.
        bond(pair("AA:BB:CC:DD:EE:01", "Galaxy Buds"), pair("AA:BB:CC:DD:EE:02", "KST BT-PTT"), pair(MIC, "ANYTONE BT01"));
        MainActivity.manualReconnectSpp();
        assertTrue(await(() -> recorded(P + "notifySppStatus(true, KST BT-PTT)")));
    }

    /**
     * Returns the GATT the app opened to the scanned button, with its service tree built and the
     * connection signalled.
     */
    private BluetoothGatt scanAndConnectBle(String address) throws Exception {
        startApp();
        BluetoothDevice button = pair(address, "PTT-BLE");
        shadowOf(adapter()).setEnabled(true);
        // BLE advertising data: length 3, AD type 0x03 (complete list of 16-bit service UUIDs),
        // then 0xFFE0 in little-endian order.
        byte[] advert = {3, 0x03, (byte) 0xE0, (byte) 0xFF}; // advertises service 0xFFE0
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(button, ScanRecord.parseFromBytes(advert), -50, 0));
        MainActivity.startBleScan();
        idle();
        // Idling lets the scan callback open the GATT; get(0) expects exactly one to exist.
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(MainActivity.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor is where the app writes ENABLE_NOTIFICATION_VALUE,
        // checked by the test.
        ch.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept the app's request to enable notifications on this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(ch);
        // The connection is signalled last, so that discovery started on connect finds the
        // service.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    @Test
    public void blePttButtonFoundByScanReportsPresses() throws Exception {
        BluetoothGatt gatt = scanAndConnectBle("11:22:33:44:55:66");
        ShadowBluetoothGatt g = shadowOf(gatt);
        assertTrue(recorded("MainActivity.notifyBlePttStatus(true, PTT-BLE)"));
        // The last bytes written to the GATT must be the notification enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, g.getLatestWrittenBytes());

        BluetoothGattCharacteristic ch = gatt.getService(MainActivity.SERVICE_UUID).getCharacteristic(MainActivity.CHARACTERISTIC_UUID);
        // 0x01 must report a press and 0x00 a release; the indices check that they are recorded in
        // that order.
        g.getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{0x01});
        g.getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{0x00});
        int pressed = NativeCore.calls().indexOf("MainActivity.handleBtPttPressed()");
        assertTrue(pressed >= 0 && NativeCore.calls().indexOf("MainActivity.handleBtPttReleased()") > pressed);

        MainActivity.boostBlePriority();
        // The priority is read only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, g.getConnectionPriority());

        // Losing the button is reported with an empty name.
        g.notifyDisconnection("11:22:33:44:55:66");
        assertTrue(recorded("MainActivity.notifyBlePttStatus(false, )"));
    }

    @Test
    public void bleBadAddressConnectsNothing() throws Exception {
        startApp();
        // The empty address yields one failed status and saving records no call, as the whole call
        // list holds just that entry.
        MainActivity.connectBleByAddress("");
        MainActivity.saveBleAddress("11:22:33:44:55:66");
        assertEquals("[MainActivity.notifyBlePttStatus(false, ERR: Invalid MAC Address)]", NativeCore.calls().toString());
        assertEquals("11:22:33:44:55:66", activity.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).getString("last_ble_address", ""));
    }
}
