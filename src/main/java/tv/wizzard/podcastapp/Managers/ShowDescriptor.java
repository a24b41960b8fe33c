/*
 * Holds one show destination id as a Parcelable so it can be passed in an Intent or Bundle; that
 * long is the only value written to and read from the Parcel.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names the show a page is about by its destination id.
 */
public class ShowDescriptor implements Parcelable {
    private static final String TAG = "ShowDescriptor";

    private long mDestId;

    public ShowDescriptor(long destId) {
        mDestId = destId;
    }

    public ShowDescriptor(Parcel in) {
        // Must read exactly one long, matching writeToParcel, or any later values in the same
        // Parcel are read from the wrong offset.
        mDestId = in.readLong();
    }

    public long getDestId() {
        return mDestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDestId);
    }

    public static final Parcelable.Creator<ShowDescriptor> CREATOR = new Parcelable.Creator<ShowDescriptor>() {
        @Override
        public ShowDescriptor createFromParcel(Parcel in) {
            return new ShowDescriptor(in);
        }

        @Override
        public ShowDescriptor[] newArray(int size) {
            return new ShowDescriptor[size];
        }
    };
}
