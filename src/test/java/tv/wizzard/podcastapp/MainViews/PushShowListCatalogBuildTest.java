/*
 * In the catalog setup, with show 1001 refreshed and installed and a catalog refresh run, the
 * Alerts drawer page must list that single show. Tapping the show starts AlertActivity for dest
 * 1001, whose list holds three alerts; the first of them opens the detail of episode 3001. Last,
 * the page's view is rebuilt by detach and attach, and it must list the show again.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.AlertActivity;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;

/** Catalog build: the drawer's Alerts page lists the shows with alerts, opens a show's alert list and an alert's detail. */
public class PushShowListCatalogBuildTest extends ListTestCase {

    @Test
    public void alertsPageListsPushShowsAndOpensTheirAlerts() throws Exception {
        refresh(1001);
        ShowManager.get().getShow(1001).installShow(RuntimeEnvironment.getApplication());
        runBackend(new Intent(RuntimeEnvironment.getApplication(), BackendService.class));   // catalog refresh
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Alerts position is found by matching drawer titles against the Alerts string, since
        // which entries come before it depends on the installed shows.
        int page = 0;
        while (!MainMenuManager.get().getMenuTitleForPosition(page).equals(activity.getString(R.string.title_alerts_view)))
            page++;
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, page, page);
        // This page's list is mainListView rather than listView1, so the wait checks the adapter
        // and count itself instead of using count.
        ListView shows = activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(page)).getView().findViewById(R.id.mainListView);
        waitFor(() -> shows.getAdapter() != null && shows.getCount() == 1);
        assertEquals(Arrays.asList("Morning Signal"), rowTexts(shows, R.id.rowTitle));

        clickRow(shows, 0);
        Intent alerts = nextStarted(AlertActivity.class);
        // The started intent must carry 1001 as ALERT_DESTID; -1 is only the default when the
        // extra is missing.
        assertEquals(1001L, alerts.getLongExtra(AlertActivity.ALERT_DESTID, -1));
        AlertActivity alertActivity = Robolectric.buildActivity(AlertActivity.class, alerts).setup().get();
        // AlertActivity holds its list fragment in fragmentContainer.
        ListView list = listOf(alertActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView());
        waitFor(() -> count(list) == 3);
        assertEquals("New interview is out", rowTexts(list, R.id.alertTitle).get(0));

        clickRow(list, 0);   // an episode's alert opens its detail
        Intent episode = nextStarted(AlertItemDetailActivity.class);
        assertEquals(3001L, episode.getExtras().get("tv.wizzard.podcastapp.list_element_id"));

        // the page's view is built again while the fragment lives on (as back from the back stack)
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment alertsPage = fm.findFragmentByTag(Integer.toString(page));
        fm.beginTransaction().detach(alertsPage).commitNow();
        // The rebuilt view needs its adapter set again; the wait fails if the reattached page
        // never shows the show.
        fm.beginTransaction().attach(alertsPage).commitNow();
        ListView again = alertsPage.getView().findViewById(R.id.mainListView);
        waitFor(() -> again.getAdapter() != null && again.getCount() == 1);
    }
}
