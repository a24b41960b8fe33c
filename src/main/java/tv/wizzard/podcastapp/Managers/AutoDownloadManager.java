package tv.wizzard.podcastapp.Managers;

import android.util.Log;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Applies the auto-download setting to a show after an update. Items it downloads are flagged
 * auto-download, so DownloadsManager keeps them to Wi-Fi when the Wi-Fi only setting is on, and a
 * manual toggle (which clears the flag) takes the item out of its hands.
 */
public class AutoDownloadManager {
    private static final String TAG = "AutoDownloadManager";

    /**
     * With a keep count of 3, 5 or 7 the newest new episodes up to that count are downloaded and
     * older auto-downloaded episodes beyond the count are deleted. Keep all (-1) downloads every
     * new episode and deletes nothing; keep until played (-2) downloads every new unplayed
     * episode and deletes auto downloads once played. Off (0) does nothing. Episodes count as new
     * when still flagged new and released after cutoffDate or already flagged auto-download. In a
     * multi-show app (empty app_dest_id) only shows in My Shows are handled.
     */
    public void manageAutoDownloadsForShow(Show show, Date cutoffDate) {
        if (show == null)
            return;
        int keepCount = SettingsFragment.getAutoDownloadCount();
        if (keepCount == 0)
            return;
        String appDestId = LibsynApp.getContext().getResources().getString(R.string.app_dest_id);
        if (Utils.empty(appDestId) && show.getInstallPosition() < 0)
            return;

        long destId = show.getDestId();

        // Download the newest new episodes, newest first.
        ItemDatabase.ItemCursor newCursor = PodcastAppDatabaseHelper.get().queryShowNewOrAutoDownloadItems(cutoffDate, destId);
        newCursor.moveToPosition(-1);
        int kept = 0;
        while ((keepCount < 0 || kept < keepCount) && newCursor.moveToNext()) {
            Item item = newCursor.getItem();
            if (item.locked())
                continue;
            if (keepCount == -2 && item.isPlayed())
                continue;
            kept++;
            if (Utils.empty(item.getDownloaded()) && !DownloadsManager.get().isDownloading(item.getItemId())) {
                Log.i(TAG, "Auto downloading item " + item.getItemId());
                item.setAutoDownload(true);
                ItemManager.get().updateItem(item);
                DownloadsManager.get().startDownloads(item);
            }
        }
        newCursor.close();

        if (keepCount == -1)
            return;

        // Delete auto downloads beyond the keep count, or played ones when keeping until played.
        ItemDatabase.ItemCursor downloadedCursor = PodcastAppDatabaseHelper.get().queryAutoDownloadedItems(destId);
        downloadedCursor.moveToPosition(-1);
        int downloaded = 0;
        while (downloadedCursor.moveToNext()) {
            Item item = downloadedCursor.getItem();
            // An empty path means the file is already gone.
            if (Utils.empty(item.getDownloaded()))
                continue;
            boolean remove;
            if (keepCount == -2) {
                remove = item.isPlayed();
            } else {
                downloaded++;
                remove = downloaded > keepCount;
            }
            if (remove) {
                Log.i(TAG, "Removing auto download of item " + item.getItemId());
                DownloadsManager.get().deleteDownloads(item);
                // deleteDownloads saved the cleared path, so the stored item is read again.
                Item removed = ItemManager.get().getItem(item.getItemId());
                if (removed != null) {
                    removed.setAutoDownload(false);
                    ItemManager.get().updateItem(removed);
                }
            }
        }
        downloadedCursor.close();
    }
}
