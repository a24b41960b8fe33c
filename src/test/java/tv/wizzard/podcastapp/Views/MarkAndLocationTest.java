/*
 * Exercises the bulk mark-played screen, the per-episode marking screen and the download-location
 * picker, with shows loaded by refresh. Static helpers start an activity, tap a list row by its
 * title and answer the latest alert dialog. Each helper settles background and main-looper work
 * after acting, so the next assertion sees the finished state. Episodes are checked through
 * ItemManager by id; in these tests each episode id starts with its show's id.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.wizzard.podcastapp.Managers.DownloadsCatalogBuildTest.refresh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/** Marking episodes played in bulk or one by one, and the download location screen. */
public class MarkAndLocationTest extends AppTestCase {

    /**
     * Alternates a real 100 ms sleep with a 100 ms main-looper idle ten times, about one second of
     * wall time. This lets work posted from other threads reach the main looper and run.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds and fully sets up the activity, adding destId as a long extra only when extra is
     * non-null. Callers pass null and 0 for screens that need no destination.
     */
    static <T extends Activity> T start(Class<T> activityClass, String extra, long destId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        if (extra != null)
            intent.putExtra(extra, destId);
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps the row whose title (or episode title) starts with this. */
    static void tap(ListView list, String title) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Settings rows match on their item title, and any other row on the text of its
            // selectTitle view, so episode rows are found by episode title.
            String text = item instanceof SettingItem ? ((SettingItem) item).getTitle()
                    : ((TextView) row.findViewById(R.id.selectTitle)).getText().toString();
            if (text.startsWith(title)) {
                // Clicks with the adapter's own item id and then settles, so any dialog or save
                // the tap triggers is in place on return.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        // Throwing here keeps a renamed or missing row from silently skipping the tap.
        throw new AssertionError("no row " + title);
    }

    static void answer(int which) throws Exception {
        // Acts on the alert dialog shown last, so it has to follow the tap that opened that
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    static boolean played(long itemId) {
        return ItemManager.get().getItem(itemId).isPlayed();
    }

    @Test
    public void markAllShowsPlayedThenOneShowUnplayedInADateRange() throws Exception {
        refresh(1001);
        refresh(1002);
        // Started with a null extra, the screen covers every show; the ids checked below come from
        // both 1001 and 1002.
        ListView list = start(MarkPlayedActivity.class, null, 0).findViewById(R.id.mainListView);
        tap(list, "Apply");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" as played?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        for (long id : new long[] {100101, 100105, 100201, 100204})
            assertTrue(played(id));

        list = start(MarkPlayedActivity.class, MarkPlayedActivity.DEST_ID, 1001).findViewById(R.id.mainListView);
        tap(list, "Mark Episodes");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Unplayed
        tap(list, "Start Date");   // from 4 days ago back to 2000
        // The start date is four days before now in UTC: 4 * 24 * 3600 * 1000 = 345,600,000 ms
        // back.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(list, "Apply");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" as unplayed?"));
        // Declining the confirmation has to leave every mark as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(played(100105));   // No leaves everything
        tap(list, "Apply");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(played(100103) || played(100105));   // 5 and 9 days old
        assertTrue(played(100101) && played(100102));   // newer than the range
        assertTrue(played(100203));                      // other show
        // Marking unplayed also resets the last-played time to 0.
        assertEquals(0, ItemManager.get().getItem(100105).getLastPlayed());
    }

    @Test
    public void markIndividualEpisodesAndSaveOrLeaveWithoutSaving() throws Exception {
        refresh(1001);
        MarkIndividualActivity activity = start(MarkIndividualActivity.class, MarkIndividualActivity.DEST_ID, 1001);
        ListView list = activity.findViewById(R.id.mainListView);
        tap(list, "Interview: The City Budget");
        // Each tap toggles an episode's mark, so the second tap on Weather Minute undoes the first
        // before saving.
        tap(list, "Weather Minute");
        tap(list, "Weather Minute");   // toggled back
        // The save action has to be handled, and it finishes the activity. 100101 ends played,
        // while 100105, toggled back, stays unplayed.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertTrue(activity.isFinishing());
        assertTrue(played(100101));
        assertFalse(played(100105));

        activity = start(MarkIndividualActivity.class, MarkIndividualActivity.DEST_ID, 1001);
        list = activity.findViewById(R.id.mainListView);
        tap(list, "Weather Minute");
        // Back with an unsaved change asks before leaving; confirming discards the change, so
        // 100105 stays unplayed.
        activity.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit without Saving", shadowOf(question).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(played(100105));
    }

    @Test
    public void downloadLocationListsTheChoicesWithFreeSpaceAndStoresTheChoice() throws Exception {
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");   // chosen earlier
        // Seeds an earlier choice in the preference so the test can see it replaced.
        Utils.saveStringPreference(card.getAbsolutePath(), "libsynSaveLocation");
        assertEquals(card, Utils.getExternalDir(null, null, false));
        File[] dirs = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        for (File dir : dirs)
            ShadowStatFs.registerStats(dir, 1000000, 500000, 250000);
        ListView list = start(SelectDownloadActivity.class, null, 0).findViewById(R.id.mainListView);
        assertEquals(dirs.length + 1, list.getAdapter().getCount());   // section + one row a directory
        String free = Formatter.formatFileSize(RuntimeEnvironment.getApplication(), 250000L * 4096);
        // Index 0 is the section header, so the first directory is row 1. Its title has three
        // spaces before the free-space figure.
        assertEquals("Default   (" + free + " Available)", ((SettingItem) list.getAdapter().getItem(1)).getTitle());
        tap(list, "Default");
        // Tapping stores the first directory's absolute path under the same preference key that
        // was seeded above.
        assertEquals(dirs[0].getAbsolutePath(), Utils.readStringPreference("libsynSaveLocation"));
        assertEquals(dirs[0], Utils.getExternalDir(null, null, false));   // where downloads now go
    }
}
