/*
 * Hosts a single ShowExtrasFragment for the show whose dest id arrives in EXTRA_DESTID.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class ShowExtrasActivity extends SingleFragmentActivity {

    public static final String EXTRA_DESTID = "tv.wizzard.android.dest_id";

    @Override
    protected Fragment createFragment() {
        Fragment fragment = ShowExtrasFragment.newInstance(ShowExtrasFragment.class, 0);

        // Without the extra, the dest id is 0.
        long destId = getIntent().getLongExtra(EXTRA_DESTID, 0);

        // Any arguments newInstance set are reused, and the ShowDescriptor is added under the
        // user-object key the fragment reads.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", new ShowDescriptor(destId));

        fragment.setArguments(args);

        return fragment;
    }
}
