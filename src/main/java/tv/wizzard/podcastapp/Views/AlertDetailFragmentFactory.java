/*
 * Chooses the detail screen for an alert. It returns an item detail fragment when the alert links
 * an item, otherwise an aspect-kept web view of the alert's URL, and null when the alert has
 * neither.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertDetailFragmentFactory {

    static public Fragment newInstance(long alertId) {
        Fragment f = null;

        Alert alert = AlertsManager.get().getAlert(alertId);
        long itemid = alert.getItemId();

        // An item id of -1 means the alert links no item, so the URL branch is tried.
        if (itemid != -1) {
            f = ItemDetailFragment.newInstance(itemid);
            // Reuses the argument bundle the item fragment already built, so only the list
            // descriptor entry changes.
            Bundle b = f.getArguments();
            // Clear out the list descriptor for Alert
            b.putParcelable("tv.wizzard.podcastapp.list_descriptor", null);
            f.setArguments(b);
        }
        else {
            if (!Utils.empty(alert.getUrl()))
                f = AspectWebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        }

        return f;
    }
}
