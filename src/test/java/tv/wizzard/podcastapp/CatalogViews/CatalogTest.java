package tv.wizzard.podcastapp.CatalogViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

public class CatalogTest extends AppTestCase {

    /** Runs the BackendService intents the app started, like Android would. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && BackendService.class.getName().equals(i.getComponent().getClassName())) {
                handle.invoke(Robolectric.buildService(BackendService.class, i).create().get(), i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run (periodic handler, posted results) until cond holds. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int n = 0; n < 200 && !cond.getAsBoolean(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(cond.getAsBoolean());
    }

    static MainActivity startMain() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment first = a.getSupportFragmentManager().findFragmentByTag("0");
        runServices();
        // once the catalog's Application is stored, the activity rebuilds its drawer and page 0
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("0") != first);
        runServices();
        return a;
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static AlertDialog clickDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    static String title(CatalogShowWidget w) {
        return ((TextView) w.findViewById(R.id.show_title)).getText().toString();
    }

    /** The fragment's options menu as the activity creates it, and its grid/list toggle. */
    static ToggleButton menuToggle(androidx.fragment.app.FragmentActivity a, String tag, int item, int toggle) {
        Menu menu = new MenuBuilder(a);
        FragmentManager fm = a.getSupportFragmentManager();
        (tag == null ? fm.findFragmentById(R.id.fragmentContainer) : fm.findFragmentByTag(tag)).onCreateOptionsMenu(menu, a.getMenuInflater());
        return menu.findItem(item).getActionView().findViewById(toggle);
    }

    private static LinearLayout sections(MainActivity a) throws Exception {
        CatalogShowFragment f = (CatalogShowFragment) a.getSupportFragmentManager().findFragmentByTag("0");
        LinearLayout sections = f.getView().findViewById(R.id.catalog_shows_layout);
        waitFor(() -> sections.getChildCount() == 4);
        return sections;
    }

    private static CatalogShowWidget firstShow(LinearLayout sections, int section) {
        GridLayout grid = sections.getChildAt(section).findViewById(R.id.choice_grid);
        return (CatalogShowWidget) grid.getChildAt(0);
    }

    @Test
    public void catalogPageFillsSectionsTogglesAndSeesAll() throws Exception {
        MainActivity a = startMain();
        LinearLayout sections = sections(a);
        assertEquals("News", ((TextView) sections.getChildAt(0).findViewById(R.id.choice_title)).getText().toString());
        CatalogShowWidget first = firstShow(sections, 0);
        assertEquals("Morning Signal", title(first));
        assertEquals(View.GONE, first.findViewById(R.id.show_details).getVisibility());

        ToggleButton toggle = menuToggle(a, "0", R.id.grid_list, R.id.toggle_grid);
        assertFalse(toggle.isChecked()); // menu made while the grid shows (e.g. back from My Shows)
        toggle.performClick();
        assertEquals(4, sections.getChildCount());
        first = firstShow(sections, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.show_details).getVisibility());
        assertEquals(3, ((GridLayout) sections.getChildAt(0).findViewById(R.id.choice_grid)).getChildCount());

        sections.getChildAt(2).findViewById(R.id.see_all).performClick();
        Intent i = nextActivity();
        assertEquals(CatalogShowRecyclerFragmentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3L, i.getSerializableExtra("tv.wizzard.podcastapp.elem_id"));
    }

    @Test
    public void catalogSearchCancelEmptyAndOffline() throws Exception {
        MainActivity a = startMain();
        LinearLayout sections = sections(a);
        CatalogShowFragment f = (CatalogShowFragment) a.getSupportFragmentManager().findFragmentByTag("0");
        View v = f.getView();
        ((SearchView) v.findViewById(R.id.categories_search_bar)).setQuery("Morning", true);
        // Morning Signal is in News and Business only
        waitFor(() -> sections.getChildCount() == 2 && title(firstShow(sections, 1)).equals("Morning Signal"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.categories_search_cancel).getVisibility());
        assertEquals("Results for Morning:", ((TextView) v.findViewById(R.id.categories_search_text)).getText().toString());

        v.findViewById(R.id.categories_search_cancel).performClick();
        waitFor(() -> sections.getChildCount() == 4);
        assertEquals(View.GONE, v.findViewById(R.id.categories_search_cancel).getVisibility());

        ((SearchView) v.findViewById(R.id.categories_search_bar)).setQuery("no such show", true);
        waitFor(() -> sections.getChildCount() == 0 && v.findViewById(R.id.loadingView).getVisibility() == View.GONE);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.startService(new Intent(a, BackendService.class));
        runServices();
        assertEquals(View.VISIBLE, v.findViewById(R.id.offlineView).getVisibility());
    }

    @Test
    public void allShowsInPagesOneCategoryAndColumns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, BackendService.class)); // the app's refresh stores the categories
        runServices();
        CatalogShowRecyclerFragmentActivity a = Robolectric.buildActivity(CatalogShowRecyclerFragmentActivity.class).setup().get();
        CatalogShowRecyclerFragment f = (CatalogShowRecyclerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        RecyclerView rv = f.mRecyclerView;
        waitFor(() -> rv.getAdapter().getItemCount() == 60 && !f.mLoading);
        assertEquals(3, f.mLayoutManager.getSpanCount());
        rv.scrollToPosition(59);
        waitFor(() -> rv.getAdapter().getItemCount() == 65 && !f.mLoading);

        SearchView search = f.getView().findViewById(R.id.categories_search_bar);
        search.setQuery("Sample Show 6", true); // 6, 60, 61, 62
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals(2, f.mLayoutManager.getSpanCount());
        search.setQuery("Signal", true);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, f.mLayoutManager.getSpanCount());
        // the offset decoration is added once in grid mode, whatever the relayouts, and not in list mode
        assertEquals(1, rv.getItemDecorationCount());
        ToggleButton toggle = menuToggle(a, null, R.id.recycler_grid_list, R.id.recycler_toggle_grid);
        toggle.performClick();
        assertEquals(0, rv.getItemDecorationCount());

        Intent i = new Intent(app, CatalogShowRecyclerFragmentActivity.class).putExtra("tv.wizzard.podcastapp.elem_id", 3L);
        a = Robolectric.buildActivity(CatalogShowRecyclerFragmentActivity.class, i).setup().get();
        CatalogShowRecyclerFragment business = (CatalogShowRecyclerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        waitFor(() -> business.mRecyclerView.getAdapter().getItemCount() == 17 && !business.mLoading);
        assertEquals("Business", a.getSupportActionBar().getTitle().toString());
        assertEquals(3, business.mLayoutManager.getSpanCount());
    }
}
