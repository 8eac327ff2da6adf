// Replacement for the outside com.psp.bluetoothlibrary (no registry here serves it): the listener
// types that SppBluetoothManager implements, written from its callers.
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothSocket;

public class BluetoothListener {

    /** States: 101 connecting, 102 connected, 103 disconnected. Failures: 201 connect, 202 socket. */
    public interface onConnectionListener {
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        void onConnectionFailed(int errorCode);
    }

    public interface onReceiveListener {
        void onReceived(String data);

        void onReceived(String data, byte[] bytes);
    }
}
