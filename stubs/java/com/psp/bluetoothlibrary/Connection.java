// Replacement for the outside com.psp.bluetoothlibrary (no registry here serves it): a Serial Port
// Profile link over Android's own Bluetooth classes, with only the members SppBluetoothManager calls.
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Connection {
    private static final String TAG = "SppConnection";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_DISCONNECTED = 103;
    private static final int ERROR_CONNECT = 201;
    private static final int ERROR_SOCKET = 202;

    private final Context context;
    private volatile BluetoothSocket socket;

    public Connection(Context context) {
        this.context = context;
    }

    /**
     * Connects off the main thread. secure selects an authenticated RFCOMM socket; false, as
     * SppBluetoothManager passes, the insecure one that PTT microphones without a PIN accept.
     */
    public void connect(String address, boolean secure, BluetoothListener.onConnectionListener connectionListener,
                        BluetoothListener.onReceiveListener receiveListener) {
        new Thread(() -> run(address, secure, connectionListener, receiveListener), "SPP-" + address).start();
    }

    private void run(String address, boolean secure, BluetoothListener.onConnectionListener connectionListener,
                     BluetoothListener.onReceiveListener receiveListener) {
        BluetoothSocket s;
        try {
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            Log.e(TAG, "Socket error: " + e.getMessage());
            connectionListener.onConnectionFailed(ERROR_SOCKET);
            return;
        }
        connectionListener.onConnectionStateChanged(s, STATE_CONNECTING);
        try {
            s.connect();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Connect failed: " + e.getMessage());
            closeQuietly(s);
            connectionListener.onConnectionFailed(ERROR_CONNECT);
            return;
        }
        socket = s;
        connectionListener.onConnectionStateChanged(s, STATE_CONNECTED);
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] chunk = Arrays.copyOf(buffer, read);
                receiveListener.onReceived(new String(chunk, StandardCharsets.ISO_8859_1), chunk);
            }
        } catch (IOException e) {
            Log.d(TAG, "Link read ended: " + e.getMessage());
        }
        closeQuietly(s);
        // A link closed by disconnect() was already reported by its caller.
        if (socket == s) {
            socket = null;
            connectionListener.onConnectionStateChanged(s, STATE_DISCONNECTED);
        }
    }

    public void send(String data) {
        send(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void send(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
        } catch (IOException e) {
            Log.e(TAG, "Write failed: " + e.getMessage());
        }
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) closeQuietly(s);
    }

    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
