/*
 * Tests the episode pager over show 1001's five episodes. Opening at a position shows that
 * episode's detail and marks it seen, and swiping marks the next one seen. After an item is
 * removed, a recreated pager keeps the remaining four pages. current picks the page by its
 * user-visible hint and is reused by other tests in the package.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class ItemPagerActivityTest extends DetailTestCase {
    @Test
    public void pagerShowsEpisodeSwipesAndMarksSeen() throws Exception {
        refresh(1001);
        for (long id = 100101; id <= 100105; id++) {   // first load flags nothing new: flag them
            Item item = ItemManager.get().getItem(id);
            item.setIsNew(true);
            ItemManager.get().updateItem(item);
        }
        // Position 1 is the second episode, expected here to be a video page.
        ActivityController<ItemPagerActivity> c = openPager(1001, 1);
        ItemPagerActivity a = c.get();
        LibsynViewPager pager = a.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
        ItemDetailFragment f = current(a, pager);
        assertTrue(f instanceof VideoItemDetailFragment);
        assertEquals(ItemManager.get().getItem(f.getItemId()).getTitle(),
                ((TextView) f.getView().findViewById(R.id.itemTitle)).getText().toString());
        // The new flag set above is cleared once the page is shown.
        assertFalse(ItemManager.get().getItem(f.getItemId()).isNew());

        pager.setCurrentItem(2);
        idle();
        ItemDetailFragment next = current(a, pager);
        assertTrue(next.getItemId() != f.getItemId());
        assertFalse(ItemManager.get().getItem(next.getItemId()).isNew());
        // Tears the activity down so it does not outlive the test.
        c.pause().stop().destroy();
    }

    @Test
    public void pagerRestoredAfterAPageWasDeletedKeepsTheRest() throws Exception {
        refresh(1001);
        ActivityController<ItemPagerActivity> c = openPager(1001, 2);   // the PDF page
        ItemManager.get().removeItem(100103);   // as a refresh of deleted episodes does
        c.recreate();                           // rotated: the pages are restored for their item ids
        idle();
        // Five episodes minus the removed 100103 leaves four pages.
        assertEquals(4, ((LibsynViewPager) c.get().findViewById(R.id.viewPager)).getAdapter().getCount());
        c.pause().stop().destroy();
    }

    static ItemDetailFragment current(ItemPagerActivity a, LibsynViewPager pager) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only the page on screen has its user-visible hint set, which tells it apart from
            // neighbouring pages the pager keeps alive.
            if (f instanceof ItemDetailFragment && f.getUserVisibleHint()) return (ItemDetailFragment) f;
        }
        throw new AssertionError("no current page");
    }
}
