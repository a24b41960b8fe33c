package tv.wizzard.podcastapp.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

/** Downloads through the system download service, completed by the test as the device would. */
public class DownloadsTest extends AppTestCase {

    /** A refresh (of one show, or of My Shows with -1) run as the IntentService runs it. */
    static void refresh(long destId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackendService.class);
        if (destId != -1)
            intent.putExtra(BackendService.EXTRA_DESTID, destId);
        BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
            if (next.getComponent() != null && BackendService.class.getName().equals(next.getComponent().getClassName()))
                handle.invoke(service, next);
    }

    /** Show 1001 fetched and added to My Shows. */
    static void prepare(long destId) throws Exception {
        refresh(destId);
        ShowManager.get().getShow(destId).installShow(RuntimeEnvironment.getApplication());
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static ShadowDownloadManager downloads() {
        Context c = RuntimeEnvironment.getApplication();
        return shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The id of the request whose title starts with this (the app titles bonus and wallpaper so). */
    static long id(String title) {
        Context c = RuntimeEnvironment.getApplication();
        Cursor cursor = ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        long id = -1;
        while (cursor.moveToNext())
            if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)).startsWith(title))
                id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return id;
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    /** Waits until the download rows the app keeps number n (the enqueue runs on a worker). */
    static void awaitRows(int n) throws Exception {
        for (int i = 0; i < 100 && rows() < n; i++)
            Thread.sleep(100);
        assertEquals(n, rows());
        idle();
    }

    static int rows() {
        Cursor c = PodcastAppDatabaseHelper.get().queryAllDownloads();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The device fetches the request's URI (at most max bytes), writes it and says it is done. */
    static void complete(long id, int max) throws Exception {
        ShadowDownloadManager.ShadowRequest r = request(id);
        File dest = new File(r.getDestination().getPath());
        dest.getParentFile().mkdirs();
        int size = 0;
        try (InputStream in = new URL(r.getUri().toString()).openStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf, 0, Math.min(buf.length, max - size))) > 0) {
                out.write(buf, 0, n);
                size += n;
            }
        }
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

    static String drawnText(LibsynSmallDownloadButton button) {
        Canvas canvas = new Canvas();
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

        long media = id(ItemManager.get().getItem(100101).getTitle());
        request(media).setTotalSize(49206);
        request(media).setBytesSoFar(24603);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(drawnText(button), drawnText(button).contains("50%"));

        complete(media, Integer.MAX_VALUE);
        Item item = ItemManager.get().getItem(100101);
        assertTrue(item.getDownloaded(), item.getDownloaded().endsWith("/100101/" + Uri.parse(item.getUrl()).getLastPathSegment()));
        assertTrue(broadcasts().contains("tv.wizzard.podcastapp.DB_ITEM_UPDATED"));
        assertTrue(new File(item.getPlaybackUri().getPath()).length() >= 40000);
    }
}
