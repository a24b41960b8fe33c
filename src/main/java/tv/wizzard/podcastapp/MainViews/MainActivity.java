/*
 * Top-level activity that runs the navigation drawer and swaps content fragments, tagged by menu
 * position, in leftContainer. onCreate loads the show and Application and seeds MainMenuManager
 * with them. It then registers two receivers for DB broadcasts, applies the launch intent's
 * extras, schedules the backend and alarm, and sets the background image. If no Application is
 * cached, a loader retries the load up to ten times, 5000 ms apart. Menu rebuilds go through
 * doUpdateDrawer, which re-runs drawer setup and replaces any positioned fragment whose class has
 * changed. Screenshot mode, switched on by a matching text/plain intent, runs delayed steps that
 * close the drawer and ask the fragment tagged "0" to take a screenshot.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ApplicationLoader;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShareDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.AlertNotificationHelper;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Main activity -- handles setup and launching of all other main views
 * The MainActivity is launched with an intent that tells which content should be loaded
 */
public class MainActivity extends CatalogMainActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = "MainActivity";
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private FrameLayout mDrawerContainer;
    private Application mApplication;
    /**
     * Set when an item is selected with no network. The next selection made with a network
     * available rebuilds the drawer once and clears the flag.
     */
    private boolean wasOffline = false;

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screenshots follow a DB update only when the app_dest_id resource is not empty.
            if (!Utils.empty(context.getString(R.string.app_dest_id))) {
                takeScreenshots();
            }
        }
    };

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkItemCategories();
        }
    };

    private void checkItemCategories() {
        doUpdateDrawer();
    }

    private void takeScreenshots() {
        // Returns unless screenshot mode is on. After 4000 ms, and only if the drawer is open, it
        // closes the drawer and then waits two more 4000 ms steps (12 s in total) before asking
        // fragment "0". If the drawer is already closed at the first step, nothing more happens.
        if (!LibsynApp.isScreenshotting()) return;
        Log.i("SCREENSHOT","TAKE_SCREENSHOT1");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNavigationDrawerFragment.isDrawerOpen()) {
                    mNavigationDrawerFragment.closeDrawer();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("SCREENSHOT","TAKE_SCREENSHOT2");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment frag = getSupportFragmentManager().findFragmentByTag(Integer.toString(0));
                                    if (frag instanceof CatalogMainActivity.screenShot) {
                                        ((CatalogMainActivity.screenShot) frag).doScreenshot();
                                    }
                                }
                            }, 4000);
                        }
                    }, 4000);
                }
            }
        }, 4000);
    }

    private void initApplication() {
        // Without a catalog id no Application is loaded and mApplication stays null.
        if (Utils.empty(getResources().getString(R.string.app_catalog_id))) return;
        mApplication = ApplicationManager.get().getApplication();
        // Not cached yet, so it loads in the background; the drawer update and screenshots then
        // come from ApplicationLoaderCallbacks.
        if (mApplication == null) {
            bgLoadApplication();
        } else {
            takeScreenshots();
            if (mApplication.hasAlerts()) {
                SNSManager.get().registerWithSNS();
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The menu manager is seeded with the show and application before super.onCreate. The
        // drawer fragment is looked up only afterwards, and doUpdateDrawer and updateIntentExtras
        // both use it, so they must come after that lookup.
        SNSManager.get().doInit(this);
        initShow();
        initApplication();
        MainMenuManager sideMenuManager = MainMenuManager.get();
        if (mShow != null) {
            sideMenuManager.setShow(mShow);
        }
        if (mApplication != null) {
            sideMenuManager.setApplication(mApplication);
        }
        sideMenuManager.initializeMenus();
        super.onCreate(savedInstanceState);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Only a cached Application updates the drawer here; otherwise the loader callback does
        // it.
        if (mApplication != null) {
            doUpdateDrawer();
        }
        IntentFilter updateCompleteReceiver = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Both receivers are registered on the application context with a permission string and
        // are unregistered in onDestroy. The two calls must stay paired.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, updateCompleteReceiver, "com.workforce180.android.talentmagnet.PRIVATE", null);
        IntentFilter showUpdatedReceiver = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, showUpdatedReceiver, "com.workforce180.android.talentmagnet.PRIVATE", null);
        updateIntentExtras();
        BackendService.scheduleBackend(this);
        LibsynAlarmManager alm = new LibsynAlarmManager();
        alm.scheduleAlarm(this);
        String bgUrl = null;
        // The show takes precedence over the application for the rating check and background URL.
        // If neither exists, bgUrl is null.
        if (mShow != null) {
            ContactRate.checkRate(this, mShow.getTitle());
            bgUrl = mShow.getBgUrl();
        } else if (mApplication != null) {
            ContactRate.checkRate(this, mApplication.getTitle());
            bgUrl = mApplication.getBgUrl();
        }
        BgImageManager.get().setImageView(mBackgroundImage);
        BgImageManager.get().setBgUrl(bgUrl);
        RestoreViewManager.get().mainStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		updateIntentExtras();
	};

    /**
     * Reruns on every new intent. A "url" extra wins over "item_id". The item id is parsed as a
     * long, so a non-numeric value throws NumberFormatException.
     */
    protected void updateIntentExtras() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String itemId = intent.getStringExtra("item_id");
        if (!Utils.empty(url)) {
            Log.d(TAG, "Launching to URL " + url);
            AlertNotificationHelper alertHelper = new AlertNotificationHelper();
            alertHelper.launchToUrl(url);
        } else if (!Utils.empty(itemId)) {
            Log.d(TAG, "Launching to itemID" + itemId);
            AlertNotificationHelper alertHelper = new AlertNotificationHelper();
            alertHelper.launchToItemId(Long.parseLong(itemId));

        }
        Parcelable descriptor = intent.getParcelableExtra("pageDescriptor");
        // The page descriptor is removed once read, so later calls on the same intent do not
        // restore that page again.
        intent.putExtra("pageDescriptor", (Parcelable)null);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), descriptor);
        // Screenshot mode turns on only for a text/plain intent whose EXTRA_TEXT is exactly
        // "screenshotting".
        if (intent.getType() != null && intent.getType().equals("text/plain")) {
            String sText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sText != null && sText.equals("screenshotting")) {
                LibsynApp.setScreenshotting(true);
            }
        }
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
	}

	@Override
	public int onNavigationDrawerItemSelected(int itemPosition, int lastSelectedPosition) {
		return onNavigationDrawerItemSelected(itemPosition, lastSelectedPosition, false);
	}

	/**
	 * Returns lastSelectedPosition when the position has no fragment and a share chooser is
	 * started instead, and -1 in every other case.
	 */
	public int onNavigationDrawerItemSelected(int itemPosition, int lastSelectedPosition, boolean recreate) {
		// update the main content by replacing fragments
        boolean isNetworkAvailable = Utils.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            if (wasOffline) {
                wasOffline = false;
                doUpdateDrawer();
            }
        } else {
            wasOffline = true;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
		// Fragments are tagged with their position as a string; for example, position 3 is found
		// under tag "3".
		int addIndex = itemPosition;
		Fragment frag = fragmentManager.findFragmentByTag(Integer.toString(addIndex));
		Fragment lastFrag = fragmentManager.findFragmentByTag(Integer.toString(lastSelectedPosition));
		boolean displayFrag = false;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// With recreate, the existing fragment is removed so a new one is built. The loader
		// callback uses this with (0, 0, true) after the first Application load.
		if (recreate && (frag != null)) {
			ft.remove(frag);
			frag = null;
		}
		if (!recreate && lastFrag != null && lastFrag.getTag().equals(Integer.toString(addIndex))) {
			return -1; // Already displaying this fragment -- do nothing
		}
		if (frag == null) {
			// A null fragment marks a share entry, whose user object is cast to ShareDescriptor
			// and used for the chooser's text and title.
			frag = MainMenuManager.get().getFragmentForPosition(addIndex);
			if (frag == null) {
				ShareDescriptor desc= (ShareDescriptor)MainMenuManager.get().getUserObjectForPosition(addIndex);
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, desc.getBody());
				startActivity(Intent.createChooser(sharingIntent, desc.getTitle()));
				return lastSelectedPosition;
			}
			displayFrag = true;
		}
		// The previous fragment is hidden, not removed, so it keeps its state and can be shown
		// again by its tag.
		if (lastFrag != null) {
			Log.i(TAG,"Hiding fragment " + lastFrag.getTag());
			ft = ft.hide(lastFrag);
		}
		if (displayFrag) {
			ft = ft.add(R.id.leftContainer, frag, Integer.toString(addIndex));
		}
		Log.i(TAG,"showing fragment " + frag.getTag());
		ft.show(frag);
		ft.commit();
        // Running pending transactions now attaches the fragment before the shown and show-updated
        // callbacks below.
        fragmentManager.executePendingTransactions();
        if (frag instanceof CatalogMainActivity.ShownCallback) {
            ((CatalogMainActivity.ShownCallback) frag).onFragmentShown();
        }
        if (mShow != null && frag instanceof CatalogMainActivity.showUpdatedCallback) {
            ((CatalogMainActivity.showUpdatedCallback)frag).onShowUpdated(mShow);
        }
		return -1;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loaderLoadedShow(boolean firstLoad) {
        super.loaderLoadedShow(firstLoad);
        // Called after every load of the show, so the menus always use the fresh Show.
        MainMenuManager.get().setShow(mShow);
        doUpdateDrawer();
        // A non-empty app_show_id resource fixes the show's id, saves the show and subscribes it
        // to notifications.
        String appShowId = getResources().getString(R.string.app_show_id);
        if (!Utils.empty(appShowId)) {
            mShow.setShowId(Long.parseLong(appShowId));
            ShowManager.get().updateShow(mShow);
            SNSManager.get().subscribeToShow(mShow);
        }
    }

    private void bgLoadApplication() {
        // Restarting loader 0 makes each retry run a new load instead of reusing a finished one.
        getSupportLoaderManager().restartLoader(0, null, new ApplicationLoaderCallbacks());
    }

    /**
     * Loader callbacks that load the Application and retry while it is not yet available
     */
    private class ApplicationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Application> {
        /**
         * True only when the first non-null Application replaces a null mApplication.
         */
        boolean updateDrawer = false;

        @Override
        public Loader<Application> onCreateLoader(int id, Bundle args) {
            return new ApplicationLoader(LibsynApp.getContext());
        }
        @Override
        public void onLoadFinished(Loader<Application> loader, Application app) {
            // Application is loaded.  Set up views and such
            if (app == null) {
                // mRetryCount is shared across retries. Example: on the eleventh null result the
                // count passes 10, is reset to 0, and loading stops.
                mRetryCount++;
                if (mRetryCount > 10) {
                    mRetryCount = 0;
                    return; // Give up
                }
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgLoadApplication();
                    }
                }, 5000);
                return;
            }
            if (mApplication == null && app != null) {
                // Initial usage creation -- need to update view
                updateDrawer = true;
            }
            mApplication = app;
            if (mApplication != null) {
                if (mBackgroundImage != null && !Utils.empty(mApplication.getBgUrl())) {
                    mBackgroundImage.imageLoadUrl(MainActivity.this, mApplication.getBgUrl(), 854, 480, 0, 0);
                }
            }
            if (mApplication != null) {
                if (mApplication.hasAlerts()) {
                    SNSManager.get().registerWithSNS();
                }
                if (updateDrawer) {
                    // After 100 ms this rebuilds the drawer, recreates position 0 so it uses the
                    // new menu, and starts screenshots.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doUpdateDrawer();
                            onNavigationDrawerItemSelected(0, 0, true);
                            takeScreenshots();
                        }
                    }, 100);
                }
            }
        }
        @Override
        public void onLoaderReset(Loader<Application> loader) {
        }
    }

    private void doUpdateDrawer() {
        MainMenuManager sideMenuManager = MainMenuManager.get();
        sideMenuManager.setApplication(mApplication);
        // Drawer setup and fragment replacement happen only when initializeMenus returns true.
        if (sideMenuManager.initializeMenus()) {
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), null);
            checkFragmentUpdate();
        }
    }

    private void checkFragmentUpdate() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft  = fragmentManager.beginTransaction();
        // Menu positions 0 to 24 are checked for stale fragments.
        int NUMBER_MENU_ITEMS = 25;
        for (int i=0; i<NUMBER_MENU_ITEMS; i++) {
            Fragment curFragment = fragmentManager.findFragmentByTag(Integer.toString(i));
            Fragment frag = MainMenuManager.get().getFragmentForPosition(i);
            // A fragment is removed when the menu now has none at that position (a share entry),
            // and replaced when it wants a different class there. The new one is hidden if the
            // old one was, so the visible screen stays the same.
            if (curFragment != null && frag == null) {
                ft.remove(curFragment);
            } else if (curFragment != null && !curFragment.getClass().equals(frag.getClass())) {
                ft.remove(curFragment);
                ft = ft.add(R.id.leftContainer, frag, Integer.toString(i));
                if (curFragment.isHidden()) {
                    ft = ft.hide(frag);
                }
            }
        }
        // commitAllowingStateLoss does not throw if the activity state has already been saved,
        // which can happen when this runs from a broadcast.
        if (!ft.isEmpty()) ft.commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }
}
