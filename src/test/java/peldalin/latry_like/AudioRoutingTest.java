/*
 * Drives MainActivity's static routing entry points on a launched app and checks what they leave
 * in Robolectric's AudioManager, in the engine's recorder source and in the core record. Routing
 * runs on a background thread, so each step is followed by settle, which waits for that thread and
 * runs what it posted. Conditions that depend on the engine's own thread use await instead. Per
 * the assertions, mode 2 holds communication mode with SCO, mode 1 stays normal, and mode 0
 * switches to SCO only while transmitting. Two tests need no routing: one drives NativeAudioIO
 * directly, and one reads the hardware-effect log.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.UUID;

import peldalin.latry_like.core.NativeCore;

public class AudioRoutingTest extends AppTestBase {

    private int audioSource() throws Exception {
        // Reads the running engine's private recorder; throws if there is no engine.
        return ((AudioRecord) field(engine(), "recorder")).getAudioSource();
    }

    @Test
    public void voipModeLocksScoAndMicFramesReachTheCore() throws Exception {
        startApp();
        MainActivity.setModeAndRoute(2, true);
        settle();

        AudioManager am = audioManager();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isBluetoothScoOn());
        // The engine starts on its own thread, so this polls instead of relying on settle.
        assertTrue(await(() -> engineRunning()));
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, audioSource());
        long before = NativeCore.micFrames.get();
        // The baseline is taken once the engine runs, and the fake microphone delivers at
        // real-time pace, so the count rises only after waiting.
        assertTrue(await(() -> NativeCore.micFrames.get() > before));
        assertTrue(recorded("MainActivity.notifyAudioDeviceChanged()"));
    }

    private boolean engineRunning() {
        // With no engine, engine() returns null and the call throws; that counts as not running,
        // so await keeps polling.
        try {
            return engine().isRunning();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void radioModeOnSpeakerRoute() throws Exception {
        startApp();
        // Starting in mode 2 makes the later switch to mode 1 undo communication mode and SCO,
        // instead of just finding them unset.
        MainActivity.setModeAndRoute(2, true);
        settle();
        MainActivity.setAndroidAudioRoute("SPEAKER");
        settle();
        MainActivity.setModeAndRoute(1, false);
        settle();

        AudioManager am = audioManager();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
        assertTrue(await(this::engineRunning));
        assertEquals(MediaRecorder.AudioSource.MIC, audioSource());
    }

    @Test
    public void wiredRouteTurnsSpeakerphoneOff() throws Exception {
        startApp();
        MainActivity.setAndroidAudioRoute("WIRED");
        settle();
        MainActivity.setModeAndRoute(1, false);
        settle();
        // A wired route leaves the speakerphone off, unlike the SPEAKER route in the test above.
        assertFalse(audioManager().isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
    }

    @Test
    public void modeZeroUsesScoOnlyWhileTransmitting() throws Exception {
        startApp();
        MainActivity.setModeAndRoute(0, true);
        settle();
        // With Bluetooth preferred in mode 0, receiving still stays in normal mode.
        assertEquals("no SCO in RX", AudioManager.MODE_NORMAL, audioManager().getMode());

        MainActivity.applyPTTRouting(true, false, false);
        settle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());
        assertTrue(audioManager().isBluetoothScoOn());

        MainActivity.applyPTTRouting(false, false, false);
        settle();
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
        assertFalse(audioManager().isBluetoothScoOn());

        MainActivity.applyPTTRouting(true, false, false);
        // Waiting for the mode change instead of calling settle makes the release below arrive
        // before the transmit routing pass ends.
        assertTrue(await(() -> audioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION));
        MainActivity.applyPTTRouting(false, false, false); // released while the TX pass waits for SCO
        settle();
        assertEquals("the release is routed after the TX pass", AudioManager.MODE_NORMAL, audioManager().getMode());
        assertFalse(audioManager().isBluetoothScoOn());
    }

    @Test
    public void radioModeIgnoresBluetoothPreference() throws Exception {
        startApp();
        MainActivity.setModeAndRoute(1, true);
        settle();
        MainActivity.applyPTTRouting(true, false, false);
        settle();
        // In mode 1 a transmission stays in normal mode even though Bluetooth was requested.
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
    }

    @Test
    public void hudOpensCarInterfaceOncePerTransmission() throws Exception {
        startApp();
        MainActivity.setModeAndRoute(0, false);
        settle();
        String hud = "MainActivity.notifyOpenCarInterfaceRequested()";

        // Two presses with no release in between count as one transmission, so the request is made
        // once.
        MainActivity.applyPTTRouting(true, false, true);
        MainActivity.applyPTTRouting(true, false, true);
        settle();
        assertEquals(1, NativeCore.count(hud));

        MainActivity.applyPTTRouting(false, false, false);
        MainActivity.applyPTTRouting(true, false, true);
        settle();
        assertEquals("released, the next transmission opens it again", 2, NativeCore.count(hud));

        MainActivity.applyPTTRouting(false, false, false);
        // There is no settle between these calls; the one below runs all three in order.
        MainActivity.setModeAndRoute(1, false);
        MainActivity.applyPTTRouting(true, false, true);
        settle();
        assertEquals("HUD only in mode 0", 2, NativeCore.count(hud));
    }

    @Test
    public void availableOutputsListDevicesByRole() throws Exception {
        startApp();
        // Five devices are listed. The HDMI one has no role and is dropped; the loudspeaker comes
        // first although it is not in the list, and the rest keep their input order.
        Shadows.shadowOf(audioManager()).setOutputDevices(Arrays.asList(
                audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Toyota Touch"),
                audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Jabra Talk"),
                audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset"),
                audioDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Earpiece"),
                audioDevice(AudioDeviceInfo.TYPE_HDMI, "TV")));
        assertArrayEquals(new String[]{"SPEAKER:Loudspeaker", "BT_CAR:Toyota Touch", "BT_HEADSET:Jabra Talk",
                "WIRED:Headset", "EARPIECE:Earpiece"}, MainActivity.getAvailableOutputsNative());
    }

    @Test
    public void engineKeepsOneFlowAndReleasesOnStop() throws Exception {
        // Drives the engine alone, without launching the app.
        NativeAudioIO io = new NativeAudioIO(context);
        io.start();
        Object firstRecorder = field(io, "recorder");
        // A second start while running returns early, which the unchanged recorder shows.
        io.start();
        assertTrue(io.isRunning());
        assertTrue("no second flow", firstRecorder == field(io, "recorder"));
        io.stop();
        assertFalse(io.isRunning());
        assertEquals(null, field(io, "recorder"));
        assertEquals(null, field(io, "player"));
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, ((AudioRecord) firstRecorder).getRecordingState());
    }

    private static String lastLog(String prefix) {
        String last = null;
        // Returns the latest message from the main log tag that starts with the prefix, or null if
        // none does.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QSOLinkMain")) if (item.msg.startsWith(prefix)) last = item.msg;
        return last;
    }

    @Test
    public void hardwareFixKeepsEchoCancellingForVoipOnly() throws Exception {
        // Registers one effect each for echo cancelling, noise suppression and gain control, so
        // the fix has effects to switch.
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, "fx", "device"));
        }
        startApp();
        MainActivity.setModeAndRoute(2, false);
        settle();
        MainActivity.enableHardwareAudioFix(17); // as the engine does with its recording session
        assertEquals("Hardware AEC: ENABLED (Full Duplex)", lastLog("Hardware AEC"));
        assertEquals("Hardware NR: Force Disabled", lastLog("Hardware NR"));
        assertEquals("Hardware AGC: Force Disabled", lastLog("Hardware AGC"));

        // After a switch to mode 1, a new session gets echo cancelling turned off too.
        MainActivity.setModeAndRoute(1, false);
        settle();
        MainActivity.enableHardwareAudioFix(18);
        assertEquals("Hardware AEC: FORCE DISABLED", lastLog("Hardware AEC"));
    }
}
