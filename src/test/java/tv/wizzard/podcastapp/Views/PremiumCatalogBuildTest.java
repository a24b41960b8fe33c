/*
 * Walks the premium button of locked episode 100302 in show 1003 through three account states,
 * reopening ItemDetailActivity after each change so the button is read fresh. Signed out, the
 * button starts LoginActivity for destination 1003. Signed in but unpaid, it shows No Access,
 * whose positive button requests the welcome email again. Once StandInServer is set paid and the
 * user signs in again, the button is hidden.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import tv.wizzard.podcastapp.R;

/** The premium button of a locked episode: login when signed out, No Access when unpaid, access when paid. */
public class PremiumCatalogBuildTest extends AccountTestCase {
    /**
     * Opens the detail page for one episode id under the list-element extra key, then idles the
     * main looper once so its initial posted work has run.
     */
    private static ItemDetailActivity openDetail(long itemId) {
        Intent intent = new Intent(app(), ItemDetailActivity.class).putExtra("tv.wizzard.podcastapp.list_element_id", itemId);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    @Test
    public void lockedEpisodeOffersLoginThenNoAccessThenAccess() throws Exception {
        installShows(1003);
        ItemDetailActivity detail = openDetail(100302);
        View premium = detail.findViewById(R.id.premiumButton);
        assertEquals(View.VISIBLE, premium.getVisibility());
        premium.performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The destination reaches the login as a string extra, not a number.
        assertEquals("1003", login.getStringExtra(LoginActivity.DEST_ID));

        signIn(login, "test@example.com", "secret1");   // unpaid: still locked
        detail = openDetail(100302);
        premium = detail.findViewById(R.id.premiumButton);
        assertEquals(View.VISIBLE, premium.getVisibility());
        premium.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Access", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> requested("GET /mylibsyn/app/welcome/"));
        // The resend carries the destination and the URL-encoded email, with @ written as %40.
        assertTrue(String.join("\n", StandInServer.getRequestLog()).contains("destination_id=1003&email=test%40example.com"));
        assertTrue(mMessages.contains("Resend Requested: Please check test@example.com for registration email."));

        StandInServer.setPaid(true);
        // Sign-in is repeated after setPaid so the app picks up the new entitlement, and the
        // reopened page then hides the button.
        signIn(new Intent(app(), LoginActivity.class).putExtra(LoginActivity.DEST_ID, "1003"), "test@example.com", "secret1");
        detail = openDetail(100302);
        assertEquals(View.GONE, detail.findViewById(R.id.premiumButton).getVisibility());
    }
}
