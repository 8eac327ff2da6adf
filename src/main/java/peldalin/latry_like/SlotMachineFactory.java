/*
 * Supplies the rows of the widget's network list from MainActivity.getNetworkNames, reloaded in
 * onDataSetChanged. Each row's tap carries its position so the widget can report which network was
 * chosen.
 */
package peldalin.latry_like;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

class SlotMachineFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private List<String> networks = new ArrayList<>();

    public SlotMachineFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        try {
            List<String> realNetworks = MainActivity.getNetworkNames();
            if (realNetworks != null && !realNetworks.isEmpty()) {
                // The names are copied, so later changes to the source list don't alter the rows
                // being drawn.
                this.networks = new ArrayList<>(realNetworks);
            } else {
                // A null, empty or failing lookup falls back to three fixed labels, so the list
                // always has rows.
                fillFallback();
            }
        } catch (Exception e) {
            fillFallback();
        }
    }

    private void fillFallback() {
        this.networks.clear();
        this.networks.add("OFFLINE");
        this.networks.add("LINK 1");
        this.networks.add("LINK 2");
    }

    @Override
    public void onDestroy() {
        networks.clear();
    }

    @Override
    public int getCount() {
        return networks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // An out-of-range position yields no view.
        if (position < 0 || position >= networks.size()) return null;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        rv.setTextViewText(R.id.item_text, networks.get(position));
        Intent fillInIntent = new Intent();
        // This is merged into QsoLinkWidget's template broadcast, and the position becomes the
        // index passed to MainActivity.handleWidgetNetworkChange.
        fillInIntent.putExtra("net_index", position);
        rv.setOnClickFillInIntent(R.id.item_text, fillInIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null keeps the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions, and hasStableIds declares them stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
