package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;

import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;

/**
 * Descriptor of the playlist list (type 4). It has the edit toggle, and removing a playlist asks
 * for confirmation first.
 */
public class PlaylistsDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "PlaylistsDescriptor";

    public PlaylistsDescriptor() {
        super();
        mType = 4;
    }

    public PlaylistsDescriptor(Parcel in) {
        super(in);
    }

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
        defineEditMenu(activity, menu, inflater, onToggledListener);
    }

    /**
     * Asks before deleting the playlist. On yes the playlist is removed and all playlists are
     * recomputed, which broadcasts DB_PLAYLIST_UPDATED so the list reloads.
     */
    public void requestItemRemove(Context ctxt, final Playlist playlist) {
        new AlertDialog.Builder(ctxt)
                .setTitle("Remove playlist")
                .setMessage("Are you sure you want to remove the playlist \"" + playlist.getName() + "\"?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistManager.get().removePlaylist(playlist.getId());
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
        return descriptor instanceof PlaylistsDescriptor;
    }
}
