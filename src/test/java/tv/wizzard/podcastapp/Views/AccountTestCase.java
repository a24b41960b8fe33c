/*
 * Base for account and settings tests. Before every test, a receiver records each SYSTEM_MESSAGE
 * in mMessages. The helpers drive BackendService by pulling started service intents off the shadow
 * application and calling its onHandleIntent reflectively; refresh and installShows build on
 * runServices. signIn combines openLogin, submit and waitFor so the refresh the login starts runs
 * until the screen finishes. openSettings and rows read the drawer's Settings list, and requested
 * searches the server's request log for a line prefix.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;
import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;

/** Data through BackendService as Android runs it, and the app's system messages as sent. */
public abstract class AccountTestCase extends AppTestCase {
    /** "title: message" of every SYSTEM_MESSAGE the app sent. */
    protected final List<String> mMessages = new ArrayList<>();

    /**
     * Registered before each test so messages sent during the test are captured; JUnit creates a
     * new instance per test, so the list starts empty each time.
     */
    @Before
    public void listenMessages() {
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A missing extra becomes the text "null" through string concatenation, so no
                // title gives "null: message".
                mMessages.add(i.getStringExtra("title") + ": " + i.getStringExtra("message"));
            }
        }, new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE"));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Handles every started BackendService intent as the IntentService would. */
    protected static void runServices() throws Exception {
        // onHandleIntent is protected, so it is fetched reflectively and made accessible in order
        // to call it synchronously on the test thread.
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        BackendService service = null;
        Intent next;
        // Drains the queue: intents started while one is being handled are picked up too, so the
        // loop ends only once no started service remains.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            // Intents for any other service are taken off the queue without being handled.
            if (next.getComponent() != null && BackendService.class.getName().equals(next.getComponent().getClassName())) {
                // One service is created lazily and reused for every intent, as a single
                // IntentService handles its queue; none is created if no intent targets
                // BackendService.
                if (service == null) service = Robolectric.buildService(BackendService.class, next).create().get();
                handle.invoke(service, next);
            }
        }
        // Lets main-thread work posted by the handlers run before returning.
        ShadowLooper.idleMainLooper();
    }

    protected static void refresh(long destId) throws Exception {
        Intent intent = new Intent(app(), BackendService.class);
        // -1 leaves out the destination extra; installShows uses this for the catalog request.
        if (destId != -1) intent.putExtra(BackendService.EXTRA_DESTID, destId);
        app().startService(intent);
        runServices();
    }

    /** The catalog, then the shows refreshed and added to My Shows. */
    protected static void installShows(long... destIds) throws Exception {
        refresh(-1);
        for (long destId : destIds) {
            refresh(destId);
            ShowManager.get().getShow(destId).installShow(app());
        }
        // Handles any service intents that installShow started.
        runServices();
    }

    /** Idles the main looper while background work (AsyncTasks, the server) runs, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds from now in nanoseconds; nanoTime is used because it does not
        // follow wall-clock changes.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            // Fails the test once the deadline passes while the condition is still false.
            assertTrue("timed out", System.nanoTime() < end);
            // The 20 ms sleep gives background threads time to progress between idles of the main
            // looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The Settings page of MainActivity's drawer. */
    protected static ListView openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMenuManager menus = MainMenuManager.get();
        // Finds the drawer position whose fragment is a SettingsFragment and selects it as a tap
        // in the drawer would.
        for (int i = 0; i < menus.getNumberMenus(); i++) {
            if (menus.getFragmentForPosition(i) instanceof SettingsFragment) {
                activity.onNavigationDrawerItemSelected(i, -1);
                ShadowLooper.idleMainLooper();
                // The selected fragment is found by its position used as a string tag, and the
                // list is its mainListView.
                return activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(i))
                        .getView().findViewById(R.id.mainListView);
            }
        }
        // Reached only when no menu position maps to a SettingsFragment.
        throw new AssertionError("no Settings page");
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Every adapter item must be a SettingItem, or the cast fails.
        for (int r = 0; r < list.getAdapter().getCount(); r++)
            rows.add(((SettingItem) list.getAdapter().getItem(r)).getTitle());
        return rows;
    }

    protected static LoginActivity openLogin(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    protected static LoginActivity openLogin(String destId) {
        return openLogin(new Intent(app(), LoginActivity.class).putExtra(LoginActivity.DEST_ID, destId));
    }

    protected static void submit(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The fields are filled before the click so the login reads these values.
        login.findViewById(R.id.login).performClick();
    }

    /** Signs in on the login screen and lets the refresh it starts run until the screen closes. */
    protected static void signIn(Intent intent, String email, String password) throws Exception {
        LoginActivity login = openLogin(intent);
        submit(login, email, password);
        // Each poll first handles any service intents the login started, then checks whether the
        // login activity is finishing.
        waitFor(() -> {
            runServices();
            return login.isFinishing();
        });
    }

    protected static boolean requested(String prefix) {
        // Returns true at the first logged line that starts with the prefix, and false for an
        // empty log.
        for (String line : StandInServer.getRequestLog())
            if (line.startsWith(prefix)) return true;
        return false;
    }
}
