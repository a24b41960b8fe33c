/*
 * Hosts a single SelectDownloadFragment, which the SingleFragmentActivity base obtains through
 * createFragment.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class SelectDownloadActivity extends SingleFragmentActivity
{
   @Override
   protected Fragment createFragment()
   {
      return SelectDownloadFragment.newInstance();
   }
}
