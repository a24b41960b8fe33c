package tv.wizzard.podcastapp.Managers;

import android.database.sqlite.SQLiteDatabase;

import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Process-wide access point for show records.
 */
public class ShowManager {
    private static final String TAG = "ShowManager";
    private static ShowManager sShowManager;

    public static ShowManager get() {
        if (sShowManager == null)
            sShowManager = new ShowManager();
        return sShowManager;
    }

    private ShowManager() {
    }

    /**
     * Returns the show stored under this destination id, or null if there is none.
     */
    public Show getShow(long destId) {
        ShowDatabase.ShowCursor cursor = PodcastAppDatabaseHelper.get().queryShow(destId);
        Show show = null;
        if (cursor.moveToFirst())
            show = cursor.getShow();
        cursor.close();
        return show;
    }

    public long updateShow(Show show) {
        return PodcastAppDatabaseHelper.get().updateShow(show);
    }

    /**
     * Same as updateShow(Show) but on the caller's database handle.
     */
    public long updateShow(SQLiteDatabase db, Show show) {
        return new ShowDatabase().updateShow(db, db, show);
    }

    public boolean updateInstallPositionForShow(long destId, int installPosition) {
        return PodcastAppDatabaseHelper.get().updateInstallPositionForShow(destId, installPosition);
    }

    /**
     * Every stored show, installed or not.
     */
    public ShowDatabase.ShowCursor getShows() {
        return PodcastAppDatabaseHelper.get().queryShows();
    }

    public ShowDatabase.ShowCursor getShows(SQLiteDatabase db) {
        return new ShowDatabase().queryShows(db, PodcastAppDatabaseHelper.get());
    }

    /**
     * Installed shows, narrowed to title or description matches when searchTerm is not empty.
     */
    public ShowDatabase.ShowCursor queryMyShows(String searchTerm) {
        return PodcastAppDatabaseHelper.get().queryMyShows(searchTerm);
    }

    public ShowDatabase.ShowCursor queryMyShowsWithAudio() {
        return PodcastAppDatabaseHelper.get().queryMyShowsWithAudio();
    }

    public ShowDatabase.ShowCursor queryMyPushShows() {
        return PodcastAppDatabaseHelper.get().queryMyPushShows();
    }

    /**
     * True when one of the app's shows has premium episodes: the installed shows in a catalog
     * build, every stored show in a single-show build.
     */
    public boolean premiumInstalled() {
        boolean premium = false;
        ShowDatabase.ShowCursor cursor;
        if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            cursor = queryMyShows(null);
        } else {
            cursor = getShows();
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.getShow().hasPremium()) {
                premium = true;
                break;
            }
        }
        cursor.close();
        return premium;
    }
}
