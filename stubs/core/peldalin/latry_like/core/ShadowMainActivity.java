// Part of the C++ core stand-in (see NativeCore): answers the natives that MainActivity declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import peldalin.latry_like.MainActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    private static final String P = "MainActivity.";

    @Implementation protected static void notifyKeyDetected(int keyCode, int action) { NativeCore.record(P + "notifyKeyDetected", keyCode, action); }
    @Implementation protected static void notifyScreenState(boolean isOpen) { NativeCore.record(P + "notifyScreenState", isOpen); }
    @Implementation protected static void notifyBlePttStatus(boolean isConnected, String deviceName) { NativeCore.record(P + "notifyBlePttStatus", isConnected, deviceName); }
    @Implementation protected static void notifyAudioFocusLost() { NativeCore.record(P + "notifyAudioFocusLost"); }
    @Implementation protected static void notifyAudioFocusPaused() { NativeCore.record(P + "notifyAudioFocusPaused"); }
    @Implementation protected static void notifyAudioFocusGained() { NativeCore.record(P + "notifyAudioFocusGained"); }
    @Implementation protected static void notifyWidgetPttTriggered() { NativeCore.record(P + "notifyWidgetPttTriggered"); }
    @Implementation protected static void notifyOpenCarInterfaceRequested() { NativeCore.record(P + "notifyOpenCarInterfaceRequested"); }
    @Implementation protected static void notifyAudioDeviceChanged() { NativeCore.record(P + "notifyAudioDeviceChanged"); }
    @Implementation protected static void notifyBluetoothDevicePlugged(String deviceName) { NativeCore.record(P + "notifyBluetoothDevicePlugged", deviceName); }
    @Implementation protected static void notifyNetworkSwitchPending() { NativeCore.record(P + "notifyNetworkSwitchPending"); }
    @Implementation protected static void notifyActivityPaused() { NativeCore.record(P + "notifyActivityPaused"); }
    @Implementation protected static void notifyActivityResumed() { NativeCore.record(P + "notifyActivityResumed"); }
    @Implementation protected static void notifyScoReady() { NativeCore.record(P + "notifyScoReady"); }
    @Implementation protected static void onWidgetNetworkChange(int newNetworkIndex) { NativeCore.record(P + "onWidgetNetworkChange", newNetworkIndex); }
    @Implementation protected static void handleBtPttPressed() { NativeCore.record(P + "handleBtPttPressed"); }
    @Implementation protected static void handleBtPttReleased() { NativeCore.record(P + "handleBtPttReleased"); }

    @Implementation
    protected static void notifyLocationChanged(double latitude, double longitude, double altitude, float speed, float bearing, String provider) {
        NativeCore.record(P + "notifyLocationChanged", latitude, longitude, altitude, speed, bearing, provider);
    }

    @Implementation
    protected static void notifyNativeInputFinished(String type, String context, String text) {
        NativeCore.record(P + "notifyNativeInputFinished", type, context, text);
    }

    @Implementation
    protected static String[] getNetworkNamesNative() {
        NativeCore.record(P + "getNetworkNamesNative");
        // Answers with a copy of NativeCore.networkNames, empty unless a test sets it, so a caller
        // that edits the array leaves the shared value unchanged.
        return NativeCore.networkNames.clone();
    }
}
