/*
 * Draws the home-screen widget: a callsign, a talk-group line, a status LED and a PTT button above
 * a network list. Taps on it go back to MainActivity. updateAppWidget builds the whole view for
 * one widget id, writes the current TX and blocked state into the PTT broadcast, and binds the
 * list to QsoLinkWidgetService. Taps come back as broadcasts to onReceive, which calls static
 * MainActivity handlers. forceUpdate redraws every placed widget, and each redraw also makes its
 * list reload its data.
 */
package peldalin.latry_like;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

public class QsoLinkWidget extends AppWidgetProvider {
    private static final String TAG = "QSOLinkWidget";
    public static final String ACTION_WIDGET_PTT = "peldalin.latry_like.ACTION_WIDGET_PTT";
    public static final String ACTION_SELECT_NET = "peldalin.latry_like.ACTION_SELECT_NET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // This is the placeholder state until forceUpdate supplies real values: not
            // transmitting and not blocked, so the LED shows green.
            updateAppWidget(context, appWidgetManager, appWidgetId, "READY", "NO LINK", false, false);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, String callsign, String tgText,
                                boolean isTx, boolean isBlocked) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qsolink_widget);
        views.setTextViewText(R.id.widget_callsign, callsign);
        views.setTextViewText(R.id.widget_tg, tgText);

        int ledColor;
        // An offline label overrides both flags, and otherwise TX wins over blocked. Example:
        // "READY" with isTx=false and isBlocked=true gives orange; the same with isTx=true gives
        // red.
        if (callsign.equals("OFFLINE") || callsign.equals("DISCONNECTED")) {
            ledColor = Color.DKGRAY;
        } else {
            if (isTx) ledColor = Color.RED;
            else if (isBlocked) ledColor = Color.rgb(255, 165, 0);
            else ledColor = Color.GREEN;
        }
        // RemoteViews calls setColorFilter by name on the LED image view.
        views.setInt(R.id.widget_status_led, "setColorFilter", ledColor);

        // The lock icon appears under exactly the condition that makes onReceive ignore the tap.
        if (isBlocked && !isTx) {
            views.setImageViewResource(R.id.widget_ptt_button, android.R.drawable.ic_lock_lock);
        } else {
            views.setImageViewResource(R.id.widget_ptt_button, android.R.drawable.ic_btn_speak_now);
        }

        // PTT Click Intent
        Intent pttIntent = new Intent(context, QsoLinkWidget.class);
        pttIntent.setAction(ACTION_WIDGET_PTT);
        // The state is fixed into the broadcast when the view is built, so onReceive acts on the
        // state last drawn, not on the current one.
        pttIntent.putExtra("isBlocked", isBlocked);
        pttIntent.putExtra("isTx", isTx);

        // Using the widget id as the request code keeps one PendingIntent per widget; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite another widget's extras.
        PendingIntent pttPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, pttIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.widget_ptt_button, pttPendingIntent);

        // Network list adapter
        Intent serviceIntent = new Intent(context, QsoLinkWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras. This data URI makes the intents for different widget ids
        // unequal, so each widget gets its own list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.widget_network_list, serviceIntent);

        Intent selectIntent = new Intent(context, QsoLinkWidget.class);
        selectIntent.setAction(ACTION_SELECT_NET);

        // The template must be mutable so that each row's fill-in intent can add net_index to it.
        PendingIntent selectPendingIntent = PendingIntent.getBroadcast(context, 0, selectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_network_list, selectPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // This triggers onDataSetChanged in the list factory, so the network list is read again on
        // every redraw.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_network_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, such as update requests, to
        // onUpdate.
        super.onReceive(context, intent);

        if (ACTION_WIDGET_PTT.equals(intent.getAction())) {
            boolean isBlocked = intent.getBooleanExtra("isBlocked", false);
            boolean isTx = intent.getBooleanExtra("isTx", false);

            // The tap is forwarded while transmitting even if blocked, and otherwise only when not
            // blocked.
            if (isTx || !isBlocked) {
                Log.i(TAG, "Widget PTT Clicked - Sending to MainActivity");
                MainActivity.handleWidgetPtt();
            } else {
                Log.w(TAG, "Widget Click Ignored: System Blocked");
            }
        }

        if (ACTION_SELECT_NET.equals(intent.getAction())) {
            // A missing index defaults to -1, and such a broadcast is ignored.
            int index = intent.getIntExtra("net_index", -1);
            if (index != -1) {
                Log.i(TAG, "Widget: Switching to Network Index " + index);
                MainActivity.handleWidgetNetworkChange(index);
            }
        }
    }

    public static void forceUpdate(Context context, String callsign, String tgText, boolean isTx, boolean isBlocked) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, QsoLinkWidget.class);
        // If no widget is placed, the array is empty and nothing is drawn.
        int[] ids = mgr.getAppWidgetIds(cn);

        for (int id : ids) {
            updateAppWidget(context, mgr, id, callsign, tgText, isTx, isBlocked);
        }
    }
}
