/*
 * Checks start behavior shared by both setups. It covers drawer page switching, and the launch
 * extras url, item_id and pageDescriptor, which start WebViewActivity or ItemPagerActivity or show
 * the alarm page. It also covers the screenshot mode set off by a text/plain intent, and restoring
 * screens after a recorded playback.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import tv.wizzard.podcastapp.Alarm.AlarmFragment;
import tv.wizzard.podcastapp.Managers.AlarmDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/** The start jobs that are the same in both builds. */
public class MainActivityTest extends StartHelper {
    @Test
    public void choosingADrawerEntryShowsItsPage() throws Exception {
        prepare();
        MainActivity activity = start(launch());
        // The first page object is kept, so the test can later prove that switching back reuses
        // the same instance.
        Fragment first = page(activity, 0);
        assertTrue(first.isVisible());

        int settings = choose(activity, "Settings");
        assertTrue(page(activity, settings) instanceof SettingsFragment);
        assertTrue(page(activity, settings).isVisible());
        // Choosing another entry hides the old page rather than removing it.
        assertTrue(first.isHidden());

        // The first entry is chosen by its current title, because it differs between the setups
        // ("Shows" or "Episodes").
        choose(activity, drawer(activity).get(0));
        assertSame(first, page(activity, 0));
        assertTrue(first.isVisible());
        assertTrue(page(activity, settings).isHidden());
    }

    @Test
    public void launchExtrasOpenTheUrlTheEpisodeAndThePage() throws Exception {
        prepare();
        String url = "http://127.0.0.1:8765/pages/morning-signal";
        start(launch().putExtra("url", url));
        assertEquals(Uri.parse(url), started(startedActivities(), WebViewActivity.class).getData());

        // The episode id is passed as the string "100101" but must come back as the long 100101 in
        // the ItemPagerActivity intent.
        start(launch().putExtra("item_id", "100101"));
        Intent episode = started(startedActivities(), ItemPagerActivity.class);
        assertEquals(100101L, episode.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));

        MainActivity activity = start(launch().putExtra("pageDescriptor", new AlarmDescriptor()));
        // The alarm page's position is looked up by its title, because the drawer's entries differ
        // between the setups.
        int alarm = drawer(activity).indexOf("Alarmbeta");
        assertTrue(page(activity, alarm) instanceof AlarmFragment);
        assertTrue(page(activity, alarm).isVisible());
    }

    @Test
    public void screenshotModeClosesTheDrawerAndAsksPageZero() throws Exception {
        // A text/plain type with the text "screenshotting" is what switches the activity into
        // screenshot mode.
        Intent intent = launch().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "screenshotting");
        MainActivity activity = start(intent);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so that the screenshot steps are the thing that
        // has to close it.
        drawerLayout.openDrawer(Gravity.START, false);
        refresh(-1); // the next refresh (single-show build) or the first Application load (catalog) starts the steps
        settle(20);
        drawFrames(activity);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        // The request shows up only as a log line under the tag SCREENSHOT, so any entry equal to
        // "TAKE_SCREENSHOT3" counts.
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SCREENSHOT"))
            asked |= item.msg.equals("TAKE_SCREENSHOT3");
        assertTrue(asked);
    }

    @Test
    public void afterARebootTheLastPlayedEpisodesScreensAreRestored() throws Exception {
        prepare();
        // A playback start is recorded for episode 100101 in list 0 of show 1001 before the
        // activity exists. On start, the activity must then start ItemPagerActivity for that
        // episode.
        ListDescriptor list = new ListDescriptor(0, 1001);
        new PlaybackItem(PlaybackItem.TYPE_PRIMARY, Uri.parse("http://127.0.0.1:8765/media/1001/100101/high.mp3"), 100101, true,
                "Episodes", "Episode", null, list).playbackStarted(null);

        start(launch());
        List<Intent> stack = startedActivities();
        assertEquals(100101L, started(stack, ItemPagerActivity.class).getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
        // The second lookup searches the same started intents for a MainActivity intent.
        started(stack, MainActivity.class);
    }
}
