/*
 * Runs a foreground service whose ongoing notification keeps the app's audio engine alive, and
 * reports the service's start and stop to native code. Both onCreate and onStartCommand build the
 * notification and call startForeground. The foreground type mask comes from foregroundTypes,
 * which adds a permission-bound type only while that permission is granted. Native calls are
 * wrapped, so a native library that isn't linked is logged rather than crashing the service. The
 * static stopService helper stops the service, which leads to onDestroy.
 */
package peldalin.latry_like;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the radio audio engine running.
 */
public class QsoLinkService extends Service {
    private static final String TAG = "QSOLinkService";
    private static final String CHANNEL_ID = "QSOLink_Service_Channel";
    /**
     * Every startForeground call reuses this id, so repeated calls replace one notification
     * instead of posting new ones.
     */
    private static final int NOTIFICATION_ID = 3000;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate: Starting Foreground logic immediately");
        // The service is promoted as soon as it is created; onStartCommand repeats this because a
        // start request can reach a service that already exists.
        startMyForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        
        startMyForeground();

        try {
            // If the native method isn't registered yet, this throws UnsatisfiedLinkError, which
            // is only logged, and the service keeps running.
            notifyServiceStarted();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "JNI Error: C++ library not loaded yet");
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless here because it is never read.
        return START_STICKY;
    }

    private void startMyForeground() {
        // This runs on every promotion, and that is harmless because an existing channel with the
        // same id is kept.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions, and FLAG_UPDATE_CURRENT refreshes the
        // existing one with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOngoing stops the user from swiping the notification away, and
        // FOREGROUND_SERVICE_IMMEDIATE shows it without the usual display delay.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QSOLink Active")
                .setContentText("Radio Audio Engine Running")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();

        try {
            // From Android R onward, the typed overload passes only the types that foregroundTypes
            // allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, foregroundTypes(this));
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // A rejected promotion is only logged, for example a type the manifest or the
            // permissions don't allow, and the service keeps running without foreground status.
            Log.e(TAG, "Error in startForeground: " + e.getMessage());
        }
    }

    /**
     * The types both foreground services pass to startForeground: MEDIA_PLAYBACK and SPECIAL_USE,
     * and LOCATION, MICROPHONE and CONNECTED_DEVICE only while their runtime permission is granted.
     */
    static int foregroundTypes(Context context) {
        // Example: with only RECORD_AUDIO granted, the result is MEDIA_PLAYBACK | SPECIAL_USE |
        // MICROPHONE. Permission-bound types are left out while their permission is missing,
        // because recent Android versions throw a SecurityException on startForeground for them.
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        return type;
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "QSOLink Radio Background Service",
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setDescription("Maintains audio and bluetooth priority");
        serviceChannel.setShowBadge(false);
        // A null sound together with IMPORTANCE_LOW keeps the channel silent.
        serviceChannel.setSound(null, null);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(serviceChannel);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service Destroyed");
        try {
            // Native code hears about the stop before the notification is removed; a link error is
            // logged and teardown continues.
            notifyServiceStopped();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "JNI Error in onDestroy");
        }
        // Passing true removes the notification together with foreground status.
        stopForeground(true);
        super.onDestroy();
    }

    public static void stopService(Context context) {
        // A null context does nothing, and any exception from stopService is only logged.
        if (context != null) {
            try {
                context.stopService(new Intent(context, QsoLinkService.class));
            } catch (Exception e) {
                Log.e(TAG, "Error stopping service: " + e.getMessage());
            }
        }
    }

    /**
     * These are implemented in native code and throw UnsatisfiedLinkError until they are
     * registered, which is why each caller catches that error.
     */
    public static native void notifyServiceStarted();
    public static native void notifyServiceStopped();
}
