// Part of the C++ core stand-in (see NativeCore): answers the natives that VoipBackgroundService declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import peldalin.latry_like.VoipBackgroundService;

@Implements(VoipBackgroundService.class)
public class ShadowVoipBackgroundService extends ShadowService {
    @Implementation protected static void notifyServiceStarted() { NativeCore.record("VoipBackgroundService.notifyServiceStarted"); }
    @Implementation protected static void notifyServiceStopped() { NativeCore.record("VoipBackgroundService.notifyServiceStopped"); }
}
