/*
 * Hosts a single SSOPrivatePublicSelectorFragment, which the SingleFragmentActivity base obtains
 * through createFragment.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class SSOPrivatePublicSelectorActivity extends SingleFragmentActivity
{
   @Override
   protected Fragment createFragment()
   {
      return SSOPrivatePublicSelectorFragment.newInstance();
   }
}
