/*
 * Drives the catalog screens end to end against the local server. runServices plays the part of
 * Android's IntentService, calling BackendService.onHandleIntent through reflection. waitFor
 * advances the main looper's clock until a condition holds. The tests cover the catalog page's
 * category sections, search, grid/list toggle and shutdown; the all-shows list pages; the show
 * detail screen and its buttons; adding and removing My Shows; custom RSS feeds; and the error
 * dialogs. Many tests follow the order startMain, then sections, then an action followed by
 * runServices or waitFor, and some edit files under mData midway to change what the server
 * returns.
 */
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
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.AppTestCase;
import server.StandInServer;
import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

public class ShowsCatalogBuildTest extends AppTestCase {

    /** Runs the BackendService intents the app started, like Android would: one service per queue. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is not public, so it is reached through reflection.
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent i;
        BackendService service = null; // an IntentService lives on while its queue holds intents
        // The loop drains every started service, including any started while an intent is handled.
        // Intents for other services are taken off the queue and dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && BackendService.class.getName().equals(i.getComponent().getClassName())) {
                // The service is created for the first BackendService intent and reused for the
                // rest. Whether anything is created depends on whether any BackendService intent
                // was queued.
                if (service == null) service = Robolectric.buildService(BackendService.class, i).create().get();
                handle.invoke(service, i);
            }
        }
        // Runs the results that the handled intents posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run (periodic handler, posted results) until cond holds. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        // The loop runs at most 200 rounds, and each sleeps 50 ms of real time for background
        // threads and advances the looper by 250 ms. That is about 10 s of real time and 50 s of
        // looper time before the final assert fails.
        for (int n = 0; n < 200 && !cond.getAsBoolean(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(cond.getAsBoolean());
    }

    static MainActivity startMain() throws Exception {
        return startMain(Robolectric.buildActivity(MainActivity.class));
    }

    static MainActivity startMain(ActivityController<MainActivity> controller) throws Exception {
        // setup takes the activity through create, start and resume. Page 0's fragment is recorded
        // so that its later replacement can be seen.
        MainActivity a = controller.setup().get();
        Fragment first = a.getSupportFragmentManager().findFragmentByTag("0");
        runServices();
        // once the catalog's Application is stored, the activity rebuilds its drawer and page 0
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("0") != first);
        // Runs any BackendService intents that were queued while the drawer and page 0 were
        // rebuilt.
        runServices();
        return a;
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static AlertDialog clickDialog(int which) {
        // Only the most recent dialog is clicked, so it must be an AlertDialog.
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
        // Calls the fragment's onCreateOptionsMenu on a new MenuBuilder, so the toggle returned
        // belongs to this menu and not to the activity's own. With a null tag, the fragment in
        // fragmentContainer is used.
        Menu menu = new MenuBuilder(a);
        FragmentManager fm = a.getSupportFragmentManager();
        (tag == null ? fm.findFragmentById(R.id.fragmentContainer) : fm.findFragmentByTag(tag)).onCreateOptionsMenu(menu, a.getMenuInflater());
        return menu.findItem(item).getActionView().findViewById(toggle);
    }

    private static LinearLayout sections(MainActivity a) throws Exception {
        CatalogShowFragment f = (CatalogShowFragment) a.getSupportFragmentManager().findFragmentByTag("0");
        LinearLayout sections = f.getView().findViewById(R.id.catalog_shows_layout);
        // The server's catalog has four categories: News, Technology, Business and Education, in
        // that order.
        waitFor(() -> sections.getChildCount() == 4);
        return sections;
    }

    private static CatalogShowWidget firstShow(LinearLayout sections, int section) {
        // section is an index among the sections' children. The first child of its choice_grid is
        // that category's first show.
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
        // In grid mode the show details are hidden.
        assertEquals(View.GONE, first.findViewById(R.id.show_details).getVisibility());

        ToggleButton toggle = menuToggle(a, "0", R.id.grid_list, R.id.toggle_grid);
        assertFalse(toggle.isChecked()); // menu made while the grid shows (e.g. back from My Shows)
        toggle.performClick();
        // The toggle keeps all four sections but rebuilds their widgets, so the first show is
        // looked up again.
        assertEquals(4, sections.getChildCount());
        first = firstShow(sections, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.show_details).getVisibility());
        // In list mode the first section's grid holds three shows.
        assertEquals(3, ((GridLayout) sections.getChildAt(0).findViewById(R.id.choice_grid)).getChildCount());

        // The third section is Business, whose id is 3, and its See All opens the recycler
        // activity with elem_id 3.
        sections.getChildAt(2).findViewById(R.id.see_all).performClick();
        Intent i = nextActivity();
        assertEquals(CatalogShowRecyclerFragmentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3L, i.getSerializableExtra("tv.wizzard.podcastapp.elem_id"));
    }

    private static String titles(LinearLayout sections) {
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < sections.getChildCount(); n++)
            b.append(((TextView) sections.getChildAt(n).findViewById(R.id.choice_title)).getText()).append(' ');
        return b.toString();
    }

    private static int fetches() {
        // Counts the requests in the server's log whose text contains search-directory-shows.
        return (int) StandInServer.getRequestLog().stream().filter(r -> r.contains("search-directory-shows")).count();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void catalogPageRedrawsLateAndChangedCategoriesAndStopsWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = startMain(controller);
        LinearLayout sections = sections(a);
        CatalogShowFragment f = (CatalogShowFragment) a.getSupportFragmentManager().findFragmentByTag("0");
        // mCategoryShows is private, so it is reached through reflection.
        Field categories = CatalogShowFragment.class.getDeclaredField("mCategoryShows");
        categories.setAccessible(true);
        // News's shows are fetched again and come back after the page is redrawn as a list
        ((List<CatalogCategory>) categories.get(f)).get(0).fetchShows(null, 0, 50);
        menuToggle(a, "0", R.id.grid_list, R.id.toggle_grid).performClick();
        // Just after the redraw, News is missing because its fetch has not returned yet.
        assertEquals("Technology Business Education ", titles(sections));
        waitFor(() -> sections.getChildCount() == 4);
        // When the fetch returns, News is redrawn in its first place.
        assertEquals("News Technology Business Education ", titles(sections));

        // while a search shows fewer shows than before, the catalog drops Business and is refreshed
        ((SearchView) f.getView().findViewById(R.id.categories_search_bar)).setQuery("Morning", true);
        waitFor(() -> titles(sections).equals("News Business "));
        File catalog = new File(mData, "catalog.json");
        String json = new String(Files.readAllBytes(catalog.toPath()), "UTF-8");
        // Removes the first JSON object with category_id 3 (Business), together with its trailing
        // comma, from the test's copy of catalog.json.
        Files.write(catalog.toPath(), json.replaceFirst("\\{\"category_id\": 3,[^}]*\\},", "").getBytes("UTF-8"));
        a.startService(new Intent(a, BackendService.class));
        // The refresh reads the changed catalog, and the page then drops Business.
        runServices();
        waitFor(() -> titles(sections).equals("News "));

        // leaving the app while the categories are walked ends the walk
        f.getView().findViewById(R.id.categories_search_cancel).performClick();
        controller.pause().stop().destroy();
        Thread.sleep(1000);   // fetches already sent reach the server
        // Takes a snapshot of the fetch count after requests already in flight have arrived. Five
        // more seconds of looper time must add none.
        int fetched = fetches();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(fetched, fetches());
    }

    @Test
    public void showWithDestIdOneLoadsAndRetriesEndWithItsScreen() throws Exception {
        File show = new File(mData, "shows/1001/show.json");
        String json = new String(Files.readAllBytes(show.toPath()), "UTF-8");
        // Rewrites the test's copy of show 1001 so that it reports dest_id 1.
        Files.write(show.toPath(), json.replace("\"dest_id\": 1001", "\"dest_id\": 1").getBytes("UTF-8"));
        Context app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(app, CatalogMainActivity.class)
                .putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, new ListDescriptor(0, 1));
        // not stored yet: the screen retries the show until it is closed
        ActivityController<CatalogMainActivity> closed = Robolectric.buildActivity(CatalogMainActivity.class, i).setup();
        // Loader 1 appearing shows that the screen has started trying to load show 1.
        waitFor(() -> LoaderManager.getInstance(closed.get()).getLoader(1) != null);
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the screen is destroyed and six seconds of looper time have passed, the retrying
        // loader is gone.
        assertNull(LoaderManager.getInstance(closed.get()).getLoader(1));

        // The refresh for dest id 1 stores the show, so a new screen finds it and shows its title.
        app.startService(new Intent(app, BackendService.class).putExtra(BackendService.EXTRA_DESTID, 1L));
        runServices();
        CatalogMainActivity c = Robolectric.buildActivity(CatalogMainActivity.class, i).setup().get();
        waitFor(() -> "Morning Signal".equals(c.getTitle().toString()));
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
        // A query with no matches leaves zero sections, and the loading view must also be hidden
        // by then.
        waitFor(() -> sections.getChildCount() == 0 && v.findViewById(R.id.loadingView).getVisibility() == View.GONE);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next refresh makes the page show its offline view.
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
        // The first page brings 60 shows, shown in three columns.
        waitFor(() -> rv.getAdapter().getItemCount() == 60 && !f.mLoading);
        assertEquals(3, f.mLayoutManager.getSpanCount());
        // Scrolling to the last loaded show loads the next page, which brings the count to 65.
        rv.scrollToPosition(59);
        waitFor(() -> rv.getAdapter().getItemCount() == 65 && !f.mLoading);

        SearchView search = f.getView().findViewById(R.id.categories_search_bar);
        search.setQuery("Sample Show 6", true); // 6, 60, 61, 62
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        // The column count changes with the results: 60 shows use 3 columns, 4 shows use 2, and 1
        // show uses 1.
        assertEquals(2, f.mLayoutManager.getSpanCount());
        search.setQuery("Signal", true);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, f.mLayoutManager.getSpanCount());
        // the offset decoration is added once in grid mode, whatever the relayouts, and not in list mode
        assertEquals(1, rv.getItemDecorationCount());
        ToggleButton toggle = menuToggle(a, null, R.id.recycler_grid_list, R.id.recycler_toggle_grid);
        toggle.performClick();
        // Switching to list mode removes the offset decoration.
        assertEquals(0, rv.getItemDecorationCount());

        Intent i = new Intent(app, CatalogShowRecyclerFragmentActivity.class).putExtra("tv.wizzard.podcastapp.elem_id", 3L);
        a = Robolectric.buildActivity(CatalogShowRecyclerFragmentActivity.class, i).setup().get();
        CatalogShowRecyclerFragment business = (CatalogShowRecyclerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // elem_id 3 limits the list to Business, which has 17 shows, and it is titled with that
        // category's name.
        waitFor(() -> business.mRecyclerView.getAdapter().getItemCount() == 17 && !business.mLoading);
        assertEquals("Business", a.getSupportActionBar().getTitle().toString());
        assertEquals(3, business.mLayoutManager.getSpanCount());
    }

    /** Taps Morning Signal on the catalog page and runs the refresh it starts; returns the detail intent. */
    private static Intent tapShow(MainActivity a) throws Exception {
        firstShow(sections(a), 0).performClick();
        Intent i = nextActivity();
        assertEquals(CatalogShowDetailActivity.class.getName(), i.getComponent().getClassName());
        // The dest id is carried as a serialized Long, so it is compared with 1001L.
        assertEquals(1001L, i.getSerializableExtra("tv.wizzard.podcastapp.show_destid"));
        assertEquals("Morning Signal", ShowManager.get().getShow(1001).getTitle()); // stored
        // Runs the refresh that the tap queued.
        runServices();
        return i;
    }

