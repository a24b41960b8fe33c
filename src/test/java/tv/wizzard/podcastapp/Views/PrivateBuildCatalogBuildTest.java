/*
 * Runs MainActivity and LoginActivity in builds whose is_private, private_has_public_access and
 * is_sso strings are overridden through ShadowBuildStrings, filled per test and cleared after each
 * one. A private build opens LoginActivity for a result before anything else. The tests build that
 * login themselves, drive it, then feed its result back to MainActivity, because separately built
 * Robolectric activities do not pass results to each other. SSO builds load a login page in a
 * WebView and take the token from the last path segment of the finished URL.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import server.StandInServer;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Settings.ShadowBuildStrings;

/** Private build (is_private "1") and single sign-on (is_sso "1") through MainActivity, LoginActivity/LoginFragment. */
@Config(shadows = ShadowBuildStrings.class)
public class PrivateBuildCatalogBuildTest extends AccountTestCase {
    /**
     * The SSO page the login fragment loads; StandInServer answers at this local address, so the
     * test can also fetch it directly.
     */
    private static final String SSO_URL = "http://127.0.0.1:8765/mylibsyn/auth/login/network_id/1/app_login/1";

    @After
    public void clearStrings() {
        // The override map is static, so clearing it keeps one test's build strings from reaching
        // the next.
        ShadowBuildStrings.sStrings.clear();
    }

    private static void build(int id, String value) {
        // Keys are string resource ids, and a put replaces any earlier value for that id.
        ShadowBuildStrings.sStrings.put(id, value);
    }

    /** Starts the app and returns the login it opened for a result. */
    private static ShadowActivity.IntentForResult loginGate(MainActivity main) {
        ShadowActivity.IntentForResult next;
        // Drains the started-for-result intents in order, skipping any that are not the login,
        // until the queue returns null.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null)
            if (LoginActivity.class.getName().equals(next.intent.getComponent().getClassName())) return next;
        throw new AssertionError("no login opened");
    }

