package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the episodes/favorites/downloads pager page. When it claims a list descriptor of
 * type 0, 1 or 2, it keeps that descriptor and its type so the pager can reopen that list with
 * its saved state. A last selected list type of -1 means no list was chosen.
 */
public class ListPagerDescriptor implements Parcelable, MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "ListPagerDescriptor";

    private int mLastSelectedListType = -1;
    private ListDescriptor mListDescriptor;

    public ListPagerDescriptor() {
    }

    public ListPagerDescriptor(Parcel in) {
        mLastSelectedListType = in.readInt();
        mListDescriptor = in.readParcelable(ListDescriptor.class.getClassLoader());
    }

    public int getLastSelectedListType() {
        return mLastSelectedListType;
    }

    public ListDescriptor getListDescriptor() {
        return mListDescriptor;
    }

    /**
     * Claims a list descriptor for one of the three pager lists.
     */
    @Override
    public boolean isPageForDescriptor(Object descriptor) {
        if (descriptor instanceof ListDescriptor) {
            ListDescriptor listDescriptor = (ListDescriptor) descriptor;
            int type = listDescriptor.getType();
            if (type == 0 || type == 1 || type == 2) {
                mLastSelectedListType = type;
                mListDescriptor = listDescriptor;
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLastSelectedListType);
        dest.writeParcelable(mListDescriptor, flags);
    }

    public static final Parcelable.Creator<ListPagerDescriptor> CREATOR = new Parcelable.Creator<ListPagerDescriptor>() {
        @Override
        public ListPagerDescriptor createFromParcel(Parcel in) {
            return new ListPagerDescriptor(in);
        }

        @Override
        public ListPagerDescriptor[] newArray(int size) {
            return new ListPagerDescriptor[size];
        }
    };
}
