/*
 * Stores shows and episodes through ShowManager and ItemManager and checks what comes back, either
 * directly or as the episode ids a ListDescriptor query returns. seed builds the shared fixture,
 * and the ids helpers drain cursors into ordered id lists so a whole query result can be compared
 * in one assertEquals. Item writes trigger playlist recomputation that is not synchronous, so
 * awaitPlaylists must run after writes and before any per-show or playlist query. The upgrade test
 * writes an old-schema file at the database path, swaps the app's resources through reflection,
 * and then lets PodcastAppDatabaseHelper open and upgrade that file.
 */
package tv.wizzard.podcastapp.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

/**
 * The data layer: shows and episodes stored and read back, the episode lists a descriptor selects,
 * playlists, and the schema of a fresh and of an upgraded database.
 */
public class DataLayerTest extends AppTestCase {
    /**
     * Milliseconds in a day: 24 * 3600 is computed as int 86400, and multiplying by 1000L makes
     * the result the long 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Base time for every episode timestamp, so that an episode made with day d is dated T0 + d *
     * DAY.
     */
    private static final long T0 = 1700000000000L;

    /**
     * The show is written with updateShow before it is returned, so callers get a persisted show;
     * installing it is left to the caller.
     */
    private static Show show(long destId, String title) {
        Show show = new Show(destId);
        show.setAppId("1");
        show.setTitle(title);
        ShowManager.get().updateShow(show);
        return show;
    }

    /**
     * Unlike show, this does not store the item, so callers can change it before calling
     * updateItem. The duration is 100 times the id (item 1 gives 100, item 2 gives 200), which the
     * playlist test sums to 300.
     */
    private static Item item(long itemId, long destId, String title, String fileClass, int day) {
        Item item = new Item(itemId);
        item.setDestId(destId);
        item.setTitle(title);
        item.setBody("Body of " + title);
        item.setUrl("http://127.0.0.1:8765/media/" + itemId);
        item.setLowUrl("http://127.0.0.1:8765/media/" + itemId);
        item.setFileClass(fileClass);
        item.setLowFileClass(fileClass);
        item.setReleased("2023-11-14 22:13:20");
        // day is promoted to long by DAY, so for example day 2 gives T0 + 172,800,000 without int
        // overflow.
        item.setTimeStamp(new Date(T0 + day * DAY));
        item.setDuration(100 * (int) itemId);
        return item;
    }

    /** Show 100 (installed first, so at position 0) with three episodes, show 200 with one. */
    private void seed() {
        // Only show 100 is installed, which gives it the per-show favourites and downloads
        // playlists used by descriptorsSelectTheirEpisodes.
        show(100, "Tech Talk").installShow(RuntimeEnvironment.getApplication());
        show(200, "Other Show");
        Item starred = item(1, 100, "Morning news", "audio", 1);
        starred.setStar(true);
        starred.setBonus("http://127.0.0.1:8765/bonus/1.mp3");
        ItemManager.get().updateItem(starred);
        Item downloaded = item(2, 100, "Evening video", "video", 2);
        downloaded.setDownloaded("/sdcard/podcasts/2.mp4");
        ItemManager.get().updateItem(downloaded);
        Item categorized = item(3, 100, "Interview", "audio", 3);
        categorized.setItemCategoryId(7);
        ItemManager.get().updateItem(categorized);
        ItemManager.get().updateItem(item(4, 200, "News roundup", "audio", 4));
        // The star and the downloaded path only reach the per-show playlists after the delayed
        // recomputation, so callers can query them right after seed returns.
        awaitPlaylists();
    }

    /** Item changes recompute the playlists one second later, on a timer thread. */
    private static void awaitPlaylists() {
        try {
            // Two seconds covers the one-second timer delay with margin, and idling the main
            // looper then runs whatever that timer posted back to it.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<Long> ids(ListDescriptor listDescriptor) {
        return ids(ItemManager.get().queryItems(listDescriptor));
    }

    /**
     * Reads ids in cursor order and closes the cursor, so the order of the query's rows is what
     * the assertions compare.
     */
    private static List<Long> ids(ItemDatabase.ItemCursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext())
            ids.add(cursor.getItem().getItemId());
        cursor.close();
        return ids;
    }