    private static void answer(Activity from, ShadowActivity.IntentForResult request, Activity to) {
        // Delivers to from the result code and intent that to set, as if to had finished and
        // returned to it.
        shadowOf(from).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    @Test
    public void privateAppOpensLoginFirstAndClosesOnAnythingButSuccess() throws Exception {
        build(R.string.is_private, "1");
        installShows(1003);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult gate = loginGate(main);
        ActivityController<LoginActivity> shown = Robolectric.buildActivity(LoginActivity.class, gate.intent).setup();
        LoginActivity login = shown.get();
        // A private build hides skip and register and turns the help button into Reset Password.
        assertEquals(View.GONE, login.findViewById(R.id.skiplogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());
        assertEquals("Reset Password", ((Button) login.findViewById(R.id.needHelp)).getText().toString());

        // Unpaid: the account lists no show of the private catalog, so it is denied; backing out closes the app.
        submit(login, "test@example.com", "secret1");
        waitFor(() -> !mMessages.isEmpty());
        assertEquals("Access Denied: Account does not have sufficient privileges.", mMessages.get(0));
        assertFalse(LoginFragment.isLoggedIn());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        // The login goes through pause, stop and destroy before its result is passed back, as a
        // closed activity would.
        shown.pause().stop().destroy();
        answer(main, gate, login);
        // Backing out leaves the default result, not RESULT_OK, and MainActivity finishes on it.
        assertTrue(main.isFinishing());

        StandInServer.setPaid(true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult gate2 = loginGate(again);
        LoginActivity login2 = openLogin(gate2.intent);
        submit(login2, "test@example.com", "secret1");
        waitFor(() -> {
            // Services run on every check because the login finishes only after the shows' update
            // they perform, which can be queued only after the sign-in reply.
            runServices();
            return login2.isFinishing();
        });
        answer(again, gate2, login2);
        assertTrue(LoginFragment.isLoggedIn());
        // With RESULT_OK from the gate, the main activity stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void skipIsOfferedWithPublicAccessAndKeepsTheAppOpen() throws Exception {
        build(R.string.is_private, "1");
        build(R.string.private_has_public_access, "1");
        installShows(1003);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult gate = loginGate(main);
        LoginActivity login = openLogin(gate.intent);
        View skip = login.findViewById(R.id.skiplogin);
        // Public access makes skip visible; skipping finishes the login without any credentials.
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        waitFor(() -> login.isFinishing());
        answer(main, gate, login);
        // Skipping stores the literal token free at index 0.
        assertEquals("free", LoginFragment.getLoginToken(0));
        assertFalse(main.isFinishing());
    }

    @Test
    public void ssoPageInWebViewAndTokenFromFinishedUrl() throws Exception {
        build(R.string.is_sso, "1");
        installShows(1003);
        StandInServer.setPaid(true);
        LoginActivity login = openLogin("1003");
        // In an SSO build, the fragment's root view is the WebView itself.
        WebView web = (WebView) login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertEquals(SSO_URL, shadowOf(web).getLastLoadedUrl());

        // What the web view shows and posts: the stand-in's form, then the redirect to the finished page.
        HttpURLConnection page = (HttpURLConnection) new URL(SSO_URL).openConnection();
        // The \A delimiter reads the whole body as one token, which has to contain a password
        // field.
        assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("name=\"password\""));
        HttpURLConnection post = (HttpURLConnection) new URL(SSO_URL).openConnection();
        // Redirects are not followed so the test can read the 302 and its Location header, the
        // finished URL.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The form body is URL-encoded, with @ written as %40.
            out.write("email=test%40example.com&password=secret1".getBytes("UTF-8"));
        }
        assertEquals(302, post.getResponseCode());
        String done = post.getHeaderField("Location");
        // The token is everything after the last slash of the finished URL.
        String token = done.substring(done.lastIndexOf('/') + 1);

        // Calling onPageFinished directly plays the WebView reaching that URL, from which the
        // fragment takes the token.
        shadowOf(web).getWebViewClient().onPageFinished(web, done);
        waitFor(() -> login.isFinishing());
        assertEquals(token, LoginFragment.getLoginToken(0));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        runServices();
        assertTrue(tv.wizzard.podcastapp.Managers.ShowManager.get().getShow(1003).isAuthorized());
    }

    @Test
    public void ssoUnknownTokenReloadsPageAndPublicChoiceSkips() throws Exception {
        build(R.string.is_sso, "1");
        build(R.string.private_has_public_access, "1");
        installShows(1003);
        LoginActivity login = openLogin("1003");
        WebView web = (WebView) login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        // With public access, an SSO login also opens the private/public selector for a result as
        // soon as it starts.
        ShadowActivity.IntentForResult choose = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SSOPrivatePublicSelectorActivity.class.getName(), choose.intent.getComponent().getClassName());

        // Loading about:blank first means the later URL check sees SSO_URL only if the fragment
        // reloads it.
        web.loadUrl("about:blank");
        // A token the server does not know gets the ordinary invalid-login message.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8765/mylibsyn/auth/done/auth_token/tok-unknown");
        waitFor(() -> !mMessages.isEmpty());
        assertEquals("Invalid Login: Your email and/or password is incorrect.  Please try again or reset your password.", mMessages.get(0));
        assertEquals(SSO_URL, shadowOf(web).getLastLoadedUrl());
        assertFalse(LoginFragment.isLoggedIn());

        Activity selector = Robolectric.buildActivity(SSOPrivatePublicSelectorActivity.class, choose.intent).setup().get();
        selector.findViewById(R.id.ssoPublicButton).performClick();
        // Choosing public and passing the selector's result back skips login, leaving the token
        // free.
        answer(login, choose, selector);
        waitFor(() -> login.isFinishing());
        assertEquals("free", LoginFragment.getLoginToken(0));
    }
}
