/*
 * Drives BackendService's refresh jobs under Robolectric against a local HTTP server, then checks
 * what the managers stored and which broadcasts were sent. The static helpers do the setup:
 * refresh builds a refresh intent, and runService runs it along with every follow-up intent the
 * service queues for itself. broadcasts records each broadcast's action and optional title, while
 * storeItem and install pre-store data for a refresh to replace or delete. Tests write or delete
 * files under mData between runs to change what the server answers, so each run sees the files as
 * they stand at that moment.
 */
package tv.wizzard.podcastapp.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;

/** The refresh jobs of BackendService against the stand-in server. */
public class BackendServiceCatalogBuildTest extends AppTestCase {
    /**
     * RSS feed served from feed.xml; ExternalShowManager maps this address to a custom destination
     * id below -1.
     */
    static final String FEED = "http://127.0.0.1:8765/feeds/feed.xml";

    /**
     * Handles the intent as Android does, then every page intent the service queues for itself
     * (on Android the same service instance works through its queue).
     */
    static void runService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Building through Robolectric runs onCreate, so the service is set up before
        // onHandleIntent is called directly on this one instance.
        BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
        service.onHandleIntent(intent);
        Intent next;
        // getNextStartedService pops the shadow application's queue, so the loop ends once the
        // service stops queueing page intents.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Only intents addressed to BackendService are handled, on the same instance; intents
            // for any other component are popped and dropped.
            if (next.getComponent() != null
                    && BackendService.class.getName().equals(next.getComponent().getClassName()))
                service.onHandleIntent(next);
        }
    }

    /**
     * A destId of -1 leaves EXTRA_DESTID out, which the catalog tests use for a whole-catalog
     * refresh; refreshType is passed as given, with 3 used for the alerts refresh.
     */
    static Intent refresh(long destId, int refreshType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackendService.class);
        intent.putExtra(BackendService.EXTRA_REFRESHING, true);
        if (destId != -1)
            intent.putExtra(BackendService.EXTRA_DESTID, destId);
        intent.putExtra(BackendService.EXTRA_REFRESH_TYPE, refreshType);
        return intent;
    }

    static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(i.getAction() + (i.hasExtra("title") ? ":" + i.getStringExtra("title") : ""));
        return actions;
    }

    /**
     * Saves an item with empty URLs and an update time 1000 ms after the epoch, so a refresh must
     * delete it if the server no longer lists it; the assert confirms it is stored first.
     */
    static void storeItem(long itemId, long destId) {
        Item item = new Item(itemId);
        item.setDestId(destId);
        item.setTitle("Stored earlier");
        item.setUrl("");
        item.setLowUrl("");
        item.setReleased("");
        item.setUpdateTimestamp(new Date(1000));
        ItemManager.get().updateItem(item);
        assertNotNull(ItemManager.get().getItem(itemId));
    }

    /**
     * Marks destId as installed so that a catalog refresh, which has no destination id, includes
     * the show.
     */
    static void install(long destId) {
        Show show = new Show(destId);
        show.setAppId("");          // as a catalog show is stored before it is installed
        show.installShow(RuntimeEnvironment.getApplication());
    }

    @Test
    public void singleShowRefreshFillsShowItemsAndRemovesDeleted() {
        storeItem(100106, 1001);   // stored earlier, since withdrawn on the server

        runService(refresh(1001, -1));

        Show show = ShowManager.get().getShow(1001);
        assertEquals("Morning Signal", show.getTitle());
        // Five items come from two item pages, so the count only reaches five if runService
        // follows the page intent the service queues.
        assertEquals(5, show.getItemCount());
        assertEquals(5, ItemManager.get().getItemCount(1001));   // both item pages
        // 100106 is stored locally but absent from the server's answer, so the refresh's deleted
        // pass removes it.
        assertNull(ItemManager.get().getItem(100106));
        Item audio = ItemManager.get().getItem(100101);
        assertEquals("audio", audio.getFileClass());
        assertTrue(audio.getUrl().endsWith("budget-high.mp3"));
        assertTrue(audio.getLowUrl().endsWith("budget-low.mp3"));
        // Show 1001's episodes set every media and bonus flag while hasPremium stays false.
        assertTrue(show.hasAudio() && show.hasVideo() && show.hasPdf() && show.hasText() && show.hasBonus());
        assertFalse(show.hasPremium());
        assertNotNull(show.getCutoffDate());
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE"));
    }

    @Test
    public void changedEpisodesShowUpAfterNextRefresh() throws Exception {
        // The first refresh stores 100105. Its file is then deleted and 100107 is written, so the
        // second refresh must drop one and add the other, keeping the count at five.
        runService(refresh(1001, -1));
        assertNotNull(ItemManager.get().getItem(100105));

        File episodes = new File(mData, "shows/1001/episodes");
        assertTrue(new File(episodes, "100105.json").delete());
        Files.writeString(new File(episodes, "100107.json").toPath(), "{\"item_id\": 100107,"
                + " \"item_title\": \"Breaking Story\", \"item_body\": \"<p>New.</p>\", \"release_date\": \"now\","
                + " \"roles\": [{\"role_tag\": \"high_quality\", \"file_class\": \"video\", \"file\": \"b.mp4\"}]}");
        runService(refresh(1001, -1));

        assertNull(ItemManager.get().getItem(100105));
        assertEquals("Breaking Story", ItemManager.get().getItem(100107).getTitle());
        // 100107 was not stored before this refresh, so it is flagged new.
        assertTrue(ItemManager.get().getItem(100107).isNew());
        assertEquals(5, ItemManager.get().getItemCount(1001));
    }

    @Test
    public void catalogRefreshFillsApplicationCategoriesAndEveryInstalledShow() {
        install(1001);
        // The feed's destination id is installed the same way as a catalog show.
        long feedId = ExternalShowManager.retrieveDestinationId(FEED);
        install(feedId);            // an RSS show refreshed after the JSON one
        storeItem(100106, 1001);
        // Category 9 has an old timestamp and is not in the catalog, so the catalog refresh must
        // delete it.
        Category gone = new Category(9);
        gone.setName("Gone");
        gone.setTimeStamp(new Date(1000));
        CategoryManager.get().updateCategory(gone);
        assertNotNull(CategoryManager.get().getCategory(9));

        // No destination id: the application record, categories and every installed show are
        // refreshed in one run.
        runService(refresh(-1, -1));

        tv.wizzard.podcastapp.DB.Application app = ApplicationManager.get().getApplication();
        assertTrue(app.getEnableCategories());
        assertEquals("position", app.getShowSort());
        assertEquals("catalog@example.com", app.getEmail());
        assertEquals("Technology", CategoryManager.get().getCategory(2).getName());
        assertNull(CategoryManager.get().getCategory(9));        // no longer in the catalog
        assertEquals(5, ItemManager.get().getItemCount(1001));   // later pages on its own backend
        assertNull(ItemManager.get().getItem(100106));
        // The RSS show gets its four feed items in the same catalog run.
        assertEquals(4, ItemManager.get().getItemCount(feedId));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE"));
    }

    @Test
    public void rssShowRefreshedBeforeJsonShowStillRunsItsDeletedPass() {
        // The RSS show is installed before 1002, reversing the order of the catalog test, and the
        // item stored under it must still be deleted.
        long feedId = ExternalShowManager.retrieveDestinationId(FEED);
        install(feedId);
        install(1002);
        storeItem(-99, feedId);     // no longer in the feed

        runService(refresh(-1, -1));

        assertEquals(4, ItemManager.get().getItemCount(feedId));
        assertNull(ItemManager.get().getItem(-99));
        assertEquals(4, ItemManager.get().getItemCount(1002));
    }

    @Test
    public void customRssFeedFillsShowAndEpisodes() {
        long feedId = ExternalShowManager.retrieveDestinationId(FEED);
        // Custom feed ids lie below -1, so they never clash with the -1 that refresh treats as no
        // destination.
        assertTrue(feedId < -1);

        runService(refresh(feedId, -1));

        Show show = ShowManager.get().getShow(feedId);
        assertEquals("Garden Hour (RSS)", show.getTitle());
        assertEquals("garden@example.com", show.getEmail());
        assertEquals(4, show.getItemCount());
        assertEquals(4, ItemManager.get().getItemCount(feedId));
        // Exactly one of the four feed items is video.
        assertEquals(1, ItemManager.get().getItemCountForFileClass(feedId, "video"));
        assertTrue(show.hasAudio() && show.hasVideo() && show.hasPdf() && show.hasText());
        // The id of an RSS item is looked up from its guid through ExternalShowManager.
        long itemId = ExternalShowManager.retrieveItemId("garden-hour-ep-4", "", "");
        assertEquals("Spring Planting", ItemManager.get().getItem(itemId).getTitle());
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE"));
    }

    @Test
    public void newEpisodeAboveOlderOnesIsAnnounced() throws Exception {
        File episodes = new File(mData, "shows/1001/episodes");
        // All episode files are backdated so that 100107, written after the first refresh, is the
        // only recent one; sitting above older episodes on page 1, it must be announced with
        // DB_NEW_ADDED.
        for (File f : episodes.listFiles())
            assertTrue(f.setLastModified(System.currentTimeMillis() - 2 * 86400000L));   // unchanged for days
        runService(refresh(1001, -1));
        Files.writeString(new File(episodes, "100107.json").toPath(), "{\"item_id\": 100107,"
                + " \"item_title\": \"Breaking Story\", \"item_body\": \"<p>New.</p>\", \"release_date\": \"now\","
                + " \"roles\": [{\"role_tag\": \"high_quality\", \"file_class\": \"video\", \"file\": \"b.mp4\"}]}");
        // Clearing recorded broadcasts means DB_NEW_ADDED can only come from the second refresh.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        runService(refresh(1001, -1));   // page 1: the new episode, then ones older than the cutoff

        assertTrue(ItemManager.get().getItem(100107).isNew());
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_NEW_ADDED"));
    }

    @Test
    public void oneFailingShowLeavesTheOthersRefreshed() {
        install(1001);
        install(1002);
        assertTrue(new File(mData, "shows/1001/show.json").delete());   // app/init answers 404 for it

        runService(refresh(-1, -1));

        // Show 1002 is filled even though 1001 failed earlier in the same run.
        assertEquals(4, ItemManager.get().getItemCount(1002));
        boolean reported = false;
        // DB_UPDATE_COMPLETE must still be sent with destId 1001 despite its failed fetch; OR-ing
        // over all broadcasts accepts it at any position.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            reported |= "tv.wizzard.podcastapp.DB_UPDATE_COMPLETE".equals(i.getAction()) && i.getLongExtra("destId", 0) == 1001;
        assertTrue(reported);
    }

    /** Serves xml as the stand-in's feed file name and returns the custom show that reads it. */
    private long customFeed(String name, String xml) throws Exception {
        Files.writeString(new File(mData, name).toPath(), xml);
        // The destination id is derived from the feed address, so each file name gets its own
        // custom show.
        return ExternalShowManager.retrieveDestinationId("http://127.0.0.1:8765/feeds/" + name);
    }

    @Test
    public void rssFeedWithBareItemsOrNoneIsRead() throws Exception {
        String xml = Files.readString(new File(mData, "feed.xml").toPath());
        // bare.xml blanks the 24:30 duration text and the first item's guid, leaving four items to
        // read.
        long bare = customFeed("bare.xml", xml.replace("24:30", "").replace("<guid>garden-hour-ep-1</guid>", ""));
        // (?s) lets the greedy .* span line breaks, so everything from the first <item> to the
        // last </item> goes and the feed keeps no items.
        long none = customFeed("none.xml", xml.replaceAll("(?s)<item>.*</item>", ""));

        runService(refresh(bare, -1));   // an empty duration, an item without guid
        runService(refresh(none, -1));

        assertEquals(4, ItemManager.get().getItemCount(bare));
        assertEquals("Garden Hour (RSS)", ShowManager.get().getShow(none).getTitle());
        // An empty feed still stores the show with an item count of 0, unlike the -1 left by a
        // failed fetch.
        assertEquals(0, ShowManager.get().getShow(none).getItemCount());
    }

    @Test
    public void rssBackendReadsEveryFetchAfresh() throws Exception {
        String xml = Files.readString(new File(mData, "feed.xml").toPath());
        // The greedy (?s) pattern cuts from the first item's closing tag to the last one, keeping
        // only the first item.
        long one = customFeed("one.xml", xml.replaceAll("(?s)</item>.*</item>", "</item>"));   // first item only
        // One backend instance serves three fetches, so each count shows whether a fetch reads
        // fresh data.
        RSSMobileBackend rss = new RSSMobileBackend();
        assertTrue(rss.fetchShow(String.valueOf(ExternalShowManager.retrieveDestinationId(FEED))));
        assertEquals(4, rss.getIntForKey("item_count"));

        assertTrue(rss.fetchShow(String.valueOf(one)));
        assertEquals(1, rss.getIntForKey("item_count"));   // nothing kept of the other feed
        // The file is rewritten with the full feed, so a third fetch of the same id must see four
        // items.
        Files.writeString(new File(mData, "one.xml").toPath(), xml);
        assertTrue(rss.fetchShow(String.valueOf(one)));
        assertEquals(4, rss.getIntForKey("item_count"));   // fetched again, not the last result
    }

    @Test
    public void alertsAreStoredAndANewOneNotifiedWithoutPushToken() throws Exception {
        runService(refresh(1001, -1));
        assertEquals("New interview is out", AlertsManager.get().getAlert(3001).getTitle());
        assertEquals(100101, AlertsManager.get().getAlert(3001).getItemId());
        assertNotNull(AlertsManager.get().getAlert(3003));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());   // first load: no notification

        File showJson = new File(mData, "shows/1001/show.json");
        // Alert 3004 is spliced in at the front of show.json's alerts array, so it is the only
        // alert unseen at the next load.
        Files.writeString(showJson.toPath(), Files.readString(showJson.toPath()).replace("\"alerts\": [",
                "\"alerts\": [{\"notification_id\": 3004, \"notification_message\": \"Live tonight\","
                + " \"item_id\": 100102, \"last_updated\": \"now\"},"));
        runService(refresh(1001, 3));   // the alerts refresh

        assertEquals(100102, AlertsManager.get().getAlert(3004).getItemId());
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted for the new alert, titled with the show name and
        // carrying the alert message as its text.
        assertEquals(1, notes.size());
        assertEquals("Morning Signal", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live tonight", notes.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedShowFetchMarksShowAndStillCompletes() {
        runService(refresh(1001, -1));
        assertTrue(new File(mData, "shows/1001/show.json").delete());   // app/init answers 404 now
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        runService(refresh(1001, -1));

        // A failed fetch sets the show's item count to -1 but keeps the five items already stored,
        // and the completion broadcast is still sent.
        assertEquals(-1, ShowManager.get().getShow(1001).getItemCount());
        assertEquals(5, ItemManager.get().getItemCount(1001));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE"));
    }

    @Test
    public void offlineThenOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service broadcasts DEVICE_OFFLINE, an Offline system message
        // and the completion, but stores no show.
        shadowOf(cm).setActiveNetworkInfo(null);
        runService(refresh(1001, -1));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DEVICE_OFFLINE"));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.SYSTEM_MESSAGE:Offline"));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE"));
        assertNull(ShowManager.get().getShow(1001));

        // A connected Wi-Fi network restores access, so the same refresh now stores the show and
        // broadcasts DEVICE_ONLINE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        runService(refresh(1001, -1));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DEVICE_ONLINE"));
        assertEquals("Morning Signal", ShowManager.get().getShow(1001).getTitle());
    }

    @Test
    public void scheduleBackendSetsHourlyAlarmOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Scheduling twice must still leave a single alarm.
        BackendService.scheduleBackend(app);
        BackendService.scheduleBackend(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is RTC, repeats every 60 × 60 × 1000 = 3,600,000 ms, and fires an intent for
        // BackendService.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(BackendService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(BackendService.isBackendScheduled(app));
    }
}