    private static View detailView(CatalogShowDetailActivity d) {
        return d.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tapShowStoresItOpensItsDetailAndRefreshes() throws Exception {
        Intent i = tapShow(startMain());
        Show show = ShowManager.get().getShow(1001);
        assertEquals(5, ItemManager.get().getItemCount(1001)); // the refresh read its 5 live episodes
        View root = detailView(Robolectric.buildActivity(CatalogShowDetailActivity.class, i).setup().get());
        assertEquals(show.getDescription(), text(root, R.id.showDescription));
        assertEquals(View.VISIBLE, root.findViewById(R.id.showImage).getVisibility());
        // A show that is not installed offers Add on its first button, and the sixth button is
        // hidden.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_add_show), text(root, R.id.show_button_1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_episodes_view), text(root, R.id.show_button_5));
        assertEquals(View.GONE, root.findViewById(R.id.show_button_6).getVisibility());
    }

    @Test
    public void addAndRemoveFromMyShows() throws Exception {
        MainActivity a = startMain();
        Intent i = tapShow(a);
        // Opens drawer entry 1, the My Shows page, so that its list can be watched while the show
        // is added and removed.
        a.onNavigationDrawerItemSelected(1, 0);
        MyShowsRecyclerFragment my = (MyShowsRecyclerFragment) a.getSupportFragmentManager().findFragmentByTag("1");
        assertEquals(0, my.mRecyclerView.getAdapter().getItemCount());
        View root = detailView(Robolectric.buildActivity(CatalogShowDetailActivity.class, i).setup().get());

        root.findViewById(R.id.show_button_1).performClick();
        // Adding and removing both ask for confirmation, and the positive button accepts.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Show 1001 is the only installed show, so its install position is 0.
        assertEquals(0, ShowManager.get().getShow(1001).getInstallPosition());
        assertEquals(1, my.mRecyclerView.getAdapter().getItemCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_remove_show), text(root, R.id.show_button_1));
        // Waits until the server's log shows the install-count request that the add sends.
        waitFor(() -> StandInServer.getRequestLog().stream().anyMatch(r -> r.contains("update-directory-install-count/?show_id=2001")));

        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(new ListDescriptor(0, 1001));
        c.moveToFirst();
        // Favourites the first episode so the removal can be seen to clear favourites as well,
        // which is checked when the count drops to 0.
        FavoritesManager.get().toggleFavorites(true, c.getItem());
        c.close();
        root.findViewById(R.id.show_button_1).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After removal, the install position is -1.
        assertEquals(-1, ShowManager.get().getShow(1001).getInstallPosition());
        assertEquals(0, ItemManager.get().getFavoritedCount(1001));
        assertEquals(0, my.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void detailButtonsOpenTheirScreens() throws Exception {
        Intent i = tapShow(startMain());
        ItemDatabase.ItemCursor c = ItemManager.get().queryItems(new ListDescriptor(0, 1001));
        c.moveToFirst();
        Item item = c.getItem();
        c.close();
        FavoritesManager.get().toggleFavorites(true, item);
        item = ItemManager.get().getItem(item.getItemId());
        item.setDownloaded("/tmp/episode.mp3"); // as a finished download leaves it
        ItemManager.get().updateItem(item);
        View root = detailView(Robolectric.buildActivity(CatalogShowDetailActivity.class, i).setup().get());

        StringBuilder opened = new StringBuilder();
        // Looks up buttons 2 to 7 by resource name and records the screen that each one opens.
        for (int n = 2; n <= 7; n++) {
            root.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("show_button_" + n, "id", "tv.wizzard.podcastapp")).performClick();
            Intent o = nextActivity();
            // Keeps only the class name, without its package.
            opened.append(o.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            ListDescriptor ld = o.getParcelableExtra("tv.wizzard.android.list_descriptor");
            // List screens record their descriptor's type and dest id, for example
            // CatalogMainActivity 0 1001. The other screens record their dest_id extra.
            if (ld != null) opened.append(ld.getType()).append(ld.getDestId());
            else opened.append(o.getLongExtra("tv.wizzard.android.dest_id", 0));
            opened.append(' ');
        }
        assertEquals("ShowContactActivity1001 ShowExtrasActivity1001 ShowShareActivity1001 "
                + "CatalogMainActivity01001 CatalogMainActivity11001 CatalogMainActivity21001 ", opened.toString());
    }

    private static CatalogShowFragment readFeed(MainActivity a, String url) throws Exception {
        CatalogShowFragment f = (CatalogShowFragment) a.getSupportFragmentManager().findFragmentByTag("0");
        f.getView().findViewById(R.id.rss_add).performClick();
        EditText input = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("https://", input.getText().toString());
        input.setText(url);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Runs the queued service that reads the feed.
        runServices();
        return f;
    }

    @Test
    public void customPodcastFromAnRssFeed() throws Exception {
        MainActivity a = startMain();
        readFeed(a, "http://127.0.0.1:8765/feeds/feed.xml");
        Intent i = nextActivity();
        assertEquals(CatalogShowDetailActivity.class.getName(), i.getComponent().getClassName());
        long destId = (Long) i.getSerializableExtra("tv.wizzard.podcastapp.show_destid");
        // The custom show's dest id is below -1.
        assertTrue(destId < -1);
        assertEquals("Garden Hour (RSS)", ShowManager.get().getShow(destId).getTitle());
        assertTrue(ItemManager.get().getItemCount(destId) > 0);

        CatalogShowDetailActivity d = Robolectric.buildActivity(CatalogShowDetailActivity.class, i).setup().get();
        // Backing out of a custom show that is not installed offers to add it, and accepting
        // installs it.
        d.onBackPressed();
        assertEquals("Add Custom Show", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShowManager.get().getShow(destId).getInstallPosition() >= 0);

        String feed = new String(Files.readAllBytes(new File(mData, "feed.xml").toPath()), "UTF-8");
        // Matching in dotall mode and greedily, the pattern removes everything from the first
        // <item> to the last </item>. That gives a feed with no episodes, which is reported as
        // invalid.
        Files.write(new File(mData, "empty.xml").toPath(), feed.replaceAll("(?s)<item>.*</item>", "").getBytes("UTF-8"));
        readFeed(a, "http://127.0.0.1:8765/feeds/empty.xml");
        assertEquals("RSS Feed does not seem to be valid.  Please check the URL and try again",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void detailReportsAShowThatCannotBeRead() throws Exception {
        MainActivity a = startMain();
        firstShow(sections(a), 0).performClick();
        // Opens the detail screen before the show's files are deleted, so its refresh finds
        // nothing on the server.
        Robolectric.buildActivity(CatalogShowDetailActivity.class, nextActivity()).setup();
        for (File f : new File(mData, "shows/1001/episodes").listFiles()) f.delete();
        new File(mData, "shows/1001/episodes").delete();
        new File(mData, "shows/1001/show.json").delete(); // the backend no longer knows the show
        runServices();
        // A show that could not be read has an item count of -1.
        assertEquals(-1, ShowManager.get().getShow(1001).getItemCount());
        assertEquals("Error reading show.  Please try again later",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
