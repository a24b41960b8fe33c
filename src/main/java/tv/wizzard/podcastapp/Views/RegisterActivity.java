/*
 * Hosts a RegisterFragment for the destination id passed as a string extra under DEST_ID, which
 * createFragment parses into a long.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class RegisterActivity extends SingleFragmentActivity {

    public static String DEST_ID = "tv.wizzard.podcastapp.register_destId";

    @Override
    protected Fragment createFragment() {
        long destId = Long.valueOf(getIntent().getStringExtra(DEST_ID));
        return RegisterFragment.newInstance(destId);
    }
}
