package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class VideoFullscreenActivity extends SingleFragmentActivity
{
    @Override
    protected Fragment createFragment() {
        // A missing extra falls back to item id 0, which yields no fragment.
        return VideoFullscreenFragment.newInstance(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id") ? (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id") : 0);
    }

}
