/*
 * Checks how the activity passes car media metadata, GPS fixes, network changes, lifecycle, SCO
 * state and audio devices on to NativeCore, mostly by reading its recorded calls or log lines
 * after letting the main looper run. The location test builds the activity by hand, so a
 * permission grant can arrive after start-up. The two network tests share newWifiNetwork and
 * differ only in whether the VoIP service was stopped first.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import peldalin.latry_like.core.NativeCore;

public class CarAndPositionTest extends AppTestBase {

    @Test
    public void carMetadataFindsItsArtAndUpdatesTheSession() throws Exception {
        startApp();
        // States 0, 1 and 2 cover each of the three art choices; the loop below fails if any of
        // them logged an update error.
        for (int state = 0; state <= 2; state++) MainActivity.updateCarMetadata("F4ABC", "FRN France", "TG 208", state);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QSOLinkMain")) {
            assertFalse(item.msg, item.msg.startsWith("Error in Car Metadata Update"));
        }
        // Each refresh logs the room and signal in this format.
        assertTrue(ShadowLog.getLogsForTag("QSOLinkMain").stream().anyMatch(l -> l.msg.equals("WebSDR Car Refresh: FRN France | Signal: TG 208")));
        // The art the session shows: TX, RX and idle drawables, by the names updateCarMetadata looks up.
        int[] art = {R.drawable.ic_mic_tx, R.drawable.ic_speaker_rx, R.drawable.ic_radio_idle};
        String[] names = {"ic_mic_tx", "ic_speaker_rx", "ic_radio_idle"};
        // Each resource id must resolve from its name and the drawable must load, so a renamed or
        // missing resource fails here.
        for (int i = 0; i < art.length; i++) {
            assertEquals(art[i], activity.getResources().getIdentifier(names[i], "drawable", activity.getPackageName()));
            assertNotNull(activity.getResources().getDrawable(art[i], null));
        }
        // The session must be active after the updates.
        assertTrue(((MediaSession) field(activity, "mediaSession")).isActive());
    }

    @Test
    public void gpsFixGoesToCoreAfterALateGrant() throws Exception {
        LocationManager lm = context.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the activity exists.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppStart.prepareDevice();
        // Built directly instead of through startApp, so the grant below can come after the
        // start-up has run.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        // The user answers the start-up's permission dialog after the 3 s start-up, then request 102.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStart.grantRequestedPermissions(activity);
        // The result for request 102 is delivered only after the grant.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // Cleared so that only calls caused by this fix are counted.
        NativeCore.reset();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAltitude(35);
        fix.setSpeed(1.5f);
        fix.setBearing(90);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // Arguments go in the order latitude, longitude, altitude, speed, bearing, provider, with
        // altitude 35 shown as 35.0; exactly one call means the fix was not delivered twice after
        // the late grant.
        assertEquals("one fix, one call", 1, NativeCore.count("MainActivity.notifyLocationChanged(48.85, 2.35, 35.0, 1.5, 90.0, gps)"));
    }

    private void newWifiNetwork() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(42);
        // A network whose capabilities report Wi-Fi transport.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // Calls onAvailable on every network callback the app registered.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(wifi);
        idle();
    }

    @Test
    public void networkSwitchSignalledOnlyWhileServiceRuns() throws Exception {
        startApp();
        newWifiNetwork();
        // With the service running, one new network gives one pending-switch notice.
        assertEquals(1, NativeCore.count("MainActivity.notifyNetworkSwitchPending()"));
    }

    @Test
    public void networkSwitchSuppressedWhileOffline() throws Exception {
        startApp();
        VoipBackgroundService.stopVoipService(activity);
        // Runs the stop so the service is down before the network appears.
        AppStart.runStartedServices();
        newWifiNetwork();
        // With the service stopped, no switch is signalled.
        assertEquals(0, NativeCore.count("MainActivity.notifyNetworkSwitchPending()"));
    }

    @Test
    public void lifecycleScoAndAudioDevicesReachCore() throws Exception {
        startApp();
        controller.pause();
        assertTrue(recorded("MainActivity.notifyActivityPaused()"));
        // Pausing notifies the core and clears the foreground flag.
        assertFalse(MainActivity.isAppInForeground);
        controller.resume();
        // The resume notice is checked only after 600 ms of main looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(recorded("MainActivity.notifyActivityResumed()"));

        // A connected SCO state broadcast must yield notifyScoReady.
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertTrue(recorded("MainActivity.notifyScoReady()"));

        AudioDeviceInfo car = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Toyota Touch");
        // Cleared just before the device is added, so the whole list can be compared: the plug
        // notice with the device name, then the device change, in that order.
        NativeCore.reset();
        shadowOf(audioManager()).addOutputDevice(car, true);
        idle();
        assertEquals("[MainActivity.notifyBluetoothDevicePlugged(Toyota Touch), MainActivity.notifyAudioDeviceChanged()]",
                NativeCore.calls().toString());

        // With Bluetooth chosen as the route, losing the car's output must turn the SCO preference
        // off again.
        MainActivity.setAndroidAudioRoute("BLUETOOTH");
        settle();
        shadowOf(audioManager()).removeOutputDevice(car, true);
        settle();
        assertFalse("BT lost: back to the internal path", MainActivity.getBtScoPreference());
        assertTrue(recorded("MainActivity.notifyAudioDeviceChanged()"));
    }
}
