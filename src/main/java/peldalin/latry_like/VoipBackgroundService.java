/*
 * Keeps a voice-link service in the foreground. It attaches an ongoing low-priority notification
 * when the service is created and again on every start command, holds a partial wake lock and a
 * Wi-Fi lock while running, and reports start and stop to native code. Other components start and
 * stop it through the static helpers. Through getInstance they push link status and the current
 * talker into the notification text. A static running flag limits lock acquisition and the native
 * start notice to the first start command after a stop.
 */
package peldalin.latry_like;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class VoipBackgroundService extends Service {
    private static final String TAG = "QSOLink_Service";
    private static final String CHANNEL_ID = "qsolink_service_channel";
    private static final int NOTIFICATION_ID = 1001;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object exists.
     */
    private static VoipBackgroundService instance;
    private String connectionStatus = "Ready";
    private String currentTalker = "";
    private boolean isConnected = false;
    /**
     * Static and shared by all instances; it is set by the first non-stop start command and
     * cleared by stopInternal.
     */
    private static boolean isServiceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 起動と同時に最速でフォアグラウンド化
        Log.d(TAG, "Service onCreate: Attaching foreground immediately");
        // Runs before the locks are built so the service enters the foreground with as little
        // delay as possible after startForegroundService.
        updateForegroundNotification();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QSOLink:ServiceLock");
            // With reference counting off, one release frees the lock however many times acquire
            // ran, which is what stopInternal relies on.
            wakeLock.setReferenceCounted(false);
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Low-latency mode exists only from API 29; older devices get high-performance mode.
            int lockMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wifiManager.createWifiLock(lockMode, "QSOLink:WifiLock");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // フォアグラウンド化のタイムリミットを避けるため、何度も通知の attach
        // を試行
        updateForegroundNotification();

        // The stop case is checked only after the foreground attach, so a stop intent that creates
        // a fresh service still satisfies the foreground requirement.
        if (intent != null && "STOP_VOIP".equals(intent.getAction())) {
            Log.i(TAG, "Stop action received via Intent");
            stopInternal();
            return START_NOT_STICKY;
        }

        if (!isServiceRunning) {
            isServiceRunning = true;
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire(24 * 60 * 60 * 1000L);
            if (wifiLock != null && !wifiLock.isHeld())
                wifiLock.acquire();

            try {
                // If the native library is not loaded yet, the error is only logged; the flag
                // stays set, so the notice is not retried until after a stop.
                notifyServiceStarted();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "C++ Library not ready yet");
            }
        }
        // A sticky restart after the system kills the process delivers a null intent, which falls
        // through to the start path above.
        return START_STICKY;
    }

    private void updateForegroundNotification() {
        createNotificationChannel();
        Notification notification = createNotification();
        try {
            // The typed overload is used only from API 30. The types are QsoLinkService's, which
            // leaves out any whose runtime permission is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, QsoLinkService.foregroundTypes(this));
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Samsung/Xiaomi Foreground Error: " + e.getMessage());
        }
    }

    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Example: status "Linked", connected, talker "AB1" gives "RX: AB1 on Linked"; a non-empty
        // talker takes priority over the connected text.
        String contentText = isConnected ? "Link Active: " + connectionStatus : "Ready to connect";
        if (currentTalker != null && !currentTalker.isEmpty()) {
            contentText = "RX: " + currentTalker + " on " + connectionStatus;
        }

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QSOLink Active")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_sys_headset)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once; later calls leave an existing channel and its settings as
        // they are.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "QSOLink Radio Service",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    public void updateConnectionStatus(String status, boolean connected) {
        this.connectionStatus = status;
        this.isConnected = connected;
        // Clearing the talker on disconnect stops the notification from showing a stale RX line.
        if (!connected)
            this.currentTalker = "";
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reposting under the same ID replaces the foreground notification in place, and
        // setOnlyAlertOnce keeps the updates silent.
        if (manager != null)
            manager.notify(NOTIFICATION_ID, createNotification());
    }

    public void updateCurrentTalker(String callSign) {
        this.currentTalker = callSign;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
            manager.notify(NOTIFICATION_ID, createNotification());
    }

    public static void startService(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, VoipBackgroundService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service: " + e.getMessage());
        }
    }

    public static void stopService(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, VoipBackgroundService.class);
        intent.setAction("STOP_VOIP");
        // Stop goes through onStartCommand, where the STOP_VOIP action leads to stopInternal.
        context.startService(intent);
    }

    public static void startVoipService(Context context, String ip, int port, String call, int proto) {
        startService(context);
    }

    public static void stopVoipService(Context context) {
        stopService(context);
    }

    public static VoipBackgroundService getInstance() {
        return instance;
    }

    /**
     * This runs twice on an intent stop: once directly and again from onDestroy. The isHeld checks
     * make the second release a no-op, and the isServiceRunning flag sends one stop notice per run.
     */
    private void stopInternal() {
        boolean wasRunning = isServiceRunning;
        isServiceRunning = false;
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
            if (wasRunning)
                notifyServiceStopped();
        } catch (Exception e) {
            Log.e(TAG, "Error during stopInternal: " + e.getMessage());
        }
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopInternal();
        // Cleared after stopInternal, so getInstance returns null once the service is gone.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the running service through getInstance.
        return null;
    }

    /**
     * Implemented in the native library; each call throws UnsatisfiedLinkError if that library is
     * not loaded.
     */
    private static native void notifyServiceStarted();

    private static native void notifyServiceStopped();
}
