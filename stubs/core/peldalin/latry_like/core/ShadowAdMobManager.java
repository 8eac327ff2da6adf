// Part of the C++ core stand-in (see NativeCore): answers the natives that AdMobManager declares.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import peldalin.latry_like.AdMobManager;

@Implements(AdMobManager.class)
public class ShadowAdMobManager {
    @Implementation protected static void notifyRewardEarned() { NativeCore.record("AdMobManager.notifyRewardEarned"); }
}
