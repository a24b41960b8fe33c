/*
 * Carries no data and only identifies the alarm page. writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so any two instances are interchangeable.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marks the alarm page, so an intent carrying it opens that page.
 */
public class AlarmDescriptor implements Parcelable, MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "AlarmDescriptor";

    public AlarmDescriptor() {
    }

    public AlarmDescriptor(Parcel in) {
    }

    @Override
    public boolean isPageForDescriptor(Object descriptor) {
        // Matches by class alone, since there are no fields to compare.
        return descriptor instanceof AlarmDescriptor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Android needs this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AlarmDescriptor> CREATOR = new Parcelable.Creator<AlarmDescriptor>() {
        @Override
        public AlarmDescriptor createFromParcel(Parcel in) {
            return new AlarmDescriptor(in);
        }

        @Override
        public AlarmDescriptor[] newArray(int size) {
            return new AlarmDescriptor[size];
        }
    };
}
