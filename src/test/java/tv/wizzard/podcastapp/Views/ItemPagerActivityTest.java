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
        ActivityController<ItemPagerActivity> c = openPager(1001, 1);
        ItemPagerActivity a = c.get();
        LibsynViewPager pager = a.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
        ItemDetailFragment f = current(a, pager);
        assertTrue(f instanceof VideoItemDetailFragment);
        assertEquals(ItemManager.get().getItem(f.getItemId()).getTitle(),
                ((TextView) f.getView().findViewById(R.id.itemTitle)).getText().toString());
        assertFalse(ItemManager.get().getItem(f.getItemId()).isNew());

        pager.setCurrentItem(2);
        idle();
        ItemDetailFragment next = current(a, pager);
        assertTrue(next.getItemId() != f.getItemId());
        assertFalse(ItemManager.get().getItem(next.getItemId()).isNew());
        c.pause().stop().destroy();
    }

    static ItemDetailFragment current(ItemPagerActivity a, LibsynViewPager pager) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemDetailFragment && f.getUserVisibleHint()) return (ItemDetailFragment) f;
        }
        throw new AssertionError("no current page");
    }
}
