/*
 * Maps feeds and episodes that are not in the catalog to local negative ids, and drives the flow
 * for viewing a custom RSS feed. retrieveDestinationId and retrieveItemId look up an existing
 * external show or item in the database, or store a new one under the next lower negative id.
 * promptAddCustomRssShow asks for a URL, resolves its id, records it in the shared static
 * mLaunchDestId and asks BackendService to read the feed. checkLaunchCustomRssShow is called
 * afterwards with a destination id. When that id matches the recorded one, it opens the show, or
 * it reports an invalid feed.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.ExternalItem;
import tv.wizzard.podcastapp.DB.ExternalItemDatabase;
import tv.wizzard.podcastapp.DB.ExternalShow;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class ExternalShowManager {
    /**
     * Destination id of the custom feed the user last asked to view; 0 means no launch is pending,
     * because real external ids are below -1.
     */
    private static long mLaunchDestId = 0;

    public static long retrieveDestinationId(String feedUrl) {
        long destId = PodcastAppDatabaseHelper.get().queryExternalShow(feedUrl);
        // External show ids are always below -1, so a result in that range means the feed URL is
        // already stored.
        if (destId < -1)
            return destId;

        // Not There Yet, create a new Entry
        destId = PodcastAppDatabaseHelper.get().queryExternalLastDestId() - 1;
        ExternalShow show = new ExternalShow(destId);
        show.setFeedUrl(feedUrl);
        PodcastAppDatabaseHelper.get().updateExternalShow(show);
        return destId;
    }

    /**
     * Matches on the first non-empty field of guid, title or description, in that order; all three
     * arguments must be non-null because length() is called on each one it reaches.
     */
    public static long retrieveItemId(String guid, String title, String description) {
        ExternalItem item = null;
        ExternalItemDatabase.ExternalItemCursor externalItemCursor = null;
        if (guid.length() > 0) {
            externalItemCursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("guid", guid);
        } else if (title.length() > 0) {
            externalItemCursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("title", title);
        } else if (description.length() > 0) {
            externalItemCursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("description", description);
        }

        // The cursor stays null when all three fields are empty, so that case always creates a new
        // item.
        if (externalItemCursor != null) {
            externalItemCursor.moveToFirst();
            if (!externalItemCursor.isAfterLast())
                item = externalItemCursor.getExternalItem();
            externalItemCursor.close();
        }
        if (item != null) {
            return item.getItemId();
        }
            // Not There Yet, create a new Entry
        long itemId = PodcastAppDatabaseHelper.get().queryExternalLastItemId() - 1;
        item = new ExternalItem(itemId);
        item.setGuid(guid);
        item.setTitle(title);
        item.setItemDescription(description);
        PodcastAppDatabaseHelper.get().updateExternalItem(item);
        return itemId;
    }

    public static void promptAddCustomRssShow(final Fragment fragment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());

        alert.setTitle("Custom Podcast");
        alert.setMessage("View custom podcast by RSS URL");

        // Set an EditText view to get user input 
        final EditText input = new EditText(fragment.getActivity());
        input.setHint("RSS URL");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Pre-fills the scheme so the user only has to type the rest of the address.
        input.append("https://");
        alert.setView(input);

        alert.setPositiveButton("View", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                WorkingDialogFragment.startCancellableWorkingFragment(fragment, "ReadFeed");
                long destId = ExternalShowManager.retrieveDestinationId(input.getText().toString());
                if (destId < -1) {
                    // Remembered so that checkLaunchCustomRssShow opens only the feed requested
                    // here, and not every show the service refreshes.
                    mLaunchDestId = destId;
                    Intent intent = new Intent(fragment.getActivity(), BackendService.class);
                    intent.putExtra("tv.wizzard.podcastapp.destId", destId);
                    fragment.getActivity().startService(intent);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public static void checkLaunchCustomRssShow(final Fragment fragment, long destId) {
        // Ignores ids that are not external and any id other than the pending one.
        if (destId < -1 && destId == mLaunchDestId) {
            // When stopping the "ReadFeed" working dialog reports false, nothing is opened or
            // shown.
            if (!WorkingDialogFragment.stopWorkingFragment(fragment, "ReadFeed")) {
                return;
            }
            Show s = ShowManager.get().getShow(destId);
            // A show with no items is treated as a bad feed.
            if (s != null && s.getItemCount() > 0) {
                // The pending id is cleared only on success, so after the error dialog a later
                // call with the same id is still handled.
                mLaunchDestId = 0;
                Intent intent = new Intent(fragment.getActivity(), CatalogShowDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("tv.wizzard.podcastapp.show_destid", destId);
                intent.putExtras(bundle);
                fragment.getActivity().startActivity(intent);
            } else {
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle("Error")
                        .setMessage("RSS Feed does not seem to be valid.  Please check the URL and try again")
                        .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        }
    }
}
