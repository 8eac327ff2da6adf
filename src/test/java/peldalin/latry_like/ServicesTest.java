/*
 * Checks the two foreground services through their notifications, the locks they hold, the start
 * and stop notices they give NativeCore, and their foreground service types. Started services run
 * only when AppStart.runStartedServices is called, so each start or stop is followed by it. The
 * last test compares the service types with the manifest when all permissions are granted, then
 * after three are denied.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;

import peldalin.latry_like.core.NativeCore;

public class ServicesTest extends AppTestBase {

    /**
     * Notification 1001 belongs to the VoIP service and 3000 to the QSO service.
     */
    private Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text(int id) {
        return notification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void voipServiceHoldsLocksAndShowsLinkState() throws Exception {
        startApp();
        VoipBackgroundService svc = VoipBackgroundService.getInstance();
        assertEquals("Ready to connect", text(1001));
        // The running service holds both a wake lock and a Wi-Fi lock.
        assertTrue(((PowerManager.WakeLock) field(svc, "wakeLock")).isHeld());
        assertTrue(((WifiManager.WifiLock) field(svc, "wifiLock")).isHeld());

        VoipBackgroundService.startVoipService(activity, "127.0.0.1", 5198, "F4ABC", 1);
        AppStart.runStartedServices();
        // Starting the VoIP service again while it runs gives no start notice.
        assertEquals("one start notice per run", 0, NativeCore.count("VoipBackgroundService.notifyServiceStarted()"));

        svc.updateConnectionStatus("FRN France", true);
        // The text follows the link state: connected shows the room, a talker adds an RX line, and
        // disconnecting goes back to "Ready to connect".
        assertEquals("Link Active: FRN France", text(1001));
        svc.updateCurrentTalker("F4XYZ");
        assertEquals("RX: F4XYZ on FRN France", text(1001));
        svc.updateConnectionStatus("FRN France", false);
        assertEquals("Ready to connect", text(1001));

        VoipBackgroundService.stopVoipService(activity);
        AppStart.runStartedServices();
        // Stopping releases both locks, gives exactly one stop notice and clears the instance.
        assertFalse(((PowerManager.WakeLock) field(svc, "wakeLock")).isHeld());
        assertFalse(((WifiManager.WifiLock) field(svc, "wifiLock")).isHeld());
        assertEquals("one stop notice per stop", 1, NativeCore.count("VoipBackgroundService.notifyServiceStopped()"));
        assertNull(VoipBackgroundService.getInstance());

        VoipBackgroundService.startService(activity);
        AppStart.runStartedServices();
        // After a stop, a new start notifies the core again.
        assertEquals("a new run tells the core again", 1, NativeCore.count("VoipBackgroundService.notifyServiceStarted()"));
    }

    @Test
    public void qsoServiceStartsAndStops() throws Exception {
        startApp();
        MainActivity.startQsoService();
        AppStart.runStartedServices();
        assertEquals("Radio Audio Engine Running", text(3000));
        assertTrue(recorded("QsoLinkService.notifyServiceStarted()"));

        MainActivity.stopQsoService();
        AppStart.runStartedServices();
        assertTrue(recorded("QsoLinkService.notifyServiceStopped()"));
        // Stopping the QSO service removes its notification.
        assertNull(notification(3000));
    }

    @Test
    public void foregroundTypesAreDeclaredAndFollowGrants() throws Exception {
        startApp();
        MainActivity.startQsoService();
        AppStart.runStartedServices();
        assertEquals(2, AppStart.services.size());
        for (Service s : AppStart.services) {
            // The declared type is read from the manifest through the package manager.
            int declared = context.getPackageManager().getServiceInfo(new ComponentName(context, s.getClass()), 0).getForegroundServiceType();
            assertEquals("all granted: every type, as the manifest declares", declared, s.getForegroundServiceType());
        }

        // With these three permissions denied, restarting both services must leave only media
        // playback and special use in their types.
        shadowOf((Application) context).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity.startQsoService();
        VoipBackgroundService.startService(activity);
        AppStart.runStartedServices();
        for (Service s : AppStart.services) {
            assertEquals("no type whose permission is denied", ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, s.getForegroundServiceType());
        }
    }
}
