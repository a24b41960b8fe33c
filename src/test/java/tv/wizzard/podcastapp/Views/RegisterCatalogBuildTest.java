/*
 * Opens registration from the login screen and checks RegisterFragment's field validation. It then
 * checks the account creation and welcome email requests it sends, and that the new account can
 * sign in afterwards. The fill helper sets all four inputs and taps register, so each call is one
 * submission whose messages the test counts in order.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.R;

/** Registering from the login screen through RegisterFragment against the stand-in. */
public class RegisterCatalogBuildTest extends AccountTestCase {
    /**
     * Sets email, password, confirmation and terms together, taps register, then idles the main
     * looper once so any validation message is posted before the caller checks it.
     */
    private static void fill(Activity a, String email, String password, String confirm, boolean terms) {
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.password)).setText(password);
        ((TextView) a.findViewById(R.id.passwordConfirm)).setText(confirm);
        ((CheckBox) a.findViewById(R.id.myibsyn_agree)).setChecked(terms);
        a.findViewById(R.id.register).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registerChecksFieldsCreatesAccountAndSendsWelcome() throws Exception {
        installShows(1003);
        LoginActivity login = openLogin("1003");
        login.findViewById(R.id.register).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

        // One submission reports every failed rule in a single message, one line each, ending in a
        // newline: match, spaces, slashes, email, terms.
        fill(register, "newlistener", "a b/cd", "other", false);
        assertEquals(1, mMessages.size());
        assertEquals("Error: Passwords do not match\nPassword cannot contain spaces\nPassword cannot contain slashes\n"
                + "Invalid email\nTerms of Service must be acknowledged\n", mMessages.get(0));
        // Five characters fail the length rule even with everything else valid, and a failing form
        // sends no register request.
        fill(register, "new@example.com", "abc12", "abc12", true);
        assertEquals("Error: Password must be at least 6 characters\n", mMessages.get(1));
        assertFalse(requested("GET /mylibsyn/app/register/"));

        fill(register, "new@example.com", "newpass1", "newpass1", true);
        // The welcome request is sent only after registration succeeds, so waiting for it covers
        // both steps.
        waitFor(() -> requested("GET /mylibsyn/app/welcome/"));
        assertTrue(mMessages.contains("Registration Complete: Please check new@example.com for registration email."));
        assertTrue(String.join("\n", server.StandInServer.getRequestLog()).contains("destination_id=1003&email=new%40example.com"));

        signIn(new Intent(app(), LoginActivity.class).putExtra(LoginActivity.DEST_ID, "1003"), "new@example.com", "newpass1");
        assertTrue(LoginFragment.isLoggedIn());   // the account exists on the stand-in
    }
}
