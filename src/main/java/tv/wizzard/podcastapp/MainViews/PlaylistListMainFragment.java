/*
 * Lists the user's playlists as rows showing name, episode count, total time and next episode, and
 * lets the list enter an edit mode for deleting, editing and drag-reordering playlists. The loader
 * queries playlists through PlaylistManager, and when there are none it inserts three defaults and
 * queries again. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * reloads the list whenever a playlist-updated broadcast arrives. The adapter and its click
 * listeners share the fragment's mEditMode flag, and a drop rewrites every row's display order
 * before reloading.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Calendar;
import java.util.Date;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynTourGuide;

public class PlaylistListMainFragment extends ListMainFragment {

    @SuppressWarnings("unused")
    private final static String TAG = "PlayListMainFragment";

    /**
     * Lives on the fragment rather than the adapter, so it survives adapter refills; written by
     * the adapter's setEditMode and read both when rows are bound and when a row is clicked.
     */
    private boolean mEditMode = false;

    /**
     * Reloads on any broadcast that matches the filter registered in onCreate.
     */
    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter iFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        // Registered on the application context with a broadcast permission, so only senders
        // holding that permission are delivered; the null handler means onReceive runs on the main
        // thread.
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, iFilter, "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must use the same application context as the registration; without this the context
        // keeps the receiver, and through it the fragment, alive.
        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }

    @Override
    public void onResume() {
        super.onResume();

        PlaylistManager.get().determineAllPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mElemList.setBackgroundColor(getResources().getColor(R.color.settings_gray));

        return view;
    }

    @Override
    protected void setSecondaryViews() {
        // This list declares no secondary fragment or activity class.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    Loader<Cursor> getCursorLoader() {
        return new PlaylistListCursorLoader(getActivity());
    }

    @Override
    LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        // The cast expects the cursor produced by PlaylistListCursorLoader; any other Cursor type
        // fails here with ClassCastException.
        return new PlaylistListCursorAdapter((PlaylistDatabase.PlaylistCursor)cursor);
    }

    /**
     * Seeds three playlists, each saved separately through updatePlaylist, with list orders 1, 2
     * and 3 fixing their order.
     */
    private static void insertDefaultPlaylists() {
        Playlist playlist = new Playlist();
        playlist.setTimeStamp(new Date(System.currentTimeMillis()));
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day when stepping back a month: from March 31 the result is the last
        // day of February.
        calendar.add(Calendar.MONTH, -1);
        playlist.setIncludeNewerThan(calendar.getTime());
        playlist.setName("Recent");
        playlist.setIncludeAudio(true);
        playlist.setIncludeVideo(true);
        playlist.setIncludePlayed(false);
        playlist.setListOrder(1);

        PlaylistManager.get().updatePlaylist(playlist);

        // A fresh object per playlist keeps settings from the previous one, such as the
        // starred-only flag, from carrying over.
        playlist = new Playlist();
        playlist.setTimeStamp(new Date(System.currentTimeMillis()));
        playlist.setName("Favorites");
        playlist.setIncludeAudio(true);
        playlist.setIncludeVideo(true);
        playlist.setIncludeStarredOnly(true);
        playlist.setIncludePlayed(true);
        // Date(0L) is the Unix epoch, so this date filter lets every episode through.
        playlist.setIncludeNewerThan(new Date(0L));
        playlist.setListOrder(2);

        PlaylistManager.get().updatePlaylist(playlist);

        playlist = new Playlist();
        playlist.setTimeStamp(new Date(System.currentTimeMillis()));
        playlist.setName("Downloads");
        playlist.setIncludeAudio(true);
        playlist.setIncludeVideo(true);
        playlist.setIncludeDownloadedOnly(true);
        playlist.setIncludePlayed(true);
        playlist.setIncludeNewerThan(new Date(0L));
        playlist.setListOrder(3);

        PlaylistManager.get().updatePlaylist(playlist);
    }

    /**
     * Static, so a running load holds no reference to the fragment.
     */
    private static class PlaylistListCursorLoader extends SQLiteCursorLoader {

        public PlaylistListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            Cursor cursor = PlaylistManager.get().queryPlayists();

            // The first cursor is closed before being replaced; if inserting the defaults still
            // leaves no rows, the second, empty cursor is returned without retrying.
            if (cursor.getCount() == 0) {
                cursor.close();
                insertDefaultPlaylists();
                cursor = PlaylistManager.get().queryPlayists();
            }

            return cursor;
        }

    }

    private class PlaylistListCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {

        /**
         * Kept with its concrete type so getPlaylist can be called; refill must keep it pointing
         * at the adapter's current cursor.
         */
        private PlaylistDatabase.PlaylistCursor mPlaylistCursor;

        public PlaylistListCursorAdapter(PlaylistDatabase.PlaylistCursor cursor) {
            super(PlaylistListMainFragment.this.getActivity(), cursor, 0);
            mPlaylistCursor = cursor;
        }

        @Override
        public void refill(Cursor cursor) {
            // changeCursor closes the old cursor, so the typed field is reassigned right after to
            // avoid reading a closed one.
            super.changeCursor(cursor);
            mPlaylistCursor = (PlaylistDatabase.PlaylistCursor)cursor;
        }

        @Override
        public Object getObjectAtPosition(int position) {
            // CursorAdapter.getItem moves the shared cursor to the position and returns it, so
            // this call repositions mPlaylistCursor as a side effect.
            PlaylistDatabase.PlaylistCursor cursor = (PlaylistDatabase.PlaylistCursor)getItem(position);
            return cursor.getPlaylist();
        }

        /**
         * Linear scan returning the first row whose libsyn id matches, or -1 when none does: with
         * the id in the second of three rows it returns 1. getObjectAtPosition and moveToNext move
         * the same cursor, so both stay on the same row.
         */
        @Override
        public int getPositionWithLibsynId(long libsynId) {
            int position = 0;
            mPlaylistCursor.moveToFirst();
            while (!mPlaylistCursor.isAfterLast()) {

                BaseDBElem resultObj = (BaseDBElem)getObjectAtPosition(position);
                if ((resultObj != null) && (resultObj.getLibsynId() == libsynId)) {
                    return position;
                }
                mPlaylistCursor.moveToNext();
                position++;
            }

            return -1;
        }

        /**
         * Playlist rows offer no view for transitions.
         */
        @Override
        public View extractTransitionViewFromView(View view) {  return null;  }

        @Override
        public void setEditMode(boolean edit)
        {
            // Rows only pick this up when next bound, since setupEditMode reads the flag in
            // bindView.
            mEditMode = edit;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view attaches the row itself.
            return inflater.inflate(R.layout.playlist_row_layout, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads the typed field instead of the parameter; both are the same cursor, which
            // CursorAdapter has already moved to this row.
            Playlist playlist = mPlaylistCursor.getPlaylist();

            TextView textView = (TextView)view.findViewById(R.id.playlistTitle);
            textView.setText(playlist.getName());

            textView = (TextView)view.findViewById(R.id.playlistDescription);
            // Duration is treated as seconds: 3725 gives "1 hr 2 min 5 sec", 125 gives "2 min 5
            // sec" and 45 gives "45 sec".
            String newDescription = playlist.getPlaylistCount() + " Episodes: ";
            long duration = playlist.getPlaylistDuration();
            long hours = duration / 3600;
            long minutes = (duration / 60) % 60;
            long seconds = duration % 60;
            if (hours > 0)
                newDescription += hours + " hr " + minutes + " min " + seconds + " sec ";
            else if (minutes > 0)
                newDescription += minutes + " min " + seconds + " sec ";
            else
                newDescription += seconds + " sec ";

            textView.setText(newDescription);

            textView = (TextView)view.findViewById(R.id.playlistDescription2);
            // An empty show title shows a fixed "Empty"; otherwise the episode title goes on a
            // second line, indented with spaces.
            if (Utils.empty(playlist.getNextShowTitle()))
                textView.setText("Next: Empty");
            else
                textView.setText("Next: " + playlist.getNextShowTitle() + "\n           " + playlist.getNextEpisodeTitle());

            LibsynImageView imageView = (LibsynImageView)view.findViewById(R.id.playlistImage);
            // With no URL the placeholder is set, so a recycled row does not keep the previous
            // row's artwork.
            if (!Utils.empty(playlist.getNextShowUrl()))
                imageView.imageLoadUrl(LibsynApp.getContext(), playlist.getNextShowUrl(), 0, 0, R.drawable.ic_launcher,R.drawable.ic_launcher);
            else
                imageView.imageLoadUrl(LibsynApp.getContext(), null, 0, 0, R.drawable.ic_launcher,R.drawable.ic_launcher);

            // Set up the edit mode if necessary
            setupEditMode(context, playlist, (RelativeLayout)view.findViewById(R.id.row_frame),
                            (ImageButton)view.findViewById(R.id.row_remove_item),
                            (ImageView)view.findViewById(R.id.row_move_item));
        }

        /**
         * Runs on every bind because rows are recycled: visibility, tags and listeners must all be
         * reset for the playlist the row now shows.
         */
        private void setupEditMode(final Context context, final Playlist playlist, RelativeLayout rowLayout, ImageButton removeButton, ImageView moveButton) {
            if (mEditMode) {
                removeButton.setVisibility(View.VISIBLE);
                moveButton.setVisibility(View.VISIBLE);
            }
            else {
                removeButton.setVisibility(View.GONE);
                moveButton.setVisibility(View.GONE);
            }

            // The tag is refreshed on each bind, so a recycled button removes the playlist it
            // currently shows rather than the one it was first bound to.
            removeButton.setTag(playlist);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Playlist playlist = (Playlist)view.getTag();
                    ((PlaylistsDescriptor)mListDescriptor).requestItemRemove(context, playlist);
                }
            });

            rowLayout.setTag(playlist);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Playlist playlist = (Playlist)view.getTag();

                    // The flag is read at click time, not bind time: in edit mode the click opens
                    // the editor for this playlist id, otherwise it opens the catalog filtered by
                    // the playlist's settings.
                    if (mEditMode) {
                        Intent intent = new Intent(LibsynApp.getContext(), PlaylistEditActivity.class);
                        intent.putExtra("tv.wizzard.android.playlist_id", playlist.getId());
                        PlaylistListMainFragment.this.getActivity().startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                        // The playlist id is offset by 1000 to form the descriptor's first
                        // argument: id 3 gives 1003.
                        ListDescriptor listDescriptor = new ListDescriptor((int) playlist.getId() + 1000, 0);
                        listDescriptor.setIsStar(playlist.getIncludeStarredOnly());
                        listDescriptor.setIsDownload(playlist.getIncludeDownloadedOnly());
                        // getTime() needs a non-null date; every default playlist sets one.
                        listDescriptor.setIncludeNewerThan(playlist.getIncludeNewerThan().getTime());
                        listDescriptor.setSearchText(playlist.getFilterTerm());
                        listDescriptor.setIsPlayed(playlist.isIncludePlayed());
                        listDescriptor.setIncludeVideo(playlist.isIncludeVideo());
                        listDescriptor.setIncludeAudio(playlist.isIncludeAudio());
                        listDescriptor.setIncludePremium(playlist.isIncludePremium());
                        // Falls back to -1 when no drawer position has been stored.
                        listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));

                        // putExtra accepts the descriptor only as a Serializable or Parcelable.
                        intent.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);

                        PlaylistListMainFragment.this.getActivity().startActivity(intent);
                    }
                }
            });

            // The flag is saved before the tour is built, so the tour shows once ever, even if it
            // is cut short. Because bindView runs for each row, the saved flag also stops later
            // rows in the same pass from starting their own tour.
            if (mEditMode) {
                if (!Utils.readBooleanPreference("LibsynPlaylistEditGuidePresented")) {
                    Utils.saveBooleanPreference(true, "LibsynPlaylistEditGuidePresented");

                    // The tour is anchored to the buttons of the row being bound, which is the
                    // first row bound in edit mode after the flag was unset.
                    TourGuide tourGuideRemove = TourGuide.init(PlaylistListMainFragment.this.getActivity())
                            .setToolTip(new ToolTip()
                                    .setBackgroundColor(PlaylistListMainFragment.this.getActivity().getResources().getColor(R.color.primary_dark))
                                    .setTitle("Delete")
                                    .setDescription("Click here\nto delete the playlist")
                                    .setGravity(Gravity.RIGHT))
                            .playLater(removeButton);

                    TourGuide tourGuideEdit = TourGuide.init(PlaylistListMainFragment.this.getActivity())
                            .setToolTip(new ToolTip()
                                    .setBackgroundColor(PlaylistListMainFragment.this.getActivity().getResources().getColor(R.color.primary_dark))
                                    .setTitle("Edit")
                                    .setDescription("Click here\nto edit the playlist")
                                    .setGravity(Gravity.BOTTOM))
                            .playLater(rowLayout);

                    TourGuide tourGuideReorder = TourGuide.init(PlaylistListMainFragment.this.getActivity())
                            .setToolTip(new ToolTip()
                                    .setBackgroundColor(PlaylistListMainFragment.this.getActivity().getResources().getColor(R.color.primary_dark))
                                    .setTitle("Reorder")
                                    .setDescription("Drag here up or down to reorder the list")
                                    .setGravity(Gravity.LEFT))
                            .playLater(moveButton);

                    // Fades in and out over 600 ms; setFillAfter keeps the final alpha once each
                    // animation ends.
                    AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
                    enterAnimation.setDuration(600);
                    enterAnimation.setFillAfter(true);

                    AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
                    exitAnimation.setDuration(600);
                    exitAnimation.setFillAfter(true);

                    // Steps run in the order delete, edit, reorder, and the next step starts when
                    // the user taps the overlay.
                    Sequence sequence = new Sequence.SequenceBuilder()
                            .add(tourGuideRemove, tourGuideEdit, tourGuideReorder)
                            .setDefaultOverlay(new Overlay()
                                    .setStyle(Overlay.Style.Rectangle)
                                    .setEnterAnimation(enterAnimation)
                                    .setExitAnimation(exitAnimation)
                                    .setBackgroundColor(Color.parseColor("#AA000000"))
                            )
                            .setDefaultPointer(new Pointer())
                            .setContinueMethod(Sequence.ContinueMethod.Overlay)
                            .build();

                    LibsynTourGuide.init(PlaylistListMainFragment.this.getActivity()).playInSequence(sequence);
                }
            }
        }

        @Override
        public void drag(int source, int dest) { }

        /**
         * Builds a map from new position to old position, then gives each row a 1-based display
         * order. The map starts empty, and get(k, k) falls back to k, so untouched positions map
         * to themselves. Example: source 3, dest 1 stores 3→2, 2→1, then 1→3, so new position 1
         * holds old row 3 and old rows 1 and 2 move down to 2 and 3.
         */
        @Override
        public void drop(int source, int dest) {

            if (source != dest) {
                // Because of the get(k, k) fallback, the empty map already acts as the identity;
                // only positions between source and dest get entries.
                SparseIntArray tempPlaylistMap = new SparseIntArray();
                //  the element being moved
                int isRemovePos = tempPlaylistMap.get(source, source);
                //  shift the elements between dest and source down by one
                if (source > dest) {
                    for(int i = source; i > dest; i --) {
                        tempPlaylistMap.put(i, tempPlaylistMap.get(i - 1, i - 1));
                    }
                }
                //  shift the elements between source and dest up by one
                else {      // (source < dest)
                    // Example: source 0, dest 2 stores 0→1, 1→2, then 2→0, so old row 0 ends up
                    // last.
                    for(int i = source; i < dest; i ++) {
                        tempPlaylistMap.put(i, tempPlaylistMap.get(i + 1, i + 1));
                    }
                }

                //  put the moved element at its destination
                tempPlaylistMap.put(dest, isRemovePos);
                // Starts at 1, matching the 1-based list orders of the default playlists.
                int numToDisplay = 1;

                mPlaylistCursor.moveToFirst();

                int position = 0;
                while (!mPlaylistCursor.isAfterLast())
                {
                    // getObjectAtPosition moves the shared cursor to actualIndex, which may not
                    // equal position.
                    int actualIndex = tempPlaylistMap.get(position, position);
                    BaseDBElem playlist = (BaseDBElem)getObjectAtPosition(actualIndex);
                    if (playlist != null)
                        playlist.setDisplayOrder(numToDisplay, mListDescriptor);

                    // moveToPosition is used rather than moveToNext because the previous lookup
                    // left the cursor at actualIndex, not at position.
                    mPlaylistCursor.moveToPosition(++position);
                    numToDisplay++;
                }
            }

            // The list is reloaded even when the row is dropped in place, so the display always
            // reflects the stored order.
            reloadList();

        }

        @Override
        public void remove(int position) {
        }


    }

}
