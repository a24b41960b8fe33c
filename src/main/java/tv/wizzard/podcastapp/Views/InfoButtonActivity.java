/*
 * Builds its fragment from the INFO_ITEM_ID extra, using 0 when the extra is absent, and leaves
 * the choice of fragment to subclasses through createInfoFragment. When finishing, it swaps in a
 * fast fade-out exit animation.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;

public abstract class InfoButtonActivity extends FloatingSingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        long elementId = getIntent().hasExtra(InfoButtonFragment.INFO_ITEM_ID) ? ((Long) getIntent().getSerializableExtra(InfoButtonFragment.INFO_ITEM_ID)).longValue() : 0l;

        return createInfoFragment(elementId);
    }

    abstract Fragment createInfoFragment(long id);

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing())
            overridePendingTransition(0, R.anim.fastfadeout);
    }
}
