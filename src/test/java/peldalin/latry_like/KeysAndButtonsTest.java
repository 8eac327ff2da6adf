/*
 * Checks which key and button events reach NativeCore as notifyKeyDetected or PTT calls, and which
 * pass on to the system. Key events get a shadow input device whose name and vendor id decide
 * whether they count as external. The media-button tests send ordered broadcasts with a
 * low-priority receiver behind the app's, so whether that receiver fires shows whether the app
 * consumed the button. Media session buttons and the Zello PTT broadcasts reach the core through
 * their own paths.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import peldalin.latry_like.core.NativeCore;

public class KeysAndButtonsTest extends AppTestBase {

    private static InputDevice device(String name, int vendor) {
        InputDevice d = ShadowInputDevice.makeInputDeviceNamed(name);
        // Vendor and product are set to the same value; vendor 0 is used below for the built-in
        // device.
        shadowOf(d).setVendorId(vendor);
        shadowOf(d).setProductId(vendor);
        return d;
    }

    private static KeyEvent key(int action, int code, InputDevice device) {
        KeyEvent event = new KeyEvent(action, code);
        // The device is attached through the shadow; a null device leaves the event with none.
        shadowOf(event).setDevice(device);
        return event;
    }

    @Test
    public void externalKeysGoToCoreInternalKeysToSystem() throws Exception {
        startApp();
        InputDevice remote = device("BT Remote", 0x1234);
        // A true return means the activity consumed the event; action 0 is down and 1 is up, and
        // 85 and 24 are the play/pause and volume-up key codes.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, remote)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, remote)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, remote)));
        assertEquals("[MainActivity.notifyKeyDetected(85, 0), MainActivity.notifyKeyDetected(85, 1), "
                + "MainActivity.notifyKeyDetected(24, 0)]", NativeCore.calls().toString());

        NativeCore.reset();
        // gpio-keys has a nonzero vendor but still counts as internal, so the name alone decides
        // it; the vendor-0 device and a null device are internal as well.
        InputDevice gpio = device("gpio-keys", 0x1234);
        InputDevice builtIn = device("Volume keys", 0);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, gpio));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, builtIn));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, null));
        assertEquals("internal hardware goes on to the system", "[]", NativeCore.calls().toString());
    }

    @Test
    public void forcedPocCodesGoFirst() throws Exception {
        startApp();
        // Forcing F1 (code 131) makes a key from no device count, although such keys are otherwise
        // left to the system.
        MainActivity.updatePocForceConfig(true, KeyEvent.KEYCODE_F1, 0);
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, null)));
        assertTrue(recorded("MainActivity.notifyKeyDetected(131, 0)"));
        MainActivity.updatePocForceConfig(false, KeyEvent.KEYCODE_F1, 0);
        NativeCore.reset();
        // Once forcing is off, the same event reaches nothing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, null));
        assertEquals(0, NativeCore.calls().size());
    }

    @Test
    public void mediaSessionButtonsAndZelloBroadcastsReachCore() throws Exception {
        startApp();
        MediaSession session = (MediaSession) field(activity, "mediaSession");
        // Reaches the session's callback through two nested private mCallback fields by
        // reflection.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // A media button event on the session reports KEYCODE_MEDIA_NEXT, 87, as a down press.
        assertTrue(callback.onMediaButtonEvent(button));
        assertTrue(recorded("MainActivity.notifyKeyDetected(87, 0)"));

        // The Zello down and up broadcasts map to code 999 with actions 0 and 1.
        context.sendBroadcast(new Intent("com.zello.ptt.down"));
        context.sendBroadcast(new Intent("com.zello.ptt.up"));
        idle();
        assertTrue(recorded("MainActivity.notifyKeyDetected(999, 0)"));
        assertTrue(recorded("MainActivity.notifyKeyDetected(999, 1)"));
    }

    /** Sends an ordered MEDIA_BUTTON broadcast; returns whether a lower-priority receiver saw it. */
    private boolean mediaButton(int action, int code) {
        boolean[] passed = {false};
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // A priority of -100 places this receiver after default-priority receivers, so it only
        // fires if no earlier receiver aborted the broadcast.
        filter.setPriority(-100);
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                passed[0] = true;
            }
        };
        context.registerReceiver(later, filter, Context.RECEIVER_EXPORTED);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        context.sendOrderedBroadcast(intent, null);
        idle();
        // Unregistered so that each call uses only its own receiver.
        context.unregisterReceiver(later);
        return passed[0];
    }

    @Test
    public void mediaButtonReceiverHandlesPttKeys() {
        // A false result means the app consumed both PTT keys and reported a press and a release.
        assertFalse(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertFalse(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(recorded("MediaButtonBroadcastReceiver.handleBtPttPressed()"));
        assertTrue(recorded("MediaButtonBroadcastReceiver.handleBtPttReleased()"));

        NativeCore.reset();
        assertTrue("other keys pass", mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // With Bluetooth PTT off, the headset hook is not consumed and no press is reported.
        NativeCore.btPttEnabled = false;
        assertTrue("disabled: the broadcast goes on", mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(0, NativeCore.count("MediaButtonBroadcastReceiver.handleBtPttPressed()"));
    }
}
