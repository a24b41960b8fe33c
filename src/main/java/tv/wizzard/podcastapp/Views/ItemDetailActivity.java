/*
 * Opens item details by reading the element id from the list_element_id extra, using 0 when
 * absent, and building an ItemDetailFragment from it. When the intent also carries a
 * list_descriptor parcelable, it is copied into the fragment's arguments.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ItemDetailActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {

        long elementId = getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id") ? ((Long) getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id")).longValue() : 0l;

        ItemDetailFragment itemDetailFragment = ItemDetailFragment.newInstance(elementId);

        // The descriptor goes into the existing arguments bundle, so the id stored by newInstance
        // is kept. The null check skips this step when newInstance returns no fragment.
        if (itemDetailFragment != null && getIntent().hasExtra("tv.wizzard.podcastapp.list_descriptor")) {
            Bundle args = itemDetailFragment.getArguments();
            args.putParcelable("tv.wizzard.podcastapp.list_descriptor", getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor"));
            itemDetailFragment.setArguments(args);
        }

        return itemDetailFragment;
    }
}
