/*
 * Calls MainActivity's static helpers after startApp() and checks their effects through
 * Robolectric shadows and the core call record. The tests cover the status-bar toggle, the
 * vibration length and the battery-exemption request; the location and Bluetooth permission
 * requests and the PTT status passed to the core; and the restart path, which sets a relaunch
 * alarm, finishes the activity and stops the service and audio engine.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class SystemHelpersTest extends AppTestBase {

    @Test
    public void fullscreenVibrationAndBatteryExemption() throws Exception {
        startApp();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        MainActivity.setFullscreen(true);
        // The requested visible types form a bit mask, so only the status-bar bit is tested: clear
        // after hiding, set after showing.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        MainActivity.setFullscreen(false);
        assertTrue((bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);

        MainActivity.vibrateDevice(250);
        Vibrator v = context.getSystemService(Vibrator.class);
        assertEquals(250, shadowOf(v).getMilliseconds());

        // Clears earlier start intents so the next one read is the one checkBatteryOptimization
        // sends.
        shadowOf(activity).clearNextStartedActivities();
        MainActivity.checkBatteryOptimization();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // The data URI must name this app's own package, because that request screen exempts the
        // package given there.
        assertEquals("package:peldalin.latry_like", ask.getDataString());
    }

    @Test
    public void permissionRequestsAndAnytoneStatus() throws Exception {
        startApp();
        // Denied first, so the location permission is still missing when the helper runs.
        shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.requestLocationPermission();
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, location.requestCode);

        MainActivity.requestBluetoothPermissions();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MainActivity.setAnytonePttEnabled(true);
        // The record joins the arguments with ", ", so this string shows the core got true and the
        // name System Managed.
        assertTrue(recorded("MainActivity.notifyBlePttStatus(true, System Managed)"));
    }

    @Test
    public void restartSchedulesRelaunchAndExitStopsEverything() throws Exception {
        startApp();
        MainActivity.startQsoService();
        AppStart.runStartedServices();
        MainActivity.restartApp();
        settle();
        AppStart.runStartedServices();

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(AlarmManager.RTC, alarms.getNextScheduledAlarm().getType());
        assertTrue(activity.isFinishing());
        assertTrue(recorded("QsoLinkService.notifyServiceStopped()"));
        assertTrue("audio engine stopped", !engine().isRunning());
        // The process end itself is left queued: it would end the test JVM.
    }
}
