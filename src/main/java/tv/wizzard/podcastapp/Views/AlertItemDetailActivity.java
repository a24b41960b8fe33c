/*
 * Shows one alert inside the item detail activity. It picks an item detail fragment when the alert
 * links an item, otherwise a WebViewFragment for the alert's non-empty URL, and null if neither
 * applies. Unlike AlertDetailFragmentFactory, it leaves the item fragment's arguments unchanged.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertItemDetailActivity extends ItemDetailActivity {

    @Override
    protected Fragment createFragment()
    {
        Fragment f = null;

        // The alert id comes from a serializable Long extra; without that extra, id 0 is looked
        // up.
        long alertid = getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id") ? (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id") : 0;
        Alert alert = AlertsManager.get().getAlert(alertid);
        long itemid = alert.getItemId();

        if (itemid != -1)
            f = ItemDetailFragment.newInstance(itemid);
        else {
            if (!Utils.empty(alert.getUrl()))
                f = WebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        }

        return f;
    }

}
