package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the alerts list (type 3). The destination id selects the show whose alerts are
 * listed; 0 means the app's own show. A refresh fetches the alerts again.
 */
public class AlertsDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "AlertsDescriptor";

    public AlertsDescriptor() {
        super();
        mType = 3;
    }

    public AlertsDescriptor(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AlertsDescriptor> CREATOR = new Parcelable.Creator<AlertsDescriptor>() {
        @Override
        public AlertsDescriptor createFromParcel(Parcel in) {
            return new AlertsDescriptor(in);
        }

        @Override
        public AlertsDescriptor[] newArray(int size) {
            return new AlertsDescriptor[size];
        }
    };

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public boolean isPageForDescriptor(Object descriptor) {
        return descriptor instanceof AlertsDescriptor;
    }
}
