/*
 * Hosts CatalogShowRecyclerFragment for the category id in the "tv.wizzard.podcastapp.elem_id"
 * extra, falling back to 0, the generic "Shows" listing, when the extra is missing.
 */
package tv.wizzard.podcastapp.CatalogViews;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class CatalogShowRecyclerFragmentActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Long categoryId = 0l;
        if (getIntent().hasExtra("tv.wizzard.podcastapp.elem_id"))
            categoryId = (Long) getIntent().getSerializableExtra("tv.wizzard.podcastapp.elem_id");

        return CatalogShowRecyclerFragment.newInstance(categoryId);
    }

}
