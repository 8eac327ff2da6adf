/*
 * Boots the app through AppStart.launch and checks that the VoIP service starts first, its
 * notification is shown, the core gets the resume and audio-device notices and one service-start
 * notice, the engine runs and produces mic frames, and the boot black-box log appears. The
 * activity's wake lock is held while it lives and released once it is destroyed.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;

import org.junit.Test;

import java.io.File;

import peldalin.latry_like.core.NativeCore;

public class StartTest extends AppTestBase {
    @Test
    public void startBootsHardwareAndService() throws Exception {
        // Launched through AppStart rather than startApp, so the whole start-up path runs.
        controller = AppStart.launch();
        activity = controller.get();

        assertTrue(AppStart.services.get(0) instanceof VoipBackgroundService);
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("QSOLink Active", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(recorded("MainActivity.notifyActivityResumed()"));
        assertTrue(recorded("MainActivity.notifyAudioDeviceChanged()"));
        assertEquals(1, NativeCore.count("VoipBackgroundService.notifyServiceStarted()"));
        assertTrue("engine runs after boot", engine().isRunning());
        // Mic frames are counted only after the engine has delivered audio.
        assertTrue(await(() -> NativeCore.micFrames.get() > 0));
        // onCreate's black box capture runs the logcat stand-in into blackbox_boot.log.
        File boot = new File(MainActivity.getQSOLinkDownloadPath(), "blackbox_boot.log");
        assertTrue(await(boot::exists));

        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) field(activity, "mWakeLock");
        assertTrue(wakeLock.isHeld());
        controller.pause().stop().destroy();
        // Destroying the activity must release its wake lock.
        assertFalse("released with the activity", wakeLock.isHeld());
    }
}
