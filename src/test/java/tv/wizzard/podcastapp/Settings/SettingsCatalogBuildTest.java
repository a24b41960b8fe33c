/*
 * Drives the general and premium settings pages and the per-show settings screen. It checks that
 * rows save preferences, ask before deleting downloads, open the right activities and broadcast
 * their messages. openSettings builds a fresh MainActivity, opens the page through the drawer and
 * keeps the activity in mActivity for nextActivity, so nextActivity needs openSettings first.
 * Tests that use ShadowBuildStrings override app string resources through its static map, which
 * clearStrings empties after each test.
 */
package tv.wizzard.podcastapp.Settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.PremiumSettingsFragment;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.MarkPlayedActivity;
import tv.wizzard.podcastapp.Views.SelectDownloadActivity;
import tv.wizzard.podcastapp.Views.ShowSettingsActivity;

public class SettingsCatalogBuildTest extends ScreensTestCase {
    private MainActivity mActivity;
    /**
     * Filled by the receiver that listenMessages registers. Tests read the first SYSTEM_MESSAGE
     * sent after registering.
     */
    private final List<Intent> mMessages = new ArrayList<>();

    @After
    public void clearStrings() {
        ShadowBuildStrings.sStrings.clear();
    }

    private ListView openSettings(Class<? extends SettingsFragment> page) {
        mActivity = mainActivity();
        return openPage(mActivity, page).getView().findViewById(R.id.mainListView);
    }

