/*
 * Exercises the Playlists page of the catalog setup. It lists the three built-in playlists and
 * creates one, then sets its Video switch and title filter in PlaylistEditActivity. It reopens the
 * edited playlist in CatalogMainActivity, and it reorders and removes playlists in edit mode.
 * openPlaylists opens the page through the drawer and waits for an exact row count, and
 * rowWithTitle finds a laid-out row by its text. The main activity's controller is kept so it can
 * be paused and resumed once the editor closes.
 */
package tv.wizzard.podcastapp.MainViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

/** The Playlists page of the catalog build's drawer, its edit mode and the playlist editor. */
public class PlaylistListCatalogBuildTest extends ListTestCase {

    /**
     * Controller of the MainActivity from openPlaylists; the first test pauses and resumes it so
     * the page reloads once the editor is gone.
     */
    private ActivityController<MainActivity> mController;

    /** Opens MainActivity and picks the Playlists entry in the drawer. */
    private ListView openPlaylists(int rows) throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        int page = MainMenuManager.get().getPageForDescriptor(new PlaylistsDescriptor());
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, page, page);
        ListView list = listOf(activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(page)).getView());
        // Waits for exactly rows rows; any other count fails with the timeout from waitFor.
        waitFor(() -> count(list) == rows);
        return list;
    }

    /**
     * Lays the list out so its rows exist as children, then searches those children only; null
     * comes back when no row has that title.
     */
    private static View rowWithTitle(ListView list, int id, String title) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void userPlaylistEditedListsExactlyTheMatchingEpisodes() throws Exception {
        refresh(1001);
        // Show 1001 is installed after its refresh, because the edited playlist later lists one of
        // its episodes.
        ShowManager.get().getShow(1001).installShow(RuntimeEnvironment.getApplication());
        ListView list = openPlaylists(3);
        assertEquals(Arrays.asList("Recent", "Favorites", "Downloads"), rowTexts(list, R.id.playlistTitle));

        // New: a playlist after the last one, and its editor
        mController.get().findViewById(R.id.playlist_new).performClick();
        // New must start the editor at once and add "New Playlist" after the three built-in
        // playlists.
        Intent edit = nextStarted(PlaylistEditActivity.class);
        assertNotNull(edit);
        waitFor(() -> count(list) == 4);
        assertEquals(Arrays.asList("Recent", "Favorites", "Downloads", "New Playlist"), rowTexts(list, R.id.playlistTitle));
        ActivityController<PlaylistEditActivity> editor = Robolectric.buildActivity(PlaylistEditActivity.class, edit).setup();
        ListView rows = editor.get().findViewById(R.id.mainListView);
        // The row count is saved before any change, so it can be compared once the editor's view
        // has been rebuilt.
        int rowCount = rows.getCount();
        ((Switch) rowWithTitle(rows, R.id.settingTextView, "Video").findViewById(R.id.settingSwitch)).performClick();
        // Finds the "Titles Matching" row by its title, keeping -1 if there is none; each pass
        // lays the list out again, and the index is used for both position and child, which holds
        // while all rows fit in the 4000-pixel layout.
        int filterRow = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            layout(rows);
            TextView t = rows.getChildAt(i).findViewById(R.id.settingTextView);
            if (t != null && "Titles Matching".equals(t.getText().toString()))
                filterRow = i;
        }
        // The click opens an AlertDialog whose view is an EditText; "weather" is typed and
        // confirmed with the positive button.
        rows.performItemClick(rows.getChildAt(filterRow), filterRow, filterRow);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("weather");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the editor's view made again (detach and attach keep the fragment): no doubled rows
        FragmentManager fm = editor.get().getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragmentContainer);
        // Detaching and reattaching rebuilds the fragment's view on the same fragment, and the
        // rebuilt list must have the same row count.
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
        assertEquals(rowCount, ((ListView) f.getView().findViewById(R.id.mainListView)).getCount());
        // Idles the main looper for 1.5 seconds before the editor is destroyed, so work queued by
        // the changes can run.
        idleFor(1500);
        editor.pause().stop().destroy();

        mController.pause().resume();   // back on the playlists: they are recomputed
        // The edited playlist, with the Video switch toggled and the "weather" filter, must open
        // with only "Weather Minute".
        rowWithTitle(list, R.id.playlistTitle, "New Playlist").findViewById(R.id.row_frame).performClick();
        Intent open = nextStarted(CatalogMainActivity.class);
        assertNotNull(open);
        CatalogMainActivity episodes = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        ListView items = listOf(episodes.getSupportFragmentManager().findFragmentByTag("0").getView());
        waitFor(() -> count(items) == 1);
        assertEquals(Arrays.asList("Weather Minute"), rowTexts(items, R.id.itemTitle));
    }

    @Test
    public void playlistsReorderAndRemoveInEditMode() throws Exception {
        // With no refresh, only the three built-in playlists are there.
        ListView list = openPlaylists(3);
        // Edit mode shows each row's remove button, yet a tap on the row still opens the editor.
        mController.get().findViewById(R.id.list_toggle_edit).performClick();
        idleFor(100);
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_remove_item).getVisibility());
        list.getChildAt(0).findViewById(R.id.row_frame).performClick();   // a row opens the editor
        assertNotNull(nextStarted(PlaylistEditActivity.class));

        ((DragSortListView.DropListener) ((DragSortListView) list).getInputAdapter()).drop(0, 2);
        // Dropping row 0, "Recent", at position 2 gives Favorites, Downloads, Recent; the wait
        // covers the reorder landing in the list.
        waitFor(() -> rowTexts(list, R.id.playlistTitle).get(0).equals("Favorites"));
        assertEquals(Arrays.asList("Favorites", "Downloads", "Recent"), rowTexts(list, R.id.playlistTitle));

        // Removes the first row, "Favorites", and confirms the dialog, leaving Downloads and
        // Recent.
        list.getChildAt(0).findViewById(R.id.row_remove_item).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(list) == 2);   // reloaded by the DB_PLAYLIST_UPDATED receiver
        assertEquals(Arrays.asList("Downloads", "Recent"), rowTexts(list, R.id.playlistTitle));
    }
}
