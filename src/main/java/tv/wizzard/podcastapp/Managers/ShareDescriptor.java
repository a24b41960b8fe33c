/*
 * Carries the chooser title and body text for a share as a Parcelable, so it can travel in an
 * Intent or Bundle. writeToParcel writes the title and then the body, and the Parcel constructor
 * reads them back in that same order, so the two must change together.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The share menu entry: the chooser title and the text to share.
 */
public class ShareDescriptor implements Parcelable {
    private static final String TAG = "ShareDescriptor";

    private String mTitle;
    private String mBody;

    public ShareDescriptor(String title, String body) {
        mTitle = title;
        mBody = body;
    }

    /**
     * A null title or body survives the round trip, since Parcel's writeString and readString keep
     * null.
     */
    public ShareDescriptor(Parcel in) {
        mTitle = in.readString();
        mBody = in.readString();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mBody);
    }

    public static final Parcelable.Creator<ShareDescriptor> CREATOR = new Parcelable.Creator<ShareDescriptor>() {
        @Override
        public ShareDescriptor createFromParcel(Parcel in) {
            return new ShareDescriptor(in);
        }

        @Override
        public ShareDescriptor[] newArray(int size) {
            return new ShareDescriptor[size];
        }
    };
}
