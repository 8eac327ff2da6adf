/*
 * Checks AdMobManager's rewarded-ad flow under Robolectric: it reads the loaded ad from the
 * private mRewardedAd field and counts rewards in the core record.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import peldalin.latry_like.core.NativeCore;

public class AdMobTest extends AppTestBase {
    /**
     * The core-record entry written once for each earned reward.
     */
    private static final String REWARD = "AdMobManager.notifyRewardEarned()";

    private static Object loadedAd() throws Exception {
        return staticField(AdMobManager.class, "mRewardedAd");
    }

    @Test
    public void watchedAdEarnsRewardAndLoadsNext() throws Exception {
        startApp();
        AdMobManager.initialize(activity);
        idle();
        Object first = loadedAd();
        assertNotNull(first);

        AdMobManager.showAd(activity);
        idle();
        assertEquals(1, NativeCore.count(REWARD));
        assertNotNull("dismissal loads the next ad", loadedAd());
        // Dismissal loads a new ad object, not the one just shown.
        assertNotEquals(first, loadedAd());

        // The core asks twice in a row from its own thread: one reward, and nothing throws.
        Thread core = new Thread(() -> {
            AdMobManager.showAd(activity);
            AdMobManager.showAd(activity);
        });
        core.start();
        core.join();
        idle();
        assertEquals(2, NativeCore.count(REWARD));
    }

    @Test
    public void showBeforeLoadOnlyStartsLoading() throws Exception {
        startApp();
        AdMobManager.showAd(activity);
        idle();
        // With no ad loaded, showing earns nothing; the call starts a load, which idle() lets
        // finish.
        assertEquals(0, NativeCore.count(REWARD));
        assertNotNull(loadedAd());
    }
}