    private Intent nextActivity() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private void listenMessages() {
        app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                mMessages.add(i);
            }
        }, new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE"));
    }

    /**
     * Sets both shows' cutoff to 86400000 ms after the epoch (one day), so a reset to 0 by Full
     * Refresh can be seen.
     */
    private void cutoffs() {
        for (long destId : new long[]{1001, 1002}) {
            tv.wizzard.podcastapp.DB.Show show = show(destId);
            show.setCutoffDate(new java.util.Date(86400000L));
            tv.wizzard.podcastapp.Managers.ShowManager.get().updateShow(show);
        }
    }

    @Test
    public void rowsStoreWhatTheirUsersRead() throws Exception {
        installShows(1001);
        ListView list = openSettings(SettingsFragment.class);
        // defaults are saved, so readers see what the switches show
        assertTrue(SettingsFragment.AutoDownloadWifiOnly());
        assertTrue(Utils.readBooleanPreference("libsynPlayTopToBottom"));
        Item item = ItemManager.get().getItem(100101);
        // With the defaults saved, the episode plays from its low-quality stream.
        assertTrue(item.getPlaybackUri().toString().contains("budget-low.mp3"));

        // Checks the switch on a freshly built row. The preference is written by the switch's own
        // listener, as the two asserts below confirm.
        for (String title : new String[]{"Continuous Playback", "High Quality Playback"}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (title.equals(rowText(row))) ((Switch) row.findViewById(R.id.settingSwitch)).setChecked(true);
            }
        }
        assertTrue(Utils.readBooleanPreference("libsynContinuousPlayback"));
        assertTrue(item.getPlaybackUri().toString().contains("budget-high.mp3"));

        // Keep 5 Episodes stores 5, while Keep Until Played is stored as -2.
        clickRow(list, "Keep 5 Episodes");
        assertEquals(5, SettingsFragment.getAutoDownloadCount());
        clickRow(list, "Keep Until Played");
        assertEquals(-2, SettingsFragment.getAutoDownloadCount());
        // the first "10 Seconds" row is skip back, the second skip ahead
        int back = -1, ahead = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("10 Seconds".equals(rowText(list.getAdapter().getView(i, null, list)))) { if (back < 0) back = i; else ahead = i; }
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(back, null, list), back, back);
        assertEquals(10, SkipManager.get().getBackInterval());
        // The row right after the second 10 Seconds row is taken to be the 30-second skip-ahead
        // choice. The back interval must stay at 10.
        int thirty = ahead + 1;
        list.performItemClick(list.getAdapter().getView(thirty, null, list), thirty, thirty);
        assertEquals(30, SkipManager.get().getAheadInterval());
        assertEquals(10, SkipManager.get().getBackInterval());
    }

    @Test
    public void deletingDownloadsAsksFirst() throws Exception {
        installShows(1001);
        // One downloaded episode is played and one is not, so the two delete rows can be told
        // apart.
        Item played = ItemManager.get().getItem(100101), unplayed = ItemManager.get().getItem(100102);
        played.setDownloaded("a/1.mp3");
        played.setPlayed(true);
        ItemManager.get().updateItem(played);
        unplayed.setDownloaded("a/2.mp3");
        ItemManager.get().updateItem(unplayed);
        ListView list = openSettings(SettingsFragment.class);

        clickRow(list, "Delete All Downloads");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete all downloads?", shadowOf(ask).getMessage().toString());
        // Cancelling leaves every download in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a/1.mp3", ItemManager.get().getItem(100101).getDownloaded());

        // Deleting played downloads clears only 100101. 100102 keeps its file until Delete All is
        // confirmed.
        clickRow(list, "Delete Played Downloads");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.empty(ItemManager.get().getItem(100101).getDownloaded()));
        assertEquals("a/2.mp3", ItemManager.get().getItem(100102).getDownloaded());

        clickRow(list, "Delete All Downloads");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.empty(ItemManager.get().getItem(100102).getDownloaded()));
    }

    @Test
    public void chosenDownloadLocationIsUsed() throws Exception {
        installShows(1001);
        // A directory beside the app's external files directory is saved as the download location,
        // and a downloaded item's playback path must resolve under it.
        java.io.File other = new java.io.File(app().getExternalFilesDirs(null)[0].getParentFile(), "other");
        Utils.saveStringPreference(other.getAbsolutePath(), "libsynSaveLocation");
        Item item = ItemManager.get().getItem(100101);
        item.setDownloaded("a/1.mp3");
        assertEquals(new java.io.File(other, "a/1.mp3").getAbsolutePath(), item.getPlaybackUri().getPath());
    }

    @Test
    public void aboutDownloadLocationAndShowRowsOpenTheirScreens() throws Exception {
        installShows(1001, 1002);
        ListView list = openSettings(SettingsFragment.class);
        clickRow(list, "Download Location");
        assertEquals(SelectDownloadActivity.class.getName(), nextActivity().getComponent().getClassName());
        clickRow(list, "Workbench Video");
        Intent showSettings = nextActivity();
        assertEquals(ShowSettingsActivity.class.getName(), showSettings.getComponent().getClassName());
        assertEquals(1002, showSettings.getLongExtra(ShowSettingsActivity.DEST_ID, 0));
        clickRow(list, "About");
        Intent about = nextActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Building the About screen from the captured intent checks that it shows the non-empty
        // package version and the acknowledgements text.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(Utils.getPackageVersion(), ((TextView) aboutActivity.findViewById(R.id.app_version)).getText().toString());
        assertFalse(Utils.empty(Utils.getPackageVersion()));
        assertTrue(((TextView) aboutActivity.findViewById(R.id.app_acknowledgment)).getText().toString().contains("Acknowledgements"));
    }

    @Test
    public void showSettingsFullRefreshAndMarkEpisodes() throws Exception {
        installShows(1001, 1002);
        cutoffs();
        listenMessages();
        ShowSettingsActivity activity = Robolectric.buildActivity(ShowSettingsActivity.class,
                new Intent(app(), ShowSettingsActivity.class).putExtra(ShowSettingsActivity.DEST_ID, 1002L)).setup().get();
        // Confirms the cutoffs took effect, so the drop to 0 below comes from the row click.
        assertTrue(show(1002).getCutoffDate().getTime() > 0);
        ListView list = activity.findViewById(R.id.mainListView);
        // From one show's settings, Full Refresh resets only that show and names it in the
        // message.
        clickRow(list, "Enable Full Refresh");
        assertEquals(0, show(1002).getCutoffDate().getTime());
        assertTrue(show(1001).getCutoffDate().getTime() > 0);
        assertEquals("Full Refresh has been enabled for Workbench Video", mMessages.get(0).getStringExtra("message"));
        clickRow(list, "Mark Episodes");
        Intent mark = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkPlayedActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals(1002, mark.getLongExtra(MarkPlayedActivity.DEST_ID, 0));
    }

    @Test
    @Config(shadows = ShadowBuildStrings.class)
    public void singleShowFullRefreshResetsEveryShowAndMarkEpisodesOpens() throws Exception {
        installShows(1001, 1002);
        // Setting app_dest_id makes this a single-show build. There, the settings page's Full
        // Refresh resets every show and the message names none.
        ShadowBuildStrings.sStrings.put(R.string.app_dest_id, "1001");
        cutoffs();
        listenMessages();
        ListView list = openSettings(SettingsFragment.class);
        clickRow(list, "Enable Full Refresh");
        assertEquals(0, show(1001).getCutoffDate().getTime());
        assertEquals(0, show(1002).getCutoffDate().getTime());
        assertEquals("Full Refresh has been enabled", mMessages.get(0).getStringExtra("message"));
        clickRow(list, "Mark Episodes");
        assertEquals(MarkPlayedActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowBuildStrings.class)
    public void accountRowFollowsLoginState() throws Exception {
        installShows(1001, 1003);
        // An empty init_token leaves the account signed out. The account row sits at adapter
        // position 1.
        ShadowBuildStrings.sStrings.put(R.string.init_token, "");
        ListView list = openSettings(PremiumSettingsFragment.class);
        assertEquals("Premium Sign In", rowText(list.getAdapter().getView(1, null, list)));
        clickRow(list, "Premium Sign In");
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Storing a token signs in, and a new activity rebuilds the page so the row reads Sign
        // Out.
        LoginFragment.updateLoginToken("tok-1", null);
        mActivity = mainActivity();
        list = openPage(mActivity, PremiumSettingsFragment.class).getView().findViewById(R.id.mainListView);
        assertEquals("Premium Sign Out", rowText(list.getAdapter().getView(1, null, list)));
        clickRow(list, "Premium Sign Out");
        assertFalse(LoginFragment.isLoggedIn());
        // After signing out, the same list shows Sign In again, so the adapter changes without the
        // page being reopened.
        assertEquals("Premium Sign In", rowText(((ListView) list).getAdapter().getView(1, null, list)));

        // With is_private set to 1, the account row is titled Premium Login instead.
        ShadowBuildStrings.sStrings.put(R.string.is_private, "1");
        list = openSettings(PremiumSettingsFragment.class);
        assertEquals("Premium Login", rowText(list.getAdapter().getView(1, null, list)));
    }
}
