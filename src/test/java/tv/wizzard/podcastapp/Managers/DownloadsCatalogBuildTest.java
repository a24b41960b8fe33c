/*
 * Runs episode downloads from start to finish through the app and Robolectric's shadowed system
 * DownloadManager, with the test acting as the device. Each test first adds a show to My Shows by
 * running the backend refresh synchronously and installing the show. It then starts downloads from
 * the detail screen, an episode list, Settings or an auto-download refresh. complete reads each
 * queued request's URI into its destination file, marks the request successful and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. The app enqueues requests on a worker, so tests wait with awaitRows
 * before they touch any request, then check the app's download rows, the item's paths and files,
 * the broadcasts it sent and the dialogs it showed.
 */
package tv.wizzard.podcastapp.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

/** Downloads through the system download service, completed by the test as the device would. */
public class DownloadsCatalogBuildTest extends AppTestCase {

    /** A refresh (of one show, or of My Shows with -1) run as the IntentService runs it. */
    public static void refresh(long destId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackendService.class);
        if (destId != -1)
            intent.putExtra(BackendService.EXTRA_DESTID, destId);
        // One service instance handles the first intent and every follow-up intent; onHandleIntent
        // is not public, so reflection is used to call it.
        BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // The refresh can start further BackendService intents, which are drained from the
        // shadow's started-service queue and handled inline until the queue is empty, so the whole
        // refresh is done when this returns; intents for other services are dequeued and ignored.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
            if (next.getComponent() != null && BackendService.class.getName().equals(next.getComponent().getClassName()))
                handle.invoke(service, next);
    }

    /** The show fetched and added to My Shows. */
    static void prepare(long destId) throws Exception {
        refresh(destId);
        // The show must already be stored by the refresh above, since it is fetched from
        // ShowManager to be installed.
        ShowManager.get().getShow(destId).installShow(RuntimeEnvironment.getApplication());
        // Runs main-thread work that installing posted, so later steps see the show in My Shows.
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(manager());
    }

    /** The id of the request whose title starts with this (the app titles bonus and wallpaper so). */
    static long id(String title) {
        // Every request is scanned and a later match overwrites an earlier one, so with several
        // matching titles the last in cursor order wins; -1 means no title matched.
        Cursor cursor = manager().query(new DownloadManager.Query());
        long id = -1;
        while (cursor.moveToNext())
            if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)).startsWith(title))
                id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return id;
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        // Shadow.extract gives the shadow of the real Request, whose destination, URI, status and
        // sizes the tests read and set.
        return Shadow.extract(downloads().getRequest(id));
    }

    /** Waits until the download rows the app keeps number n (the enqueue runs on a worker). */
    static void awaitRows(int n) throws Exception {
        // Polls at most 100 times at 100 ms, about 10 s, then asserts the exact count, so ending
        // with more rows than n fails too.
        for (int i = 0; i < 100 && rows() < n; i++)
            Thread.sleep(100);
        assertEquals(n, rows());
        idle();
    }

    static int rows() {
        // Counts the app's own download table, not the DownloadManager's requests, and closes the
        // cursor once it has the count.
        Cursor c = PodcastAppDatabaseHelper.get().queryAllDownloads();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The device fetches the request's URI (at most max bytes), writes it and says it is done. */
    static void complete(long id, int max) throws Exception {
        ShadowDownloadManager.ShadowRequest r = request(id);
        File dest = new File(r.getDestination().getPath());
        // Nothing in the shadow writes files, so the folders of the app's chosen destination are
        // made here.
        dest.getParentFile().mkdirs();
        int size = 0;
        try (InputStream in = new URL(r.getUri().toString()).openStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            // Each read asks only for the bytes still allowed under max, so with max 1000 the copy
            // stops at exactly 1000 bytes: the requested length becomes 0, read returns 0 and the
            // loop ends; with Integer.MAX_VALUE it runs to the end of the stream.
            while ((n = in.read(buf, 0, Math.min(buf.length, max - size))) > 0) {
                out.write(buf, 0, n);
                size += n;
            }
        }
        // Sizes and status are set before the broadcast, so anything that queries the request on
        // completion sees a finished download of size bytes.
        r.setTotalSize(size);
        r.setBytesSoFar(size);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        RuntimeEnvironment.getApplication().sendBroadcast(done);
        idle();
    }

    static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(i.getAction() + (i.hasExtra("message") ? ":" + i.getStringExtra("message") : ""));
        return actions;
    }

    static ItemDetailActivity detail(long itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        intent.putExtra("tv.wizzard.podcastapp.list_element_id", Long.valueOf(itemId));
        ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The episode list for this descriptor, as CatalogMainActivity shows it. */
    static ListView list(ListDescriptor descriptor) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogMainActivity.class);
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, descriptor);
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
        // The list fills in on other threads, so for about 2 s the test alternates 100 ms sleeps
        // with 100 ms of main-looper time to let results reach the list.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return activity.findViewById(R.id.listView1);
    }

    /** The row of the episode with this title, or null. */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built per position from the adapter, so rows are found whatever the
            // ListView has laid out; the first row whose title contains the text wins.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.itemTitle);
            if (text != null && text.getText().toString().contains(title))
                return row;
        }
        return null;
    }

    static AlertDialog dialog() {
        // The most recent AlertDialog shown anywhere in the process; tests read its title and
        // press its buttons.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        idle();
    }

    static void completeAll() throws Exception {
        // Ids are collected and the cursor closed before any completion, because complete changes
        // statuses and sends broadcasts; requests already successful are skipped, so a second call
        // does not rewrite finished files.
        Cursor cursor = manager().query(new DownloadManager.Query());
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext())
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        cursor.close();
        for (long id : ids)
            complete(id, Integer.MAX_VALUE);
    }

    /** The Settings page, and a tap on its row with this title. */
    static ListView settings() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment settings = MainFragment.newInstance(SettingsFragment.class, 0);
        // commitNow attaches the fragment synchronously, so its view and list exist when this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        return settings.getView().findViewById(R.id.mainListView);
    }

    static void tap(ListView list, String title) {
        // Clicks each row whose SettingItem title matches exactly, none if no title matches, then
        // runs the posted main-thread work.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SettingItem) list.getAdapter().getItem(i)).getTitle().equals(title))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** A new audio episode of show 1001 on the stand-in, released this many minutes from now. */
    void episode(long itemId, int minutes) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The release time is now plus minutes, formatted in UTC, so a larger minutes value is a
        // newer episode: with 10 - i for i = 1..4 the releases are +9, +8, +7 and +6 minutes,
        // making 100111 the newest.
        String released = format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
        // The JSON is written under mData for show 1001 with one high_quality audio role whose
        // file is n plus the item id plus .mp3.
        Files.writeString(new File(mData, "shows/1001/episodes/" + itemId + ".json").toPath(), "{\"item_id\": " + itemId
                + ", \"item_title\": \"New " + itemId + "\", \"item_body\": \"<p>New.</p>\", \"release_date\": \"" + released
                + "\", \"roles\": [{\"role_tag\": \"high_quality\", \"file_class\": \"audio\", \"file\": \"n" + itemId + ".mp3\"}]}");
    }

    static boolean downloaded(long itemId) {
        // An item counts as downloaded when Utils.empty says its downloaded path is not empty.
        return !Utils.empty(ItemManager.get().getItem(itemId).getDownloaded());
    }

    static String drawnText(LibsynSmallDownloadButton button) {
        Canvas canvas = new Canvas();
        // The shadowed Canvas records every text drawn, and joining them lets the button's
        // progress label be checked as a string.
        button.draw(canvas);
        String text = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            text += shadowOf(canvas).getDrawnTextEvent(i).text;
        return text;
    }

    @Test
    public void downloadFromDetailShowsProgressAndCompletes() throws Exception {
        prepare(1001);
        ItemDetailActivity activity = detail(100101);
        LibsynSmallDownloadButton button = activity.findViewById(R.id.downloadButton);
        assertTrue(button.performClick());
        awaitRows(3);   // media, bonus and wallpaper
        assertEquals(3, downloads().getRequestCount());

        // The media request carries the episode title, so a prefix match on it finds that request.
        long media = id(ItemManager.get().getItem(100101).getTitle());
        // ~0 has every bit set, so every network type flag is allowed.
        assertEquals(~0, request(media).getAllowedNetworkTypes());   // a manual download takes any network
        // 24603 of 49206 bytes is exactly half, so once a second of looper time lets the button
        // poll progress it should draw 50%.
        request(media).setTotalSize(49206);
        request(media).setBytesSoFar(24603);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(drawnText(button), drawnText(button).contains("50%"));

        complete(media, Integer.MAX_VALUE);
        Item item = ItemManager.get().getItem(100101);
        // The stored path ends with /100101/ and then the last segment of the episode URL, so the
        // file sits in a folder named by item id.
        assertTrue(item.getDownloaded(), item.getDownloaded().endsWith("/100101/" + Uri.parse(item.getUrl()).getLastPathSegment()));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_ITEM_UPDATED"));
        assertTrue(new File(item.getPlaybackUri().getPath()).length() >= 40000);
        assertNotNull(row(list(new ListDescriptor(2)), item.getTitle()));   // in Downloads
    }

    @Test
    public void fileUnder30000BytesCountsAsFailed() throws Exception {
        prepare(1001);
        ItemDetailActivity activity = detail(100101);
        activity.findViewById(R.id.downloadButton).performClick();
        awaitRows(3);
        Item item = ItemManager.get().getItem(100101);
        // Only 1000 bytes reach the file, and the app treats this short file as a failed download.
        complete(id(item.getTitle()), 1000);
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.SYSTEM_MESSAGE:Error Downloading \"" + item.getTitle() + "\""));
        assertFalse(downloaded(100101));
        assertNull(row(list(new ListDescriptor(2)), item.getTitle()));
    }

    @Test
    public void failedDownloadIsReportedOnce() throws Exception {
        prepare(1001);
        detail(100101).findViewById(R.id.downloadButton).performClick();
        awaitRows(3);
        // Only the media request titled Interview fails; the bonus and wallpaper requests stay
        // pending.
        request(id("Interview")).setStatus(DownloadManager.STATUS_FAILED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // four progress polls
        // The app drops the failed media row and keeps the other two, and the error is sent
        // exactly once even though several polls see the failed status.
        assertEquals(2, rows());
        assertFalse(DownloadsManager.get().isDownloading(100101));
        assertEquals(1, java.util.Collections.frequency(broadcasts(),
                "tv.wizzard.podcastapp.SYSTEM_MESSAGE:Error Downloading \"Interview: The City Budget\""));
    }

    @Test
    public void tapCancelsADownloadAndDeletesADownloadedEpisodeAfterConfirmation() throws Exception {
        prepare(1001);
        // The episode list of show 1001 is opened, and this one row's button is used for all three
        // taps that follow.
        View button = row(list(new ListDescriptor(0, 1001)), "City Budget").findViewById(R.id.downloadButton);
        button.performClick();
        awaitRows(3);
        // A second tap while downloading cancels, removing both the app's rows and the system
        // requests.
        button.performClick();
        assertEquals("Download Cancelled", shadowOf(dialog()).getTitle());
        assertEquals(0, rows());
        assertEquals(0, downloads().getRequestCount());

        button.performClick();
        awaitRows(3);
        completeAll();
        File file = new File(ItemManager.get().getItem(100101).getPlaybackUri().getPath());
        assertTrue(file.exists());

        // The same episode's button on the detail screen now asks to delete the download.
        detail(100101).findViewById(R.id.downloadButton).performClick();
        assertEquals("Delete", shadowOf(dialog()).getTitle());
        assertTrue(file.exists());   // nothing goes before the answer
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(downloaded(100101));
        assertFalse(file.exists());
        // Deleting removes the per-item folder as well as the file.
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void episodeOfAShowNotInMyShowsAsksToAddItFirst() throws Exception {
        refresh(1002);   // the catalog page's show, not added
        detail(100202).findViewById(R.id.downloadButton).performClick();
        assertEquals("Add to My Shows", shadowOf(dialog()).getTitle());
        assertEquals(0, rows());
        answer(DialogInterface.BUTTON_POSITIVE);
        // An install position of zero or more shows the answer added the show to My Shows.
        assertTrue(ShowManager.get().getShow(1002).getInstallPosition() >= 0);
        // Only one row appears for this show's episode, against three for show 1001's.
        awaitRows(1);
        long id = id(ItemManager.get().getItem(100202).getTitle());
        assertFalse(request(id).getUri().toString().contains("/redirect/"));   // redirect followed
        complete(id, Integer.MAX_VALUE);
        assertTrue(ItemManager.get().getItem(100202).getDownloaded().endsWith(".mp3"));
    }

    @Test
    public void bonusAndWallpaperDownloadWithTheEpisode() throws Exception {
        prepare(1001);
        detail(100101).findViewById(R.id.downloadButton).performClick();
        awaitRows(3);
        completeAll();
        // With all three complete the app's rows are gone, so its table holds only downloads still
        // in progress.
        assertEquals(0, rows());
        Item item = ItemManager.get().getItem(100101);
        File bonus = new File(item.getBonusPlaybackUri().getPath());
        File wallpaper = new File(item.getBonusWallpaperUri().getPath());
        assertEquals(49206, bonus.length());
        assertEquals(40960, wallpaper.length());
        // The bonus file lands in the same folder as the episode's media.
        assertEquals(new File(item.getPlaybackUri().getPath()).getParentFile(), bonus.getParentFile());
    }

    @Test
    public void autoDownloadAfterARefreshKeepsTheNewestThree() throws Exception {
        prepare(1001);
        // Sets the number of episodes kept by auto-download to three.
        tap(settings(), "Keep 3 Episodes");
        for (int i = 1; i <= 4; i++)
            episode(100110 + i, 10 - i);
        refresh(-1);
        awaitRows(3);
        // Auto-downloads are limited to Wi-Fi, unlike the manual download in the first test, which
        // allows any network.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request(id("New 100111")).getAllowedNetworkTypes());   // Wi-Fi only
        completeAll();
        // Of the four new episodes, the three with the latest releases are fetched and 100114, the
        // oldest, is not.
        assertTrue(downloaded(100111) && downloaded(100112) && downloaded(100113));
        assertFalse(downloaded(100114));

        // 100115 at +20 minutes becomes the newest, so the refresh queues only that one.
        episode(100115, 20);
        refresh(-1);
        awaitRows(1);
        completeAll();
        refresh(-1);   // the next pass drops the fourth newest
        assertTrue(downloaded(100115) && downloaded(100111) && downloaded(100112));
        assertFalse(downloaded(100113));
    }

    @Test
    public void keepUntilPlayedDropsPlayedAutoDownloads() throws Exception {
        prepare(1001);
        // With Keep Until Played, both new episodes are auto-downloaded.
        tap(settings(), "Keep Until Played");
        episode(100111, 10);
        episode(100112, 9);
        refresh(-1);
        awaitRows(2);
        completeAll();
        Item played = ItemManager.get().getItem(100112);
        // Saving the played flag through updateItem is what the next refresh acts on.
        played.setPlayed(true);
        ItemManager.get().updateItem(played);
        refresh(-1);
        assertTrue(downloaded(100111));
        assertFalse(downloaded(100112));
        assertEquals(0, rows());   // a played episode is not fetched again
    }

    @Test
    public void deletePlayedThenAllDownloadsFromSettings() throws Exception {
        prepare(1001);
        // The two episodes together give four rows.
        DownloadsManager.get().startDownloads(ItemManager.get().getItem(100101));
        DownloadsManager.get().startDownloads(ItemManager.get().getItem(100105));
        awaitRows(4);
        completeAll();
        Item played = ItemManager.get().getItem(100105);
        played.setPlayed(true);
        ItemManager.get().updateItem(played);
        File kept = new File(ItemManager.get().getItem(100101).getPlaybackUri().getPath());
        File gone = new File(played.getPlaybackUri().getPath());
        assertTrue(kept.exists() && gone.exists());

        ListView settings = settings();
        // Only the episode marked played loses its download and file once the dialog is confirmed.
        tap(settings, "Delete Played Downloads");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(downloaded(100105) || gone.exists());
        assertTrue(downloaded(100101) && kept.exists());

        tap(settings, "Delete All Downloads");
        assertEquals("Delete Downloads", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(downloaded(100101) || kept.exists());
    }

    @Test
    public void downloadNotificationClickOpensTheDownloadsList() throws Exception {
        prepare(1001);
        detail(100101).findViewById(R.id.downloadButton).performClick();
        awaitRows(3);
        // Acts as the system's broadcast when the user clicks the notification of the media
        // download, which carries that request's id.
        Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        click.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id("Interview")});
        RuntimeEnvironment.getApplication().sendBroadcast(click);
        idle();
        Intent started;
        ListDescriptor list = null;
        // Drains every started activity and keeps the list descriptor of the last one that has it;
        // type 2 is the Downloads list.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (started.hasExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR))
                list = started.getParcelableExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR);
        assertNotNull(list);
        assertEquals(2, list.getType());
    }
}
