/*
 * Places a QsoLinkWidget through Robolectric's widget manager shadow and checks what it shows:
 * callsign and talk-group text, the status light colour, the PTT icon, which PTT taps reach the
 * core, and the network list built by QsoLinkWidgetService. placeWidget() must run first, since it
 * sets the widgets and widgetId fields that every reading helper uses. Each helper fetches the
 * current view again, so a read after an update sees that update.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import peldalin.latry_like.core.NativeCore;

public class WidgetTest extends AppTestBase {
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    private View placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgetId = widgets.createWidget(QsoLinkWidget.class, R.layout.qsolink_widget);
        return widgets.getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private int led() {
        ImageView led = widgets.getViewFor(widgetId).findViewById(R.id.widget_status_led);
        // Reads the colour of the PorterDuff filter on the status image; any other filter type
        // throws ClassCastException.
        return ((PorterDuffColorFilter) led.getColorFilter()).getColor();
    }

    private int pttIcon() {
        ImageView ptt = widgets.getViewFor(widgetId).findViewById(R.id.widget_ptt_button);
        // Gives the resource id the drawable was built from, so icons compare against
        // android.R.drawable ids.
        return shadowOf(ptt.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsLinkState() throws Exception {
        placeWidget();
        assertEquals("READY", text(R.id.widget_callsign));
        assertEquals("NO LINK", text(R.id.widget_tg));
        // Before the app starts, the widget shows its defaults: READY, NO LINK and a green light.
        assertEquals(Color.GREEN, led());

        startApp();
        MainActivity.updateWidgetData("F4ABC", "TG 208", true, false);
        assertEquals("F4ABC", text(R.id.widget_callsign));
        assertEquals("TG 208", text(R.id.widget_tg));
        assertEquals(Color.RED, led());
        assertEquals(android.R.drawable.ic_btn_speak_now, pttIcon());
    }

    @Test
    public void ledAndIconRules() throws Exception {
        placeWidget();
        QsoLinkWidget.forceUpdate(context, "F4ABC", "TG 208", false, true);
        // Arguments are callsign, talk group, transmitting, blocked: blocked alone gives orange
        // (255, 165, 0) and the lock icon.
        assertEquals(Color.rgb(255, 165, 0), led());
        assertEquals(android.R.drawable.ic_lock_lock, pttIcon());

        QsoLinkWidget.forceUpdate(context, "F4ABC", "TG 208", true, true);
        assertEquals("TX wins over blocked", Color.RED, led());
        assertEquals(android.R.drawable.ic_btn_speak_now, pttIcon());

        // The OFFLINE and DISCONNECTED callsigns give dark grey whatever the two flags are, since
        // the two calls here set them oppositely.
        QsoLinkWidget.forceUpdate(context, "OFFLINE", "", true, false);
        assertEquals(Color.DKGRAY, led());
        QsoLinkWidget.forceUpdate(context, "DISCONNECTED", "", false, true);
        assertEquals(Color.DKGRAY, led());
    }

    private void tapPtt() {
        widgets.getViewFor(widgetId).findViewById(R.id.widget_ptt_button).performClick();
        idle();
    }

    @Test
    public void pttTapReachesCoreUnlessBlocked() throws Exception {
        placeWidget();
        tapPtt();
        assertEquals(1, NativeCore.count("MainActivity.notifyWidgetPttTriggered()"));

        // Blocked but idle, the tap is dropped; once transmitting as well, it is forwarded again,
        // so the count goes from 1 to 2.
        QsoLinkWidget.forceUpdate(context, "F4ABC", "TG 208", false, true);
        tapPtt();
        assertEquals("blocked and idle: ignored", 1, NativeCore.count("MainActivity.notifyWidgetPttTriggered()"));

        QsoLinkWidget.forceUpdate(context, "F4ABC", "TG 208", true, true);
        tapPtt();
        assertEquals("transmitting: forwarded to end TX", 2, NativeCore.count("MainActivity.notifyWidgetPttTriggered()"));
    }

    /**
     * Runs onCreate, then onDataSetChanged, as a host does, then inflates each row to read its
     * text; the RemoteViews go into views so a row can be inflated again.
     */
    private List<String> rows(RemoteViewsService.RemoteViewsFactory factory, List<RemoteViews> views) {
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews rv = factory.getViewAt(i);
            views.add(rv);
            names.add(((TextView) rv.apply(context, new FrameLayout(context))).getText().toString());
        }
        return names;
    }

    @Test
    public void networkListShowsCoreNetworksAndSelectsRow() throws Exception {
        placeWidget();
        QsoLinkWidgetService service = Robolectric.buildService(QsoLinkWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        List<RemoteViews> views = new ArrayList<>();
        // With the core giving no names, the list falls back to SELECT NET and three LINK rows.
        assertEquals(List.of("SELECT NET", "LINK 1", "LINK 2", "LINK 3"), rows(factory, views));

        NativeCore.networkNames = new String[]{"FRN France", "DMR 208"};
        views.clear();
        assertEquals(List.of("FRN France", "DMR 208"), rows(factory, views));

        views.get(1).addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host's list adapter does
        View row = views.get(1).apply(context, new FrameLayout(context));
        // Android keeps a collection row's fill-in under this internal tag; its mFillIntent field
        // is the intent whose extras the row adds to a click.
        Intent fillIn = ReflectionHelpers.getField(row.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
        Intent select = new Intent(QsoLinkWidget.ACTION_SELECT_NET);
        // Merging the row's extras into the select broadcast, as the host does on a row tap, gives
        // index 1 for the second row, DMR 208.
        select.fillIn(fillIn, 0);
        new QsoLinkWidget().onReceive(context, select);
        assertTrue(recorded("MainActivity.onWidgetNetworkChange(1)"));

        factory.onDestroy();
        assertEquals(0, factory.getCount());
        assertFalse(recorded("MainActivity.onWidgetNetworkChange(-1)"));
    }
}
