/*
 * Gives the widget's network list a SlotMachineFactory built on the application context for each
 * adapter request.
 */
package peldalin.latry_like;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class QsoLinkWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SlotMachineFactory(getApplicationContext());
    }
}
