/*
 * Hosts a single ShowShareFragment for the show whose dest id arrives in EXTRA_DESTID.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class ShowShareActivity extends SingleFragmentActivity {

    public static final String EXTRA_DESTID = "tv.wizzard.android.dest_id";

    @Override
    protected Fragment createFragment() {
        Fragment fragment = ShowShareFragment.newInstance(ShowShareFragment.class, 0);

        // The dest id falls back to 0 when the intent lacks the extra.
        long destId = getIntent().getLongExtra(EXTRA_DESTID, 0);

        // Existing arguments from newInstance are extended, and the show travels as a
        // ShowDescriptor under the fragment's user-object key.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", new ShowDescriptor(destId));

        fragment.setArguments(args);

        return fragment;
    }
}