    /**
     * Varargs builder for expected lists; called with no arguments, it gives the empty list used
     * for "no episodes".
     */
    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    @Test
    public void showAndEpisodesAreStoredAndReadBack() {
        Show show = show(100, "Tech Talk");
        show.setBonusUrl("http://127.0.0.1:8765/bonus.pdf");
        ShowManager.get().updateShow(show);
        Item item = item(1, 100, "Morning news", "audio", 1);
        item.setStar(true);
        ItemManager.get().updateItem(item);
        // A second updateItem with the same item id replaces the row instead of adding one, as the
        // count of 2 below confirms.
        item.setTitle("Morning news (updated)");
        ItemManager.get().updateItem(item);
        ItemManager.get().updateItem(item(2, 100, "Evening video", "video", 2));

        Show stored = ShowManager.get().getShow(100);
        assertEquals("Tech Talk", stored.getTitle());
        assertEquals("http://127.0.0.1:8765/bonus.pdf", stored.getBonusUrl());
        // A show that was never installed keeps install position -1.
        assertEquals(-1, stored.getInstallPosition());
        Item read = ItemManager.get().getItem(1);
        assertEquals("Morning news (updated)", read.getTitle());
        assertEquals(100, read.getDestId());
        assertTrue(read.isStar());
        assertEquals(T0 + DAY, read.getTimeStamp().getTime());
        assertEquals(2, ItemManager.get().getItemCount(100));
        // The show's list is newest first: item 2 (day 2) comes before item 1 (day 1).
        assertEquals(ids(2L, 1L), ids(new ListDescriptor(0, 100)));
        // Lets the timer work started by these writes finish inside this test.
        awaitPlaylists();
    }

    @Test
    public void descriptorsSelectTheirEpisodes() {
        seed();
        // Type 0 with no show covers every episode, newest first (days 4, 3, 2, 1); type 1 selects
        // starred ones and type 2 downloaded ones.
        assertEquals(ids(4L, 3L, 2L, 1L), ids(new ListDescriptor(0)));
        assertEquals(ids(1L), ids(new ListDescriptor(1)));
        assertEquals(ids(2L), ids(new ListDescriptor(2)));
        // Per-show favourites and downloads go through the playlists installShow created.
        ListDescriptor showFavorites = new ListDescriptor(1, 100);
        assertTrue(showFavorites.getPlaylistId() > 0);
        assertEquals(ids(1L), ids(showFavorites));
        assertEquals(ids(2L), ids(new ListDescriptor(2, 100)));

        ListDescriptor search = new ListDescriptor(0);
        search.setSearchText("news");
        // "news" matches "Morning news" and "News roundup", so the match ignores case; item 4 is
        // newer and comes first.
        assertEquals(ids(4L, 1L), ids(search));
        ListDescriptor video = new ListDescriptor(0);
        video.setScope("Video");
        assertEquals(ids(2L), ids(video));
        ListDescriptor bonus = new ListDescriptor(0, 100);
        bonus.setScope("Bonus");
        assertEquals(ids(1L), ids(bonus));

        // Category lists join the shows: the show installed first (position 0) counts as installed.
        ListDescriptor category = new ListDescriptor(5, 0);
        category.setItemCategoryId(7);
        assertEquals(ids(3L), ids(category));

        // Unstarring leaves the per-show favourites once the playlists are recomputed.
        FavoritesManager.get().toggleFavorites(false, ItemManager.get().getItem(1));
        awaitPlaylists();
        assertEquals(ids(), ids(showFavorites));
    }

    @Test
    public void playlistWithFavoritedAndDownloadedHoldsBoth() {
        seed();
        // Starred-only and downloaded-only are both set, yet the result holds the starred item 1
        // and the downloaded item 2, so the two filters combine rather than both being required of
        // one episode.
        Playlist playlist = new Playlist();
        playlist.setTimeStamp(new Date(T0));
        playlist.setName("Mine");
        playlist.setIncludeAudio(true);
        playlist.setIncludeVideo(true);
        playlist.setIncludePlayed(true);
        playlist.setIncludeStarredOnly(true);
        playlist.setIncludeDownloadedOnly(true);
        long playlistId = PlaylistManager.get().updatePlaylist(playlist);
        // Computes the playlist at once instead of waiting for the timer, so the count, duration
        // and next titles can be read right away.
        PlaylistManager.get().determineAllPlaylistNow();

        Playlist stored = PlaylistManager.get().getPlaylist(playlistId);
        ListDescriptor listDescriptor = stored.determineListDescriptor();
        // This playlist runs oldest first, unlike the newest-first show lists.
        assertEquals(ids(1L, 2L), ids(listDescriptor));
        assertEquals(2, stored.getPlaylistCount());
        assertEquals(300, stored.getPlaylistDuration());
        assertEquals("Morning news", stored.getNextEpisodeTitle());
        assertEquals("Tech Talk", stored.getNextShowTitle());

        // Moved to the top in edit mode, the video comes first, and the player's next is the audio.
        ItemManager.get().getItem(2).setDisplayOrder(0, listDescriptor);
        awaitPlaylists();
        assertEquals(ids(2L, 1L), ids(listDescriptor));
        // Both calls ask for what follows item 2; only the boolean differs, and with false nothing
        // is returned.
        assertEquals(ids(1L), ids(ItemManager.get().queryNextItems(listDescriptor, 2, true)));
        assertEquals(ids(), ids(ItemManager.get().queryNextItems(listDescriptor, 2, false)));

        // Playlist lists join the shows, which have bonus columns of the same names.
        listDescriptor.setScope("Bonus");
        assertEquals(ids(1L), ids(listDescriptor));
    }

