/*
 * Opens the full-screen bonus video for the item id in the serializable Long extra, or for id 0
 * when that extra is absent.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class BonusVideoFullscreenActivity extends SingleFragmentActivity
{
    @Override
    protected Fragment createFragment() {
        return BonusVideoFullscreenFragment.newInstance(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id") ? (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id") : 0);
    }

}
