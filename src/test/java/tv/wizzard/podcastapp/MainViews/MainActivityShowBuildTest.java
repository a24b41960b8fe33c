/*
 * Checks MainActivity's start in the single-show setup for dest 1001. It covers the drawer titles,
 * the episodes pager as the first page and the splash background. It also checks how a refresh
 * after an edit to show.json rewrites the drawer and background, and what the Share chooser
 * carries. The last two tests open an alert row and expect a right-hand pane on a landscape tablet
 * but a separate activity on a phone.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;

/** The single-show build's start (mvn -Pshow: app_dest_id 1001). */
public class MainActivityShowBuildTest extends StartHelper {
    @Test
    public void firstStartShowsTheEpisodesWithTheShowsDrawer() throws Exception {
        MainActivity activity = start(launch());
        assertEquals(Arrays.asList("Episodes", "Categories", "Alerts", "Extras", "Share", "Contact", "Alarmbeta", "Settings"),
                drawer(activity));
        assertTrue(page(activity, 0) instanceof ListMainPagerFragment);
        assertTrue(page(activity, 0).isVisible());
        assertEquals("http://127.0.0.1:8765/images/splash-1001.png", BgImageManager.get().getBgUrl());
        assertSame(activity.findViewById(R.id.backgroundImage), BgImageManager.get().getImageView());
    }

    @Test
    public void aRefreshThatChangesTheShowRebuildsTheDrawerAndTheBackground() throws Exception {
        MainActivity activity = start(launch());
        // The two replace calls must match the file's text exactly; if either string isn't found,
        // the file is written back unchanged and the later asserts fail.
        File show = new File(mData, "shows/1001/show.json");
        String json = new String(Files.readAllBytes(show.toPath()), "UTF-8")
                .replace("\"mobile_categories_state\": \"enabled\"", "\"mobile_categories_state\": \"disabled\"")
                .replace("\"background_override_content_url\": \"\"", "\"background_override_content_url\": \"{base}/images/override-1001.png\"");
        Files.write(show.toPath(), json.getBytes("UTF-8"));
        refresh(-1);
        settle(2);
        // Turning categories off removes only "Categories"; the other entries keep their order.
        assertEquals(Arrays.asList("Episodes", "Alerts", "Extras", "Share", "Contact", "Alarmbeta", "Settings"), drawer(activity));
        // The override URL from show.json wins over the splash image, with {base} turned into the
        // local server address.
        assertEquals("http://127.0.0.1:8765/images/override-1001.png", BgImageManager.get().getBgUrl());
    }

    @Test
    public void shareEntryOpensTheChooserWithTheShowsTitleAndBody() throws Exception {
        MainActivity activity = start(launch());
        choose(activity, "Share");
        Intent chooser = startedActivities().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Morning Signal", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"Morning Signal\" via web: http://127.0.0.1:8765/pages/morning-signal",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Chooses Alerts, takes its page by the position that choose returns and clicks row 0. The row
     * view comes from the adapter's getView rather than a layout pass, since performItemClick only
     * needs a view, a position and an id.
     */
    private static ListView alerts(MainActivity activity) throws Exception {
        int position = choose(activity, "Alerts");
        ListView list = page(activity, position).getView().findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        settle(1);
        return list;
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletInLandscapeARowOpensItsDetailInTheRightPane() throws Exception {
        MainActivity activity = start(launch());
        alerts(activity);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.rightContainer));
    }

    @Test
    public void onAPhoneARowOpensAnActivity() throws Exception {
        MainActivity activity = start(launch());
        alerts(activity);
        Intent detail = started(startedActivities(), AlertItemDetailActivity.class);
        assertTrue(detail.hasExtra("tv.wizzard.podcastapp.list_element_id"));
    }
}
