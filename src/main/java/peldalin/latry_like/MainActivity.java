/*
 * Hosts the Qt interface on Android and acts as the Java side of a bridge to C++. Static methods
 * are called from native code, and the static native notify* methods report keys, audio device
 * changes, network handovers, location fixes and text input back. Most static methods act through
 * the single live activity in instance and do nothing while it is null. Audio routing is
 * centralised in executeGlobalRouting. It reads shared static state (source mode, Bluetooth
 * preference, selected route, PTT flags), written by the UI, PTT and device callbacks, and applies
 * it on a worker thread. Start-up runs in stages: logging and window setup in onCreate,
 * accessories after three seconds, then hardware initialisation once permissions are settled.
 */
package peldalin.latry_like;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    /**
     * onRequestPermissionsResult runs hardware initialisation only for this code.
     * startGroupedPermissions and requestBluetoothPermissions both use it, while
     * requestLocationPermission uses 102 instead.
     */
    private static final int ALL_PERMISSIONS_CODE = 101; // Code unique pour les permissions
    private static final int NOTIFICATION_ID = 3000;
    private static final String CHANNEL_ID = "QSOLink_Foreground";
    private Process logcatProcess = null;
    private static final String TAG = "QSOLinkMain";
    private static final android.os.Handler audioHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Guards initializeHardwareSafe against overlapping runs. It is set when a run is scheduled
     * and cleared either 500 ms after the forced routing pass or when that run throws.
     */
    private boolean isInitializing = false;
    private static boolean isRoutingInProgress = false;
    private static boolean isScoRequestedByPtt = false;
    private static boolean lastRoutingState = false;
    /**
     * Read only by hidWatchdogRunnable, which keeps re-arming itself while this stays true.
     */
    private static boolean lastTransmittingValue = false;
    /**
     * Written by onPause and onResume and read by executeGlobalRouting. In VoIP mode it chooses
     * between permanent focus in the foreground and ducking-transient focus in the background.
     */
    public static boolean isAppInForeground = true; // Dynamique
    private MediaSession mediaSession;
    /**
     * Set in onCreate after super.onCreate. Static entry points called from native code all go
     * through it and return without effect while it is null.
     */
    public static MainActivity instance;
    /**
     * One engine is shared by all static calls. onCreate replaces it, and startNativeAudio creates
     * it lazily if it is still null.
     */
    private static NativeAudioIO nativeAudioIO;
    /**
     * Wall-clock time in ms of the last accepted network handover. The network callback rejects a
     * new transport type within 8000 ms of it. Starting at 0 puts the first change far outside
     * that window.
     */
    private long lastHandoverTime = 0;
    private LocationManager locationManager;
    private android.location.LocationListener locationListener;
    private android.os.PowerManager.WakeLock mWakeLock; // tenu tant que l'activité vit, relâché dans onDestroy
    /**
     * scoReceiver is registered in onCreate and zelloReceiver three seconds later in the delayed
     * start-up. For that reason onDestroy null-checks only the second.
     */
    private BroadcastReceiver scoReceiver, zelloReceiver;

    // --- Variables globales pour le POC (Bluetooth) ---
    public static boolean pocManualEnabled = false;
    /**
     * pocForceCode1 and pocForceCode2 hold Android key codes that dispatchKeyEvent captures while
     * pocManualEnabled is set. A value of 0 or below leaves that slot matching nothing.
     */
    public static int pocForceCode1 = 0;
    public static int pocForceCode2 = 0;
    private static android.media.AudioManager audioManager;
    private android.bluetooth.le.BluetoothLeScanner mBleScanner;
    private android.bluetooth.BluetoothAdapter mBluetoothAdapter;
    private Thread mSppThread;
    private String mSavedDeviceAddress = null;
    private boolean mIsScanning = false;
    private boolean isSppRunning = false;
    private boolean m_isRequestingPermissions = false;
    /**
     * Set while a grouped permission dialog is open, so a second startGroupedPermissions does not
     * stack another request. onRequestPermissionsResult clears it for ALL_PERMISSIONS_CODE.
     */
    private boolean m_permInProgress = false;
    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    private static int m_currentSelectedMode = 1;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private android.os.Handler hidWatchdogHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Re-posts itself every 300 ms only while lastTransmittingValue is true, so clearing the flag
     * ends the chain at the next run. Each run re-marks the MediaSession as playing.
     */
    private Runnable hidWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastTransmittingValue) {
                // On force l'identité HID toutes les 300ms pendant l'émission
                forceMediaSessionPlaying();
                hidWatchdogHandler.postDelayed(this, 300);
            }
        }
    };

    /**
     * Takes effect on the very next key event, because dispatchKeyEvent reads these statics
     * directly. Example: (true, 0, 0) arms the override but matches no key, since each code must
     * be above 0.
     */
    public static void updatePocForceConfig(boolean enabled, int code1, int code2) {
        MainActivity.pocManualEnabled = enabled;
        MainActivity.pocForceCode1 = code1;
        MainActivity.pocForceCode2 = code2;
        Log.d(TAG, "POC_FORCE: Manual override " + (enabled ? "READY" : "OFF")
                + " (C1:" + code1 + " C2:" + code2 + ")");
    }

    public static int getAudioSourceMode() {
        return MainActivity.m_audioSourceMode;
    }

    /**
     * The routing engine and forceMediaSessionPlaying treat mode 2 as VoIP. Mode 0 uses SCO only
     * while transmitting and is the only mode that can open the car overlay. Any other value
     * follows the speaker/media path. The change is applied at once through executeGlobalRouting,
     * which returns early while no activity or AudioManager exists.
     */
    public static void setAudioSourceMode(int mode) {
        MainActivity.m_audioSourceMode = mode;
        MainActivity.executeGlobalRouting();
    }

    /**
     * Démarre l'engin audio natif dans son UNIQUE instance
     */
    public static void startNativeAudio() {
        if (instance == null) return;
        // The work is posted to the UI thread, so the routing worker thread can call this. The
        // engine therefore starts after this method returns, in posting order relative to
        // stopNativeAudio.
        instance.runOnUiThread(() -> {
            if (nativeAudioIO == null) nativeAudioIO = new NativeAudioIO(instance);
            Log.i(TAG, "Démarrage du moteur audio Java...");
            nativeAudioIO.start();

        });
    }

    /**
     * Arrête l'engin audio natif physiquement dans son UNIQUE instance
     */
    public static void stopNativeAudio() {
        if (instance == null) return;
        // Posted like startNativeAudio, so a stop followed by a start from the same thread reaches
        // the engine in that order. If the engine was never created, nothing is stopped.
        instance.runOnUiThread(() -> {
            if (nativeAudioIO != null) {
                Log.i(TAG, "Arrêt du moteur audio Java...");
                nativeAudioIO.stop();
            }
        });
    }

    @Override
    public Object getSystemService(String name) {
        if (android.content.Context.ACCESSIBILITY_SERVICE.equals(name)) {
            return null; // Désactive totalement l'accessibilité pour tous les contrôles de cette Activity
        }
        return super.getSystemService(name);
    }

        @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent ev) {
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent event) {
        // Returning true without filling the event reports it as handled with no content.
        return true; // On bloque la création des événements d'accessibilité ici
    }

    public void onProvideVirtualStructure(android.view.ViewStructure structure) {
    }

    public void onProvideAutofillVirtualStructure(android.view.ViewStructure structure, int flags) {
    }

    private void setupWebViewAudioBehavior() {
        // Asks for permanent focus and accepts a delayed grant. In that case focus arrives later
        // as AUDIOFOCUS_GAIN in focusChangeListener, which restarts the engine.
        android.media.AudioFocusRequest focusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();

        audioManager.requestAudioFocus(focusRequest);
    }

    /**
     * Shared by every AudioFocusRequest built in this class. A permanent loss stops the engine,
     * and a regain restarts it and reasserts the session. Ducking is ignored. Any other change,
     * such as a transient loss without ducking, matches no case and leaves audio untouched.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Perte permanente : coupure physique totale
                Log.e(TAG, "Focus Lost: Emergency stop");
                stopNativeAudio();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // Retour du focus : Reprise propre
                Log.i(TAG, "Focus Gained: Resuming Audio");
                startNativeAudio();
                forceMediaSessionPlaying();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking (Notification) : On ne touche à rien
                Log.d(TAG, "Focus Duck: Notification arriving, keeping PTT active");
                break;
        }
    };

    private void setupNetworkMonitoring() {
        // Called once from the delayed start-up; onDestroy unregisters the callback. Only networks
        // that have both internet and validated capabilities are reported, so a network that has
        // not passed validation never counts as a handover.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();

        networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
            // Callback-local state: the network last accepted as a handover. It lets repeated
            // onAvailable calls for that network be ignored and lets onLost recognise it.
            private Network lastNetwork = null;
            // 0: Mobile (Cellular), 1: WIFI, -1: None/Other
            private int lastTransportType = -1; 

            @Override
            public void onAvailable(Network network) {
                // Si c'est le même événement que celui déjà traité, on ignore
                if (network.equals(lastNetwork)) return;

                // A null result means the network went away before the query. The event is then
                // dropped without touching the stored state.
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null) return;

                // Wi-Fi is tested first, so a network reporting both transports counts as Wi-Fi.
                // Any other transport stays -1. Until some handover has been accepted, -1 equals
                // the initial lastTransportType and is therefore ignored.
                int currentType = -1;
                if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) currentType = 1;
                else if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) currentType = 0;

                // ANTI-FLAPPING : 
                // 1. Si le type de transport n'a pas changé, ce n'est qu'une mise à jour des props
                if (currentType == lastTransportType) {
                    return;
                }

                // 2. Verrou temporel (8s)
                long now = System.currentTimeMillis();
                // Within 8000 ms of the last accepted handover the event is rejected, and the
                // stored network and type keep their old values. Example: Wi-Fi is accepted at t=0
                // s. Cellular at t=5 s is dropped, while cellular at t=9 s passes because 9000 is
                // not below 8000.
                if (now - lastHandoverTime < 8000) {
                    return;
                }

                // The baseline moves before the service check. A change seen while the background
                // service is not running therefore still restarts the 8 s window.
                lastHandoverTime = now;
                lastNetwork = network;
                lastTransportType = currentType;

                // The native side is told only when the background service instance exists. The
                // call is posted to the main looper because callbacks registered without a Handler
                // are not delivered on the main thread.
                VoipBackgroundService svc = VoipBackgroundService.getInstance();
                if (svc != null) {
                     new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        try {
                            Log.w(TAG, "HANDOVER: New stable network detected (" + 
                                  (lastTransportType == 1 ? "WIFI" : "CELLULAR") + "). Signaling C++.");
                            notifyNetworkSwitchPending();
                        } catch (Exception e) {
                            Log.e(TAG, "Erreur JNI Handover: " + e.getMessage());
                        }
                    });
                } else {
                    Log.d(TAG, "HANDOVER: Network changed while Radio is OFFLINE. Signal suppressed.");
                }
            }

            @Override
            public void onLost(Network network) {
                // Only the loss of the tracked network resets the baseline. Resetting to -1 makes
                // the next Wi-Fi or cellular network count as a change, still subject to the 8 s
                // window.
                if (network.equals(lastNetwork)) {
                    Log.w(TAG, "Active Network Interface lost.");
                    lastNetwork = null;
                    lastTransportType = -1;
                }
            }
        };

        try {
            // A registration failure is only logged; no handover signals are sent after that.
            cm.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            Log.e(TAG, "Impossible d'enregistrer le monitoring réseau : " + e.getMessage());
        }
    }

    public static String getQSOLinkDownloadPath() {
        // Builds <public Downloads>/QSOLink and creates it when missing. The mkdirs result is not
        // checked, so the path is returned even if creation failed.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File qsolinkDir = new File(downloadDir, "QSOLink");
        if (!qsolinkDir.exists()) {
            qsolinkDir.mkdirs();
        }
        return qsolinkDir.getAbsolutePath();
    }

    public static void setBlackBoxPersistent(boolean enabled) {
        if (instance == null) return;
        // onCreate reads this preference at the next launch and treats it as true when absent.
        // This call also switches capture immediately, writing to blackbox_debug.log, whereas the
        // start-up capture writes blackbox_boot.log.
        android.content.SharedPreferences prefs = instance.getSharedPreferences("QSOLink_Debug", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("blackbox_persistent", enabled).apply();
        
        String path = getQSOLinkDownloadPath() + "/blackbox_debug.log";
        if (enabled) {
            startSystemLogCapture(path);
        } else {
            stopSystemLogCapture();
        }
    }

    public static void setOneShotLogging(boolean enabled) {
        if (instance == null) return;
        // Arms capture for the next launch only. onCreate starts early logging when the flag is
        // set and clears it at once, so later launches log only if the persistent flag is on.
        instance.runOnUiThread(() -> {
            android.content.SharedPreferences prefs = instance.getSharedPreferences("QSOLink_Debug", android.content.Context.MODE_PRIVATE);
            prefs.edit().putBoolean("blackbox_oneshot", enabled).apply();
            if (enabled) {
                android.widget.Toast.makeText(instance, "DIAG ARMED: Please restart", android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void logToBlackBox(String message) {
        // Goes to standard error, which Android forwards into logcat, so a running capture process
        // records the line.
        System.err.println("JAVA_LOG | " + message);
    }

/**
 * Order matters here. Logging preferences are read and capture starts before super.onCreate, so
 * the log covers the Qt start-up. instance is published only after super.onCreate. Accessory setup
 * is deferred by 3 s, while the SCO receiver and the permission request run last.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    
    // --- WARM REBOOT DIAGNOSTIC (THE COLDBOOT SHIELD) ---
    android.content.SharedPreferences prefs = getSharedPreferences("QSOLink_Debug", android.content.Context.MODE_PRIVATE);
    // With no stored value, persistent capture is on, so every launch logs until
    // setBlackBoxPersistent(false) is called.
    boolean persistent = prefs.getBoolean("blackbox_persistent", true); // Default TRUE (Real-time diagnostic)
    boolean oneShot = prefs.getBoolean("blackbox_oneshot", false);

    if (persistent || oneShot) {
        startEarlyLogging();
        if (oneShot) {
            // Cleared as soon as it is consumed, so the one-shot capture covers only this launch.
            prefs.edit().putBoolean("blackbox_oneshot", false).apply();
            Log.e(TAG, "BLACKBOX: Coldboot Diagnostic ARMED and STARTED.");
        } else {
            Log.e(TAG, "BLACKBOX: Persistent Real-time Logging STARTED.");
        }
    }

    // On ne force l'accélération matérielle que sous Android 10 (API 29)
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    
    super.onCreate(savedInstanceState);

    // Transparence totale (Barres Android)
    getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
    getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        // Cette ligne force le contenu Qt à passer sous les barres
        getWindow().setDecorFitsSystemWindows(false);
        // Rend les barres transparentes
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
    }
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
    // Exclut toute l'interface (et ses descendants) de l'accessibilité
    getWindow().getDecorView().setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    // From this point on, the static entry points called by native code can act; anything they
    // receive earlier returns without effect.
    instance = this;

    // Initialiser l'AudioManager
    nativeAudioIO = new NativeAudioIO(this);
    // These static handles are shared with the routing engine. executeGlobalRouting and the focus
    // helpers return early until audioManager is set here.
    audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Étend le contenu sous l'encoche (bords courts)
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

    // 1. Lancer le gestionnaire d'énergie
    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
    // timeout and only if not already held, so it lasts until onDestroy releases it.
    mWakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "QSOLink:StableLink");
    if (!mWakeLock.isHeld()) mWakeLock.acquire();

    // 2. INITIALISATION MÉDIA
    setupMediaSession();
    // 3. ÉCRAN TOUJOURS ALLUMÉ
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // On attend 3000ms (3s) avant d'initialiser les accessoires système
    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    // Accessories start 3 s later, and only if an activity exists and this one is not finishing by
    // then.
    handler.postDelayed(() -> {

        // Vérification de sécurité avant de lancer les connexions
        if (instance != null && !isFinishing()) {
            Log.i("QSOLINK_CORE", "INIT_SYSTEM | UI Stable. Engaging system accessories...");
            requestAllFilesAccess();

            setupNetworkMonitoring();
            setupZelloIntentReceiver();
            setupAudioDeviceCallback();

            // --- HUD / GPS / ANDROID AUTO ---
            startLocationEngine();
            checkBatteryOptimization();

            // Publishes idle metadata to the media session; iconState 0 selects the idle icon.
            updateCarMetadata("QSOLink", "Ready", "Standby", 0);
        }
    }, 3000);
    // -------------------------------------------------
    IntentFilter scoFilter = new IntentFilter(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Only the CONNECTED state acts: it restarts the native engine and tells C++ that the SCO link
    // is up. Every other SCO state is ignored here.
    registerReceiver(scoReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            int state = intent.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state == android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                // Le pont est stable : on peut brancher le micro
                Log.e("QSOLINK_CORE", "SCO_READY | Engaging Hardware Mic Flow.");
                startNativeAudio();
                notifyScoReady();
            }
        }
    }, scoFilter, Context.RECEIVER_NOT_EXPORTED);

    startGroupedPermissions();
}

/**
 * Collects only the permissions not yet granted. Bluetooth connect and scan are added on API 31
 * and above, where they are runtime permissions. When nothing is missing, hardware init runs after
 * 1 s; otherwise onRequestPermissionsResult drives it.
 */
