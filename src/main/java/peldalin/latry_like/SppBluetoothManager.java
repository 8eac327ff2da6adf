/*
 * Manages one Bluetooth SPP link to a microphone accessory through the library's Connection class,
 * and turns incoming data into PTT press and release events for native code. A lazily created
 * singleton owns the connection. connectDevice starts an asynchronous connect, and its outcome
 * arrives through connectionListener, which sets isConnected and reports status to native code.
 * Incoming data goes through receiveListener into parseData, which matches text markers or short
 * byte frames. Writes are dropped unless the link is up, and sendVerbose both logs status messages
 * and forwards them to native code.
 */
package peldalin.latry_like;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.psp.bluetoothlibrary.BluetoothListener;
import com.psp.bluetoothlibrary.Connection;

public class SppBluetoothManager {
    private static final String TAG = "QSOLink_SPP";
    private static SppBluetoothManager instance;
    private Connection connection;
    private boolean isConnected = false;
    private String connectedDeviceName = "";

    private SppBluetoothManager() {
        // The connection is built once, from whatever activity instance exists at the first
        // getInstance call. If none exists, connection stays null and connectDevice reports an
        // error instead of connecting.
        if (MainActivity.instance != null) {
            this.connection = new Connection(MainActivity.instance);
        } else {
            Log.e(TAG, "FATAL: MainActivity instance is null.");
        }
    }

    public static synchronized SppBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SppBluetoothManager();
        }
        return instance;
    }

    public void connectDevice(String address) {
        if (connection == null) {
            sendVerbose("ERR: Bluetooth Engine not initialized");
            return;
        }
        if (address == null || address.isEmpty()) {
            sendVerbose("ERR: Invalid MAC Address");
            return;
        }
        // An existing link is closed first, which also reports a disconnected status before the
        // new attempt starts.
        if (isConnected) {
            sendVerbose("SPP: Closing existing connection before retry...");
            disconnect();
        }
        sendVerbose("SPP: Connecting to " + address + "...");
        // This returns before the link is up; isConnected changes only in the connection listener
        // callbacks.
        connection.connect(address, false, connectionListener, receiveListener);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        // The status is reset and reported even when no connection object exists.
        isConnected = false;
        notifySppStatus(false, "");
        sendVerbose("SPP: Disconnected.");
    }

    public void writeToMic(String str) {
        if (isConnected && connection != null) {
            // Data is silently dropped while not connected.
            connection.send(str);
        }
    }

    public void writeBytesToMic(byte[] data) {
        if (isConnected && connection != null) {
            connection.send(data);
        }
    }

    private final BluetoothListener.onConnectionListener connectionListener = new BluetoothListener.onConnectionListener() {
        @Override
        public void onConnectionStateChanged(BluetoothSocket socket, int state) {
            // Only these three state codes are handled; any other state is ignored.
            switch (state) {
                case 101: // CONNECTING
                    sendVerbose("SPP: State -> CONNECTING");
                    break;
                case 102: // CONNECTED
                    isConnected = true;
                    // The name falls back to "BT-DEVICE" when the socket or its remote device is
                    // missing, though getName itself can still return null.
                    connectedDeviceName = (socket != null && socket.getRemoteDevice() != null)
                            ? socket.getRemoteDevice().getName() : "BT-DEVICE";
                    sendVerbose("SPP: State -> CONNECTED to " + connectedDeviceName);
                    notifySppStatus(true, connectedDeviceName);
                    // This command string is sent as soon as the link is up; isConnected was set
                    // just above, so the write goes through.
                    writeToMic("AT+PTT=1\r\n");
                    break;
                case 103: // DISCONNECTED
                    isConnected = false;
                    sendVerbose("SPP: State -> DISCONNECTED");
                    notifySppStatus(false, "");
                    break;
            }
        }

        @Override
        public void onConnectionFailed(int errorCode) {
            isConnected = false;
            String errorMsg;
            switch (errorCode) {
                case 201: errorMsg = "Connection Timeout/Refused"; break;
                case 202: errorMsg = "RFCOMM Socket Error"; break;
                // Example: code 305 reports "Error Code: 305". The message goes in
                // notifySppStatus's second argument, which otherwise carries the device name.
                default:  errorMsg = "Error Code: " + errorCode; break;
            }
            sendVerbose("SPP: FAILED (" + errorMsg + ")");
            notifySppStatus(false, errorMsg);
        }
    };

    private final BluetoothListener.onReceiveListener receiveListener = new BluetoothListener.onReceiveListener() {
        @Override
        public void onReceived(String data) {
            // Text-only callbacks pass no bytes, so only the text markers can match.
            if (data != null) parseData(data.toUpperCase(), null);
        }

        @Override
        public void onReceived(String data, byte[] bytes) {
            parseData(data != null ? data.toUpperCase() : "", bytes);
        }
    };

    private void parseData(String dataUpper, byte[] rawBytes) {
        if (!dataUpper.isEmpty()) {
            // The caller upper-cases the text, so lowercase variants match too. Press markers are
            // checked first, so text containing both a press and a release marker counts as a
            // press.
            if (dataUpper.contains("PTT=P") || dataUpper.contains("+PTTP") || dataUpper.contains("BUTTON=1") || dataUpper.contains("PTT_P")) {
                Log.d(TAG, "PTT EVENT: PRESSED (ASCII)");
                notifyPttEvent(true);
                return;
            }
            if (dataUpper.contains("PTT=R") || dataUpper.contains("+PTTR") || dataUpper.contains("BUTTON=0") || dataUpper.contains("PTT_R")) {
                Log.d(TAG, "PTT EVENT: RELEASED (ASCII)");
                notifyPttEvent(false);
                return;
            }
        }

        // Byte matching runs only when no text marker matched, and only for frames of one to four
        // bytes; longer frames produce no event.
        if (rawBytes != null && rawBytes.length > 0 && rawBytes.length <= 4) {
            // The first matching byte decides: the bytes {0x00, 0x01} report a release because
            // 0x00 comes first. If no byte is in either set, no event is sent.
            for (byte b : rawBytes) {
                int val = b & 0xFF;
                if (val == 0x01 || val == 0x50) {
                    Log.d(TAG, "PTT EVENT: PRESSED (HEX:" + Integer.toHexString(val) + ")");
                    notifyPttEvent(true);
                    return;
                }
                if (val == 0x00 || val == 0x52) {
                    Log.d(TAG, "PTT EVENT: RELEASED (HEX:" + Integer.toHexString(val) + ")");
                    notifyPttEvent(false);
                    return;
                }
            }
        }
    }

    public void sendVerbose(String message) {
        Log.i(TAG, message);
        // The message is logged even when the native bridge isn't available.
        try { notifySppVerbose(message); } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "JNI Error: notifySppVerbose not linked.");
        }
    }

    /**
     * These are implemented in native code; isDown is true for a press and false for a release.
     */
    private native void notifyPttEvent(boolean isDown);
    private native void notifySppStatus(boolean connected, String macInfo);
    private native void notifySppVerbose(String message);
}
