/*
 * Provides the login screen and the static login-state helpers used across the app. A login runs
 * either through an in-page single sign-on web view or through an email and password form. Both
 * paths end in LoginTask: its background step calls MobileBackend, and its main-thread step
 * records which shows are authorized, stores the auth token and email in preferences, and then
 * calls a LoginTaskCompleteCallback. The fragment keeps a list of shows still waiting for a
 * database update, and closes its activity once broadcasts have emptied that list. The static
 * loginLock serializes logout and authorization updates; any caller that cannot take the lock
 * retries itself on a Handler every 100 ms.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class LoginFragment extends LibsynFragment {
    /**
     * Request code passed to startActivityForResult when the public/private chooser activity is
     * launched in sign-on mode.
     */
    static final int SSO_SELECT_REQUEST = 1;

    public static final String LOGIN_FRAGMENT_DESTID = "tv.wizzard.podcastapp.login_fragment_destid";
    /**
     * Shows whose update broadcasts are still awaited after a form login; createUpdateList fills
     * it and showUpdated drains it.
     */
    private ArrayList<Show> mShowsToRefresh = new ArrayList<>();
    private WebView mWebView;
    private String mSSoUrl;
    /**
     * Set true in onActivityCreated and false in onSaveInstanceState, so the page-load spinner is
     * only started while the fragment can still show dialogs.
     */
    private Boolean mFragmentActive = false;

    /**
     * Snapshot of the authorized shows taken by checkSubscriptions just before the background
     * re-login; the completion callback compares it with the state after login and removes entries
     * from it.
     */
    private static ArrayList<Show> sAuthorizedShows = new ArrayList<>();

    /**
     * Removes the first show with a matching dest id, then closes the activity once nothing is
     * pending and the static stop call reports true.
     */
    private void showUpdated(long dest_id) {
        for (Show s : mShowsToRefresh) {
            if (s.getDestId() == dest_id) {
                // The break ends the for-each right after the removal, so the iterator never
                // advances over a list that has just changed size.
                mShowsToRefresh.remove(s);
                break;
            }
        }
        // Both conditions must hold: an empty list alone does not finish the activity unless the
        // working dialog stop call also returns true.
        if (mShowsToRefresh.isEmpty() && WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog")) {
            // Close the activity if we're still showing
            getActivity().finish();
        }
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which is passed on unchanged to the list search.
            long dest_id = intent.getLongExtra("destId",-1);
            showUpdated(dest_id);
        }
    };

    private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long dest_id = intent.getLongExtra("destId",-1);
            showUpdated(dest_id);
        }
    };

    /**
     * Static callback used by checkSubscriptions. It only reacts to LOGIN_SUCCESS, and it compares
     * the snapshot with the authorized set found after login.
     */
    private static LoginTask.LoginTaskCompleteCallback mCheckSubsTaskCallback = new LoginTask.LoginTaskCompleteCallback() {
        @Override
        public void loginComplete(LOGIN_STATUS status) {
            if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
                // Refresh the catalog if any of the shows have changed
                ArrayList<Show> nowAuthorizedShows = buildAuthorizedShows();
                // A different count means authorizations were added or removed, so the backend
                // service is asked for a full refresh. For example, 3 before and 2 after triggers
                // one.
                if (sAuthorizedShows.size() != nowAuthorizedShows.size()) {
                    Intent backendService = new Intent(LibsynApp.getContext(), BackendService.class);
                    backendService.putExtra("tv.wizzard.podcastapp.refresh", true);
                    LibsynApp.getContext().startService(backendService);
                }

                // Look for differences in shows that have authorizations removed
                for (Show nowAuthShow : nowAuthorizedShows) {
                    // Removing every show that is still authorized leaves in sAuthorizedShows only
                    // the shows that lost authorization. With A,B,C before and A,C after, only B
                    // is left.
                    for (Show prevAuthShow : sAuthorizedShows) {
                        if (nowAuthShow.getShowId() == prevAuthShow.getShowId()) {
                            sAuthorizedShows.remove(prevAuthShow);
                            break;
                        }
                    }
                }
                // If any, pick one and tell user their subscription is expired
                if (sAuthorizedShows.size() > 0) {
                    // Only the first leftover show is reported, even when several lost
                    // authorization.
                    Show stop_show = sAuthorizedShows.get(0);
                    final String stop_msg = "The subscription to \"" + stop_show.getTitle() + "\" seems to have expired.  " +
                            "Please go to https://my.libsyn.com to re-subscribe.";
                    // The Handler binds to the looper of the calling thread; here that is the main
                    // thread, because onPostExecute runs there. The message is sent as a
                    // system-message broadcast 5 seconds later.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle msgBundle = new Bundle();
                            msgBundle.putString("title", "Expired Subscription");
                            msgBundle.putString("message", stop_msg);
                            new LibsynBroadcast(LibsynApp.getContext()).
                                    sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msgBundle);

                        }
                    }, 5000);
                }
            }
        }
    };

    /**
     * Collects every show whose authorized flag is set. When the app_dest_id resource is empty it
     * reads the user's shows; otherwise it reads all shows.
     */
    private static ArrayList<Show> buildAuthorizedShows() {
        ArrayList<Show> authorizedShows = new ArrayList<>();
        ShowDatabase.ShowCursor c;
        if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            c = ShowManager.get().queryMyShows(null); // catalog
        } else {
            c = ShowManager.get().getShows();
        }
        // The cursor is moved before the first row so the moveToNext loop starts at row 0; this
        // pattern is repeated for each cursor in the file.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            Show s = c.getShow();
            if (s.isAuthorized()) {
                authorizedShows.add(s);
            }
        }
        c.close();
        return authorizedShows;
    }

    /**
     * Re-validates the stored token in the background; it does nothing unless premium is installed
     * and isLoggedIn holds.
     */
    public static void checkSubscriptions() {
        if (!ShowManager.get().premiumInstalled()) return;
        if (!LoginFragment.isLoggedIn()) return;
        // The snapshot must be taken before the task runs, because the task's post-execute step
        // rewrites the authorized flags in the database.
        sAuthorizedShows = buildAuthorizedShows();
        // Passes null email and password with the token, so doInBackground takes the token branch.
        // Dest id 0 makes getLoginToken return the stored token without a per-show check.
        new LoginTask(mCheckSubsTaskCallback).execute(null, null, getLoginToken(0));
    }


    private static final String TAG = "LoginFragment";
    public static final String authTokenPref = "premium_auth_token";
    private static final String authTime = "libsyn_auth_time";
    private static final String authEmailPref = "premium_auth_email";

    /**
     * Shared by logout, both overloads, and updateAuthorizedShows. Because it is reentrant,
     * tryLock also succeeds for a thread that already holds it.
     */
    public static final ReentrantLock loginLock = new ReentrantLock();

    /**
     * Stores the token along with the current time in seconds, which isLoggedIn later uses to
     * measure session age. The optional show is only flagged in memory; updateShow is not called
     * here.
     */
    public static void updateLoginToken(String auth, Show s)
    {
        Utils.saveStringPreference(auth, authTokenPref);
        Utils.saveLongPreference(System.currentTimeMillis() / 1000L, authTime);
        if (s != null) {
            s.setIsAuthorized(true);
        }
    }

    public static void updateLoginEmail(String email)
    {
        Utils.saveStringPreference(email, authEmailPref);
    }

    /**
     * Returns whether a non-empty token is stored. It also logs out as a side effect once the
     * configured number of days has passed since the token was saved.
     */
    public static Boolean isLoggedIn() {
        long authTimeSeconds = Utils.readLongPreference(authTime);
        // The timeout is read in days; any value below 1 turns expiry off.
        long age = Utils.readLongPreference("libsyn_login_timeout");
        String auth = Utils.readStringPreference(authTokenPref);
        if (!Utils.empty(auth) && age >= 1) {
            // Any value less than 1Days won't trigger a timeout
            long seconds=System.currentTimeMillis() / 1000L - authTimeSeconds;
            // For example, a 30-day timeout allows 30*86400 = 2,592,000 seconds; one second more
            // logs the user out and returns false.
            if (seconds > (age * 60L * 60L * 24L)) {
                LoginFragment.logout();
                return false;
            }
        }
        return !Utils.empty(auth);
    }

    /**
     * Returns an empty string when not logged in. With a positive dest id, it also returns an
     * empty string for a known show whose archives state is not "premium". Dest id 0 or an unknown
     * show gives the stored token.
     */
    public static String getLoginToken(long dest_id) {
        if (LoginFragment.isLoggedIn()) {
            if (dest_id > 0) {
                Show s = ShowManager.get().getShow(dest_id);
                // For free shows, no auth token is required, even if logged in
                if (s != null && (s.getArchivesState() == null || !s.getArchivesState().equals("premium"))) {
                    return "";
                }
            }
            return Utils.readStringPreference(authTokenPref);
        }
        return "";
    }

    public static String getLoginEmail() {
        return Utils.readStringPreference(authEmailPref);
    }

    /**
     * Clears the token and the authorized flag of each show, using the given database handle.
     * While another holder has loginLock, it posts a retry to itself every 100 ms until the lock
     * is free.
     */
    public static void logout(final SQLiteDatabase db) {
        // tryLock instead of lock keeps the calling thread from blocking; the retry runs on the
        // Handler's looper.
        if (loginLock.tryLock()) {
            try {
                Utils.saveStringPreference("", authTokenPref);
                // Wipe out premium flag for all shows
                ShowDatabase.ShowCursor c = ShowManager.get().getShows(db);
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    Show s = c.getShow();
                    s.setIsAuthorized(false);
                    ShowManager.get().updateShow(db, s);
                }
                c.close();

                // Make sure the UI refresh!
                new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
            } finally {
                loginLock.unlock();
            }
        } else {
            // The anonymous Runnable may only capture final or effectively final locals, so the
            // parameter is copied.
            final SQLiteDatabase d = db; // Must be final
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LoginFragment.logout(d);
                }
            }, 100);
        }
    }

    /**
     * Same as the overload above, but it uses the ShowManager default database access instead of a
     * passed handle.
     */
    public static void logout() {
        if (loginLock.tryLock()) {
            try {
                Utils.saveStringPreference("", authTokenPref);
                // Wipe out premium flag for all shows
                ShowDatabase.ShowCursor c = ShowManager.get().getShows();
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    Show s = c.getShow();
                    s.setIsAuthorized(false);
                    ShowManager.get().updateShow(s);
                }
                c.close();

                // Make sure the UI refresh!
                new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
            } finally {
                loginLock.unlock();
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LoginFragment.logout();
                }
            }, 100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so the receivers registered below
        // and the pending-show list stay with the same object.
        setRetainInstance(true);

        // Listen for DB update events
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Both receivers are registered on the application context with a required sender
        // permission, so only broadcasters holding that permission reach them. onDestroy
        // unregisters them from the same context.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);
        IntentFilter premiumFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnPremiumUpdateCompleteNotification, premiumFilter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
    }

    /**
     * Removes every WebView cookie and flushes the store, so the next sign-on page starts without
     * an earlier session.
     */
    public void clearCookies()
    {
        Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP));
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Runs one backend login off the main thread and applies the result on the main thread. The
     * three String params are email, password and auth token, in that order.
     */
    private static class LoginTask extends AsyncTask<String, Void, MobileBackend> {
        public interface LoginTaskCompleteCallback {
            void loginComplete(LOGIN_STATUS status);
        }

        private LoginTaskCompleteCallback mTaskCompleteCallback;

        /**
         * Creating a task at all records the current time in seconds as the last login time, even
         * before the task executes.
         */
        public LoginTask(LoginTaskCompleteCallback cb) {
            long time = System.currentTimeMillis() / 1000L;
            Utils.saveLongPreference(time, "LibsynLastLogin");
            mTaskCompleteCallback = cb;
        }

        @Override
        protected MobileBackend doInBackground(String... params) {
            // Any call not passing exactly three params produces a null result.
            if (params.length != 3) return null;
            String email = params[0];
            String passwd = params[1];
            String auth_token = params[2];
            MobileBackend postBackend = new MobileBackend();
            // Branch priority: credentials first, then the token, otherwise a free-content session
            // marked by the user object "free".
            if (email != null && passwd != null) {
                postBackend.doLogin(email, passwd, null);
                postBackend.setUserObject(email);
            } else if (auth_token != null) {
                postBackend.doLogin(null, null, auth_token);
                postBackend.setUserObject(null);
            } else {
                // No network call is made in this branch; onPostExecute recognizes the marker and
                // treats it as success.
                postBackend.setUserObject("free");// free
            }
            return postBackend;
        }

        @Override
        protected void onPostExecute(MobileBackend b) {
            // Starts from LOGIN_ERROR, so any reply without success "1" ends as an error.
            LOGIN_STATUS status = LOGIN_STATUS.LOGIN_ERROR;
            String valid_token = null;
            if (b.getUserObject() == "free") {
                // User is going to explore the free content
                status = LOGIN_STATUS.LOGIN_SUCCESS;
                Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShows");
                Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShowIds");
                valid_token = "free";
                // Resetting the user object to empty keeps the email-saving step below from
                // storing the marker as an email.
                b.setUserObject("");
            } else if (b.getStringForKey("success").equals("1")) {
                // Update the local DB mappings for shows and auth token we received
                Object shows = b.getObjectForKey("dest_ids");
                Object debugDebug = b.getObjectForKey("debug");
                // Authorizations are written before the private-catalog check, so shows are
                // updated even when access is then denied.
                updateAuthorizedShows(shows, debugDebug);
                // For a private app, only a dest_ids map that fits the app gives success; anything
                // else gives LOGIN_SUBSCRIPTION_DENIED.
                if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                    // Login success doesn't guarantee we're in a valid PRIVATE app catalog!
                    shows = b.getObjectForKey("dest_ids");
                    Boolean validate = true;
                    // With no catalog id the map must contain the app's own dest id as a key; with
                    // a catalog id any non-empty map is enough.
                    if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                        if (!(shows instanceof Map) || !((Map<String, String>) shows)
                                .containsKey(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
                            validate = false;
                        }
                    } else {
                        if (!(shows instanceof Map) || ((Map<String, String>) shows).size() <= 0) {
                            validate = false;
                        }
                    }
                    if (validate) {
                        status = LOGIN_STATUS.LOGIN_SUCCESS;
                    } else {
                        status = LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED;
                    }
                } else {
                    status = LOGIN_STATUS.LOGIN_SUCCESS;
                }
                valid_token = b.getStringForKey("auth_token");
            }
            // Just always update the auth token if everything was happy
            if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
                // Only a successful outcome replaces the stored token; "free" sessions store the
                // literal token "free".
                LoginFragment.updateLoginToken(valid_token, null);
            }
            // The email passed to a credential login is saved as the last email, which the login
            // form later pre-fills.
            String email = (String) b.getUserObject();
            if (!Utils.empty(email)) {
                LoginFragment.updateLoginEmail(email);
            }
            if (mTaskCompleteCallback != null) {
                mTaskCompleteCallback.loginComplete(status);
            }
        }

        /**
         * Rewrites every show's authorized flag from the dest_ids map, under loginLock. If the
         * value is not a Map, nothing is changed, and on lock contention it retries after 100 ms.
         */
        private void updateAuthorizedShows(final Object shows, final Object debugDebug) {
            if (loginLock.tryLock()) {
                try {
                    if (shows instanceof Map<?, ?>) {
                        Map<String, String> s = (Map<String, String>) shows;
                        // Clear out the shows first
                        ShowDatabase.ShowCursor c = ShowManager.get().getShows();
                        // The first pass clears every flag, so shows missing from the map end up
                        // unauthorized. When the debug value is Boolean true, every show is
                        // flagged and announced instead.
                        c.moveToPosition(-1);
                        while (c.moveToNext()) {
                            Show show = c.getShow();
                            if (debugDebug instanceof Boolean && (boolean) debugDebug) {
                                // Highlight all shows in DB as premium
                                show.setIsAuthorized(true);
                                // And make sure we send update in case catalog is already on screen
                                LibsynBroadcast lb = new LibsynBroadcast(LibsynApp.getContext());
                                Bundle b = new Bundle();
                                b.putLong("destId",show.getDestId());
                                lb.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", b);
                            } else {
                                show.setIsAuthorized(false);
                            }

                            ShowManager.get().updateShow(show);
                        }
                        c.close();

                        // The second pass flags each show whose key matches a known dest id and
                        // broadcasts its dest id; keys must parse as int, and unknown ids are
                        // skipped.
                        for (Map.Entry<String, String> entry : s.entrySet()) {
                            String keyvalue = entry.getKey();
                            Show show = ShowManager.get().getShow(Integer.parseInt(keyvalue));
                            if (show != null) {
                                show.setIsAuthorized(true);
                                ShowManager.get().updateShow(show);
                                LibsynBroadcast lb = new LibsynBroadcast(LibsynApp.getContext());
                                Bundle b = new Bundle();
                                b.putLong("destId",show.getDestId());
                                lb.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", b);
                            }
                        }
                        // Save this data in a Set of valid shows.  For Sync code
                        Set<String> validShowIds = new HashSet<String>();
                        // Keys and values are stored as two separate string sets; duplicate values
                        // collapse into one entry.
                        Set<String> shs = new HashSet<String>();
                        for (Map.Entry<String, String> entry : s.entrySet()) {
                            shs.add(entry.getKey());
                            validShowIds.add(entry.getValue());
                        }
                        Utils.saveStringSetPreference(shs, "LibsynValidShows");
                        Utils.saveStringSetPreference(validShowIds, "LibsynValidShowIds");
                        // Let anyone who cares know that the DB is updated from this
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
                    }
                } finally {
                    loginLock.unlock();
                }
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LoginTask.this.updateAuthorizedShows(shows, debugDebug);
                    }
                }, 100);
            }
        }
    }

    /**
     * Starts a LoginTask whose callback drives the UI: on success it refreshes and may close the
     * activity, and on failure it shows a message and, in sign-on mode, reloads the login page.
     */
    private void doMyLibsynLogin(String user, String passwd, String auth_token) {
        new LoginTask(new LoginTask.LoginTaskCompleteCallback() {

            @Override
            public void loginComplete(LoginFragment.LOGIN_STATUS status) {
                if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
                    // Post update to backend service to get more data
                    Intent i = new Intent(getActivity(), BackendService.class);
                    // The refresh extra asks the backend service to fetch fresh data now that
                    // authorization may have changed.
                    i.putExtra("tv.wizzard.podcastapp.refresh", true);
                    getActivity().startService(i);
                    // RESULT_OK is set before finishing, so the calling activity sees a successful
                    // login whether the activity closes now or later in showUpdated.
                    getActivity().setResult(Activity.RESULT_OK, null);

                    // Show DB updated notification will close our dialog later once we get those notifications
                    if (mShowsToRefresh.size() == 0) {
                        // Close activity
                        getActivity().finish();
                    }
                } else {
                    // LOGIN_ERROR and LOGIN_SUBSCRIPTION_DENIED each get their own system message;
                    // no other failure status exists in the enum.
                    Bundle b = new Bundle();
                    LibsynBroadcast lb = new LibsynBroadcast(getActivity());
                    if (status == LOGIN_STATUS.LOGIN_ERROR) {
                        b.putString("title", "Invalid Login");
                        b.putString("message", "Your email and/or password is incorrect.  Please try again or reset your password.");
                        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                    } else if (status == LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED) {
                        b.putString("title", "Access Denied");
                        b.putString("message", "Account does not have sufficient privileges.");
                        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                    }
                    // The form spinner started under the "Dialog" tag is closed here, because no
                    // update broadcasts will come after a failure.
                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog");

                    // In SSO mode we have to throw the user back at the login page
                    if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
                        retry();
                    }
                }
                // Either way, refresh the catalog page since we'll know more info now
                LibsynBroadcast libcast = new LibsynBroadcast(getActivity()); // Tell catalog we logged in or not, see who is happy
                // Sent after both success and failure, so the catalog can redraw with the new
                // login state.
                libcast.sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
            }
        }).execute(user, passwd, auth_token);
    }

    /**
     * Shows a WorkingDialogFragment under the tag unless one with that tag is already present,
     * which avoids stacked spinners.
     */
    private void startWorkingFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        WorkingDialogFragment wdf = (WorkingDialogFragment) fm.findFragmentByTag(tag);
        if (wdf == null) {
            wdf = new WorkingDialogFragment();
            wdf.show(fm, tag);
        }
    }

    /**
     * Dismisses the dialog of the working fragment found under the tag, if any.
     */
    private void stopWorkingFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        WorkingDialogFragment wdf = (WorkingDialogFragment) fm.findFragmentByTag(tag);
        if (wdf != null) {
            wdf.getDialog().dismiss();
        }
    }

    /**
     * Shows a modal alert whose only button reloads the sign-on page through retry.
     */
    private void retryError(String title, String details) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(details)
                .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry();
                    }
                })
                .show();
    }

    /**
     * Result of a LoginTask passed to its callback; SUBSCRIPTION_DENIED comes only from the
     * private-app check in onPostExecute.
     */
    public enum LOGIN_STATUS {
        LOGIN_ERROR,
        LOGIN_SUCCESS,
        LOGIN_SUBSCRIPTION_DENIED
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the point from which dialogs may be shown by the WebView callbacks.
        mFragmentActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved, fragment dialog transactions are not allowed, so the page-start
        // spinner is suppressed from here on.
        mFragmentActive = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
            // Sign-on mode: the whole view is a WebView, and the token is read from the final page
            // URL instead of from form fields.
            mWebView = new WebView(getActivity());
            // Clear out everything beforehand!
            clearCookies();
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // A spinner starts on every page start while active; the error and finish
                    // callbacks below stop it.
                    if (mFragmentActive) {
                        WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "SsoLoad");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Throw a dialog forcing the user to retry
                    if (request.isForMainFrame()) {
                        // Only main-frame errors interrupt the flow; failed sub-resources such as
                        // images are ignored.
                        WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                        Toast.makeText(view.getContext(), "HTTP error " +
                                errorResponse.getStatusCode(), Toast.LENGTH_LONG).show();
                        // 403 gets its own access-denied text; any other HTTP status shows a
                        // generic login error.
                        if (errorResponse.getStatusCode() == 403) {
                            // Access denied!
                            retryError("Access Denied", "User does not have access");
                        } else {
                            retryError("Login Error", "Error logging in");
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                    // The token is the path segment that follows an "auth_token" segment.
                    if (url.contains("/auth_token/")) {
                        // Final SSO URL...pull out the token!
                        Log.i(TAG, "Sign in complete");
                        // java.io.File is used only to split the URL path, walking it segment by
                        // segment from the end toward the root.
                        File f = new File(url);
                        String auth_tok = null;
                        // auth_tok lags one segment behind s. For a URL ending in
                        // /auth_token/abc123, the first pass reads "abc123" and keeps it, and the
                        // next pass reads "auth_token" and logs in with "abc123".
                        while (true) {
                            String s = f.getName();
                            if (s.equals("auth_token") && !Utils.empty(auth_tok)) {
                                LoginFragment.this.doMyLibsynLogin(null, null, auth_tok);
                            }
                            f = f.getParentFile();
                            // The walk stops before the root segment, so the scheme part of the
                            // URL is never examined.
                            if (f.getParentFile() == null) {
                                break;
                            }
                            // Set after the check, so auth_tok always holds the segment read on
                            // the previous pass.
                            auth_tok = s;
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(wv, errorCode, description, failingUrl);
                    // Throw a dialog forcing the user to retry
                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                    retryError("Connect Error", "Error navigating to login page");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load each navigation itself, which keeps
                    // every redirect of the sign-on flow inside this view.
                    return false;
                }
            });
            final WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // With no catalog id, the login page is built from the app's show id; otherwise it
            // uses the network id.
            if (Utils.empty(getResources().getString(R.string.app_catalog_id))) {
                mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) +
                        "auth/login/show_id/" + getResources().getString(R.string.app_show_id) + "/app_login/1";
            } else {
                mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) +
                        "auth/login/network_id/" + getResources().getString(R.string.app_network_id) + "/app_login/1";
            }

            // Loading begins right away; the stop call on the next line closes any spinner left
            // over before it.
            mWebView.loadUrl(mSSoUrl);

            WorkingDialogFragment.stopWorkingFragment(this, "SsoLoad");

            // Apps that also allow public access first launch the chooser activity for a result,
            // on top of the sign-on page.
            if (LibsynApp.getContext().getResources().getString(R.string.private_has_public_access).equals("1")) {
                Intent ppchooser = new Intent(getActivity(), SSOPrivatePublicSelectorActivity.class);
                getActivity().startActivityForResult(ppchooser, SSO_SELECT_REQUEST);
            }
            rootView = mWebView;

        } else {
            rootView = inflater.inflate(R.layout.login, container, false);
            Button needHelp = rootView.findViewById(R.id.needHelp);
            // Requires the arguments Bundle set by newInstance; this path reads it without a null
            // check.
            long dest_id = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
            final EditText uname = rootView.findViewById(R.id.email);
            final EditText passw = rootView.findViewById(R.id.password);

            // Pre-fills the email from the last successful credential login.
            String lastemail = Utils.readStringPreference(LoginFragment.authEmailPref);
            if (!Utils.empty(lastemail)) {
                uname.setText(lastemail);
            }
            // The help button stays visible unless the app is private and has no catalog id.
            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")
                    || !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {

                if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")
                        && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                    // Private catalog apps turn the help button into a password reset link.
                    needHelp.setText("Reset Password");
                }

                needHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Private catalog apps open the catalog's password-reset page; all others
                        // open the help page for this dest id.
                        if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")
                                && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                            final String catalog_id = LibsynApp.getContext().getResources().getString(R.string.app_catalog_id);
                            Intent webMP3 = new Intent(getActivity(), WebViewActivity.class);
                            webMP3.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) +
                                    "password/reset/catalog_id/" + catalog_id));
                            getActivity().startActivity(webMP3);
                        } else {
                            Intent mylibsyn = new Intent(getActivity(), WebViewActivity.class);
                            mylibsyn.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) + "show/help/did/" + dest_id));
                            getActivity().startActivity(mylibsyn);
                        }
                    }
                });
            } else {
                // If it's private, we have no login instructions then
                needHelp.setVisibility(View.GONE);
            }

            Button skipLogin = rootView.findViewById(R.id.skiplogin);
            // Skip Login appears only in apps that allow public access; otherwise it keeps its
            // layout visibility.
            if (LibsynApp.getContext().getResources().getString(R.string.private_has_public_access).equals("1")) {
                skipLogin.setVisibility(View.VISIBLE);
                skipLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doSkipLogin();
                    }
                });
            }

            Button b = (Button)rootView.findViewById(R.id.login);
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Create list of shows we may or may not update in the DB
                    createUpdateList();
                    // createUpdateList has already run above, so the pending list is ready before
                    // any update broadcast can arrive.
                    String user = uname.getText().toString();
                    String passwd = passw.getText().toString();
                    // Disable login button and post spinner dialog
                    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");
                    LoginFragment.this.doMyLibsynLogin(user, passwd, null);

                }
            });

            Button bReg = (Button)rootView.findViewById(R.id.register);
            // Registration is offered only in non-private apps opened for a specific show, meaning
            // a nonzero dest id.
            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")
                    && dest_id != 0L) {

                bReg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), RegisterActivity.class);
                        getArguments();
                        long dest_id = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
                        // RegisterActivity receives the dest id as a decimal string, and this
                        // activity finishes so back navigation skips the login screen.
                        i.putExtra(RegisterActivity.DEST_ID, "" + dest_id);
                        getActivity().startActivity(i);
                        getActivity().finish();
                    }
                });
            } else {
                bReg.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    public void doSkipLogin() {
        // Tell backend service we no longer are "logged in"
        WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");
        // All three params are null, so the task takes the free branch: success, token "free" and
        // empty valid-show sets. The callback ignores the status.
        new LoginTask(new LoginTask.LoginTaskCompleteCallback() {

            @Override
            public void loginComplete(LoginFragment.LOGIN_STATUS status) {
                // Post update to backend service to get more data
                Intent i = new Intent(getActivity(), BackendService.class);
                i.putExtra("tv.wizzard.podcastapp.refresh", true);
                getActivity().startService(i);
                getActivity().setResult(Activity.RESULT_OK, null);
                // Either way, refresh the catalog page since we'll know more info now
                LibsynBroadcast libcast = new LibsynBroadcast(getActivity()); // Tell catalog we logged in or not, see who is happy
                libcast.sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");

                // Show DB updated notification will close our dialog later once we get those notifications
                if (mShowsToRefresh.size() == 0) {
                    // Close activity
                    getActivity().finish();
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Reloads the sign-on page without cookies and shows the spinner. It relies on mWebView, which
     * is only created in sign-on mode.
     */
    private void retry() {
        clearCookies();
        mWebView.loadUrl(mSSoUrl);
        WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "SsoLoad");
    }

    private void createUpdateList() {
        // A non-empty app_dest_id means a single-show app: only that show is awaited, and the
        // resource must parse as a long.
        boolean catalog = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        mShowsToRefresh.clear();
        if (catalog) {
            ShowManager man = ShowManager.get();
            mShowsToRefresh.add(man.getShow(Long.valueOf(getResources().getString(R.string.app_dest_id))));
        } else {
            // Otherwise every show in the user's list is awaited, so the activity stays open until
            // each one reports an update.
            ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Show s = cursor.getShow();
                mShowsToRefresh.add(s);
            }
            cursor.close();
        }
    }

    /**
     * The dest id travels in the arguments Bundle, so it survives fragment re-creation and is read
     * back in onCreateView and the register handler.
     */
    public static Fragment newInstance(long dest_id) {
        Bundle bdl = new Bundle();
        bdl.putLong(LOGIN_FRAGMENT_DESTID, dest_id);
        Fragment frag = new LoginFragment();
        frag.setArguments(bdl);
        return frag;
    }
}