    /** Table name -> column names of every table but SQLite's and Android's own. */
    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        // Sorted map and sets make the comparison independent of the order in which tables and
        // columns were created.
        Map<String, TreeSet<String>> schema = new TreeMap<>();
        // android_metadata and sqlite_sequence are left out because they come from Android and
        // SQLite, not from the app's schema code.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (tables.moveToNext()) {
            TreeSet<String> columns = new TreeSet<>();
            Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext())
                columns.add(info.getString(info.getColumnIndex("name")));
            info.close();
            schema.put(tables.getString(0), columns);
        }
        tables.close();
        return schema;
    }

    /** Makes R.string.previous_destination_id and new_destination_id read as given. */
    private static void setStandaloneIds(final String previousId, final String newId) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // Shares the real assets, metrics and configuration, and changes only the two
        // destination-id strings; every other id is delegated to the real resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.previous_destination_id)
                    return previousId;
                if (id == R.string.new_destination_id)
                    return newId;
                return base.getString(id);
            }
        };
        // Puts a wrapper that returns these resources into LibsynApp's static sContext, so code
        // reading resources through that context sees the overridden strings.
        Field context = LibsynApp.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    /**
     * A database of the oldest schema (version 8: episodes and shows before any later column) with
     * one show and episode, opened by the app: it gets every table and column of a fresh one and
     * keeps its rows. The build names only a previous destination id, which must not break it.
     */
    @Test
    public void upgradedDatabaseMatchesFreshOne() throws Exception {
        // This is done before the helper first opens the file below; "100" matches the dest_id of
        // the inserted show.
        setStandaloneIds("100", "");
        Context context = RuntimeEnvironment.getApplication();
        // The helper later finds this show and episode, so this must be the same path the helper
        // opens.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("podcastapp.sqlite"), null);
        old.execSQL("CREATE TABLE episodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL,"
                + " destination INTEGER NOT NULL, title TEXT NOT NULL, body TEXT NULL, body_dirty TEXT NULL,"
                + " url TEXT NOT NULL, file_class TEXT NULL, permalink_url TEXT NULL, bg_image TEXT NULL,"
                + " thumb_image TEXT NULL, bonus_url TEXT NULL, pdf_url TEXT NULL, wallpaper_url TEXT NULL,"
                + " duration INTEGER NOT NULL DEFAULT 0, file_size INTEGER NOT NULL DEFAULT 0,"
                + " is_starred INTEGER NOT NULL DEFAULT 0, downloaded_path TEXT NULL DEFAULT NULL,"
                + " release_date TEXT NOT NULL, release_timestamp INTEGER NOT NULL,"
                + " last_played_pos INTEGER NOT NULL DEFAULT 0, low_url TEXT NOT NULL,"
                + " low_duration INTEGER NOT NULL DEFAULT 0, low_file_size INTEGER NOT NULL DEFAULT 0,"
                + " low_file_class TEXT NULL)");
        old.execSQL("CREATE TABLE shows (_id INTEGER PRIMARY KEY AUTOINCREMENT, dest_id INTEGER NOT NULL,"
                + " app_id TEXT NOT NULL, title TEXT NULL, phone TEXT NULL, twitter TEXT NULL, website TEXT NULL,"
                + " facebook TEXT NULL, email TEXT NULL, archives_state TEXT NULL, url TEXT NULL,"
                + " selected_position INTEGER NULL DEFAULT 0, thumbnail INTEGER NULL DEFAULT 0,"
                + " last_updated INTEGER NULL DEFAULT 0, splash_url TEXT NULL, icon_url TEXT NULL, bg_url TEXT NULL,"
                + " position INTEGER NULL DEFAULT -1, install_position INTEGER NULL DEFAULT -1,"
                + " product_id TEXT NULL, purchase_request_id TEXT NULL)");
        old.execSQL("INSERT INTO shows (dest_id, app_id, title, install_position) VALUES (100, '1', 'Tech Talk', 0)");
        old.execSQL("INSERT INTO episodes (item_id, destination, title, url, release_date, release_timestamp, low_url,"
                + " is_starred) VALUES (1, 100, 'Morning news', 'u', '2023-11-15', 1700086400, 'u', 1)");
        // Version 8 makes the helper treat the file as an existing database to upgrade through
        // each step, rather than create it.
        old.setVersion(8);
        old.close();

        // The first helper open performs the upgrade; the helper's current version is 24.
        SQLiteDatabase upgraded = PodcastAppDatabaseHelper.get().getWritableDatabase();
        assertEquals(24, upgraded.getVersion());
        // An in-memory database given the helper's onCreate serves as the reference for a fresh
        // install.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        PodcastAppDatabaseHelper.get().onCreate(fresh);
        assertEquals(schema(fresh), schema(upgraded));
        assertEquals(11, schema(fresh).size());
        fresh.close();

        Show show = ShowManager.get().getShow(100);
        assertEquals("Tech Talk", show.getTitle());
        assertFalse(show.isAuthorized());
        Item item = ItemManager.get().getItem(1);
        assertEquals("Morning news", item.getTitle());
        // The is_starred value of 1 survives the upgrade, so the favourites descriptor (type 1)
        // still finds episode 1.
        assertEquals(ids(1L), ids(new ListDescriptor(1)));
    }
}
