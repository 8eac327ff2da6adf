// Part of the C++ core stand-in (see NativeCore): answers the natives that MediaButtonBroadcastReceiver declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import peldalin.latry_like.MediaButtonBroadcastReceiver;

@Implements(MediaButtonBroadcastReceiver.class)
public class ShadowMediaButtonBroadcastReceiver extends ShadowBroadcastReceiver {
    private static final String P = "MediaButtonBroadcastReceiver.";

    @Implementation
    protected static boolean isBtPttEnabled() {
        NativeCore.record(P + "isBtPttEnabled");
        // Answers NativeCore.btPttEnabled, true unless a test sets it, after recording the query.
        return NativeCore.btPttEnabled;
    }

    @Implementation protected static void handleBtPttPressed() { NativeCore.record(P + "handleBtPttPressed"); }
    @Implementation protected static void handleBtPttReleased() { NativeCore.record(P + "handleBtPttReleased"); }
}
