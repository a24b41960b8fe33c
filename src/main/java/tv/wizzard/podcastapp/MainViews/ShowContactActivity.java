/*
 * Hosts a single ShowContactFragment for the show whose dest id arrives in EXTRA_DESTID.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class ShowContactActivity extends SingleFragmentActivity {

    public static final String EXTRA_DESTID = "tv.wizzard.android.dest_id";

    @Override
    protected Fragment createFragment() {
        Fragment fragment = ShowContactFragment.newInstance(ShowContactFragment.class, 0);

        // A missing extra yields dest id 0.
        long destId = getIntent().getLongExtra(EXTRA_DESTID, 0);

        // Arguments already set by newInstance are kept and extended, and the show goes in as a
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
