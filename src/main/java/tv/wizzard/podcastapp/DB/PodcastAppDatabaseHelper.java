/*
 * A single shared SQLiteOpenHelper owns the app's database file and passes each call to a
 * per-table object, giving that object the helper so it can open the database itself. On upgrade
 * it runs every table's numbered migration steps in order. It then adds tables that have no steps,
 * runs the standalone checks, and logs the user out when the upgrade crosses the
 * show-authorization version. Most public methods are one-line pass-throughs. determinePlaylist is
 * the exception: it queries the ids of matching episodes, rewrites the playlist's order rows
 * inside a transaction, then reads back totals and the next episode and saves them on the
 * playlist.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * The app's single SQLite database. Each table's SQL lives in its own class; this helper creates
 * the tables, steps old databases through the schema versions, and hands the table classes the
 * open helper for every query and update.
 */
public class PodcastAppDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "PodcastAppDatabaseHelper";

    /**
     * The file name SQLiteOpenHelper opens; changing it would start an empty database through
     * onCreate and leave the old file's data behind.
     */
    private static final String DB_NAME = "podcastapp.sqlite";
    /**
     * The highest step found in the tables' migrateToVersion methods.
     */
    private static final int DB_VERSION = 24;
    /**
     * Shows carry an authorization flag from this version on.
     */
    private static final int VERSION_SHOW_AUTHORIZATION = 19;

    /**
     * Created on first use by get() and kept for the life of the process.
     */
    private static PodcastAppDatabaseHelper sPodcastAppDatabaseHelper;

    /**
     * Each table object is built once with the helper and reused for every call, so these fields
     * never change after construction.
     */
    private ItemDatabase mItemDatabase = new ItemDatabase();
    private ShowDatabase mShowDatabase = new ShowDatabase();
    private PlaylistDatabase mPlaylistDatabase = new PlaylistDatabase();
    private ApplicationDatabase mApplicationDatabase = new ApplicationDatabase();
    private DownloadsDatabase mDownloadsDatabase = new DownloadsDatabase();
    private CategoryDatabase mCategoryDatabase = new CategoryDatabase();
    private ItemCategoryDatabase mItemCategoryDatabase = new ItemCategoryDatabase();
    private AlertDatabase mAlertDatabase = new AlertDatabase();
    private ExternalItemDatabase mExternalItemDatabase = new ExternalItemDatabase();

    /**
     * synchronized so two threads calling get() at the same moment cannot each build a helper on
     * the same file.
     */
    public static synchronized PodcastAppDatabaseHelper get() {
        if (sPodcastAppDatabaseHelper == null)
            sPodcastAppDatabaseHelper = new PodcastAppDatabaseHelper(LibsynApp.getContext());
        return sPodcastAppDatabaseHelper;
    }

    private PodcastAppDatabaseHelper(Context context) {
        // No cursor factory is given, so default cursors are used. SQLiteOpenHelper does not open
        // the file here; the first getWritableDatabase or getReadableDatabase call triggers
        // onCreate or onUpgrade based on DB_VERSION.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist, and then no migration step runs, so each create
        // must build its table in its latest layout.
        mItemDatabase.create(db);
        mShowDatabase.create(db);
        mPlaylistDatabase.create(db);
        // The order table is driven through static methods, unlike the instance-based table
        // objects around it.
        PlaylistOrder.create(db);
        mApplicationDatabase.create(db);
        mDownloadsDatabase.create(db);
        mCategoryDatabase.create(db);
        mItemCategoryDatabase.create(db);
        mAlertDatabase.create(db);
        mExternalItemDatabase.create(db);
    }

    /**
     * Runs every table's step for each version after the old one, in ascending order, so a table
     * created at one step exists for the next.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from 18 to 24, for example, runs versions 19 through 24, handing each of the
        // nine table objects every version number; downloads is not among them.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            mItemDatabase.migrateToVersion(db, version);
            mShowDatabase.migrateToVersion(db, version);
            mPlaylistDatabase.migrateToVersion(db, version);
            PlaylistOrder.migrateToVersion(db, version);
            mApplicationDatabase.migrateToVersion(db, version);
            mCategoryDatabase.migrateToVersion(db, version);
            mItemCategoryDatabase.migrateToVersion(db, version);
            mAlertDatabase.migrateToVersion(db, version);
            mExternalItemDatabase.migrateToVersion(db, version);
        }

        // The external feed and downloads tables have no version step of their own, so an older
        // database gets them here.
        if (!hasTable(db, "external_shows")) {
            // Checking by table name first means a later upgrade finds the table present and skips
            // the create.
            mExternalItemDatabase.create(db);
        }
        if (!hasTable(db, "downloads")) {
            mDownloadsDatabase.create(db);
        }

        // These run after all version steps on every upgrade, whatever the old version was.
        mItemDatabase.checkStandaloneUpgrade(db);
        mShowDatabase.checkStandaloneUpgrade(db);
        mPlaylistDatabase.checkStandaloneUpgrade(db);

        // Shows stored before authorization existed are all unauthorized, so the user logs in
        // again to unlock premium episodes.
        if (oldVersion < VERSION_SHOW_AUTHORIZATION && newVersion >= VERSION_SHOW_AUTHORIZATION) {
            // With old 18 and new 24 the user is logged out; with old 19 nothing happens. The
            // upgrading db is passed because the helper cannot be reopened while onUpgrade is
            // still running.
            LoginFragment.logout(db);
        }
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // The table name is bound as a parameter and compared exactly against sqlite_master; a
        // count above zero means the table exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        boolean hasTable = cursor.getCount() > 0;
        // Closed before returning so the lookup leaves no open cursor during the upgrade.
        cursor.close();
        return hasTable;
    }

    //
    // Items
    //

    public long updateItem(Item item) {
        // Every pass-through passes this helper, so the table class picks the readable or writable
        // database it needs.
        return mItemDatabase.updateItem(item, this);
    }

    public boolean removeItem(long itemId) {
        return mItemDatabase.removeItem(itemId, this);
    }

    public ItemDatabase.ItemCursor queryItem(long itemId) {
        // Returned cursors belong to the caller, who must close them, as determinePlaylist does
        // with its own.
        return mItemDatabase.queryItem(itemId, this);
    }

    public ItemDatabase.ItemCursor queryItems(ListDescriptor listDescriptor) {
        return mItemDatabase.queryItems(this, listDescriptor);
    }

    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor listDescriptor, long currentItemId, boolean forward) {
        return mItemDatabase.queryNextItems(this, listDescriptor, currentItemId, forward);
    }

    public ItemDatabase.ItemCursor queryNewestAudioItem(long destId) {
        return mItemDatabase.queryNewestAudioItem(destId, this);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date startDate, Date endDate, long destId) {
        return mItemDatabase.queryMarkDateRange(this, startDate, endDate, destId);
    }

    public ItemDatabase.ItemCursor queryUnupdatedItems(Date checkTime, long destId) {
        return mItemDatabase.queryUnupdatedItems(this, checkTime, destId);
    }

    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(Date lastNewTime, long destId) {
        return mItemDatabase.queryShowNewOrAutoDownloadItems(this, lastNewTime, destId);
    }

    public ItemDatabase.ItemCursor queryAutoDownloadedItems(long destId) {
        return mItemDatabase.queryAutoDownloadedItems(this, destId);
    }

    public Cursor queryPlaylistInfo(long playlistId) {
        return mItemDatabase.queryPlaylistInfo(this, playlistId);
    }

    public boolean updateProgressForItem(long itemId, int progress) {
        return mItemDatabase.updateProgressForItem(itemId, progress, this);
    }

    public int setAllEpisodesUpdated(long destId, String column, long value) {
        return mItemDatabase.setAllEpisodesUpdated(destId, column, value, this);
    }

    /**
     * The overloads differ only in the value's type; the column name is handed through unchanged.
     */
    public int setAllEpisodesUpdated(long destId, String column, boolean value) {
        return mItemDatabase.setAllEpisodesUpdated(destId, column, value, this);
    }

    public int queryItemCount(long destId) {
        return mItemDatabase.queryItemCount(destId, this);
    }

    public int queryItemCountForFileClass(long destId, String fileClass) {
        return mItemDatabase.queryItemCountForFileClass(destId, fileClass, this);
    }

    public int queryItemCountForPremium(long destId) {
        return mItemDatabase.queryItemCountForPremium(destId, this);
    }

    public int queryItemCountForBonus(long destId) {
        return mItemDatabase.queryItemCountForBonus(destId, this);
    }

    public int queryNewItemCount(long destId) {
        return mItemDatabase.queryNewItemCount(destId, this);
    }

    public int queryFavoritedCount(long destId) {
        return mItemDatabase.queryFavoritedCount(destId, this);
    }

    public int queryDownloadedCount(long destId) {
        return mItemDatabase.queryDownloadedCount(destId, this);
    }

    public int queryItemsForCategoryCount(long categoryId) {
        return mItemDatabase.queryItemsForCategoryCount(categoryId, this);
    }

    //
    // Shows
    //

    public long updateShow(Show show) {
        return mShowDatabase.updateShow(show, this);
    }

    public boolean updateInstallPositionForShow(long destId, int installPosition) {
        // Per Show, -1 takes a show out of My Shows and 0 or more puts it in.
        return mShowDatabase.updateInstallPositionForShow(destId, installPosition, this);
    }

    public ShowDatabase.ShowCursor queryShow(long destId) {
        return mShowDatabase.queryShow(destId, this);
    }

    public ShowDatabase.ShowCursor queryShows() {
        return mShowDatabase.queryShows(this);
    }

    public ShowDatabase.ShowCursor queryMyShows(String searchTerm) {
        // installShow passes null here to walk every show in My Shows.
        return mShowDatabase.queryMyShows(this, searchTerm);
    }

    public ShowDatabase.ShowCursor queryMyShowsWithAudio() {
        return mShowDatabase.queryMyShowsWithAudio(this);
    }

    public ShowDatabase.ShowCursor queryMyPushShows() {
        return mShowDatabase.queryMyPushShows(this);
    }

    //
    // Application
    //

    public long updateApplication(Application app) {
        return mApplicationDatabase.updateApplication(app, this);
    }

    public ApplicationDatabase.AppCursor queryApplication() {
        return mApplicationDatabase.queryApp(this);
    }

    //
    // Playlists
    //

    public long updatePlaylist(Playlist playlist) {
        return mPlaylistDatabase.updatePlaylist(playlist, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long playlistId) {
        return mPlaylistDatabase.queryPlaylist(playlistId, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long destId, boolean isStarred, boolean isDownloaded) {
        return mPlaylistDatabase.queryPlaylist(destId, isStarred, isDownloaded, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylists(boolean includeNetworkPlaylists) {
        return mPlaylistDatabase.queryPlaylists(this, includeNetworkPlaylists);
    }

    public int queryMaxPlaylistOrder() {
        return mPlaylistDatabase.queryMaxPlaylistOrder(this);
    }

    /**
     * Removes the playlist together with its episode order entries.
     */
    public boolean removePlaylist(long playlistId) {
        // The order entries are deleted first, directly through the writable database, and only
        // then is the playlist row removed.
        PlaylistOrder.removePlaylistOrders(playlistId, getWritableDatabase());
        return mPlaylistDatabase.removePlaylist(playlistId, this);
    }

    /**
     * Recomputes a playlist's contents. Every item that passes the playlist's filters gets an
     * order entry, new ones at the end in the list's date order; entries of items that no longer
     * pass are dropped, while entries marked played stay so the item does not come back. The
     * playlist's count, duration and next episode are then saved with it.
     */
    public void determinePlaylist(Playlist playlist) {
        // A null playlist, or one that yields no descriptor, returns with nothing read or written.
        if (playlist == null)
            return;
        ListDescriptor listDescriptor = playlist.determineListDescriptor();
        if (listDescriptor == null)
            return;
        // The descriptor finds the stored id even for a playlist object that was saved without
        // taking its new id back.
        long playlistId = listDescriptor.getPlaylistId();
        // An id of zero or less means no stored playlist was found, so there are no order rows to
        // reconcile.
        if (playlistId <= 0)
            return;
        playlist.setId(playlistId);
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<String> args = new ArrayList<String>();
        // getQuerySelection fills args with the values for the placeholders in the selection; they
        // are bound below in the same order.
        String selection = mItemDatabase.getQuerySelection(listDescriptor, args);
        // The release-date direction here decides the order in which newly matching items receive
        // display orders.
        Cursor matching = db.rawQuery("SELECT " + ItemDatabase.COLUMN_ITEM_ID + " FROM episodes WHERE (" + selection + ")" +
                " ORDER BY release_timestamp" + (listDescriptor.isAscending() ? " asc" : " desc"),
                args.toArray(new String[args.size()]));

        // The matching ids are read before the transaction starts. Each contains call below scans
        // this list, so the work grows with matches times existing entries.
        ArrayList<Long> matchingIds = new ArrayList<Long>();
        while (matching.moveToNext()) {
            matchingIds.add(matching.getLong(0));
        }
        matching.close();

        // The deletions and insertions commit together; if anything throws, endTransaction rolls
        // them all back and leaves the previous order rows.
        db.beginTransaction();
        try {
            ArrayList<Long> existingIds = new ArrayList<Long>();
            // Ends one past the highest display order that is kept. For example, kept entries at 2
            // and 5 plus three new items give new orders 6, 7 and 8; gaps left by removed entries
            // are not reused.
            long nextOrder = 1;
            PlaylistOrder.PlaylistOrderCursor orders = PlaylistOrder.queryPlaylistOrders(playlistId, db);
            while (orders.moveToNext()) {
                PlaylistOrder order = orders.getPlaylistOrder();
                // An entry is kept only if its item is in the matching set; every other entry of
                // this playlist is deleted.
                if (matchingIds.contains(order.getItemId())) {
                    existingIds.add(order.getItemId());
                    nextOrder = Math.max(nextOrder, order.getDisplayOrder() + 1);
                } else {
                    PlaylistOrder.removePlaylistOrder(playlistId, order.getItemId(), db);
                }
            }
            orders.close();

            // New items are appended in the query's date order, after all kept entries.
            for (Long itemId : matchingIds) {
                if (!existingIds.contains(itemId)) {
                    PlaylistOrder order = new PlaylistOrder(playlistId, itemId);
                    order.setDisplayOrder(nextOrder++);
                    PlaylistOrder.updatePlaylistOrder(order, db);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Read after the commit so the totals include the entries just written. The single result
        // row is read without checking that moveToFirst succeeded.
        Cursor info = queryPlaylistInfo(playlistId);
        info.moveToFirst();
        playlist.setPlaylistDuration(info.getLong(info.getColumnIndex("playlist_duration")));
        playlist.setPlaylistCount(info.getLong(info.getColumnIndex("playlist_count")));
        info.close();

        Item nextItem = null;
        // The next episode is the first row that queryItems returns for the same descriptor, or
        // none if that query is empty.
        ItemDatabase.ItemCursor items = mItemDatabase.queryItems(this, listDescriptor);
        if (items.moveToFirst())
            nextItem = items.getItem();
        items.close();

        // Cleared first so a playlist that is now empty, or whose next show is not found, does not
        // keep stale values.
        playlist.setNextShowTitle(null);
        playlist.setNextShowUrl(null);
        playlist.setNextEpisodeTitle(null);
        if (nextItem != null) {
            playlist.setNextEpisodeTitle(nextItem.getTitle());
            // If the show is not found, the episode title is still set but both show fields stay
            // null.
            Show show = ShowManager.get().getShow(nextItem.getDestId());
            if (show != null) {
                playlist.setNextShowTitle(show.getTitle());
                playlist.setNextShowUrl(show.getUrl());
            }
        }
        // Saves the computed duration, count and next-episode fields, using the id set earlier in
        // this method.
        mPlaylistDatabase.updatePlaylist(playlist, this);
    }

    //
    // Playlist order
    //

    public long updatePlaylistOrder(PlaylistOrder playlistOrder) {
        return PlaylistOrder.updatePlaylistOrder(playlistOrder, this);
    }

    public PlaylistOrder.PlaylistOrderCursor queryPlaylistOrder(long itemId, long playlistId) {
        return PlaylistOrder.queryPlaylistOrder(itemId, playlistId, this);
    }

    public int setOrderForEpisode(long playlistId, long itemId, long order) {
        return PlaylistOrder.setOrderForEpisode(playlistId, itemId, order, this);
    }

    //
    // Downloads
    //

    public long updateDownloads(Downloads downloads) {
        return mDownloadsDatabase.updateDownloads(downloads, this);
    }

    public boolean removeDownloads(long downloadsId) {
        return mDownloadsDatabase.removeDownloads(downloadsId, this);
    }

    public DownloadsDatabase.DownloadsCursor queryAllDownloads() {
        return mDownloadsDatabase.queryAllDownloads(this);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long downloadsId) {
        return mDownloadsDatabase.queryDownload(downloadsId, this);
    }

    /**
     * Looks up a download by item id and type, not by the download's own row id.
     */
    public DownloadsDatabase.DownloadsCursor queryDownload(long itemId, int type) {
        return mDownloadsDatabase.queryDownload(itemId, type, this);
    }

    //
    // External feeds
    //

    public long updateExternalShow(ExternalShow show) {
        return mExternalItemDatabase.updateExternalShow(show, this);
    }

    public long updateExternalItem(ExternalItem item) {
        return mExternalItemDatabase.updateExternalItem(item, this);
    }

    public long queryExternalShow(String feedUrl) {
        return mExternalItemDatabase.queryExternalShow(feedUrl, this);
    }

    public String queryExternalShowFeed(long destId) {
        return mExternalItemDatabase.queryExternalShowFeed(destId, this);
    }

    public long queryExternalLastDestId() {
        return mExternalItemDatabase.queryExternalLastDestId(this);
    }

    public long queryExternalLastItemId() {
        return mExternalItemDatabase.queryExternalLastItemId(this);
    }

    public ExternalItemDatabase.ExternalItemCursor queryExternalItemByField(String field, String value) {
        return mExternalItemDatabase.queryExternalItemByField(field, value, this);
    }
}
