/*
 * Checks MainActivity's start in the catalog setup through StartHelper: the drawer's titles, the
 * catalog page at position 0, the background image and the chooser intent behind Share. The first
 * test also adds show 1001 to My Shows and refreshes. After that the drawer must gain Categories,
 * Alerts and Alarmbeta, while page 0 stays visible.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

/** The catalog build's start (runs only in the default build). */
public class MainActivityCatalogBuildTest extends StartHelper {
    @Test
    public void firstStartShowsTheCatalogAndTheDrawerFollowsMyShows() throws Exception {
        MainActivity activity = start(launch());
        settle(8);
        assertEquals(Arrays.asList("Shows", "My Shows", "Playlists", "Share", "Contact", "Settings"), drawer(activity));
        assertTrue(page(activity, 0) instanceof CatalogShowFragment);
        choose(activity, "Settings");   // a page under tag "5", where the rebuilt drawer has Share
        // Going back to "Shows" must bring the catalog page at position 0 into view again.
        choose(activity, "Shows");
        assertTrue(page(activity, 0).isVisible());

        // A show added to My Shows: its refresh (DB_SHOW_UPDATED) rebuilds the drawer.
        refresh(1001);
        // Show 1001 gets install position 0 after its own refresh; refresh(-1) then runs
        // BackendService again, and the drawer is expected to grow.
        ShowManager.get().updateInstallPositionForShow(1001, 0);
        refresh(-1);
        settle(1);
        assertEquals(Arrays.asList("Shows", "My Shows", "Categories", "Alerts", "Playlists", "Share", "Contact",
                "Alarmbeta", "Settings"), drawer(activity));
        assertTrue(page(activity, 0).isVisible());

        // Earlier steps of this test may already have started other activities, so the chooser is
        // taken as the last intent started.
        choose(activity, "Share");
        List<Intent> started = startedActivities();
        Intent chooser = started.get(started.size() - 1);
        assertEquals("Share Podcast", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"Podcast\" via web: http://127.0.0.1:8765/pages/catalog", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(page(activity, 0).isVisible());
    }

    @Test
    public void theBackgroundFollowsTheAppAndShareOpensTheChooserWithItsTitleAndBody() throws Exception {
        prepare();
        MainActivity activity = start(launch());
        // The activity's background view must be the very view BgImageManager holds, and the URL
        // must be the catalog background.
        assertSame(activity.findViewById(R.id.backgroundImage), BgImageManager.get().getImageView());
        assertEquals("http://127.0.0.1:8765/images/catalog-background.png", BgImageManager.get().getBgUrl());

        choose(activity, "Share");
        List<Intent> started = startedActivities();
        // No other activity was started before Share in this test, so the chooser is the first
        // intent.
        Intent chooser = started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Podcast", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"Podcast\" via web: http://127.0.0.1:8765/pages/catalog", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(page(activity, 0).isVisible());
    }
}
