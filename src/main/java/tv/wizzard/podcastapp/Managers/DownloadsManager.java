/*
 * Runs episode downloads through the Android system download service and keeps a Downloads row for
 * each request, keyed by the system's download id. toggleDownloads is the UI entry point: it
 * deletes finished files, cancels running downloads or starts new ones, and may install the show
 * first. startDownloads asks for up to three files per item (primary, bonus and wallpaper). Each
 * request resolves redirects on a background thread before it is queued and recorded. While any
 * progress listener is registered, a periodic poll reads each recorded download every 500 ms,
 * reports primary progress and posts failures. downloadCompleted clears the row and marks the item
 * as downloaded.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.DB.Downloads;
import tv.wizzard.podcastapp.DB.DownloadsDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

public class DownloadsManager {
    /**
     * Lazily created by get(). Every internal call also goes through get(), so all state lives in
     * this single instance.
     */
    private static DownloadsManager sDownloadsManager;
    private List<ProgressListener> registeredListeners;
    private static final String TAG = "DownloadsManager";
    /**
     * Non-null only while at least one listener is registered. It is created on the first
     * registration and dropped after the last one is removed.
     */
    private PeriodicHandler mPeriodicHandler;

    /**
     * These type codes are stored in each Downloads row, so lookups can tell apart the three files
     * of one item.
     */
    private static final int PRIMARY_CONTENT = 1; // item url
    private static final int BONUS_CONTENT = 2; // item bonus
    private static final int BONUS_WALLPAPER = 3; // item wallpaper

    /**
     * Return codes of startDownloads. ERROR_BAD_URL is returned only when all three of the item's
     * URLs are empty.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_SDCARD = -1;
    public static final int ERROR_BAD_URL = -2;

    /**
     * Turns auto-download off and saves the item before choosing a path. A downloaded item gets a
     * delete confirmation. An item with a running download has it cancelled. Any other item starts
     * downloading.
     */
    public void toggleDownloads(final Context context, final boolean isDownloaded, final Item item, final DownloadToggleCallback downloadToggleCallback) {
        item.setAutoDownload(false);
        ItemManager.get().updateItem(item);
        if (isDownloaded) {
            new AlertDialog.Builder(context)
                    .setTitle("Delete")
                    .setMessage("Are you sure you want to delete downloaded episode \"" + item.getTitle() + "\"?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            get().deleteDownloads(item);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            if (null != downloadToggleCallback) {
                downloadToggleCallback.downloadToggled(true);
            }
        } else {
            // cancelDownloads returns true only if at least one of the three requests existed. In
            // that case it has already removed the files and the rows, so the dialog here is just
            // a notice.
            if (get().cancelDownloads(item)) {
                new AlertDialog.Builder(context)
                        .setTitle("Download Cancelled")
                        .setMessage("Download Cancelled for \"" + item.getTitle() + "\"")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                if (null != downloadToggleCallback) {
                    downloadToggleCallback.downloadToggled(true);
                }
            } else {
                String destId = LibsynApp.getContext().getResources().getString(R.string.app_dest_id);
                // When the app_dest_id resource is empty, the episode's show must be installed
                // (install position 0 or more) before downloading. Otherwise the user is asked
                // first, and answering YES installs the show and then downloads.
                if (Utils.empty(destId)) {
                    final Show show = ShowManager.get().getShow(item.getDestId());
                    if (show.getInstallPosition() >= 0) {
                        doDownloadItem(context, item, downloadToggleCallback);
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("Add to My Shows")
                                .setMessage("Downloading this episode will add \"" + show.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        show.installShow(context);
                                        doDownloadItem(context, item, downloadToggleCallback);
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                } else {
                    doDownloadItem(context, item, downloadToggleCallback);
                }
            }
        }
    }

    /**
     * Maps the result of startDownloads to a dialog and to the callback's value. ERROR_NONE only
     * means the requests were handed to background threads. Network failures after that are
     * reported through SYSTEM_MESSAGE broadcasts, not through this callback.
     */
    private void doDownloadItem(Context context, Item item, DownloadToggleCallback downloadToggleCallback) {
        int downloadsResult = get().startDownloads(item);
        if (DownloadsManager.ERROR_NO_SDCARD == downloadsResult) {
            new AlertDialog.Builder(context)
                    .setTitle("No External Storage")
                    .setMessage("Unable to download.  No external Storage on device")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            if (null != downloadToggleCallback) {
                downloadToggleCallback.downloadToggled(false);
            }
        } else if (DownloadsManager.ERROR_BAD_URL == downloadsResult) {
            new AlertDialog.Builder(context)
                    .setTitle("Unable to Download")
                    .setMessage("Unable to download at this time, Please try again later.")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            if (null != downloadToggleCallback) {
                downloadToggleCallback.downloadToggled(false);
            }
        } else if (null != downloadToggleCallback) {
            downloadToggleCallback.downloadToggled(true);
        }
    }

    public interface DownloadToggleCallback {
        public void downloadToggled(boolean success);
    }

    private DownloadsManager() {
        registeredListeners = new ArrayList<>();
    }

    /**
     * A listener already in the list is ignored. The periodic handler is created only when the
     * list is empty, so just one poll loop runs at a time.
     */
    public void registerProgressListener(ProgressListener pl) {
        if (registeredListeners.contains(pl))
            return;
        if (registeredListeners.size() == 0) {
            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    updateProgress();
                }
            });
            mPeriodicHandler.startUpdates(500);
        }

        registeredListeners.add(pl);
    }

    /**
     * The poll stops only when the last listener leaves. Removing a listener that is not in the
     * list still checks for an empty list.
     */
    public void unregisterProgressListener(ProgressListener pl) {
        registeredListeners.remove(pl);
        if (registeredListeners.size() == 0) {
            if (mPeriodicHandler != null) {
                mPeriodicHandler.stopUpdates();
                mPeriodicHandler = null;
            }
        }
    }

    static public DownloadsManager get() {
        if (null == sDownloadsManager) {
            sDownloadsManager = new DownloadsManager();
        }
        return sDownloadsManager;
    }

    public interface ProgressListener {
        public void onProgressReceived(long itemId, long downloaded, long total);
    }

    /**
     * Goes through every recorded download, asking the system service for its status one id at a
     * time. A failed row is passed to postDownloadError, which removes it, but its byte counts are
     * still reported in this same pass. Only primary downloads reach listeners. Any exception ends
     * the pass without a report, and the next tick starts again from the first row.
     */
    private void updateProgress() {
        try {
            DownloadsDatabase.DownloadsCursor downloadsCursor = PodcastAppDatabaseHelper.get().queryAllDownloads();
            // Moving to -1 makes the first moveToNext land on row 0.
            downloadsCursor.moveToPosition(-1);
            while (downloadsCursor.moveToNext()) {
                Downloads downloads = downloadsCursor.getDownloads();
                Context context = LibsynApp.getContext();
                DownloadManager mgr = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloads.getDownloadsId());
                Cursor c = mgr.query(q);
                // A row unknown to the system download service is skipped, its cursor closed.
                if (!c.moveToFirst()) {
                    Log.e(TAG, "Empty row");
                    c.close();
                    continue;
                }
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                if (status == DownloadManager.STATUS_FAILED) {
                    String reasonStr = null;
                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                        reasonStr = new String("\nInsufficient space on SD Card");
                    }
                    postDownloadError(c, downloads.getDownloadsId(), reasonStr);
                }
                long so_far = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                for (ProgressListener pl : registeredListeners) {
                    if (downloads.getType() == PRIMARY_CONTENT) {
                        pl.onProgressReceived(downloads.getItemId(), so_far, size);
                    }
                }
                c.close();
            }
            downloadsCursor.close();

        } catch (Exception ex) {
        }
    }

    /**
     * The broadcast and the row removal happen only while listeners are registered. Otherwise the
     * method returns at once and the row stays in place.
     */
    private void postDownloadError(Cursor c, long id, String errorText) {
        if (registeredListeners.size() == 0) {
            return;
        }
        String message = "Error Downloading \"" + c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)) + "\"";
        if (errorText != null) {
            message += errorText;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", "Download Error");
        bundle.putString("message", message);
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        // Removing the Download.
        removeDownloads(id);
    }

    /**
     * Only primary content changes the item. Bonus and wallpaper completions leave the item
     * untouched. An empty destPath is the value used elsewhere to mark an item as not downloaded.
     */
    private void dbSetDownloaded(int downloadType, long itemId, String destPath) {
        if (downloadType == PRIMARY_CONTENT) {
            Item item = ItemManager.get().getItem(itemId);
            item.setDownloaded(destPath);
            ItemManager.get().updateItem(item);
            Bundle bundle = new Bundle();
            bundle.putLong("itemId", item.getItemId());
            LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
            libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
        }
    }

    /**
     * Takes a system download id. An id with no recorded row is ignored. The row is removed before
     * the status is checked, so later polls no longer see this download.
     */
    public void downloadCompleted(long id) {
        Downloads downloads = getDownloads(id);
        if (downloads == null) {
            return;
        }
        Log.i(TAG, "Downloads object is " + downloads.toString());
        removeDownloads(downloads.getDownloadsId());

        Context context = LibsynApp.getContext();
        DownloadManager mgr = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

        // Use a query to get details about the file
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = mgr.query(query);
        // If the system service has no row for this id, the item is marked with an empty path
        // rather than the destination.
        if (!cursor.moveToFirst()) {
            cursor.close();
            dbSetDownloaded(downloads.getType(), downloads.getItemId(), "");
            return;
        }
        long fileSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        // A file of fewer than 30000 bytes is treated as a failed download. For example, a
        // 12000-byte result posts an error and leaves the item unmarked, while 45000 bytes stores
        // the destination path.
        if (fileSize < 30000) {
            postDownloadError(cursor, id, null);
            cursor.close();
            return;
        }
        cursor.close();
        // Update the database to reflect the downloaded state
        dbSetDownloaded(downloads.getType(), downloads.getItemId(), downloads.getDestPath());
    }

    public void downloadNotificationClicked(long id) {
        Downloads downloads = getDownloads(id);
        if (downloads == null) {
            return;
        }

        // Rebuilds the screen stack leading to the item whose download notification was tapped.
        ListDescriptor launchInfo = new ListDescriptor(2);
        RestoreViewManager.get().buildBackStackFromList(launchInfo, downloads.getItemId()).startActivities();
    }

    /**
     * Checks storage and the URL on the caller's thread. A missing external directory broadcasts
     * an error, while an empty sourceUrl returns silently, so items without a bonus or wallpaper
     * just skip that request. Network and queue work then runs on an AsyncTask thread, and any
     * exception there becomes a "Download Error" broadcast.
     */
    public void startDownload(final String sourceUrl, final String destPath, final String title,
                               final String description, final long itemId, boolean isAutoDownload, int type) {
        // Record a row of the Downloads's object; this will have the information to write to the db
        // when the download is complete

        final LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        File file = Utils.getExternalDir(null, null, true);
        if ( file == null ) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Unable to download");
            bundle.putString("message", "SDCard not present");
            libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
            return;
        }
        if (Utils.empty(sourceUrl)){
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean redirect = false;
                    String tempSourceUrl = sourceUrl;
                    int recursionLevel = 0;
                    // Follow up to 10 redirects by hand, then download whatever URL was reached
                    do {
                        java.net.URL urlObject = new java.net.URL(tempSourceUrl);
                        HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
                        conn.setInstanceFollowRedirects(false);
                        final int responseCode = conn.getResponseCode();

                        // Only 301, 302 and 303 count as redirects. Any other code ends the loop
                        // with the current URL.
                        redirect = (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER);

                        if (redirect) {
                            recursionLevel++;
                            // On the eleventh redirect the loop stops before reading Location, so
                            // the download uses the URL that sent that redirect.
                            if (recursionLevel > 10) {
                                conn.disconnect();
                                break;
                            }
                            tempSourceUrl = conn.getHeaderField("Location");
                        }
                        conn.disconnect();
                    } while (redirect);
                    Uri downloadUri = Uri.parse(tempSourceUrl);
                    DownloadManager.Request req = new DownloadManager.Request(downloadUri);

                    req.setTitle(title);
                    req.setDescription(description);
                    // The Wi-Fi restriction applies only to automatic downloads, and only when the
                    // setting asks for it. Manual downloads may use any network.
                    if (isAutoDownload && SettingsFragment.AutoDownloadWifiOnly()) {
                        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    }

                    // Create the file directory location
                    String fullPath = Utils.getExternalDir(null, null, false).getAbsolutePath() + "/" + destPath;

                    req.setDestinationUri(Uri.fromFile(new File(fullPath)));
                    // Start the download
                    Context context = LibsynApp.getContext();
                    DownloadManager mgr = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
                    long downloadId = mgr.enqueue(req);
                    // The row is keyed by the id returned from enqueue, which is the id later
                    // passed to downloadCompleted and used in polling.
                    Downloads downloads = new Downloads(downloadId);
                    downloads.setSourceUrl(tempSourceUrl);
                    downloads.setItemId(itemId);
                    downloads.setDestPath(destPath);
                    downloads.setType(type);
                    updateDownloads(downloads);
                } catch (Exception ex) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Unable to download");
                    bundle.putString("message", "Download Error");
                    libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                }
            }
        });
    }

    /**
     * Files go under appId/itemId. For example, app "abc" and item 42 give "abc/42/" plus a name
     * taken from each URL. The primary request uses the item's download URI, not getUrl directly.
     */
    public int startDownloads(Item item) {

        // Get the show and write to the database
        Show show = ShowManager.get().getShow(item.getDestId());

        File file = Utils.getExternalDir(show.getAppId(), Long.toString(item.getItemId()), true);
        if (file == null) {
            return ERROR_NO_SDCARD;
        }
        if (Utils.empty(item.getUrl()) && Utils.empty(item.getBonus()) && Utils.empty(item.getWallpaper())) {
            return ERROR_BAD_URL;
        }

        // Created the file paths for the primary, bonus, and wallpaper
        String primaryFilePath = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getUrl(), Utils.URL_TYPE.MASTER);
        String bonusFilePath = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getBonus(), Utils.URL_TYPE.BONUS);
        String wallpaperFilePath = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getWallpaper(), Utils.URL_TYPE.WALLPAPER);

        // Now initiate the download of the primary content
        get().startDownload(item.getDownloadUri().toString(), primaryFilePath, item.getTitle(), item.getBody(),
                item.getItemId(), item.isAutoDownload(), PRIMARY_CONTENT);

        get().startDownload(item.getBonus(), bonusFilePath, "Bonus:" + item.getTitle(), "",
                item.getItemId(), item.isAutoDownload(), BONUS_CONTENT);

        get().startDownload(item.getWallpaper(), wallpaperFilePath, "Bonus Wallpaper:" + item.getTitle(), "",
                item.getItemId(), item.isAutoDownload(), BONUS_WALLPAPER);

        return ERROR_NONE;
    }

    /**
     * All three types are tried without stopping early, so every running request is removed from
     * the system service. If any was running, the local files and rows are then cleared by
     * deleteDownloads.
     */
    public boolean cancelDownloads(Item item) {
        boolean primaryCancelled = cancelDownload(item,PRIMARY_CONTENT);
        boolean bonusCancelled = cancelDownload(item,BONUS_CONTENT);
        boolean wallpaperCancelled = cancelDownload(item,BONUS_WALLPAPER);
        if (primaryCancelled || bonusCancelled || wallpaperCancelled) {
            deleteDownloads(item);
            return true;
        }
        return false;
    }

    /**
     * Walks the items selected by ListDescriptor(2, destId), removes their files and rows, and
     * saves each item with an empty download path.
     */
    public void deleteAllDownloads(long destId) {
        ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(new ListDescriptor(2, destId));
        itemCursor.moveToPosition(-1);
        while (itemCursor.moveToNext()) {
            Item item = itemCursor.getItem();
            deleteDownloads(item);
            item.setDownloaded("");
            ItemManager.get().updateItem(item);

        }
        itemCursor.close();
    }

    /**
     * Same walk as deleteAllDownloads, limited to items marked as played.
     */
    public void deleteAllPlayedDownloads(long destId) {
        ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(new ListDescriptor(2, destId));
        itemCursor.moveToPosition(-1);
        while (itemCursor.moveToNext()) {
            Item item = itemCursor.getItem();
            if (item.isPlayed()) {
                deleteDownloads(item);
                item.setDownloaded("");
                ItemManager.get().updateItem(item);
            }
        }
        itemCursor.close();
    }

    /**
     * Deletes the plain files in the item's folder and then the folder itself. Subfolders are not
     * entered, so a folder that still holds one will not be removed. The rows for all three types
     * are dropped, and the item is cleared with a DB_ITEM_UPDATED broadcast.
     */
    public boolean deleteDownloads(Item item) {
        // Delete the downloaded primary, bonus, and wallpaper files from the SDCard
        String path = ShowManager.get().getShow(item.getDestId()).getAppId() + "/" + item.getItemId();
        File file = Utils.getExternalDir(null, null, true);
        if (path != null && file != null) {
            File fDir = new File(file, path);
            if (fDir.exists()) {
                File[] children = fDir.listFiles();
                int k;
                for (k = 0; k < children.length; k++) {
                    File curr = children[k];
                    if (!curr.isDirectory()) {
                        curr.delete();
                    }
                }
                fDir.delete();
            }
        }
        Downloads downloads = getDownloads(item.getItemId(), PRIMARY_CONTENT);
        if (downloads != null) {
            removeDownloads(downloads.getDownloadsId());
        }
        downloads = getDownloads(item.getItemId(), BONUS_CONTENT);
        if (downloads != null) {
            removeDownloads(downloads.getDownloadsId());
        }
        downloads = getDownloads(item.getItemId(), BONUS_WALLPAPER);
        if (downloads != null) {
            removeDownloads(downloads.getDownloadsId());
        }
        dbSetDownloaded(PRIMARY_CONTENT, item.getItemId(), "");

        return false;
    }

    /**
     * Returns true when a row of this type exists for the item, after asking the system service to
     * remove that download.
     */
    private boolean cancelDownload(Item item, int downloadType) {
        Downloads downloads = getDownloads(item.getItemId(), downloadType);
        if (getDownloads(item.getItemId(), downloadType) != null) {
            Context context = LibsynApp.getContext();
            DownloadManager mgr = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            mgr.remove(downloads.getDownloadsId());
            return true;
        }
        return false;
    }

    /**
     * True only while a primary row exists. Rows are removed on completion, on a posted error and
     * on delete.
     */
    public boolean isDownloading(long itemId) {
        return (getDownloads(itemId, PRIMARY_CONTENT) != null);
    }

    /**
     * Returns -1 when the database call throws.
     */
    private long updateDownloads(Downloads downloads) {
        try {
            return PodcastAppDatabaseHelper.get().updateDownloads(downloads);
        } catch (Exception ex) {
        }
        return -1;
    }

    private boolean removeDownloads(long id) {
        return PodcastAppDatabaseHelper.get().removeDownloads(id);
    }

    /**
     * Looks up by system download id. moveToFirst followed by isAfterLast returns null for an
     * empty cursor.
     */
    private Downloads getDownloads(long downloadId) {
        DownloadsDatabase.DownloadsCursor downloadsCursor = PodcastAppDatabaseHelper.get().queryDownload(downloadId);
        Downloads downloads = null;
        downloadsCursor.moveToFirst();
        if (!downloadsCursor.isAfterLast()) {
            downloads = downloadsCursor.getDownloads();
        }
        downloadsCursor.close();
        return downloads;
    }

    /**
     * Looks up by item and type. A database exception is swallowed and gives null, the same result
     * as no row.
     */
    private Downloads getDownloads(long itemId, int downloadType) {
        Downloads downloads = null;
        try {
            DownloadsDatabase.DownloadsCursor downloadsCursor = PodcastAppDatabaseHelper.get().queryDownload(itemId, downloadType);
            downloadsCursor.moveToFirst();
            if (!downloadsCursor.isAfterLast()) {
                downloads = downloadsCursor.getDownloads();
            }
            downloadsCursor.close();
        } catch (Exception ex) {
        }
        return downloads;
    }


}
