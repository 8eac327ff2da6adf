// Part of the C++ core stand-in (see NativeCore): answers the natives that QsoLinkService declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import peldalin.latry_like.QsoLinkService;

@Implements(QsoLinkService.class)
public class ShadowQsoLinkService extends ShadowService {
    @Implementation protected static void notifyServiceStarted() { NativeCore.record("QsoLinkService.notifyServiceStarted"); }
    @Implementation protected static void notifyServiceStopped() { NativeCore.record("QsoLinkService.notifyServiceStopped"); }
}
