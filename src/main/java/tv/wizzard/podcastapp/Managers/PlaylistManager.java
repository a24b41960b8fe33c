/*
 * Manages playlist records and recomputes their contents through the shared database helper.
 * determineAllPlaylists debounces bursts of update requests into one delayed call to
 * determineAllPlaylistNow, which re-evaluates every playlist and then broadcasts an update.
 * createInitialRecords makes sure a destination has its starred-only and downloaded-only
 * playlists, and the starred and downloaded lookups find them by those two flags.
 * removeFromPlaylist asks for confirmation, then marks the item as played in that playlist and
 * resets its order.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.DB.PlaylistOrder;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class PlaylistManager {
    // Tag for logging
    private static final String TAG = "PlaylistManager";
    /**
     * Lazily created shared instance; the private constructor keeps callers on get().
     */
    private static PlaylistManager sPlaylistManager = null;

    /**
     * Pending delayed recompute; it is replaced on each request so that only the latest one fires.
     */
    private Timer mDelayTimer;
    /**
     * True while determineAllPlaylistNow runs; determineAllPlaylists reads it to skip scheduling
     * during a run.
     */
    private boolean mDeterminingPlaylist;

    public static PlaylistManager get() {
        if (sPlaylistManager == null)
            sPlaylistManager = new PlaylistManager();
        return sPlaylistManager;
    }

    private PlaylistManager() {
    }

    public long updatePlaylist(Playlist playlist) {
        return PodcastAppDatabaseHelper.get().updatePlaylist(playlist);
    }

    /**
     * Returns the first row for the id, or null when there is none.
     */
    public Playlist getPlaylist(long playlistId)
    {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(playlistId);
        cursor.moveToFirst();
        Playlist playlist = null;
        if (!cursor.isAfterLast())
            playlist = cursor.getPlaylist();
        cursor.close();
        return playlist;
    }

    /**
     * Synchronized, so the timer thread and direct callers never run two recomputes at once. Each
     * playlist from queryPlaylists(true) is passed to determinePlaylist in turn. An exception
     * stops the loop, but it is logged, the cursor is closed, and the update broadcast and flag
     * reset below still happen.
     */
    public synchronized void determineAllPlaylistNow() {
        mDeterminingPlaylist = true;
        PlaylistDatabase.PlaylistCursor cursor = null;
        try {
            cursor = PodcastAppDatabaseHelper.get().queryPlaylists(true);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                Playlist playlist = cursor.getPlaylist();
                PodcastAppDatabaseHelper.get().determinePlaylist(playlist);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex)
        {
            Log.i(TAG, "" + ex.getLocalizedMessage());
            if (cursor != null)
                cursor.close();
        }

        Bundle bundle = new Bundle();
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED", bundle);

        mDeterminingPlaylist = false;
    }

    public void determineAllPlaylists() {
        // do in the background on update requests
        if (mDeterminingPlaylist == true)
            return;

        // Cancelling the previous timer drops its pending task, so several calls within one second
        // lead to a single recompute, one second after the last call.
        if (mDelayTimer != null)
            mDelayTimer.cancel();
        mDelayTimer = new Timer ();
        mDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                determineAllPlaylistNow();
            }

        }, 1*1000); // needs to allow a second or so for multiple notify
    }


    /**
     * Both playlists for a destination are looked up by their flags, starred-only (true, false)
     * and downloaded-only (false, true). Each one is created with the current time if absent, and
     * is re-evaluated whether it existed or not.
     */
    public void createInitialRecords(long destId) {
        Playlist starredPlaylist = null;
        Playlist downloadedPlaylist = null;

        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, true, false);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            starredPlaylist = cursor.getPlaylist();
        if (starredPlaylist == null) {
            starredPlaylist = new Playlist();
            starredPlaylist.setDestId(destId);
            starredPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
            starredPlaylist.setIncludeStarredOnly(true);
            updatePlaylist(starredPlaylist);
        }
        cursor.close();
        // Runs after the cursor is closed, on either the found or the newly saved playlist.
        PodcastAppDatabaseHelper.get().determinePlaylist(starredPlaylist);

        cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, false, true);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            downloadedPlaylist = cursor.getPlaylist();
        if (downloadedPlaylist == null) {
            downloadedPlaylist = new Playlist();
            downloadedPlaylist.setDestId(destId);
            downloadedPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
            downloadedPlaylist.setIncludeDownloadedOnly(true);
            updatePlaylist(downloadedPlaylist);
        }
        cursor.close();
        PodcastAppDatabaseHelper.get().determinePlaylist(downloadedPlaylist);

    }

    public Playlist getStarredPlaylist(long destId)
    {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, true, false);
        cursor.moveToFirst();
        Playlist playlist = null;
        if (!cursor.isAfterLast())
            playlist = cursor.getPlaylist();
        cursor.close();
        return playlist;
    }

    public Playlist getDownloadedPlaylist(long destId)
    {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, false, true);
        cursor.moveToFirst();
        Playlist playlist = null;
        if (!cursor.isAfterLast())
            playlist = cursor.getPlaylist();
        cursor.close();
        return playlist;
    }


    /**
     * Removes nothing when the destination has no starred playlist.
     */
    public void removeShowStarredPlaylist(long destId)
    {
        Playlist playlist = getStarredPlaylist(destId);
        if (playlist == null)
            return;
        PodcastAppDatabaseHelper.get().removePlaylist(playlist.getId());
    }
    public void removeShowDownloadedPlaylist(long destId)
    {
        Playlist playlist = getDownloadedPlaylist(destId);
        if (playlist == null)
            return;
        PodcastAppDatabaseHelper.get().removePlaylist(playlist.getId());
    }

    /**
     * Returns an open cursor over the playlists; the caller must close it.
     */
    public Cursor queryPlayists() {
        return PodcastAppDatabaseHelper.get().queryPlaylists(false);
    }

    public int queryMaxPlaylistOrder() {
        return PodcastAppDatabaseHelper.get().queryMaxPlaylistOrder();
    }

    public void removePlaylist(long playlistId) {
        PodcastAppDatabaseHelper.get().removePlaylist(playlistId);
    }

    /**
     * Shows a confirmation dialog; nothing changes unless the user answers Yes.
     */
    public void removeFromPlaylist(Context context, Item item, long playlistId)
    {
        new AlertDialog.Builder(context)
                .setTitle("Remove from playlist")
                .setMessage("Are you sure you want to remove \"" + item.getTitle() + "\" from playlist?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        PlaylistOrder playlistOrder = PlaylistOrderManager.get().getPlaylistOrderByItemIdAndList(item.getItemId(), playlistId);
                        // Marking the order row as played is what drops the item from the
                        // playlist.
                        playlistOrder.setPlayed(true);
                        PlaylistOrderManager.get().updatePlaylistOrder(playlistOrder);

                        // Only schedules the recompute, or skips it if one is running, so the
                        // order reset and broadcast below happen first.
                        PlaylistManager.get().determineAllPlaylists();

                        // Resets the item's position in this playlist to 0.
                        PlaylistOrderManager.get().setOrderForEpisode(playlistId, item.getItemId(), 0);

                        Bundle bundle = new Bundle();
                        bundle.putLong("itemId", item.getItemId());
                        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);

                    }
                })

                // An empty listener lets the button dismiss the dialog and take no further action.
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }
}
