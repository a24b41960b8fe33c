/*
 * Describes the playlists page as a list descriptor whose no-argument constructor fixes the type
 * at 4. defineMenu adds a new-playlist item next to the superclass's edit toggle. Choosing that
 * item stores a fresh playlist, recomputes all playlists and opens PlaylistEditActivity on the new
 * row's id. requestItemRemove is the confirmation step before deletion, and isPageForDescriptor
 * lets the main menu match this page to any PlaylistsDescriptor without keeping per-page state.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Date;

import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;

/**
 * Descriptor of the playlist list (type 4). It has the new-playlist action and the edit toggle,
 * and removing a playlist asks for confirmation first.
 */
public class PlaylistsDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "PlaylistsDescriptor";

    public PlaylistsDescriptor() {
        super();
        // Only this constructor sets the type; an instance rebuilt from a Parcel gets whatever
        // LibsynListDescriptor(Parcel) reads back.
        mType = 4;
    }

    public PlaylistsDescriptor(Parcel in) {
        super(in);
    }

    /**
     * A subclass needs its own CREATOR so that unparceling builds a PlaylistsDescriptor rather
     * than an instance of its superclass type.
     */
    public static final Parcelable.Creator<PlaylistsDescriptor> CREATOR = new Parcelable.Creator<PlaylistsDescriptor>() {
        @Override
        public PlaylistsDescriptor createFromParcel(Parcel in) {
            return new PlaylistsDescriptor(in);
        }

        @Override
        public PlaylistsDescriptor[] newArray(int size) {
            return new PlaylistsDescriptor[size];
        }
    };

    @Override
    public boolean hasOptionsMenu() {
        return true;
    }

    @Override
    public void defineMenu(Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
        inflater.inflate(R.menu.playlist_new, menu);
        defineEditMenu(activity, menu, inflater, onToggledListener);
    }

    /**
     * New stores a playlist after the last one, with the seeded playlists' defaults, and opens
     * the editor on it.
     */
    @Override
    public void onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.playlist_new) {
            Playlist playlist = new Playlist();
            playlist.setTimeStamp(new Date(System.currentTimeMillis()));
            playlist.setName("New Playlist");
            playlist.setIncludeAudio(true);
            playlist.setIncludeVideo(true);
            playlist.setIncludeNewerThan(new Date(0L));
            // The order goes one past the current maximum, so the new playlist sorts last; with a
            // maximum of 3 it gets 4.
            playlist.setListOrder(PlaylistManager.get().queryMaxPlaylistOrder() + 1);
            long playlistId = PlaylistManager.get().updatePlaylist(playlist);
            // Recomputing follows the insert, so the stored set already includes the new playlist
            // before PlaylistEditActivity starts on the returned id.
            PlaylistManager.get().determineAllPlaylists();

            Intent intent = new Intent(activity, PlaylistEditActivity.class);
            intent.putExtra(PlaylistEditActivity.EXTRA_PLAYLIST_ID, playlistId);
            activity.startActivity(intent);
        }
    }

    /**
     * Asks before deleting the playlist. On yes the playlist is removed and all playlists are
     * recomputed, which broadcasts DB_PLAYLIST_UPDATED so the list reloads.
     */
    public void requestItemRemove(Context ctxt, final Playlist playlist) {
        // Nothing is deleted until Yes is pressed; No and dismissing the dialog both leave the
        // playlist in place.
        new AlertDialog.Builder(ctxt)
                .setTitle("Remove playlist")
                .setMessage("Are you sure you want to remove the playlist \"" + playlist.getName() + "\"?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistManager.get().removePlaylist(playlist.getId());
                        // Removal must come before recomputing so the recomputed set no longer
                        // contains the deleted playlist.
                        PlaylistManager.get().determineAllPlaylists();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public boolean isPageForDescriptor(Object descriptor) {
        // Matches by class alone and, unlike ListPagerDescriptor, records nothing, so any
        // PlaylistsDescriptor instance selects this page.
        return descriptor instanceof PlaylistsDescriptor;
    }
}
