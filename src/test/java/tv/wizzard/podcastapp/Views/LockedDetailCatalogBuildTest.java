/*
 * Tests a locked episode's detail page for show 1003. The play button is disabled, five action
 * buttons are gone and a premium button shows. Tapping premium while the show is not in My Shows
 * asks first, then adds the show and opens LoginActivity with the show's id.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class LockedDetailCatalogBuildTest extends DetailTestCase {
    @Test
    public void lockedEpisodeHidesActionsAndPremiumLeadsToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to MediaPlayerService returns the binder of a real created service, so the
        // detail page's bind to the player succeeds in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
        refresh(1003);
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(new ListDescriptor(0, 1003));
        int position = 0;
        while (cursor.moveToNext() && cursor.getItem().getItemId() != 100302) position++;
        cursor.close();

        ItemPagerActivity a = openPager(1003, position).get();
        ItemDetailFragment d = ItemPagerActivityTest.current(a, (LibsynViewPager) a.findViewById(R.id.viewPager));
        assertEquals(100302, d.getItemId());
        View v = d.getView();
        assertFalse(v.findViewById(R.id.playImageButton).isEnabled());
        for (int id : new int[] {R.id.bonusButton, R.id.shareButton, R.id.commentButton, R.id.favoriteButton, R.id.downloadButton})
            assertEquals(View.GONE, v.findViewById(id).getVisibility());
        View premium = v.findViewById(R.id.premiumButton);
        assertEquals(View.VISIBLE, premium.getVisibility());

        premium.performClick();   // the show is not in My Shows: asked first, then added and sent to login
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirms the prompt with its positive button.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The destination id is passed as a string extra, not a long.
        assertEquals("1003", login.getStringExtra(LoginActivity.DEST_ID));
        // A non-negative install position means the show was added to My Shows.
        assertTrue(tv.wizzard.podcastapp.Managers.ShowManager.get().getShow(1003).getInstallPosition() >= 0);
    }
}
