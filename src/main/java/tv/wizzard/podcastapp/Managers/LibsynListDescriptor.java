package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;

/**
 * Describes what a list page shows. The type picks the list (0 episodes, 1 favorites,
 * 2 downloads, 3 alerts, 4 playlists, 5 episodes of a category, 6 categories, 1000 and up a
 * playlist's episodes); the destination id picks the show, 0 meaning none. It also says whether the
 * list can be refreshed, whether it counts as filtered, and which options menu it gets.
 */
public abstract class LibsynListDescriptor implements Parcelable {
    private static final String TAG = "LibsynListDescriptor";

    protected int mType;

    protected long mDestId;

    /**
     * The item to select again when the list is restored; -1 when none.
     */
    protected long mLastSelectedLibsynId = -1;

    protected boolean mIsRestoring;

    public LibsynListDescriptor() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected LibsynListDescriptor(Parcel in) {
        mType = in.readInt();
        mDestId = in.readLong();
        mLastSelectedLibsynId = in.readLong();
        mIsRestoring = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeLong(mDestId);
        dest.writeLong(mLastSelectedLibsynId);
        dest.writeInt(mIsRestoring ? 1 : 0);
    }

    public int getType() {
        return mType;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    public long getLastSelectedLibsynId() {
        return mLastSelectedLibsynId;
    }

    public void setLastSelectedLibsynId(long libsynId) {
        mLastSelectedLibsynId = libsynId;
    }

    public boolean isRestoring() {
        return mIsRestoring;
    }

    public void setRestoring(boolean restoring) {
        mIsRestoring = restoring;
    }

    /**
     * Whether the list offers pull to refresh.
     */
    public boolean isRefreshable() {
        return false;
    }

    /**
     * Whether the list shows a subset, so an empty list means "nothing matches" rather than
     * "still loading".
     */
    public boolean isFiltered() {
        return false;
    }

    public boolean hasOptionsMenu() {
        return false;
    }

    /**
     * Adds this list's options menu; only called when hasOptionsMenu returns true.
     */
    public void defineMenu(Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
    }

    /**
     * Adds the edit toggle. Each change switches edit mode and then refreshes the list.
     */
    public void defineEditMenu(Activity activity, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onToggledListener) {
        inflater.inflate(R.menu.list_edit, menu);

        MenuItem editItem = menu.findItem(R.id.list_edit);
        View v = editItem.getActionView();
        ToggleButton b = (ToggleButton) v.findViewById(R.id.list_toggle_edit);
        // Edit mode always starts off, so the toggle's checked state is not restored.
        b.setSaveEnabled(false);
        b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onToggledListener.onActionEditMode(isChecked);
                onToggledListener.onActionRefresh();
            }
        });
    }

    public void onOptionsItemSelected(Activity activity, MenuItem item) {
    }
}
