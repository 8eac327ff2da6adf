// Part of the C++ core stand-in (see NativeCore): answers the natives that SppBluetoothManager declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import peldalin.latry_like.SppBluetoothManager;

@Implements(SppBluetoothManager.class)
public class ShadowSppBluetoothManager {
    private static final String P = "SppBluetoothManager.";

    /**
     * Calls from every manager instance go into the one shared record.
     */
    @Implementation protected void notifyPttEvent(boolean isDown) { NativeCore.record(P + "notifyPttEvent", isDown); }
    @Implementation protected void notifySppStatus(boolean connected, String macInfo) { NativeCore.record(P + "notifySppStatus", connected, macInfo); }
    @Implementation protected void notifySppVerbose(String message) { NativeCore.record(P + "notifySppVerbose", message); }
}
