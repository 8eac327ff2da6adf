/*
 * Base class for the app's Robolectric tests. Before and after each test it sets every non-final
 * static field of the listed app classes back to its value at class load, so tests do not see each
 * other's singletons or engine. It also empties the core record before each test. startApp
 * launches through AppStart.launch and clears the record again. The other helpers read private
 * fields by reflection, run the main looper and poll conditions in real time.
 */
package peldalin.latry_like;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import peldalin.latry_like.core.NativeCore;

/** Starts each test from the app's first state: statics as loaded, an empty core record. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each entry pairs a field with the value it held when this class loaded.
     */
    private static final List<Object[]> initialStatics = new ArrayList<>();

    static {
        for (Class<?> c : new Class<?>[]{MainActivity.class, SppBluetoothManager.class, BleBluetoothManager.class,
                AdMobManager.class, VoipBackgroundService.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only non-final statics are recorded; final ones are left as they are.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                try {
                    initialStatics.add(new Object[]{f, f.get(null)});
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() throws Exception {
        restoreStatics();
        NativeCore.reset();
    }

    @After
    public void stopApp() throws Exception {
        // The audio engine is stopped before the statics are reset, so its worker thread has ended
        // before the engine reference is replaced.
        NativeAudioIO engine = engine();
        if (engine != null) engine.stop();
        restoreStatics();
    }

    private static void restoreStatics() throws IllegalAccessException {
        // Each field gets back its snapshot value; for example, a singleton field that was null at
        // load is null again, and the next test creates a fresh one.
        for (Object[] entry : initialStatics) ((Field) entry[0]).set(null, entry[1]);
    }

    /** Starts the app as the README's start does, then empties the core record. */
    protected MainActivity startApp() throws Exception {
        controller = AppStart.launch();
        activity = controller.get();
        // The launch itself records calls; clearing here leaves only the test's own.
        NativeCore.reset();
        return activity;
    }

    protected static void settle() throws Exception {
        AppStart.settle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static NativeAudioIO engine() throws Exception {
        return (NativeAudioIO) staticField(MainActivity.class, "nativeAudioIO");
    }

    protected static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** An audio device as Robolectric's AudioManager lists it, with its product name. */
    protected static AudioDeviceInfo audioDevice(int type, String name) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The product name is stored on the device's port, so it is set there by reflection.
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mName", name);
        return info;
    }

    protected AudioManager audioManager() {
        return context.getSystemService(AudioManager.class);
    }

    /** Waits (in real time, running the main looper) until the condition holds. */
    protected static boolean await(BooleanSupplier condition) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about 10 s), running the main looper before each
        // check; after the last poll it returns the final result, false on timeout.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    protected static boolean recorded(String call) {
        return NativeCore.calls().contains(call);
    }
}
