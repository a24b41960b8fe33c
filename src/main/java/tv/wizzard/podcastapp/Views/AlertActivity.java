/*
 * Opens the alert list for one alert destination whose id arrives as a long intent extra. The id
 * is wrapped in an AlertsDescriptor and passed to the list fragment as a parcelable argument. When
 * the extra is absent, the default of -1 makes createFragment return null instead of a fragment.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;

public class AlertActivity extends SingleFragmentActivity {

    public static final String ALERT_DESTID = "tv.wizzard.android.alert_dest_id";

    @Override
    protected Fragment createFragment()
    {
        AlertListMainFragment alertListFragment = new AlertListMainFragment();

        long alertDestId = getIntent().getLongExtra(ALERT_DESTID, -1);
        if (alertDestId != -1) {
            Bundle b = new Bundle();
            AlertsDescriptor descriptor = new AlertsDescriptor();
            descriptor.setDestId(alertDestId);
            b.putParcelable("tv.wizzard.podcastapp.fragment_user_object", descriptor);
            alertListFragment.setArguments(b);
        }
        else
            alertListFragment = null;

        return alertListFragment;
    }

}
