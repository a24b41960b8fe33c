/*
 * Drives the login screen through sign-in, refusal, sign-out and its working spinner against the
 * accounts StandInServer serves. It checks the stored token and email, when the activity finishes,
 * and which row the settings list offers afterwards. Most tests install show 1003, open
 * LoginActivity for that destination and submit credentials. They then wait for the static login
 * state or the collected messages to change before asserting.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

/** Sign in and sign out through LoginActivity/LoginFragment against the stand-in's accounts. */
public class LoginCatalogBuildTest extends AccountTestCase {
    @Test
    public void signInStoresTokenAndClosesAfterShowsUpdate() throws Exception {
        installShows(1003);
        LoginActivity login = openLogin("1003");
        submit(login, "test@example.com", "secret1");
        waitFor(() -> LoginFragment.isLoggedIn());

        // Only the token prefix is asserted, so the rest of the value may differ from one sign-in
        // to the next.
        assertTrue(LoginFragment.getLoginToken(0).startsWith("tok-"));
        assertEquals("test@example.com", LoginFragment.getLoginEmail());
        assertFalse(login.isFinishing());          // waits for the shows' refresh
        // Running the services lets the shows' refresh complete; only after that does the activity
        // finish, with RESULT_OK as its result.
        runServices();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(rows(openSettings()).contains("Premium Sign Out"));
    }

    @Test
    public void spinnerStoppedRightAfterItsStartIsGone() throws Exception {
        LoginActivity login = openLogin("1003");
        Fragment fragment = login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The spinner is stopped in the same pass that started it; stop must still report that it
        // found it.
        WorkingDialogFragment.startWorkingFragment(fragment, "Dialog");
        assertTrue(WorkingDialogFragment.stopWorkingFragment(fragment, "Dialog"));
        // Idling runs any queued show or dismiss work, so the latest dialog's state is final when
        // it is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        installShows(1003);
        LoginActivity login = openLogin("1003");
        submit(login, "test@example.com", "wrong");
        waitFor(() -> !mMessages.isEmpty());
        submit(login, "", "secret1");
        // The wait counts to two so that the first refusal is not taken for the empty-email one.
        waitFor(() -> mMessages.size() == 2);

        // A wrong password and an empty email give the same message, with two spaces after the
        // first full stop.
        String refused = "Invalid Login: Your email and/or password is incorrect.  Please try again or reset your password.";
        assertEquals(refused, mMessages.get(0));
        assertEquals(refused, mMessages.get(1));
        assertFalse(LoginFragment.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signOutClearsTokenAndDeauthorisesShows() throws Exception {
        installShows(1003);
        StandInServer.setPaid(true);
        // setPaid comes before signIn so the account is entitled and show 1003 is authorised
        // straight after sign-in.
        signIn(new Intent(app(), LoginActivity.class).putExtra(LoginActivity.DEST_ID, "1003"), "test@example.com", "secret1");
        assertTrue(ShowManager.get().getShow(1003).isAuthorized());

        ListView list = openSettings();
        // The row is found by its title rather than a fixed index, and the click gets a view the
        // adapter builds for that position.
        int row = rows(list).indexOf("Premium Sign Out");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        // Sign-out leaves an empty string, not null, as the stored token.
        assertEquals("", LoginFragment.getLoginToken(0));
        assertFalse(LoginFragment.isLoggedIn());
        assertFalse(ShowManager.get().getShow(1003).isAuthorized());
        // The same list object now shows the sign-in row, so the settings adapter updates in
        // place.
        assertTrue(rows(list).contains("Premium Sign In"));
    }
}
