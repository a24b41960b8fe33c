/*
 * Hosts the about screen by handing an AboutFragment to the single-fragment activity base.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class AboutActivity extends SingleFragmentActivity
{
    @Override
    protected Fragment createFragment()
    {
        return new AboutFragment();
    }
}
