/*
 * Base for screen tests. refresh runs BackendService synchronously by calling its onHandleIntent
 * through reflection, then handles each BackendService start that call queued until none are left.
 * installShows builds on refresh to load the catalog and add shows, and openPage reaches a drawer
 * page of MainActivity. clickRow and rowText find list rows by their visible text.
 */
package tv.wizzard.podcastapp.Settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;

/** Data through BackendService, pages through MainActivity's drawer, rows by their text. */
public abstract class ScreensTestCase extends AppTestCase {
    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Refreshes the catalog (destId -1) or a show, running every service start it queues. */
    protected void refresh(long destId) throws Exception {
        Intent intent = new Intent(app(), BackendService.class);
        // Without the destination extra the service refreshes the catalog, so -1 only means that
        // the extra is left out.
        if (destId != -1) intent.putExtra(BackendService.EXTRA_DESTID, destId);
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each handled intent may queue more starts. Intents for other services are dropped, and
        // the loop ends when the queue is empty.
        while (intent != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BackendService.class.getName())) {
                BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
                handle.invoke(service, intent);
            }
            intent = shadowOf(app()).getNextStartedService();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Catalog data plus the given shows refreshed and added to My Shows. */
    protected void installShows(long... destIds) throws Exception {
        // The catalog is loaded first, and installShow runs on the show that each refresh leaves
        // in ShowManager.
        refresh(-1);
        for (long destId : destIds) {
            refresh(destId);
            ShowManager.get().getShow(destId).installShow(app());
        }
        // Idles posted work, then the loop after it discards every service start that work queued,
        // leaving the queue empty for the test.
        ShadowLooper.idleMainLooper();
        while (shadowOf(app()).getNextStartedService() != null) ;
    }

    /** Starts MainActivity and shows the drawer page of the given fragment class. */
    protected <T extends Fragment> T openPage(MainActivity activity, Class<T> pageClass) {
        MainMenuManager menus = MainMenuManager.get();
        menus.initializeMenus();
        for (int i = 0; i < menus.getNumberMenus(); i++) {
            Fragment f = menus.getFragmentForPosition(i);
            if (f != null && f.getClass() == pageClass) {
                // The page is then looked up with its position as the fragment tag, so the
                // activity must tag pages that way.
                activity.onNavigationDrawerItemSelected(i, -1);
                ShadowLooper.idleMainLooper();
                return pageClass.cast(activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(i)));
            }
        }
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    protected MainActivity mainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the list row whose adapter item has the given title (SettingItem/ContactItem...). */
    protected void clickRow(ListView list, String title) {
        // Measuring and laying out the list with a 100000-pixel height lets getView and
        // performItemClick work without a window.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view builds a fresh row for each position, and rowText reads its
            // text.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(rowText(row))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Searches depth-first and returns the first non-empty text in the row, or null if there is
     * none. For a row with a title view before a subtitle, the title is returned.
     */
    protected static String rowText(View row) {
        if (row instanceof android.widget.TextView) return ((android.widget.TextView) row).getText().toString();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) row;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = rowText(g.getChildAt(i));
                if (t != null && !t.isEmpty()) return t;
            }
        }
        return null;
    }

    protected Show show(long destId) {
        return ShowManager.get().getShow(destId);
    }
}
