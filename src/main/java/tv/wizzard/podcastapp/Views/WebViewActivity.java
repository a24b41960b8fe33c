/*
 * Hosts one WebViewFragment for the Uri given as the launching intent's data.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class WebViewActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return WebViewFragment.newInstance(getIntent().getData());
    }
}
