/*
 * Hosts ShowSettingsFragment for the show whose destId comes in the DEST_ID intent extra.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class ShowSettingsActivity extends SingleFragmentActivity {
    public static String DEST_ID = "tv.wizzard.podcastapp.show_settings_destId";

    @Override
    protected Fragment createFragment() {

        long destId = getIntent().getLongExtra(DEST_ID, 0);

        // A missing extra reads as 0. Both 0 and -1 return null, so the base activity adds no
        // fragment.
        if(destId != 0 && destId != -1) {
            return ShowSettingsFragment.newInstance(destId);
        } else {
            return null;
        }
    }
}
