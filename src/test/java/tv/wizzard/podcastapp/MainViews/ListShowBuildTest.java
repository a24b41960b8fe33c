/*
 * Drives MainActivity in the single-show setup against the data that refresh(1001) loads, opening
 * drawer pages and checking what their lists show. openPage builds a fresh activity and clicks the
 * drawer row for the page when it isn't the first. It then fetches the page fragment by its tag
 * and keeps the controller in mController, so a test can destroy one activity and start another.
 * pageList picks out one tab's list among the pager's child fragments. Each test waits for loaders
 * with waitFor before it asserts row texts.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemCategoriesDescriptor;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;
import tv.wizzard.podcastapp.Views.ItemListFragment;

/** Single-show build (mvn -Pshow, app_dest_id 1001): the drawer's episode pager, categories and alerts. */
public class ListShowBuildTest extends ListTestCase {

    /**
     * Controller of the activity built by the latest openPage; the first test destroys it to check
     * that the pager's tab choice carries over into the next activity.
     */
    private ActivityController<MainActivity> mController;

    private Fragment openPage(Object descriptor) {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        // A null descriptor stands for position 0 without asking MainMenuManager for a position.
        int page = descriptor == null ? 0 : MainMenuManager.get().getPageForDescriptor(descriptor);
        // Position 0 is already shown once setup returns, so only other pages need the drawer
        // click; the position is passed as both position and row id.
        if (page != 0) {
            ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            drawer.performItemClick(null, page, page);
        }
        // Pages are kept under their drawer position as tag, so position 2 is found under "2";
        // null comes back when no fragment has that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(page));
    }

    /**
     * Returns the list of the ItemListFragment whose LibsynListDescriptor argument has the given
     * type. Fragments with no view yet are skipped, so a tab must have been shown before its list
     * can be found; null comes back when nothing matches. The test pairs tab n with type n: 0
     * episodes, 1 favorites, 2 downloads.
     */
    private static ListView pageList(Fragment pager, int type) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof ItemListFragment && f.getView() != null
                    && ((LibsynListDescriptor) f.getArguments().getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT)).getType() == type)
                return listOf(f.getView());
        }
        return null;
    }

    @Test
    public void pagerTabsShowEpisodesFavoritesDownloadsAndLastTabIsRemembered() throws Exception {
        refresh(1001);
        // Item 100103 is made a favorite before the activity starts, so the favorites tab loads
        // exactly one row.
        FavoritesManager.get().toggleFavorites(true, ItemManager.get().getItem(100103));
        Fragment pager = openPage(null);
        ListView episodes = pageList(pager, 0);
        // count gives -1 until the loader has set an adapter, so waiting for 5 also waits for the
        // load itself.
        waitFor(() -> count(episodes) == 5);

        // The tab buttons are the children of the first child of sliding_tabs, one for each of the
        // three tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) mController.get().findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        strip.getChildAt(1).performClick();
        // The idle time lets the pager create the chosen tab's fragment view; without it pageList
        // could return null.
        idleFor(100);
        ListView favorites = pageList(pager, 1);
        waitFor(() -> count(favorites) == 1);
        assertEquals(Arrays.asList("Show Notes: March"), rowTexts(favorites, R.id.itemTitle));
        strip.getChildAt(2).performClick();
        idleFor(100);
        ListView downloads = pageList(pager, 2);
        // Waiting for 0 rather than reading the count at once matters, because -1 means "not
        // loaded" while 0 means "loaded and empty".
        waitFor(() -> count(downloads) == 0);
        mController.pause().stop().destroy();

        // A new activity after the old one was destroyed must reopen the pager on tab 2, the last
        // tab chosen.
        Fragment again = openPage(null);
        assertEquals(2, ((ViewPager) again.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void itemCategoryOpensItsEpisodes() throws Exception {
        refresh(1001);
        ListView list = listOf(openPage(new ItemCategoriesDescriptor()).getView());
        // The four categories come back in alphabetical order, so the second row is "Interviews".
        waitFor(() -> count(list) == 4);
        assertEquals(Arrays.asList("Field Reports", "Interviews", "News", "Show Notes"), rowTexts(list, R.id.categoryTitle));
        // Clicking the row frame of "Interviews" must start CatalogMainActivity; nextStarted skips
        // any other started activities.
        list.getChildAt(1).findViewById(R.id.category_row_frame).performClick();
        Intent open = nextStarted(CatalogMainActivity.class);
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        // The catalog activity keeps its list page under tag "0", and that page must hold the one
        // episode of the category.
        ListView items = listOf(activity.getSupportFragmentManager().findFragmentByTag("0").getView());
        waitFor(() -> count(items) == 1);
        assertEquals(Arrays.asList("Interview: The City Budget"), rowTexts(items, R.id.itemTitle));
    }

    @Test
    public void alertListOpensAnAlertsEpisodeOrUrl() throws Exception {
        refresh(1001);
        ListView list = listOf(openPage(new AlertsDescriptor()).getView());
        waitFor(() -> count(list) == 3);
        assertEquals(Arrays.asList("New interview is out", "Read our listener guide", "Thanks for listening to Morning Signal"),
                rowTexts(list, R.id.alertTitle));

        // The first alert points at an episode, so its detail opens with element id 3001.
        clickRow(list, 0);
        Intent episode = nextStarted(AlertItemDetailActivity.class);
        assertEquals(3001L, episode.getExtras().get("tv.wizzard.podcastapp.list_element_id"));
        clickRow(list, 2);   // neither episode nor URL: nothing opens
        assertNull(nextStarted(AlertItemDetailActivity.class));
        // The second alert carries a URL, and it still opens AlertItemDetailActivity.
        clickRow(list, 1);
        assertNotNull(nextStarted(AlertItemDetailActivity.class));
    }
}
