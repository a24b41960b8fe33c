/*
 * Describes one episode list screen and carries its state between screens. The type code picks the
 * defaults: 0 is the main list, 1 is favorites, 2 is downloads, 5 is a plain list, and 1000 or
 * above is a playlist. The object also holds the filters for search, scope, date, played state,
 * media kind, premium and category. The whole object is written to and rebuilt from a Parcel in
 * one fixed field order. After hasOptionsMenu, defineMenu adds a sort toggle or an edit toggle,
 * each with a one-time tooltip guide. requestItemRemove and getPlaylistId turn the type code into
 * favorites, downloads or a playlist id.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

// the LibSyn main list that holds
// all subscribed libsyn items
//
// or a favorites list for a podcast
//
// or a downloads list for a podcast

public class ListDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "ListDescriptor";

    /**
     * Sort direction. For type 0, hasOptionsMenu reloads it from the "LibsynSort" preference, and
     * the sort toggle saves it back.
     */
    private boolean mIsAscending;

    private boolean mIsStar;

    private boolean mIsDownload;

    private String mSearchText;

    private String mScopeText;

    private long mIncludeNewerThan;

    private boolean mIsPlayed;

    private boolean mIncludeVideo;

    private boolean mIncludeAudio;

    private boolean mIncludePremium;

    private boolean mFindCurrentlyPlaying;

    private long mItemCategoryId;

    private int mDrawerSelectedIdx;


    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.podcastapp.list_descriptor";

    /**
     * Defaults by type: 0 is newest first with no flags, 1 is oldest first and starred, 2 is
     * oldest first and downloaded, 5 is like 0, and 1000 or above only sets ascending. Any other
     * code keeps Java's false defaults. A mDestId of 0 makes getPlaylistId read the global
     * favorites and downloads preferences.
     */
    public ListDescriptor (int type) {
        super ();
        mType = type;
        mDestId = 0;
        if (mType == 0) {
            mIsAscending = false;
            mIsStar = false;
            mIsDownload = false;
        }
        else if (mType == 1) {
            mIsAscending = true;
            mIsStar = true;
            mIsDownload = false;
        }
        else if (mType == 2) {
            mIsAscending = true;
            mIsStar = false;
            mIsDownload = true;
        }
        else if (mType == 5) {
            mIsAscending = false;
            mIsStar = false;
            mIsDownload = false;
        }
        else if (mType >= 1000) {
            mIsAscending = true;
        }
    }

    /**
     * Uses the same type table as the one-argument constructor, so the two must be kept in step. A
     * nonzero destId makes getPlaylistId look up that destination's starred or downloaded playlist
     * instead.
     */
    public ListDescriptor (int type, long destId) {
        super ();
        mType = type;
        mDestId = destId;
        if (mType == 0) {
            mIsAscending = false;
            mIsStar = false;
            mIsDownload = false;
        }
        else if (mType == 1) {
            mIsAscending = true;
            mIsStar = true;
            mIsDownload = false;
        }
        else if (mType == 2) {
            mIsAscending = true;
            mIsStar = false;
            mIsDownload = true;
        }
        else if (mType == 5) {
            mIsAscending = false;
            mIsStar = false;
            mIsDownload = false;
        }
        else if (mType >= 1000) {
            mIsAscending = true;
        }
    }


    // Parcelable Implementation
    public ListDescriptor (Parcel in) {
        // No defaults are applied here; every field, including the inherited ones, comes straight
        // from the parcel.
        readFromParcel (in);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field, or every later value is read into
     * the wrong field. Booleans go out as ints 1 or 0. The inherited last selection, restoring
     * flag and destination id are placed between the descriptor's own fields.
     */
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt (mType);
        dest.writeInt (mIsAscending ? 1 : 0);
        dest.writeInt (mIsStar ? 1 : 0);
        dest.writeInt (mIsDownload ? 1 : 0);
        dest.writeString (mSearchText);
        dest.writeString (mScopeText);
        dest.writeLong (mLastSelectedLibsynId);
        dest.writeInt (mIsRestoring ? 1 : 0);
        dest.writeLong (mDestId);
        dest.writeLong (mIncludeNewerThan);
        dest.writeInt (mIsPlayed ? 1 : 0);
        dest.writeInt (mIncludeVideo ? 1 : 0);
        dest.writeInt (mIncludeAudio ? 1 : 0);
        dest.writeInt (mIncludePremium ? 1 : 0);
        dest.writeInt (mFindCurrentlyPlaying ? 1 : 0);
        dest.writeLong (mItemCategoryId);
        dest.writeInt (mDrawerSelectedIdx);
    }

    /**
     * Reads in exactly the writeToParcel order; any nonzero int counts as true. A new field must
     * be added at the same position in both methods.
     */
    private void readFromParcel(Parcel in) {
        mType = in.readInt ();
        mIsAscending = in.readInt () != 0;
        mIsStar = in.readInt () != 0;
        mIsDownload = in.readInt () != 0;
        mSearchText = in.readString ();
        mScopeText = in.readString ();
        mLastSelectedLibsynId = in.readLong ();
        mIsRestoring = in.readInt () != 0;
        mDestId = in.readLong ();
        mIncludeNewerThan = in.readLong ();
        mIsPlayed = in.readInt () != 0;
        mIncludeVideo = in.readInt () != 0;
        mIncludeAudio = in.readInt () != 0;
        mIncludePremium = in.readInt () != 0;
        mFindCurrentlyPlaying = in.readInt () != 0;
        mItemCategoryId = in.readLong ();
        mDrawerSelectedIdx = in.readInt ();
    }

    /**
     * Android uses this creator to rebuild descriptors, singly or as arrays, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
                public ListDescriptor createFromParcel(Parcel in) {
                    return new ListDescriptor (in);
                }

            @Override
                public ListDescriptor[] newArray(int size) {
                    return new ListDescriptor[size];
                }
        };


    public boolean isAscending () {
        return mIsAscending;
    }

    public void setAscending (boolean isAscending) {
        mIsAscending = isAscending;
    }

    public void setIsStar (boolean val) {
        mIsStar = val;
    }

    public boolean isStar () {
        return mIsStar;
    }

    public void setIsDownload (boolean val) {
        mIsDownload = val;
    }

    public boolean isDownload () {
        return mIsDownload;
    }

    public String getSearchText () { return mSearchText; }

    public void setSearchText (String txt) { mSearchText = txt; }

    public String getScopeText () { return mScopeText; }

    public void setScopeText (String txt) { mScopeText = txt; }

    public long getIncludeNewerThan () { return mIncludeNewerThan; }

    public void setIncludeNewerThan (long l) { mIncludeNewerThan = l; }

    public boolean isPlayed () { return mIsPlayed; }

    public void setIsPlayed (boolean val) { mIsPlayed = val; }

    public boolean includeVideo () { return mIncludeVideo; }

    public void setIncludeVideo (boolean val) { mIncludeVideo = val; }

    public boolean includeAudio () { return mIncludeAudio; }

    public void setIncludeAudio (boolean val) { mIncludeAudio = val; }

    public boolean isIncludePremium () { return mIncludePremium; }

    public void setIncludePremium (boolean val) { mIncludePremium = val; }

    public boolean findCurrentlyPlaying () { return mFindCurrentlyPlaying; }

    public void setFindCurrentlyPlaying (boolean val) { mFindCurrentlyPlaying = val; }

    public long getItemCategoryId () {
        return mItemCategoryId;
    }

    public void setItemCategoryId (long val) {
        mItemCategoryId = val;
    }

    public int getDrawerSelectedIdx () {
        return mDrawerSelectedIdx;
    }

    public void setDrawerSelectedIdx (int val) {
        mDrawerSelectedIdx = val;
    }

    /**
     * "More ..." is a picker entry rather than a real scope, so it is ignored and the previous
     * scope stays. A null scope throws here, because equals is called on it.
     */
    public void setScope (String scope) {
        if (scope.equals("More ..."))
            return;
        mScopeText = scope;
    }

    /**
     * Favorites and downloads lists always count as filtered, and so does any non-empty search.
     * Otherwise a scope other than empty or "All" decides. Example: type 0 with no search and
     * scope "All" gives false; scope "Video" gives true.
     */
    public boolean isFiltered () {
        if (isStar () || isDownload ())
            return true;
        if (!Utils.empty (mSearchText))
            return true;
        if (Utils.empty (mScopeText) || mScopeText.equals ("All"))
            return false;
        return true;
    }

    /**
     * Only the main list (type 0) can be refreshed.
     */
    public boolean isRefreshable () {
        return (mType == 0);
    }

    /**
     * Matches on type alone. On a match it copies the other descriptor's sort, search, scope and
     * last selection into this one, so the existing page takes on the new state instead of a new
     * page being made.
     */
    @Override
    public boolean isPageForDescriptor(Object obj) {
        if (!(obj instanceof ListDescriptor))
            return false;
        ListDescriptor otherDescriptor = (ListDescriptor) obj;
        if (otherDescriptor.getType () != mType)
            return false;
        mIsAscending = otherDescriptor.isAscending ();
        mSearchText = otherDescriptor.getSearchText ();
        mScopeText = otherDescriptor.getScopeText ();
        mLastSelectedLibsynId = otherDescriptor.getLastSelectedLibsynId ();
        return true;
    }

    /**
     * For type 0, each call resets the sort from the stored preference, so the order survives
     * restarts. Type 5 and unlisted codes get no options menu; this must stay in step with
     * defineMenu.
     */
    public boolean hasOptionsMenu () {
        if (mType == 0) {
            mIsAscending = Utils.readBooleanPreference ("LibsynSort");
            return true;
        }
        else if (mType == 1) {
            return true;
        }
        else if (mType == 2) {
            return true;
        }
        else if (mType >= 1000) {
            return true;
        }
        return false;
    }

    /**
     * The main list gets the sort toggle. Favorites, downloads and playlists get the edit toggle.
     * Other codes add nothing.
     */
    public void defineMenu (Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
        if (mType == 0) {
            defineEpisodeMenu (activity, menu, inflater, onToggledListener);
        }
        else if (mType == 1) {
            defineEditMenu (activity, menu, inflater, onToggledListener);
        }
        else if (mType == 2) {
            defineEditMenu (activity, menu, inflater, onToggledListener);
        }
        else if (mType >= 1000) {
            defineEditMenu (activity, menu, inflater, onToggledListener);
        }
    }

    public void defineEpisodeMenu (Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
        inflater.inflate (R.menu.list_order, menu);

        MenuItem sortItem = menu.findItem (R.id.list_order);
        View v = sortItem.getActionView ();
        ToggleButton b = (ToggleButton) v.findViewById(R.id.list_toggle_sort);
        // The checked state is set before the listener is attached, so this initial value does not
        // start a refresh.
        b.setChecked (mIsAscending);
        b.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only when the button state differs from the field, then flips the
                    // field, saves it and reloads the list.
                    if (isChecked != isAscending ()) {
                        setAscending (!isAscending());
                        Utils.saveBooleanPreference (mIsAscending, "LibsynSort");
                        onToggledListener.onActionRefresh();
                    }
                }
            });

        // The flag is saved before the guide is shown, so the guide appears at most once even if
        // it is never dismissed.
        if (!Utils.readBooleanPreference ("LibsynEpisodeGuidePresented")) {
            // show guide button
            Utils.saveBooleanPreference (true, "LibsynEpisodeGuidePresented");

            // the return handle to TourGuide
            final TourGuide mTourGuideHandler = TourGuide.init(activity);

            ToolTip toolTip = new ToolTip()
                    .setTitle("Did you know?")
                    .setBackgroundColor(activity.getResources().getColor (R.color.primary_dark))
                    .setDescription("Clicking here will toggle the episode order\nbetween Newest First and Oldest First")
                    .setGravity (Gravity.LEFT );
            // The overlay is fully transparent; clicking it removes the guide.
            Overlay overlay = new Overlay()
                    .setBackgroundColor (Color.parseColor ("#00000000"))
                    .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTourGuideHandler.cleanUp ();
                            }
                        });

            mTourGuideHandler.with (TourGuide.Technique.Click)
                    .motionType(TourGuide .MotionType .ClickOnly)
                    .setToolTip (toolTip)
                    .setOverlay (overlay)
                    .playOn (sortItem.getActionView ());
        }
    }

    public void defineEditMenu (Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
        inflater.inflate (R.menu.list_edit, menu);

        MenuItem editItem = menu.findItem (R.id.list_edit);
        View v = editItem.getActionView ();
        ToggleButton b = (ToggleButton) v.findViewById(R.id.list_toggle_edit);
        // Turning off state saving stops the toggle from coming back checked after the view is
        // recreated, so edit mode starts off.
        b.setSaveEnabled(false);
        b.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    // Edit mode is switched first, then the list is refreshed so rows redraw in
                    // the new mode.
                    onToggledListener.onActionEditMode (isChecked);
                    onToggledListener.onActionRefresh();
                }
            });

        // Same one-time guide pattern as the sort toggle, with its own preference key so each
        // guide is shown on its own.
        if (!Utils.readBooleanPreference ("LibsynReorderGuidePresented")) {
            // show guide button
            Utils.saveBooleanPreference (true, "LibsynReorderGuidePresented");

            // the return handle to TourGuide
            final TourGuide mTourGuideHandler = TourGuide.init(activity);

            ToolTip toolTip = new ToolTip()
                    .setTitle("Did you know?")
                    .setBackgroundColor(activity.getResources().getColor (R.color.primary_dark))
                    .setDescription("Clicking here will allow reordering and removal\nof episodes from the list")
                    .setGravity (Gravity.LEFT | Gravity.BOTTOM );
            Overlay overlay = new Overlay()
                    .setBackgroundColor (Color.parseColor ("#00000000"))
                    .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTourGuideHandler.cleanUp ();
                            }
                        });

            mTourGuideHandler.with (TourGuide.Technique.Click)
                    .motionType(TourGuide .MotionType .ClickOnly)
                    .setToolTip (toolTip)
                    .setOverlay (overlay)
                    .playOn (editItem.getActionView ());
        }
    }

    /**
     * Left empty; the toggles handle their own clicks through their listeners.
     */
    public void onOptionsItemSelected (Activity activity, MenuItem item) {
    }

    /**
     * Favorites ask the user first and unstar only after a yes. Downloads are toggled through
     * DownloadsManager with no callback. Playlists remove the item from playlist id type minus
     * 1000. Other types do nothing.
     */
    public void requestItemRemove (Context ctxt, final Item item) {
        if (mType == 1) {
            // star. Twist toggle back
            FavoritesManager.get ().askToggle (ctxt, true, item, new FavoritesManager.yesToggleListener () {
                    @Override
                    public void askToggleYes(){
                        FavoritesManager.get ().toggleFavorites (false, item);
                    }
                });
        }
        else if (mType == 2) {
            // download. Twist toggle back
            DownloadsManager.get ().toggleDownloads(ctxt, true, item, null);
        }
        else if (mType >= 1000) {
            PlaylistManager.get ().removeFromPlaylist (ctxt, item, mType - 1000);
        }
    }

    /**
     * Example: type 1003 with destId 0 gives playlist 3. Type 1 with destId 0 gives the stored
     * "LibsynStarPlaylist" id. With a nonzero destId, only types 1 and 2 look up a playlist, so a
     * playlist type then yields 0. The result is 0 whenever no playlist is found.
     */
    public long getPlaylistId () {
        if (mDestId == 0) {
            // playlist screens
            if (mType == 1) {
                return Utils.readLongPreference ("LibsynStarPlaylist");
            }
            else if (mType == 2) {
                return Utils.readLongPreference ("LibsynDownloadPlaylist");
            }
            else if (mType >= 1000) {
                return mType - 1000;
            }
        }
        else {
            if (mType == 1) {
                Playlist pl = PlaylistManager.get ().getStarredPlaylist (mDestId);
                if (pl != null)
                    return pl.getId ();
            }
            else if (mType == 2) {
                Playlist pl = PlaylistManager.get ().getDownloadedPlaylist (mDestId);
                if (pl != null)
                    return pl.getId ();
            }
        }
        return 0;
    }

}
