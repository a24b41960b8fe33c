/*
 * Hosts one bonus fragment for a show. The show id comes from the intent's
 * "tv.wizzard.podcastapp.list_show_id" long extra and defaults to 0.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.MainViews.Extra;
import tv.wizzard.podcastapp.MainViews.ExtraBonus;

/**
 * Chooses the fragment from the bonus type, and for Extra.TYPE_BONUS also from the subtype.
 */
public class ShowBonusActivity extends SingleFragmentActivity
{
   public static final String EXTRA_BONUS_TYPE = "tv.wizzard.podcastapp.bonus_type";
   public static final String EXTRA_BONUS_SUBTYPE  = "tv.wizzard.podcastapp.bonus_subtype";

   @Override
   protected Fragment createFragment()
   {
      // Set to -1 when the extra is missing; that matches no case and leads to the null return.
      int type = getIntent().getIntExtra(EXTRA_BONUS_TYPE, -1);
      long showId = getIntent().getLongExtra("tv.wizzard.podcastapp.list_show_id", 0);
      switch (type)
      {
         case Extra.TYPE_WALLPAPER:
         return ImageBonusFragment.newInstance(showId);
         case Extra.TYPE_BONUS:
         {
            int subType = getIntent().getIntExtra(EXTRA_BONUS_SUBTYPE, -1);
            // A bonus subtype other than audio or video leaves the inner switch and, since this is
            // the last outer case, reaches the null return.
            switch (subType)
            {
               case ExtraBonus.SUBTYPE_AUDIO:
               return AudioBonusFragment.newInstance(showId);
               case ExtraBonus.SUBTYPE_VIDEO:
               return VideoBonusFragment.newInstance(showId);
            }
         }
      }

      // Returned for an unknown type or subtype, so the base activity then receives no fragment.
      return null;
   }
}
