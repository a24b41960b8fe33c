/*
 * Drives CatalogMainActivity under Robolectric with a ListDescriptor extra, and then works the
 * hosted list fragment through its rows, search header, scope buttons, sort and edit toggles and
 * pull-to-refresh. open builds and sets up a new activity and stores its controller in
 * mController, which the other helpers and close use; so each test calls close before opening
 * another list. Most tests first call refresh for a show and then poll the row count, because rows
 * arrive asynchronously. Tests that reopen a list check that starring, sort order, search text and
 * selection outlive the activity.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynSearchView;

/** The episode lists of a show, hosted by CatalogMainActivity as the show's screen opens them. */
public class EpisodeListTest extends ListTestCase {

    /**
     * The single activity under test; each open replaces it, and close must run before open is
     * called again.
     */
    private ActivityController<CatalogMainActivity> mController;

    private Fragment open(int type, long destId) {
        return open(new ListDescriptor(type, destId));
    }

    private Fragment open(ListDescriptor ld) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CatalogMainActivity.class)
                .putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, ld);
        mController = Robolectric.buildActivity(CatalogMainActivity.class, i).setup();
        // The list fragment is the one added under the tag "0".
        return mController.get().getSupportFragmentManager().findFragmentByTag("0");
    }

    /** Lets queued broadcasts (playlists are recomputed a second later) reach the list, then leaves. */
    private void close() throws Exception {
        // 1500 ms is more than the one-second playlist delay, so those broadcasts land before the
        // activity is torn down.
        idleFor(1500);
        // Runs the full leaving lifecycle in order; later opens in the same test read back what
        // survived it.
        mController.pause().stop().destroy();
    }

    /**
     * Always opens show 1001, and waits until the row count equals rows, which is how a test knows
     * the query has finished.
     */
    private ListView openList(int type, int rows) throws Exception {
        ListView list = listOf(open(type, 1001).getView());
        waitFor(() -> count(list) == rows);
        return list;
    }

    /** The in-list search header, once the show is known and its scope buttons are set. */
    private LibsynSearchView tableHeader(ListView list) throws Exception {
        // Child 0 is the in-list header; a visible "Video" button shows the show has loaded and
        // the scope buttons are set.
        waitFor(() -> { layout(list); return scopeButton((LibsynSearchView) list.getChildAt(0), "Video") != null; });
        return (LibsynSearchView) list.getChildAt(0);
    }

    /**
     * Returns the first visible radio button whose text matches exactly, or null, which lets
     * tableHeader poll on it.
     */
    private static RadioButton scopeButton(LibsynSearchView header, String title) {
        View v = header.findViewById(R.id.search_scope);
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            RadioButton b = (RadioButton) ((android.view.ViewGroup) v).getChildAt(i);
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(title))
                return b;
        }
        return null;
    }

    private void star(ListView list, int... rows) throws Exception {
        for (int row : rows) {
            // Each click is preceded by a layout so that the row's child view exists; the row
            // index is offset past the header views.
            layout(list);
            list.getChildAt(row + list.getHeaderViewsCount()).findViewById(R.id.favoriteButton).performClick();
        }
        idleFor(100);
    }

    @Test
    public void episodeListShowsRowsAndOpensEpisode() throws Exception {
        refresh(1001);
        ListView list = openList(0, 5);
        List<String> titles = rowTexts(list, R.id.itemTitle);
        assertEquals(Arrays.asList("Interview: The City Budget", "Field Report: Harbour Cleanup", "Show Notes: March",
                "Editor's Letter", "Weather Minute"), titles);
        SimpleDateFormat day = new SimpleDateFormat("EEEE, MMM d yyyy");   // the episode came out a day ago (UTC)
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first row's date is the day before now, in UTC, in the format above.
        assertEquals(day.format(new Date(System.currentTimeMillis() - 86400000L)), rowTexts(list, R.id.itemDate).get(0));
        assertEquals("30 min", rowTexts(list, R.id.row_duration).get(0));
        // Waiting for the header also means the show is loaded, which the media type icon depends
        // on.
        tableHeader(list);   // the show is loaded: media type icons are shown for a mixed show
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.itemType).getVisibility());

        clickRow(list, 1);
        Intent started = nextStarted(ItemPagerActivity.class);
        assertNotNull(started);
        assertEquals(100102L, started.getExtras().get("tv.wizzard.podcastapp.list_element_id"));
    }

    @Test
    public void recycledRowWithoutImageKeepsThePlaceholder() throws Exception {
        open(0, 1001);
        LibsynImageView image = new LibsynImageView(mController.get());   // as a row's, loading one item's image, then reused
        image.imageLoadUrl(mController.get(), "http://127.0.0.1:8765/images/other-row.png", 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
        // Reloads the same view with a null URL, as a recycled row does; the placeholder set now
        // must survive the earlier request finishing during the idle below.
        image.imageLoadUrl(mController.get(), null, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
        Drawable placeholder = image.getDrawable();
        idleFor(1500);
        assertSame(placeholder, image.getDrawable());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletInLandscapeAnEpisodeOpensBesideTheList() throws Exception {
        refresh(1001);
        ListView list = openList(0, 5);
        clickRow(list, 0);
        idleFor(200);
        View right = mController.get().findViewById(R.id.rightContainer);
        assertTrue(mController.get().findViewById(R.id.leftContainer).getWidth() > 0);
        assertTrue(right.getWidth() > 0);
        assertEquals("Interview: The City Budget", ((TextView) right.findViewById(R.id.itemTitle)).getText().toString());
    }

    @Test
    public void pullToRefreshRefreshesAndSpinnerStopsOnUpdateComplete() throws Exception {
        refresh(1001);
        ListView list = openList(0, 5);
        SwipeRefreshLayout refresh = mController.get().findViewById(R.id.refresh_control);
        // The refresh listener is private, so reflection reaches it and it is called directly;
        // setRefreshing(true) first stands in for the spinner a swipe would start.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();

        Intent service;
        // Skips other started services until the BackendService request appears.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BackendService.class.getName().equals(service.getComponent().getClassName()));
        assertTrue(service.getBooleanExtra(BackendService.EXTRA_REFRESHING, false));
        assertEquals(1001L, service.getLongExtra(BackendService.EXTRA_DESTID, -1));
        assertEquals(0, service.getIntExtra(BackendService.EXTRA_REFRESH_TYPE, -1));
        assertTrue(refresh.isRefreshing());
        // Running the service's work ends in the update-complete broadcast that stops the spinner.
        runBackend(service);
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void searchAndScopeButtonsFilterTheList() throws Exception {
        refresh(1001);
        ListView list = openList(0, 5);
        LibsynSearchView header = tableHeader(list);
        // The fixed header is a separate view from the in-list one; scope and query changes made
        // in one show up in the other.
        LibsynSearchView fixed = mController.get().findViewById(R.id.search_header);
        // page one of the two scope pages: the show has audio, video, text, pdf and bonus episodes
        assertNotNull(scopeButton(header, "Audio"));
        assertNotNull(scopeButton(header, "More ..."));

        scopeButton(header, "Video").performClick();
        waitFor(() -> count(list) == 1);
        assertEquals(Arrays.asList("Field Report: Harbour Cleanup"), rowTexts(list, R.id.itemTitle));
        assertTrue(scopeButton(fixed, "Video").isChecked());
        assertEquals(View.VISIBLE, fixed.getVisibility());

        scopeButton(fixed, "All").performClick();
        waitFor(() -> count(list) == 5);
        ((SearchView) fixed.findViewById(R.id.search_bar)).setQuery("budget", false);
        waitFor(() -> count(list) == 1);
        assertEquals(Arrays.asList("Interview: The City Budget"), rowTexts(list, R.id.itemTitle));
        assertEquals("budget", ((SearchView) header.findViewById(R.id.search_bar)).getQuery().toString());
    }

    @Test
    public void starredEpisodeShowsInFavoritesAndSortToggleIsRemembered() throws Exception {
        refresh(1001);
        // Installing the show creates its favourites playlist, which the favourites list (type 1)
        // reads.
        ShowManager.get().getShow(1001).installShow(RuntimeEnvironment.getApplication());
        ListView list = openList(0, 5);
        // Row 1 is "Field Report: Harbour Cleanup", the only row the favourites list shows at the
        // end.
        star(list, 1);

        ToggleButton sort = mController.get().findViewById(R.id.list_toggle_sort);
        // The toggle starts unchecked; checking it reverses the order, so the last title, "Weather
        // Minute", comes first.
        assertFalse(sort.isChecked());
        sort.performClick();
        waitFor(() -> rowTexts(list, R.id.itemTitle).get(0).equals("Weather Minute"));
        close();

        // Reopening shows that both the order and the toggle state were kept.
        ListView again = openList(0, 5);
        assertEquals("Weather Minute", rowTexts(again, R.id.itemTitle).get(0));
        assertTrue(((ToggleButton) mController.get().findViewById(R.id.list_toggle_sort)).isChecked());
        close();

        ListView favorites = openList(1, 1);
        assertEquals(Arrays.asList("Field Report: Harbour Cleanup"), rowTexts(favorites, R.id.itemTitle));
    }

    @Test
    public void favoritesEditModeReordersAndRemoves() throws Exception {
        refresh(1001);
        ShowManager.get().getShow(1001).installShow(RuntimeEnvironment.getApplication());
        ListView list = openList(0, 5);
        // Rows 0, 1 and 4 are starred, so favourites holds three rows whose order is read rather
        // than assumed.
        star(list, 0, 1, 4);
        close();

        ListView favorites = openList(1, 3);
        List<String> before = rowTexts(favorites, R.id.itemTitle);
        assertEquals(3, before.size());
        mController.get().findViewById(R.id.list_toggle_edit).performClick();
        idleFor(200);
        layout(favorites);
        assertEquals(View.VISIBLE, favorites.getChildAt(favorites.getHeaderViewsCount()).findViewById(R.id.row_remove_item).getVisibility());

        // the drop DragSortListView reports at the end of a drag: first row to the end
        ((DragSortListView.DropListener) ((DragSortListView) favorites).getInputAdapter()).drop(0, 2);
        waitFor(() -> rowTexts(favorites, R.id.itemTitle).get(0).equals(before.get(1)));
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), rowTexts(favorites, R.id.itemTitle));

        favorites.getChildAt(favorites.getHeaderViewsCount()).findViewById(R.id.row_remove_item).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(favorites) == 2);
        assertEquals(Arrays.asList(before.get(2), before.get(0)), rowTexts(favorites, R.id.itemTitle));
    }

    @Test
    public void selectionAndDescriptorAreRestored() throws Exception {
        refresh(1001);
        ListView list = openList(0, 5);
        LibsynSearchView header = tableHeader(list);
        // Row 1 is selected before the search narrows the list to that same episode.
        clickRow(list, 1);
        ((SearchView) header.findViewById(R.id.search_bar)).setQuery("harbour", false);
        waitFor(() -> count(list) == 1);
        close();

        ListView again = openList(0, 1);
        assertEquals(Arrays.asList("Field Report: Harbour Cleanup"), rowTexts(again, R.id.itemTitle));
        // After reopening, the checked position is the first row below the headers, so both the
        // selection and the search text were restored.
        assertEquals(again.getHeaderViewsCount(), again.getCheckedItemPosition());
    }

    @Test
    public void premiumLockInACategoryListUsesTheItemsShow() throws Exception {
        refresh(1003);
        ShowManager.get().getShow(1003).installShow(RuntimeEnvironment.getApplication());
        ItemCategoryDatabase.ItemCategoryCursor c = ItemCategoryManager.get().queryItemCategoryByName("Briefings");
        c.moveToFirst();
        // Type 5 with show 0 is a category list across shows, so the lock has no list show and
        // must take the show from the item.
        ListDescriptor ld = new ListDescriptor(5, 0L);
        ld.setItemCategoryId(c.getCategory().getId());
        c.close();
        ListView list = listOf(open(ld).getView());
        waitFor(() -> count(list) == 2);
        layout(list);
        View lock = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.premiumButton);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();   // the list has no show of its own
        Intent login = nextStarted(LoginActivity.class);
        // The login screen receives the show of the locked item, 1003.
        assertEquals("1003", login.getStringExtra(LoginActivity.DEST_ID));
    }
}
