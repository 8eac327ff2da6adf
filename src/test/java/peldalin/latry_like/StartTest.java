package peldalin.latry_like;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peldalin.latry_like.core.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        NativeCore.reset();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        new AppStart().start();
    }
}
