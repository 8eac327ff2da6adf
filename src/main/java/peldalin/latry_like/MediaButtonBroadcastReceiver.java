/*
 * Treats the headset-hook and play/pause media-button broadcasts as a push-to-talk key and
 * forwards each press and release to native code. A native setting is checked on every event
 * before anything is forwarded.
 */
package peldalin.latry_like;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonBroadcastReceiver extends BroadcastReceiver {

    public static native boolean isBtPttEnabled();
    public static native void handleBtPttPressed();
    public static native void handleBtPttReleased();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                // Checked for each event, so a change to the native setting takes effect at once;
                // while disabled, the event returns without being aborted.
                if (!isBtPttEnabled()) {
                    Log.d("QSOLinkBT", "BT PTT is disabled in settings, ignoring event.");
                    return;
                }

                int keyCode = event.getKeyCode();
                int action = event.getAction();

                // ヘッドセットボタン / 再生・一時停止ボタンをPTTとして扱う
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // Other actions, such as ACTION_MULTIPLE, call neither handler but still reach
                    // the abort below.
                    if (action == KeyEvent.ACTION_DOWN) {
                        Log.d("QSOLinkBT", "PTT Button DOWN received -> Calling C++");
                        handleBtPttPressed();
                    } else if (action == KeyEvent.ACTION_UP) {
                        Log.d("QSOLinkBT", "PTT Button UP received -> Calling C++");
                        handleBtPttReleased();
                    }
                    // For an ordered broadcast, this stops lower-priority receivers from also
                    // acting on the PTT key; other key codes are not aborted.
                    abortBroadcast();
                }
            }
        }
    }
}