private void startGroupedPermissions() {
    // Returns while a request is still open, so repeated calls do not stack dialogs.
    if (m_permInProgress) return;

    java.util.List<String> perms = new java.util.ArrayList<>();
    String[] coreNeeds = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS
    };

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            perms.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            perms.add(android.Manifest.permission.BLUETOOTH_SCAN);
    }

    for (String p : coreNeeds) {
        if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) perms.add(p);
    }

    if (!perms.isEmpty()) {
        m_permInProgress = true;
        Log.e("QSOLINK_CORE", "PERM_SHIELD | Requesting " + perms.size() + " permissions.");
        requestPermissions(perms.toArray(new String[0]), ALL_PERMISSIONS_CODE);
    } else {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(MainActivity::initializeHardwareSafe, 1000);
    }
}

    /**
     * Each event is checked in this order: forced codes, built-in hardware, media keys, volume
     * keys, then everything else. Native code receives action 0 for ACTION_DOWN and 1 for any
     * other action. Returning true consumes the event, so neither Qt nor the system sees it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        
        // --- BYPASS POUR LES CODES POC FORCÉS ---
        if (pocManualEnabled && ((pocForceCode1 > 0 && keyCode == pocForceCode1) || (pocForceCode2 > 0 && keyCode == pocForceCode2))) {
            if (action == KeyEvent.ACTION_DOWN) {
                instance.forceMediaSessionPlaying();
            }
            try {
                notifyKeyDetected(keyCode, action == KeyEvent.ACTION_DOWN ? 0 : 1);
            } catch (Exception e) {}
            return true; // Avale la touche immédiatement sans passage par d'autres filtres
        }
        // 1. FILTRE INTERNE : On vérifie si c'est le bouton du système
        if (isInternalHardware(event)) {
            return super.dispatchKeyEvent(event);
        }

        // 2. LOGIQUE DE CAPTURE
        if (action == KeyEvent.ACTION_DOWN) {
            instance.forceMediaSessionPlaying(); // Ancre le focus système au niveau Java
        }

        // The range from KEYCODE_MEDIA_PLAY_PAUSE to KEYCODE_MEDIA_FAST_FORWARD covers play/pause,
        // stop, next, previous, rewind and fast-forward. Headset hook, play and pause lie outside
        // that range and are listed separately.
        if ((keyCode >= KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (action == KeyEvent.ACTION_DOWN) Log.i(TAG, "WEBSDR_CMD: Key " + keyCode);
            try {
                notifyKeyDetected(keyCode, action == KeyEvent.ACTION_DOWN ? 0 : 1);
            } catch (Exception e) {}
            return true; // On "consomme" l'événement (ni Qt, ni l'OS ne l'auront)
        } 

        // Les boutons de volume sont transmis au bridge
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys from external devices are forwarded and consumed, so they never change
            // the system volume.
            try {
                notifyKeyDetected(keyCode, action == KeyEvent.ACTION_DOWN ? 0 : 1);
            } catch (Exception e) {}
            return true;
        }

        // Par défaut : on laisse Qt recevoir tout le reste normalement
        return super.dispatchKeyEvent(event);
    }

    /**
     * A null device counts as not external. Device ids above 2 are external unless the lowercased
     * name has a virtual or built-in marker. Ids 0 to 2 are external only if the name contains one
     * of the listed fragments, which must therefore be lowercase. Example: id 7 named gpio-keys
     * gives false; id 1 named BT Headset gives true via headset.
     */
    private boolean isTrulyExternal(KeyEvent event) {
        android.view.InputDevice device = event.getDevice();
        if (device == null) return false;

        int id = device.getId();
        String name = device.getName().toLowerCase();

        // Tous les boutons avec ID > 2 sont EXTERNES
        if (id > 2) {
            // Seuls les noms de "fantômes" système sont ignorés
            boolean isVirtual = name.contains("virtual") || name.contains("internal") || name.contains("gpio-keys");
            return !isVirtual;
        }

        // Pour les ID <= 2, on se base sur le nom du périphérique
        return name.contains("ptt") ||
                name.contains("abbree") ||
                name.contains("anytone") ||
                name.contains("remote") ||
                name.contains("headset") ||
                name.contains("bluetooth") ||
                name.contains("mic") ||
                name.contains("z01") ||
                name.contains("kst") ||
                name.contains("vhmic") ||
                name.contains("q9") ||
                name.contains("b01") ||
                name.contains("zello") ||
                name.contains("wireless") || name.contains("shm") || name.contains("hid") || name.contains("button");
    }

    /**
     * A key counts as built-in when it has no device, when vendor and product ids are both 0, or
     * when the lowercased device name contains one of the built-in markers. Everything else is
     * treated as an external button by dispatchKeyEvent.
     */
    public static boolean isInternalHardware(KeyEvent event) {
        android.view.InputDevice device = event.getDevice();
        if (device == null) return true;

        // VendorID et ProductID à 0 : bouton interne d'origine
        if (device.getVendorId() == 0 && device.getProductId() == 0) {
            return true;
        }

        // Filtrage de sécurité par nom
        String name = device.getName().toLowerCase();
        return name.contains("gpio-keys") || name.contains("button-jack") || name.contains("sec_jack") || name.contains("pmic") || name.contains("internal");
    }

    public static void setBluetoothScoEnabled(boolean enabled) {
        if (instance == null) return;
        // Sets the preference that executeGlobalRouting consults. Even when it is on, SCO is used
        // only in VoIP mode or in mode 0 while transmitting. Removing a Bluetooth output later
        // resets it to false.
        instance.runOnUiThread(() -> {
            Log.w(TAG, "BT_PREF_CHANGED: " + enabled);
            btScoUserPreference = enabled;
            executeGlobalRouting();
            Toast.makeText(instance, enabled ? "Bluetooth Path Armed" : "Phone Mic/Spk Only", Toast.LENGTH_SHORT).show();
        });
    }

    public static void requestAudioFocus() {
        if (audioManager == null || instance == null) return;
        // Requests permanent media focus. Only an immediate grant reactivates the MediaSession; a
        // delayed grant arrives later through focusChangeListener instead.
        instance.runOnUiThread(() -> {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(instance.focusChangeListener)
                    .build();

            if (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "Audio Focus: GRANTED. Car buttons should now work.");
                if (instance.mediaSession != null) {
                    instance.mediaSession.setActive(true);
                }
            }
        });
    }

    public static void resetFullAudioSystem() {
        if (instance == null || audioManager == null) return;
        // Switches directly to communication mode with speakerphone on, bypassing
        // executeGlobalRouting, whose cached state does not record the switch. The engine's next
        // pass compares the actual mode with its target and reapplies routing if they differ.
        instance.runOnUiThread(() -> {
            Log.w(TAG, "resetFullAudioSystem: Ignored (Keeping Slave Mode Active)");
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            } catch (Exception e) {
                Log.e(TAG, "Failed to force speaker: " + e.getMessage());
            }
        });
    }

    public static void requestSecureAudioFocus() {
        if (instance == null || audioManager == null) return;
        // Uses the stream-based focus API with a null listener, so later focus changes for this
        // request are not reported to focusChangeListener.
        instance.runOnUiThread(() -> audioManager.requestAudioFocus(null,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT));
    }

    public static void checkBatteryOptimization() {
        if (instance == null) return;
        // Opens the system exemption prompt only while the package is not yet exempt, so every
        // such call opens it again.
        instance.runOnUiThread(() -> {
            String packageName = instance.getPackageName();
            PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                instance.startActivity(intent);
            }
        });
    }

    public static void requestLocationPermission() {
        if (instance == null) return;
        // Uses request code 102. On grant, onRequestPermissionsResult starts location updates but
        // does not run the hardware initialisation tied to ALL_PERMISSIONS_CODE.
        instance.runOnUiThread(() -> {
            if (instance.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            }
        });
    }

    /**
     * Replaces any previous session with a new one whose tag carries the current time, so each
     * call gets a distinct tag. The session claims media buttons and transport controls, reports a
     * playing state with every transport action, and becomes active. A failure is only logged and
     * leaves mediaSession at whatever was assigned before the error.
     */
    private void setupMediaSession() {
        try {
            // On libère l'ancienne session avant d'en créer une nouvelle
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
            }

            mediaSession = new MediaSession(this, "QSOLink_Master_Shield_" + System.currentTimeMillis());
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    // Button intents become native key events with the same convention as
                    // dispatchKeyEvent: 0 for down, 1 otherwise. The session is re-marked as
                    // playing after each one. An intent without a key event gets the default
                    // handling.
                    if (mediaButtonIntent == null) return false;

                    KeyEvent keyEvent;
                    // API 33 added the typed getParcelableExtra; older versions use the untyped
                    // form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                    } else {
                        keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    }

                    if (keyEvent != null) {
                        int keyCode = keyEvent.getKeyCode();
                        int action = (keyEvent.getAction() == KeyEvent.ACTION_DOWN) ? 0 : 1;
                        Log.w(TAG, "SESSION_SHIELD: Intercepted Key " + keyCode + " Action " + action);
                        notifyKeyDetected(keyCode, action);
                        forceMediaSessionPlaying();
                        return true;
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Registers MediaButtonBroadcastReceiver as the session's media-button receiver.
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(this, MediaButtonBroadcastReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mediaSession.setMediaButtonReceiver(pi);

            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "QSOLink Digital Radio")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Network Active")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, -1)
                    .build();
            mediaSession.setMetadata(metadata);

            // A PLAYING state at speed 1.0 anchored to elapsedRealtime makes the session report
            // itself as playing from position 1000 ms.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_FAST_FORWARD)
                    .setState(PlaybackState.STATE_PLAYING, 1000, 1.0f, SystemClock.elapsedRealtime())
                    .build();
            mediaSession.setPlaybackState(state);
            mediaSession.setActive(true);
            Log.i(TAG, "NO_LOSS_HID: MediaSession initialisée et ancrée.");
        } catch (Exception e) {
            Log.e(TAG, "MediaSession Critical Error: " + e.getMessage());
        }
    }

    public static void forceHidPriority() {
        // Takes transient voice-call focus through the stream API with a null listener, then
        // reactivates the MediaSession. Nothing happens while audioManager is null.
        if (audioManager != null) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (instance.mediaSession != null) {
                instance.mediaSession.setActive(true);
            }
        }
    }

    public static void updateCarMetadata(String artist, String title, String album, int iconState) {
        // Rebuilds metadata and playback state from scratch on the UI thread. The early check only
        // covers the moment of the call.
        if (instance == null || instance.mediaSession == null) return;
        instance.runOnUiThread(() -> {
            try {
                MediaMetadata.Builder builder = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, album);

                // 1 = émission, 2 = réception, sinon repos
                String iconName;
                if (iconState == 1) {
                    iconName = "ic_mic_tx";
                } else if (iconState == 2) {
                    iconName = "ic_speaker_rx";
                } else {
                    iconName = "ic_radio_idle";
                }
                // getIdentifier returns 0 when no drawable of that name exists; the metadata is
                // then published without artwork.
                int resId = instance.getResources().getIdentifier(iconName, "drawable", instance.getPackageName());

                if (resId != 0) {
                    Drawable drawable = instance.getResources().getDrawable(resId, null);
                    // The drawable is rendered into a 512x512 ARGB bitmap, and that same bitmap
                    // serves as album art, art and display icon.
                    Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
                    builder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                    builder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, bitmap);
                }
                instance.mediaSession.setMetadata(builder.build());

                // The position is wall-clock time modulo 100000, i.e. 0 to 99999 ms; a time ending
                // in 1234567 gives 34567. Unlike setupMediaSession, this state does not advertise
                // ACTION_PLAY_PAUSE.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                                | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_FAST_FORWARD)
                        .setState(PlaybackState.STATE_PLAYING, System.currentTimeMillis() % 100000, 1.0f);
                instance.mediaSession.setPlaybackState(stateBuilder.build());

                if (!instance.mediaSession.isActive()) {
                    instance.mediaSession.setActive(true);
                }
                Log.d(TAG, "WebSDR Car Refresh: " + title + " | Signal: " + album);
            } catch (Exception e) {
                Log.e(TAG, "Error in Car Metadata Update: " + e.getMessage());
            }
        });
    }

    public static void updateWidgetData(String callsign, String tgText, boolean isTx, boolean isBlocked) {
        // Pushes the same values to every placed widget instance; with none placed the loop does
        // nothing. Exceptions are swallowed, so a widget failure does not reach the caller.
        if (instance == null) return;
        try {
            Context ctx = instance.getApplicationContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, QsoLinkWidget.class));
            for (int id : ids) {
                QsoLinkWidget.updateAppWidget(ctx, manager, id, callsign, tgText, isTx, isBlocked);
            }
        } catch (Exception e) {}
    }

    private void setupZelloIntentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zello.ptt.down");
        filter.addAction("com.zello.ptt.up");
        // Registered as exported, so broadcasts from other apps reach it. Both actions map to
        // virtual key code 999, with action 0 when the action string contains down and 1
        // otherwise.
        registerReceiver(zelloReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 999 : code virtuel du PTT Zello
                notifyKeyDetected(999, intent.getAction().contains("down") ? 0 : 1);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    public static void startQsoService() {
        // Starts QsoLinkService as a foreground service. It is skipped while the activity is
        // finishing, and a start failure is only logged.
        if (instance == null || instance.isFinishing()) return;
        try {
            Intent intent = new Intent(instance, QsoLinkService.class);
            instance.startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Service Start Error: " + e.getMessage());
        }
    }

    public static void stopQsoService() {
        if (instance != null) {
            QsoLinkService.stopService(instance);
        }
    }

    public static void enableHardwareAudioFix(int audioSessionId) {
        // Session id 0 is rejected up front. AEC follows the current source mode and is on only in
        // mode 2. Noise suppression and automatic gain control are turned off wherever the device
        // offers them, so in mode 1 all three end up disabled.
        if (audioSessionId == 0) return;
        try {
            // L'AEC n'est actif qu'en mode VoIP (full duplex)
            boolean enableAec = (m_audioSourceMode == 2);

            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
                if (aec != null) {
                    aec.setEnabled(enableAec);
                    Log.d(TAG, "Hardware AEC: " + (enableAec ? "ENABLED (Full Duplex)" : "FORCE DISABLED"));
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(audioSessionId);
                if (ns != null) {
                    ns.setEnabled(false);
                    Log.d(TAG, "Hardware NR: Force Disabled");
                }
            }
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl agc = AutomaticGainControl.create(audioSessionId);
                if (agc != null) {
                    agc.setEnabled(false);
                    Log.d(TAG, "Hardware AGC: Force Disabled");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Hardware Fix Error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // While PTT is active the route is left untouched, so an ongoing transmission is not
        // re-routed. Otherwise executeGlobalRouting runs with isAppInForeground already false, and
        // C++ is told about the pause before super.onPause.
        isAppInForeground = false;
        Log.d(TAG, "STATE: Background - Allowing Audio Sharing");
        if (!m_isPttActive) {
            executeGlobalRouting();
        }
        notifyActivityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The foreground flag is set at once, but routing and the native resume signal wait 500
        // ms.
        super.onResume();
        isAppInForeground = true;
        Log.d(TAG, "STATE: Foreground - Locking Audio for Car/VoIP");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            executeGlobalRouting();
            notifyActivityResumed();
        }, 500);
    }

    public static void handleWidgetNetworkChange(int networkIndex) {
        onWidgetNetworkChange(networkIndex);
    }

    public static List<String> getNetworkNames() {
        // Falls back to four fixed labels when native code returns null or an empty array.
        String[] names = getNetworkNamesNative();
        if (names != null && names.length > 0) {
            return Arrays.asList(names);
        }
        return Arrays.asList("SELECT NET", "LINK 1", "LINK 2", "LINK 3");
    }

    /**
     * Implemented in C++. Every caller here passes action 0 for a press and 1 for a release or any
     * other action; the broadcast PTT uses key code 999.
     */
    public static native void notifyKeyDetected(int keyCode, int action);

    public static native void notifyScreenState(boolean isOpen);

    /**
     * Informe le C++ d'un changement de statut du PTT Bluetooth.
     */
    public static native void notifyBlePttStatus(boolean isConnected, String deviceName);

    public static native void notifyAudioFocusLost();

    public static native void notifyAudioFocusPaused();

    public static native void notifyAudioFocusGained();


    public static native void notifyWidgetPttTriggered();
    public static native void notifyOpenCarInterfaceRequested();
    public static native void notifyAudioDeviceChanged();
    public static native void notifyBluetoothDevicePlugged(String deviceName);
    public static native void notifyNetworkSwitchPending();
    public static native void notifyActivityPaused();
    public static native void notifyActivityResumed();
    public static native void notifyScoReady();
    public static native void notifyLocationChanged(double latitude, double longitude, double altitude, float speed, float bearing, String provider);
    /**
     * Unlike its neighbours this is a Java method with an empty body, so calls to it have no
     * effect.
     */
    public static void notifyAudioActivity(boolean active) { }
    public static native void onWidgetNetworkChange(int newNetworkIndex);
    public static native String[] getNetworkNamesNative();

    public static void handleWidgetPtt() {
        // Forwards the widget tap to C++; an exception is logged rather than thrown to the caller.
        try {
            Log.i(TAG, "PTT Triggered from Android Widget");
            // On Appelle le C++ directement via notre nouveau pont
            notifyWidgetPttTriggered();
        } catch (Exception e) {
            Log.e(TAG, "JNI Error Widget PTT: " + e.getMessage());
        }
    }

    // Active ou désactive une touche (PTT)
    public static void setAnytonePttEnabled(boolean enabled) {
        // Reports the flag to C++ as a BLE PTT status, with a fixed label in place of a real
        // device name.
        notifyBlePttStatus(enabled, "System Managed");
    }

    public static void saveToPublicDownload(String fileName, String content) {
        // Writes through MediaStore into Download/QSOLink, which needs no storage permission on
        // API 29 and above. Rows with the same display name are deleted first so the system does
        // not add a numbered suffix. The MIME type is always application/json whatever the name.
        // Text is encoded with the platform default charset, UTF-8 on Android, and any failure is
        // only logged.
        if (instance == null) return;
        try {
            ContentResolver resolver = instance.getContentResolver();

            // 1. Suppression de l'ancien fichier du même nom
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{fileName});

            // 2. Configuration du nouveau fichier
            ContentValues details = new ContentValues();
            details.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            details.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            details.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/QSOLink");

            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, details);
            if (uri != null) {
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    os.write(content.getBytes());
                }
                Log.i("QSOLink_File", "Fichier sauvegardé sans doublon : " + fileName);
            }
        } catch (Exception e) {
            Log.e("QSOLink_File", "Erreur sauvegarde publique : " + e.getMessage());
        }
    }

    public void checkUsbHardware() {
        // Logs every attached USB device with its vendor id; nothing is opened or stored.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            Log.d("QSOLINK_USB", "Matériel détecté par le Maître: " + device.getDeviceName() +
                    " (ID: " + device.getVendorId() + ")");
        }
    }

    /**
     * Stops the engine, releases the wake lock, and removes the receivers and callbacks registered
     * in onCreate and in the delayed start-up; those registered after the 3 s delay are
     * null-checked. The engine stop is posted, so it runs after this method returns.
     */
    @Override
    protected void onDestroy() {
        // On arrête proprement l'audio si l'app se ferme
        stopNativeAudio();
        if (mWakeLock.isHeld()) mWakeLock.release();
        unregisterReceiver(scoReceiver);
        if (zelloReceiver != null) unregisterReceiver(zelloReceiver);
        if (networkCallback != null) getSystemService(android.net.ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        // locationListener is assigned only after locationManager, so checking the listener covers
        // both.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    public void updateRouteForCpp() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean bluetoothReady = am.isBluetoothScoOn();
        if (bluetoothReady) return;
    }

    public static String[] getAvailableOutputsNative() {
        // Returns entries shaped ROLE:product name for C++. SPEAKER:Loudspeaker always comes
        // first, and it is the only entry while audio is not ready. Bluetooth outputs are BT_CAR
        // when the lowercased name contains one of a few in-car fragments and BT_HEADSET
        // otherwise. Wired and USB headsets become WIRED and the earpiece EARPIECE; other types
        // are skipped. Exact-string deduplication lists a headset once when its SCO and A2DP
        // outputs share a name.
        if (audioManager == null || instance == null) return new String[] { "SPEAKER:Loudspeaker" };

        java.util.List<String> devices = new java.util.ArrayList<>();
        devices.add("SPEAKER:Loudspeaker"); // Toujours présent

        Log.e("QSOLINK_CORE", "┌─── HARDWARE SCAN START ───┐");
        android.media.AudioDeviceInfo[] allDevices = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
        
        for (android.media.AudioDeviceInfo info : allDevices) {
            String role = "";
            int type = info.getType();
            String name = info.getProductName().toString();

            if (type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO || 
                type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || 
                type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) {
                
                String n = name.toLowerCase();
                if (n.contains("car") || n.contains("audi") || n.contains("toyota") || 
                    n.contains("sync") || n.contains("bt-") || n.contains("uconnect") || 
                    n.contains("vw") || n.contains("mbux")) {
                    role = "BT_CAR";
                } else {
                    role = "BT_HEADSET";
                }
                Log.w("QSOLINK_CORE", "│ FOUND_BT: " + name + " (Type: " + type + ")");
            } else if (type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET || 
                       type == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) {
                role = "WIRED";
            } else if (type == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                role = "EARPIECE";
            }

            if (!role.isEmpty()) {
                String entry = role + ":" + name;
                if (!devices.contains(entry)) devices.add(entry);
            }
        }
        Log.e("QSOLINK_CORE", "└─── SCAN FINISHED: " + devices.size() + " devices ───┘");
        return devices.toArray(new String[0]);
    }



    private static boolean useDynamicRouting = true;
    private static int m_audioSourceMode = 1;
    private static boolean btScoUserPreference = false;
    /**
     * True between a tx=true and the next tx=false in applyPTTRouting; setModeAndRoute and
     * initializeHardwareSafe also clear it. onPause leaves routing alone while it is set.
     */
    public static boolean m_isPttActive = false;
    private static boolean m_currentTxUsesVox = false;
    private static boolean m_currentTxUsesHud = false; // Track if current TX started a HUD session
    /**
     * m_routingLock marks a pass in progress. A call that arrives meanwhile sets m_routingPending,
     * and the finishing pass then runs one more, so several calls during a pass collapse into a
     * single extra pass. Both flags are touched only under the class monitor.
     */
    private static boolean m_routingLock = false; // Empêche les doubles exécutions simultanées
    private static boolean m_routingPending = false; // Demande arrivée pendant une passe : une passe de plus suit
    /**
     * Only SPEAKER turns the speakerphone on along the non-SCO path. Removing a Bluetooth output
     * forces the route back to SPEAKER.
     */
    private static String m_selectedRoute = "SPEAKER";  // "SPEAKER", "WIRED", "BLUETOOTH"
    /**
     * m_lastNeedSCO and m_lastRoute record what the last full pass applied. executeGlobalRouting
     * compares against them to skip work when nothing changed.
     */
    private static boolean m_lastNeedSCO = false;
    private static String m_lastAppliedRoute = "";
    private static String m_lastRoute = "";
    /**
     * Set by setModeAndRoute so the next pass bypasses the unchanged-state shortcut; that pass
     * clears it first thing.
     */
    private static boolean m_forceReset = false;

    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private void setupAudioDeviceCallback() {
        // With a null handler, callbacks arrive on the main looper. Each added Bluetooth output
        // (SCO, A2DP, LE headset) is reported by name, and every addition batch ends with one
        // device-change signal. Removing an SCO or A2DP device resets the route to SPEAKER and the
        // Bluetooth preference to false before rerouting. A removal batch without such devices
        // sends no signal.
        audioManager.registerAudioDeviceCallback(new android.media.AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(android.media.AudioDeviceInfo[] addedDevices) {
                for (android.media.AudioDeviceInfo device : addedDevices) {
                    int type = device.getType();
                    if (type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) {

                        String name = device.getProductName().toString();

                        // On logue l'ajout
                        Log.i(TAG, "BT_PLUGGED: " + name);
                        notifyBluetoothDevicePlugged(name);
                    }
                }
                notifyAudioDeviceChanged();
            }

            @Override
            public void onAudioDevicesRemoved(android.media.AudioDeviceInfo[] removedDevices) {
                for (android.media.AudioDeviceInfo device : removedDevices) {
                    int type = device.getType();
                    if (type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {

                        Log.e(TAG, "BT_LOST: Bluetooth signal gone. Falling back to Internal.");
                        m_selectedRoute = "SPEAKER";
                        btScoUserPreference = false;
                        // Each matching device in the batch posts its own reroute. The lock and
                        // pending flag in executeGlobalRouting fold these into the running pass
                        // plus at most one more.
                        instance.runOnUiThread(() -> {
                            executeGlobalRouting();
                            notifyAudioDeviceChanged();
                        });
                    }
                }
            }
        }, null);
    }

    public void connectSppDevice() {
        // Searches bonded devices for the first whose upper-cased name contains one of the listed
        // fragments, and asks SppBluetoothManager to connect to its address. Set iteration order
        // is not defined, so with several matches the winner is unspecified. Unnamed devices are
        // skipped. A missing BLUETOOTH_CONNECT grant on API 31+ surfaces as a SecurityException
        // and is logged.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "SPP: Bluetooth Adapter null or disabled.");
            return;
        }

        try {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            BluetoothDevice targetDevice = null;

            Log.i(TAG, "SPP: Analyzing " + bondedDevices.size() + " paired devices...");

            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (name == null) continue;
                String nameUpper = name.toUpperCase();
                
                // LISTE ÉTENDUE DES MICROS SPP COMMUNS
                if (nameUpper.contains("ANYTONE") || 
                    nameUpper.contains("D878") || 
                    nameUpper.contains("D578") || 
                    nameUpper.contains("878UV") ||
                    nameUpper.contains("INRICO") ||
                    nameUpper.contains("BT01") ||
                    nameUpper.contains("BT03") ||
                    nameUpper.contains("ABBREE") || 
                    nameUpper.contains("B01") ||
                    nameUpper.contains("BT-01") ||
                    nameUpper.contains("TALKPOD") || 
                    nameUpper.contains("KST") ||
                    nameUpper.contains("DELLKING") ||
                    nameUpper.contains("PRYME") ||
                    nameUpper.contains("V-BP") ||
                    nameUpper.contains("V-MIC") || 
                    nameUpper.contains("PTT") ||
                    nameUpper.contains("ZELLO") || 
                    nameUpper.contains("Z-PTT") ||
                    nameUpper.contains("Z-MIC") ||
                    nameUpper.contains("WALKIE") || 
                    nameUpper.contains("WIRELESS") || 
                    nameUpper.contains("REMOTE") || 
                    nameUpper.contains("BT-SPP") ||
                    nameUpper.contains("SERIAL") ||
                    nameUpper.contains("RFCOMM") ||
                    nameUpper.contains("SPEAKER-MIC") ||
                    nameUpper.contains("HANDSET") ||
                    nameUpper.contains("BLUETOOTH MIC")) {
                    
                    targetDevice = device;
                    Log.i(TAG, ">>> SPP Gear Identified: " + name + " (" + device.getAddress() + ")");
                    break;
                }
            }

            if (targetDevice != null) {
                SppBluetoothManager.getInstance().connectDevice(targetDevice.getAddress());
            } else {
                Log.w(TAG, "SPP: No compatible radio mic found in paired devices.");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SPP: Security Exception (Check BLUETOOTH_CONNECT permission): " + e.getMessage());
        }
    }
    public static void manualReconnectSpp() {
        // Runs the bonded-device search on the UI thread of the current activity.
        MainActivity instance = MainActivity.instance;
        if (instance != null) {
            instance.runOnUiThread(() -> {
                MainActivity.instance.connectSppDevice();
            });
        }
    }

    // Envoi de la liste au C++
    public static String[] getPairedSppDevices() {
        // Returns every bonded device, not only those connectSppDevice would pick, each as
        // name|address; an unnamed device becomes Unknown Device. A missing adapter or permission
        // gives an empty array.
        MainActivity instance = MainActivity.instance;
        if (instance == null) return new String[0];

        android.bluetooth.BluetoothManager bluetoothManager =
                (android.bluetooth.BluetoothManager) instance.getSystemService(Context.BLUETOOTH_SERVICE);

        try {
            // On tente d'accéder à la liste (nécessite BLUETOOTH_CONNECT sur S+)
            android.bluetooth.BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter == null) return new String[0];

            java.util.Set<android.bluetooth.BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            java.util.List<String> list = new java.util.ArrayList<>();

            for (android.bluetooth.BluetoothDevice device : bondedDevices) {
                // On envoie "Nom|Adresse"
                String name = device.getName();
                if (name == null) name = "Unknown Device";
                list.add(name + "|" + device.getAddress());
            }
            return list.toArray(new String[0]);
        } catch (SecurityException e) {
            Log.e(TAG, "Erreur de permission Bluetooth Connect (Android 12+): " + e.getMessage());
            return new String[0];
        }
    }

    // Bouton de connexion forcée
    public static void connectSppByAddress(String address) {
        // Null and empty addresses are ignored. After the connect request goes to
        // SppBluetoothManager, the address is stored under the same key that saveSppAddress
        // writes.
        if (instance != null && address != null && !address.isEmpty()) {
            Log.i(TAG, "Connexion au micro SPP : " + address);
            
            SppBluetoothManager.getInstance().connectDevice(address);
            
            // On sauvegarde cette adresse comme dernière utilisée
            android.content.SharedPreferences prefs = instance.getSharedPreferences("QSOLink_BT", android.content.Context.MODE_PRIVATE);
            prefs.edit().putString("last_spp_address", address).apply();
        }
    }

    public static void connectBleByAddress(String address) {
        // Only null is rejected; an empty address is still passed on to BleBluetoothManager.
        if (instance != null && address != null) {
            Log.i(TAG, "Bridge: Redirecting BLE to Nordic Manager");
            BleBluetoothManager.getInstance().connectBleDevice(address);
        }
    }
    public static void startBleScan() {
        BleBluetoothManager.getInstance().startScan();
    }


    public static void requestAudioFocusForPtt() {
        // A stream-based request with a null listener, so no focus-change callbacks follow from
        // it.
        if (audioManager != null) {
            // Focus transitoire (ducking autorisé) sur le flux d'appel pour chaque clic PTT
            audioManager.requestAudioFocus(null,
                    android.media.AudioManager.STREAM_VOICE_CALL,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    public static void optimizeAudioHardware(int sessionId) {
        // Disables only automatic gain control on the given session. The success message is logged
        // whenever AGC is available, even if create returned null.
        try {
            if (android.media.audiofx.AutomaticGainControl.isAvailable()) {
                android.media.audiofx.AutomaticGainControl agc = android.media.audiofx.AutomaticGainControl.create(sessionId);
                if (agc != null) {
                    agc.setEnabled(false);
                }
                Log.d("QSOLinkMain", "Audio: Hardware AGC Disabled to prevent clipping");
            }
        } catch (Exception e) {
            Log.e("QSOLinkMain", "Audio Hardware Fix Error: " + e.getMessage());
        }
    }

    public static void requestBluetoothPermissions() {
        // Uses ALL_PERMISSIONS_CODE, so the answer runs the same hardware initialisation as the
        // grouped request. Below API 31 nothing is requested.
        if (instance == null) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            instance.requestPermissions(new String[]{
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            }, ALL_PERMISSIONS_CODE);
        }
    }

    private void startLocationEngine() {
        // Asks for GPS fixes at most every 5000 ms or 10 m. The early return covers both an engine
        // already running and a missing location permission. locationManager is assigned only when
        // the GPS provider is enabled, so a call made with GPS off can be retried later.
        if (locationManager != null || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return; // Déjà lancé, ou relancé par onRequestPermissionsResult quand la permission arrive
        }
        
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager = lm;
            instance.runOnUiThread(() -> {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener = new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location loc) {
                            notifyLocationChanged(loc.getLatitude(), loc.getLongitude(),
                                    loc.getAltitude(), loc.getSpeed(),
                                    loc.getBearing(), loc.getProvider());
                            Log.d(TAG, "GPS Update: " + loc.getLatitude() + ", " + loc.getLongitude());
                        }
                        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                        @Override public void onProviderEnabled(String provider) {}
                        @Override public void onProviderDisabled(String provider) {}
                    });
                } catch (Exception e) { Log.e(TAG, "GPS Engine Error: " + e.getMessage()); }
            });
        } else {
            Log.w(TAG, "GPS is disabled in Android settings");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first loop starts location updates whenever fine location is granted, for any
        // request code. For ALL_PERMISSIONS_CODE the request flag is cleared and hardware init is
        // scheduled at 800 ms unconditionally. It is scheduled again at 2000 ms if audio or
        // Bluetooth connect was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) startLocationEngine();
        }
        if (requestCode == ALL_PERMISSIONS_CODE) { m_permInProgress = false;
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(MainActivity::initializeHardwareSafe, 800);
        }
        
        if (requestCode == ALL_PERMISSIONS_CODE) {
            boolean audioGranted = false;
            // Below API 31 Bluetooth needs no runtime grant. btGranted therefore starts true
            // there, and the 2 s call is always scheduled.
            boolean btGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S); // Auto-granted on < S

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        audioGranted = true;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                    permissions[i].equals(android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        btGranted = true;
                    }
                }
            }

            // With the usual timings, the 800 ms call still holds isInitializing when this one
            // runs: that flag is cleared about 0.8 + 1.5 + 0.5 = 2.8 s after the result, so this
            // call returns at its guard.
            if (audioGranted || btGranted) {
                // On attend 2 secondes avant d'initialiser le matériel audio
                Log.i(TAG, "Permissions reçues. Attente de stabilisation du système (2s)...");
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Lancement sécurisé de initializeHardwareSafe().");
                        MainActivity.initializeHardwareSafe();
                    }
                }, 2000);
            } else {
                Log.w(TAG, "Permissions critiques refusées par l'utilisateur.");
            }
        }
    }

    private static void lockToBluetoothHardware() {
        // On API 31+ it selects the first SCO communication device; the legacy SCO start is then
        // issued on every version.
        if (audioManager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On liste les périphériques de communication disponibles
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    audioManager.setCommunicationDevice(device);
                    Log.d(TAG, "Hardware Lock: CommDevice set to BT SCO");
                    break;
                }
            }
        }

        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void forceMediaSessionPlaying() {
        // Reactivates the session if needed and republishes a playing state at position 0. It
        // points the volume keys at the voice-call stream in mode 2, or the music stream
        // otherwise, and requests ducking-transient focus on that stream with a null listener. It
        // is called on each external key press, after every full routing pass and from several
        // focus helpers.
        if (mediaSession == null || audioManager == null) return;

        try {
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            // Mode VoIP (2) : flux d'appel, sinon flux musique
            int targetStream = (m_audioSourceMode == 2)
                    ? android.media.AudioManager.STREAM_VOICE_CALL
                    : android.media.AudioManager.STREAM_MUSIC;

            PlaybackState state = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_STOP |
                                    PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY |
                                    PlaybackState.ACTION_REWIND |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_FAST_FORWARD
                    )
                    .setState(PlaybackState.STATE_PLAYING, 0, 1.0f)
                    .build();
            mediaSession.setPlaybackState(state);

            setVolumeControlStream(targetStream);
            audioManager.requestAudioFocus(null,
                    targetStream,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        catch (Exception e) {
            Log.e(TAG, "MediaSession Anchor failed: " + e.getMessage());
        }
    }

    private void forceCommunicationDevice() {
        // On API 31+ it locks communication to the first available SCO or A2DP device and logs
        // whether the system accepted it; older versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On parcourt la liste des périphériques VoIP disponibles
            java.util.List<android.media.AudioDeviceInfo> availableDevices =
                    audioManager.getAvailableCommunicationDevices();

            android.media.AudioDeviceInfo btDevice = null;
            for (android.media.AudioDeviceInfo device : availableDevices) {
                if (device.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        device.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    btDevice = device;
                    break;
                }
            }

            if (btDevice != null) {
                boolean success = audioManager.setCommunicationDevice(btDevice);
                Log.i(TAG, "RECOVERY: Device lock on Bluetooth " + (success ? "SUCCESS" : "FAILED"));
            }
        }
    }
    public static void applyPTTRouting(boolean tx, boolean isVox, boolean isHud) {
        // Only edges reroute: the first tx=true while idle, and the first tx=false while active. A
        // repeated tx=true can only add the VOX or HUD flag. The car overlay opens once per
        // transmission, when the HUD flag turns on, and only in mode 0. Example in mode 0:
        // tx(hud=false) starts TX and reroutes; tx(hud=true) sets the flag and opens the overlay;
        // a further tx(hud=true) does nothing.
        Log.w("QSOLINK_CORE", "JAVA_PTT_SIGNAL | Mode=" + MainActivity.m_audioSourceMode + " | TX=" + tx + " | VOX=" + isVox + " | HUD=" + isHud);

        if (tx) {
            // If already transmitting and HUD was already active, don't trigger again (tap toggle)
            boolean wasHudAlready = MainActivity.m_currentTxUsesHud;
            
            // Le HUD n'est déclenché qu'en mode 0
            boolean newHudTrigger = (m_audioSourceMode == 0 && isHud);

            if (!MainActivity.m_isPttActive) {
                // --- NEW RADIO TRANSITION: RESET AND OPEN ---

                MainActivity.m_isPttActive = true;
                MainActivity.m_currentTxUsesVox = isVox;
                MainActivity.m_currentTxUsesHud = newHudTrigger;

                MainActivity.executeGlobalRouting();
            }
            else {
                if (isVox) {
                    MainActivity.m_currentTxUsesVox = true;
                }

                if (newHudTrigger) {
                    MainActivity.m_currentTxUsesHud = true;
                }
            }



            // NOTIFY CPP ABOUT THE HUD TRIGGER
            if (MainActivity.m_currentTxUsesHud && !wasHudAlready) {
                // notifyOpenCarInterface posts to the UI thread again, so the native overlay
                // request runs two posts after this call.
                instance.runOnUiThread(() -> {
                    try {
                        Log.e("QSOLINK_CORE", "HUD_DYNAMICS | Opening Car Overlay via JNI...");
                        notifyOpenCarInterface();
                    } catch (Exception e) {
                        Log.e("QSOLINK_CORE", "HUD_FATAL | UI Thread Error: " + e.getMessage());
                    }
                });
            }

        } else {
            // --- QSY OR QSO ENDING ---
            if (MainActivity.m_isPttActive) {
                // A release while idle is ignored. Otherwise every TX flag is cleared before
                // rerouting, so in mode 0 with the Bluetooth preference on, the SCO link used for
                // transmit is dropped.
                MainActivity.m_isPttActive = false;
                MainActivity.m_currentTxUsesVox = false;
                MainActivity.m_currentTxUsesHud = false; // CLEAR HUD FLAG on stop
                MainActivity.executeGlobalRouting();
                Log.i("QSOLINK_CORE", "JAVA_PTT_STOP | Hardware released. Back to RX.");
            }
        }
    }

    public static void setModeAndRoute(int mode, boolean scoReq) {
        // Applies mode and Bluetooth preference together, cancels any PTT state, and sets
        // m_forceReset. The next pass then reapplies routing even if nothing appears to have
        // changed.
        if (instance == null) return;
        Log.e("QSOLINK_CORE", "UI_MODE_CHANGE -> Mode " + mode + " (Forcing Reset)");
        
        m_audioSourceMode = mode;
        btScoUserPreference = scoReq;
        
        m_isPttActive = false;
        m_forceReset = true;
        
        executeGlobalRouting();
    }

    public static void setAndroidAudioRoute(String route) {
        // Only the exact string BLUETOOTH turns the SCO preference on; any other route clears it.
        // Only SPEAKER enables the speakerphone along the non-SCO path.
        if (audioManager == null || instance == null) return;
        Log.w("QSOLINK_CORE", "UI_ROUTE_SELECT | Route: " + route);
        m_selectedRoute = route;
        btScoUserPreference = route.equals("BLUETOOTH");
        
        executeGlobalRouting();
    }

    // --- HELPER FOCUS ---

    private static void requestAudioFocusInternal(int gain) {
        // Requests focus on the UI thread with speech content. Exclusive-transient gain, used
        // during PTT, is tagged as voice communication; every other gain is tagged as media.
        if (audioManager == null || instance == null) return;

        instance.runOnUiThread(() -> {
            // Communication vocale pour le focus exclusif (PTT), sinon média
            int usage = (gain == android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    ? android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
                    : android.media.AudioAttributes.USAGE_MEDIA;

            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            android.media.AudioFocusRequest request = new android.media.AudioFocusRequest.Builder(gain)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(instance.focusChangeListener)
                    .build();

            audioManager.requestAudioFocus(request);
        });
    }


    // MOTEUR DE ROUTAGE (thread séparé pour ne pas bloquer l'UI)
    private static synchronized void executeGlobalRouting() {
        // Runs under the class monitor. A call during a pass only records that another pass is
        // wanted. Otherwise the lock is taken and the work moves to a new thread, so the
        // AudioManager calls and the 300 ms wait never block the caller.
        if (m_routingLock) m_routingPending = true; // rejoué à la fin de la passe en cours
        if (instance == null || audioManager == null || m_routingLock) return;
        m_routingLock = true;

        new Thread(() -> {
            try {
                // Le mode 2 (VoIP) requiert une session de communication
                boolean needVoipSession = (m_audioSourceMode == 2);
                
                // Le SCO est aussi requis en mode 0 pendant l'émission
                boolean needSCO = btScoUserPreference && (needVoipSession || (m_audioSourceMode == 0 && m_isPttActive));
                
                // SCO is needed only with the Bluetooth preference on, and then always in mode 2
                // or in mode 0 while transmitting. Focus is exclusive-transient during PTT,
                // permanent in VoIP mode in the foreground, and ducking-transient otherwise.
                // Example: mode 2, preference on, idle, in background: SCO needed, target
                // IN_COMMUNICATION, ducking focus.
                int focusGain = m_isPttActive ? android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE :
                                (isAppInForeground && needVoipSession) ? android.media.AudioManager.AUDIOFOCUS_GAIN : android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                int targetMode = needSCO ? android.media.AudioManager.MODE_IN_COMMUNICATION : android.media.AudioManager.MODE_NORMAL;
                // Shortcut when nothing has changed since the last full pass and the system mode
                // already matches the target. In that case only a stopped engine in VoIP mode is
                // restarted, and no focus is requested. The return still passes through the
                // finally block, which releases the lock.
                if (!m_forceReset && needSCO == m_lastNeedSCO &&
                        m_selectedRoute.equals(m_lastRoute) && audioManager.getMode() == targetMode) {
                    
                    if (needVoipSession && nativeAudioIO != null && !nativeAudioIO.isRunning()) startNativeAudio();
                    return;
                }

                // The cache is updated before the switch is applied; if a later step throws, the
                // next call compares against these values.
                m_forceReset = false;
                m_lastNeedSCO = needSCO; m_lastRoute = m_selectedRoute;
                // The engine stops before the path changes and restarts after it. Both calls are
                // posted to the UI thread, so they run in that order.
                stopNativeAudio();
                if (needSCO) {
                    Log.e("QSOLINK_CORE", "│ ACTION -> BLUETOOTH SCO LOCK (Mode VoIP)");
                    audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    if (nativeAudioIO != null) {
                        nativeAudioIO.setForceVoip(true);
                        // Gives the SCO link 300 ms on this worker thread before restarting the
                        // engine; scoReceiver also restarts it once SCO reports connected.
                        Thread.sleep(300);
                        startNativeAudio();
                    }
                } else {
                    Log.e("QSOLINK_CORE", "│ ACTION -> SPEAKER PATH (Radio/Media)");
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(android.media.AudioManager.MODE_NORMAL);

                    // Le haut-parleur n'est activé que si la route SPEAKER est sélectionnée
                    boolean shouldUseSpeaker = m_selectedRoute.equals("SPEAKER");
                    // For example, route WIRED or BLUETOOTH without SCO leaves the speakerphone
                    // off.
                    audioManager.setSpeakerphoneOn(shouldUseSpeaker);
                    if (nativeAudioIO != null) {
                        nativeAudioIO.setForceVoip(false);
                        startNativeAudio();
                    }
                }
                // Focus, session state and the Qt notification are applied on the UI thread after
                // the path switch; requestAudioFocusInternal posts once more.
                instance.runOnUiThread(() -> {
                    requestAudioFocusInternal(focusGain);
                    instance.forceMediaSessionPlaying();
                    notifyAudioDeviceChanged(); // Notification Qt
                });

            } catch (Exception e) { Log.e("QSOLINK_CORE", "│ ROUTING ERROR: " + e.getMessage());
            } finally {
                // Released under the same monitor as the entry check. A pending request, if any,
                // starts exactly one new pass from this worker thread.
                synchronized (MainActivity.class) {
                    m_routingLock = false;
                    if (m_routingPending) { m_routingPending = false; executeGlobalRouting(); }
                }
            }
        }).start();
    }

    // --- FILE SYSTEM HELPERS ---

    /**
     * Reads text content from an Android SAF URI (Storage Access Framework)
     */
    public static String readTextFromUri(String uriStr) {
        // Every line, including the last, gets a trailing newline, and CRLF endings become LF. An
        // empty string is returned for a null URI, a missing activity or any error, so callers
        // cannot tell an empty file from a failure. The reader uses the platform default charset.
        if (instance == null || uriStr == null) return "";
        try {
            Uri uri = Uri.parse(uriStr);
            try (java.io.InputStream is = instance.getContentResolver().openInputStream(uri);
                 java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append("\n");
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("QSOLINK_CORE", "URI_READ_ERROR: " + e.getMessage());
            return "";
        }
    }

    /**
     * Manually notifies Android Media Store to index a newly created or modified file.
     */
    public static void scanFile(String filePath) {
        if (instance == null || filePath == null || filePath.isEmpty()) return;
        try {
            // A null MIME array lets the scanner infer the type from the file extension; the
            // completion callback only logs.
            android.media.MediaScannerConnection.scanFile(instance,
                    new String[]{filePath},
                    null,
                    (path, uri) -> Log.i("QSOLINK_CORE", "MEDIA_SCANNER | Scanned: " + path));
        } catch (Exception e) {
            Log.e("QSOLINK_CORE", "MEDIA_SCANNER | Error: " + e.getMessage());
        }
    }

    public static void requestAllFilesAccess() {
        if (instance == null) return;

        // Seulement pour Android 11 (API 30) et plus
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + instance.getPackageName()));
                    instance.startActivity(intent);
                } catch (Exception e) {
                    // Fallback si le premier échoue
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    instance.startActivity(intent);
                }
            }
        }
    }
    public static void vibrateDevice(int durationMs) {
        if (instance == null) return;

        Vibrator v = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;

        // durationMs must be positive, since createOneShot rejects zero or negative lengths;
        // devices without a vibrator are skipped earlier.
        v.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public static void notifyOpenCarInterface() {
        if (instance == null) return;
        // Calls the native overlay request on the UI thread and logs a failure instead of throwing
        // it.
        instance.runOnUiThread(() -> {
            try {
                Log.e(TAG, "HUD_ACTION | JNI_BRIDGE -> Triggering C++ Car Overlay");
                notifyOpenCarInterfaceRequested();
            } catch (Exception e) {
                Log.e(TAG, "HUD_ACTION | JNI_ERROR: " + e.getMessage());
            }
        });
    }

    public static void triggerRestart() {
        if (instance == null) return;
        // Starts a fresh launch of the app's own entry activity, then ends the process at once
        // with System.exit(0).
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
        System.exit(0);
    }


    public static void openNativeInput(String type, String prefilledValue) {
        if (instance == null) return;
        // Shows a dark dialog with one text field and returns the result through
        // notifyNativeInputFinished, passing type and prefilledValue back unchanged as context.
        // For CONFIG, a value key|Title uses the second part as title and masks the field when the
        // first part is exactly key; key|API Key gives a masked field titled API Key. APRS titles
        // read APRS to the value. CANCEL sends nothing back.
        instance.runOnUiThread(() -> {
            String title = "Enter Text";
            boolean isPassword = false;
        if (type.equals("CONFIG")) {
            if (prefilledValue.contains("|")) {
                // Limit -1 keeps trailing empty parts, so x| still yields two elements and an
                // empty title.
                String[] parts = prefilledValue.split("\\|", -1);
                String key = parts[0];
                title = parts[1];
                isPassword = key.equals("key");
            }
        }
        else if (type.equals("APRS")) {
                title = "APRS to " + prefilledValue;
            }

            // Thème sombre système, sans thème personnalisé dans res/values/styles.xml
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(instance, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setTitle(title);

            final android.widget.EditText input = new android.widget.EditText(instance);
            if (isPassword) {
                input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            input.setSingleLine(true);
            input.setHint("Required...");
            input.setTextColor(android.graphics.Color.WHITE);

            // Marges autour du champ de saisie
            android.widget.FrameLayout frame = new android.widget.FrameLayout(instance);
            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(40, 20, 40, 20); 
            input.setLayoutParams(params);
            frame.addView(input);

            builder.setView(frame);

            builder.setPositiveButton("OK", (dialog, which) -> {
                // The typed text is sent as is, including an empty string.
                notifyNativeInputFinished(type, prefilledValue, input.getText().toString());
            });

            builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());

            android.app.AlertDialog dialog = builder.create();
            
            // Clavier visible et fenêtre décalée pour garder les boutons accessibles
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
                                                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            
            dialog.show();
            
            // Focus and the soft keyboard are requested 100 ms after the dialog is shown.
            input.postDelayed(() -> {
                input.requestFocus();
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        });
    }

    // Méthode JNI pour renvoyer le texte au C++
    private void sendTextToQt(String type, String context, String text) {
        // Forwards to the same native callback that the input dialog uses.
        notifyNativeInputFinished(type, context, text);
    }

    public static native void notifyNativeInputFinished(String type, String context, String text);

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Le tri interne/externe est fait dans dispatchKeyEvent
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    public static native void handleBtPttPressed();
    public static native void handleBtPttReleased();

    public static boolean isPttKey(int keyCode) {
        // TOUT sauf les touches système (Back, Home, etc.)
        return keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_HOME &&
                keyCode != KeyEvent.KEYCODE_POWER &&
                keyCode != KeyEvent.KEYCODE_APP_SWITCH &&
                keyCode != KeyEvent.KEYCODE_MENU;
    }

    public static void setFullscreen(boolean bEnable) {
        if (instance == null) return;
        instance.runOnUiThread(() -> {
            // On API 30+ only the status bar is hidden or shown, and a swipe reveals it
            // transiently; older versions toggle FLAG_FULLSCREEN instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                android.view.WindowInsetsController controller = instance.getWindow().getInsetsController();
                if (controller != null) {
                    if (bEnable) {
                        controller.hide(android.view.WindowInsets.Type.statusBars());
                        controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        controller.show(android.view.WindowInsets.Type.statusBars());
                    }
                }
            } else {
                if (bEnable) {
                    instance.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    instance.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
    }

    public static boolean getBtScoPreference() {
        return btScoUserPreference;
    }

    /**
     * LANCEUR FIABLE (BOOT)
     * Attend la stabilisation du système avant de réveiller les protocoles.
     */
    public static void initializeHardwareSafe() {
        // Retries every 500 ms until an activity exists, then runs once per isInitializing cycle.
        // After 1.5 s it cancels PTT, stops the engine, clears the communication device on API
        // 31+, starts the background service and forces a routing pass with the current mode and
        // preference. 500 ms later it re-anchors the session, clears isInitializing and notifies
        // Qt. An exception clears the flag at once.
        if (instance == null) {
            // Si l'instance n'est pas encore créée, on attend 500ms de plus
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(MainActivity::initializeHardwareSafe, 500);
            return;
        }
        if (instance.isInitializing) return;
        instance.isInitializing = true;

        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            instance.runOnUiThread(() -> {
                try {
                    Log.e("QSOLINK_CORE", "┌─── HARDWARE_SAFE_BOOT_START ───┐");
                    m_isPttActive = false; stopNativeAudio();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) audioManager.clearCommunicationDevice();
                    VoipBackgroundService.startService(instance);
                    // Passing the current values back through setModeAndRoute sets m_forceReset,
                    // so this pass always reapplies routing.
                    setModeAndRoute(m_audioSourceMode, btScoUserPreference);

                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        if (instance == null) return;
                        instance.forceMediaSessionPlaying();
                        instance.isInitializing = false;
                        notifyAudioDeviceChanged();
                        Log.e("QSOLINK_CORE", "└─── SYSTEM_READY: Mode " + m_audioSourceMode + " ───┘");
                    }, 500);
                } catch (Exception e) { Log.e("QSOLINK_CORE", "│ BOOT_ERROR: " + e.getMessage()); instance.isInitializing = false; }
            });
        }, 1500);
    }

    private AudioDeviceInfo getBluetoothCommunicationDevice() {
        // Returns the first SCO or A2DP entry from the communication device list on API 31+;
        // otherwise null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                // Premier périphérique Bluetooth SCO ou A2DP
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return device;
                }
            }
        }
        return null;
    }
    public static void saveSppAddress(String address) {
        if (instance == null) return;
        // Writes to the QSOLink_BT store, under the same key that connectSppByAddress uses.
        android.content.SharedPreferences prefs = instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        prefs.edit().putString("last_spp_address", address).apply();
        Log.i(TAG, "Storage: SPP Address saved -> " + address);
    }

    public static void saveBleAddress(String address) {
        if (instance == null) return;
        // Same store as the SPP address, but a separate key for the BLE address.
        android.content.SharedPreferences prefs = instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        prefs.edit().putString("last_ble_address", address).apply();
        Log.i(TAG, "Storage: BLE Address saved -> " + address);
    }

    public static void protectHidDuringVoip(boolean active) {
        // On activation it requests exclusive-transient voice-communication focus without delayed
        // grant, then re-anchors the session. On deactivation it abandons focus through
        // focusChangeListener. Nothing happens without an activity, AudioManager or MediaSession.
        if (instance == null || audioManager == null || instance.mediaSession == null) return;

        instance.runOnUiThread(() -> {
            if (active) {
                // PROTECTION : On prend le focus TRANSIENT_EXCLUSIVE pendant la VoIP.
                Log.w(TAG, "HID_GUARD: Engaging Exclusive Focus for VoIP");

                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                android.media.AudioFocusRequest req = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(instance.focusChangeListener)
                        .build();
                audioManager.requestAudioFocus(req);

                // On garde la MediaSession active en lecture
                instance.forceMediaSessionPlaying();
            } else {
                Log.d(TAG, "HID_GUARD: Releasing Exclusive Focus");
                audioManager.abandonAudioFocus(instance.focusChangeListener);
            }
        });
    }

    public static void boostBlePriority() {
        if (instance == null) return;
        // Delegates to BleBluetoothManager on the UI thread.
        instance.runOnUiThread(() -> {
            Log.i(TAG, "PTT_BOOST: Forcing High Priority on BLE Link");
            BleBluetoothManager.getInstance().boostBlePriority();
        });
    }

    public static void restartApp() {
        // Schedules the launch intent 500 ms ahead with an RTC alarm, which does not wake a
        // sleeping device, then exits fully. FLAG_CANCEL_CURRENT replaces any restart still
        // pending.
        if (instance == null) return;
        Log.w(TAG, "SYSTEM: Restarting application...");

        android.content.Context ctx = instance.getApplicationContext();
        android.content.Intent i = ctx.getPackageManager()
                .getLaunchIntentForPackage(ctx.getPackageName());

        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

        android.app.AlarmManager alm = (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(ctx, 0, i,
                android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        alm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 500, pi);

        fullExit();
    }

    public static void fullExit() {
        // Stops the engine and the service, finishes every activity in the task, and kills the
        // process 200 ms later. The engine stop is posted to the UI thread, so it runs within that
        // 200 ms window before the kill.
        if (instance == null) return;
        Log.e(TAG, "SYSTEM: Full Exit requested. Killing all processes.");

        // On coupe tout proprement avant de fermer
        stopNativeAudio();
        try {
            instance.stopService(new android.content.Intent(instance, QsoLinkService.class));
        } catch (Exception e) {}

        instance.finishAffinity();
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 200);
    }
    /**
     * Copie un fichier depuis une URI (content://) vers le stockage interne.
     * Retourne le chemin du fichier local (ex: MFJ-1278_avatar.jpg)
     */
    public static String copyUriToInternal(String uriString, String rigName) {
        if (instance == null || uriString == null || uriString.isEmpty()) return "";

        // Si c'est déjà un fichier local, on retourne simplement son chemin
        if (uriString.startsWith("file://") || uriString.startsWith("/")) {
            return uriString.replace("file://", "");
        }

        try {
            Uri sourceUri = Uri.parse(uriString);
            android.content.ContentResolver resolver = instance.getContentResolver();

            // Le fichier local est nommé d'après le NOM DU RIG
            String localName = rigName.toUpperCase() + "_avatar.jpg";
            File destFile = new File(instance.getFilesDir(), localName);

            java.io.InputStream in = resolver.openInputStream(sourceUri);
            if (in == null) return "";

            // Try-with-resources on the already-open stream closes it together with the output
            // file; the copy uses an 8 KB buffer.
            try (in; java.io.FileOutputStream out = new java.io.FileOutputStream(destFile)) {
                byte[] buffer = new byte[8 * 1024]; // Buffer 8KB
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

            Log.i("QSOLINK_CORE", "URI_CONVERT | Success: " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("QSOLINK_CORE", "URI_CONVERT | Error: " + e.getMessage());
            return "";
        }
    }

    public static void startSystemLogCapture(String filePath) {
        // On the UI thread it stops any previous capture, clears the logcat buffer and waits for
        // that to finish. It then starts logcat writing timestamped entries at debug level and
        // above to filePath. The process handle is kept so stopSystemLogCapture can end it; errors
        // are only logged.
        if (instance == null) return;
        
        instance.runOnUiThread(() -> {
            try {
                // 1. On nettoie ce qu'il y a avant
                stopSystemLogCapture();
                
                // 2. On vide le buffer logcat pour repartir d'une capture fraîche
                Runtime.getRuntime().exec("logcat -c").waitFor();
                
                // 3. On démarre la capture à partir du niveau DEBUG (*:D)
                String cmd = "logcat -v time -f " + filePath + " *:D";
                instance.logcatProcess = Runtime.getRuntime().exec(cmd);
                
                Log.w(TAG, "BLACKBOX: System Logcat capture started -> " + filePath);
            } catch (Exception e) {
                Log.e(TAG, "BLACKBOX: Failed to start logcat: " + e.getMessage());
            }
        });
    }

    public static void stopSystemLogCapture() {
        // Destroys the running capture process and drops the handle; does nothing when no capture
        // is running.
        if (instance != null && instance.logcatProcess != null) {
            instance.logcatProcess.destroy();
            instance.logcatProcess = null;
            Log.w(TAG, "BLACKBOX: System Logcat capture stopped.");
        }
    }

    private void startEarlyLogging() {
        // Preparing the log file in public storage
        try {
            String fileName = getQSOLinkDownloadPath() + "/blackbox_boot.log";
            
            // Clean system buffer for a fresh capture
            Runtime.getRuntime().exec("logcat -c").waitFor();
            
            // Start the flight recorder (DEBUG level and above)
            String cmd = "logcat -v time -f " + fileName + " *:D";
            logcatProcess = Runtime.getRuntime().exec(cmd);
            
            Log.w(TAG, "BLACKBOX: Initialized at " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "BLACKBOX: Startup error: " + e.getMessage());
        }
    }
}
