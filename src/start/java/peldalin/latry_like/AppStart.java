package peldalin.latry_like;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import peldalin.latry_like.core.NativeCore;

/**
 * Starts the app the way Android does, under Robolectric (the host): MainActivity created, started
 * and resumed, its permission request answered as a user granting it, the delayed start-up run and
 * the services it starts created and started. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Services created from the intents the app started, in order. */
    public static final List<Service> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        System.out.println("== QSOLink start ==");
        System.out.println("MainActivity created: " + (MainActivity.instance == activity)
                + ", resumed (in foreground): " + MainActivity.isAppInForeground);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (Service s : services) {
            System.out.println("Service started: " + s.getClass().getSimpleName());
        }
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("Core stand-in record:");
        for (String call : NativeCore.calls()) System.out.println("  " + call);
        System.out.println("Audio frames: mic " + NativeCore.micFrames.get() + ", speaker " + NativeCore.speakerFrames.get());
    }

    /** Launches MainActivity and lets the start-up run to its end (past the 3 s and boot delays). */
    public static ActivityController<MainActivity> launch() throws Exception {
        services.clear();
        prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        grantRequestedPermissions(controller.get());
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
            runStartedServices();
        }
        return controller;
    }

    /** The device the app starts on: mounted external storage and a microphone. */
    public static void prepareDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
        // The device's microphone: silence, at the pace a real one delivers it (8 kHz).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size / 8));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Answers the activity's last permission request as a user granting all it asks. */
    public static void grantRequestedPermissions(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permissions asked: " + Arrays.toString(request.requestedPermissions));
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    /** Robolectric only records started and stopped services: run them as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service running = null;
            for (Service s : services) if (s.getClass() == cls) running = s;
            if (running == null) {
                running = Robolectric.buildService(cls, intent).create().get();
                services.add(running);
            }
            running.onStartCommand(intent, 0, services.size());
            if (shadowOf(running).isStoppedBySelf()) destroy(cls);
        }
        while ((intent = shadowOf((Application) app).getNextStoppedService()) != null) {
            destroy(Class.forName(intent.getComponent().getClassName()));
        }
    }

    private static void destroy(Class<?> cls) {
        for (Service s : new ArrayList<>(services)) {
            if (s.getClass() == cls) {
                s.onDestroy();
                services.remove(s);
            }
        }
    }

    /** Waits for the routing thread to finish and runs what it posted to the main thread. */
    public static void settle() throws Exception {
        java.lang.reflect.Field lock = MainActivity.class.getDeclaredField("m_routingLock");
        lock.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            if (!lock.getBoolean(null) && i > 2) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
