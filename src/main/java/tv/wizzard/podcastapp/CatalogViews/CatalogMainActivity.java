/*
 * Shows a catalog screen for one show: the show id comes from the app_dest_id string resource or,
 * failing that, from the intent's ListDescriptor. A cached Show is used first, then reloaded in
 * the background through ShowLoader, with retries when the load returns null. Each loaded show is
 * pushed to fragments that implement showUpdatedCallback. onCreate sets up the list fragment, the
 * now-playing panel, the background image and a broadcast receiver that triggers reloads;
 * onDestroy unregisters that receiver and drops pending retries. Secondary views go into the right
 * pane on landscape tablets and open as activities elsewhere, and private builds send users who
 * are not logged in to LoginActivity.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ShowLoader;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Main activity.
 */
public class CatalogMainActivity extends LibsynActionBarActivity implements MainFragment.Callbacks, NowPlayingFragment.OnNowPlayingCancelledListener {

    private static final String TAG = "CatalogMainActivity";
    /**
     * Intent extra key for the ListDescriptor; both initShow and onCreate read it.
     */
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.android.list_descriptor";
    /**
     * Bundle key that carries the show id from bgLoadShow to ShowLoaderCallbacks.onCreateLoader.
     */
    private static final String ARG_DEST_ID = "DEST_ID";
    protected LibsynImageView mBackgroundImage;

    private SlidingUpPanelLayout mSlidingLayout;
    /**
     * Set by onSectionAttached and rendered by restoreActionBar; the superscript is appended to
     * the title in smaller raised text.
     */
    private CharSequence mSuperscript, mTitle;
    private String mTitleImage;

    protected Show mShow;
    /**
     * 0 or -1 means no show: bgLoadShow then starts no loader.
     */
    private long mDestId;

    private FrameLayout mRightContainer;

    public interface ShownCallback {

        /**
         * Called when the fragment is shown.
         */
        void onFragmentShown();
    }

    /**
     * Fragments implementing this get the new Show after each load, but only if they sit under
     * tags "0" to "19" or in the right container.
     */
    public interface showUpdatedCallback {

        /**
         * Should be called when the Show record has been updated.
         *
         * @param show
         */
        void onShowUpdated(Show show);
    }

    public interface screenShot {
        /**
         * Capture an onscreen image.
         */
        void doScreenshot();
    }

    /**
     * Counts consecutive null loads; onLoadFinished resets it to 0 only when it gives up.
     */
    protected int mRetryCount = 0;
    private Handler mRetryHandler = new Handler();

    /**
     * Hides the now-playing panel by giving it zero height and collapsing it.
     */
    public void onNowPlayingCancelled() {
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Returns early when mShow is already set. The resource id wins over the intent: with
     * app_dest_id "1234" the ListDescriptor is ignored and mDestId is 1234. The resource must
     * parse as an int, or parseInt throws NumberFormatException.
     */
    protected void initShow() {
        if (null != mShow) { return; }
        
        mDestId = 0;
        if (!Utils.empty(this.getResources().getString(R.string.app_dest_id))) {
            mDestId = Integer.parseInt(this.getResources().getString(R.string.app_dest_id));
        } else {
            // Parse the list descriptor
            ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
            if (null != listDescriptor) {
                mDestId = listDescriptor.getDestId();
            }
        }

        // Ids 0 and -1 leave mShow null and start no loader, as in bgLoadShow.
        if (mDestId == 0 || mDestId == -1) { return; }
        // The cached Show is available at once, and bgLoadShow then refreshes it asynchronously.
        // SNS registration happens here only when a cached show exists, has alerts and no catalog
        // id is configured; otherwise onLoadFinished does it on the first load.
        mShow = ShowManager.get().getShow(mDestId);
        bgLoadShow();
        if (null != mShow && mShow.hasAlerts() && Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id))) {
            SNSManager.get().registerWithSNS();
        }
    }

    /**
     * initShow runs before the layout, so mShow can choose the background below. One transaction
     * adds both the list fragment and the now-playing fragment; it is committed only after
     * setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initShow();

        Fragment fragment;
        FragmentManager fm;
        FragmentTransaction ft;

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();

        // Parse the list descriptor
        ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
        if (null != listDescriptor) {
            // Any fragment already registered under tag "0" is removed, so the screen always gets
            // a fresh list fragment that carries the current descriptor.
            fragment = fm.findFragmentByTag(Integer.toString(0));
            if (fragment != null) {
                ft.remove(fragment);
                fragment = null;
            }
            if (fragment == null) {
                // Tag "0" lies inside the 0 to 19 range that onLoadFinished scans, so this list
                // fragment receives show updates.
                fragment = ItemListMainFragment.newInstance(ItemListMainFragment.class, 0);

                Bundle bundle = fragment.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putParcelable("tv.wizzard.podcastapp.fragment_user_object", listDescriptor);
                fragment.setArguments(bundle);

                /**
                 * The left-side container houses the list fragment.
                 */
                ft.add(R.id.leftContainer, fragment, Integer.toString(0));
            }
        }

        setContentView(getLayoutResId());

        mRightContainer = findViewById(R.id.rightContainer);

        mBackgroundImage = findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(mBackgroundImage);

        // Registered on the application context with a permission string, so only senders holding
        // that permission reach the receiver. onDestroy unregisters it, and each onCreate needs
        // that matching onDestroy.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter,
                "com.example.podcastclient.PRIVATE",
                null);

        // A restored NowPlayingFragment is kept, else a new one is added; the panel listener is
        // wired to it on both paths.
        mSlidingLayout = findViewById(R.id.sliding_layout);
        // A NowPlayingFragment restored in the container is reused. Otherwise a new one is added,
        // so there is never more than one.
        fragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainerMain);
        final NowPlayingFragment nowPlayingFragment =
                fragment != null ? (NowPlayingFragment) fragment : new NowPlayingFragment();
        if (fragment == null) {
            ft.add(R.id.nowPlayingContainerMain, nowPlayingFragment);
        }

        // Let the now playing fragment follow the sliding panel's state.
        if (null != mSlidingLayout) {
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelExpanded(View panel) {
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }
            });
        }

        // Commits the list fragment and the now-playing fragment together.
        ft.commit();

        // The show's background URL takes priority. If there is no show, or it has no URL, the
        // application's background is used when an Application record exists.
        if (null != mShow && null != mBackgroundImage && !Utils.empty(mShow.getBgUrl())) {
            // Defer background image to the show's background...
            BgImageManager.get().setBgUrl(mShow.getBgUrl());
        } else {
            Application application;
            application = ApplicationManager.get().getApplication();
            if (null != application) {
                // Defer background image to the application's background...
                BgImageManager.get().setBgUrl(application.getBgUrl());
            }
        }

        // The custom action bar layout is installed only when a title or title image is already
        // known; restoreActionBar fills it later.
        if ((null != mTitle) || (null != mTitleImage)) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.checkPrivatePremium();
    }

    /**
     * Applies only when is_private is "1" and no init_token is configured, and it is skipped while
     * screenshotting. The LoginActivityRunning preference stops a second login screen from
     * opening. The broadcast receiver calls this on every show update as well as onResume.
     */
    private void checkPrivatePremium() {
        if ((this.getResources().getString(R.string.is_private).equals("1")) && Utils.empty(this.getResources().getString(R.string.init_token))) {
            if (LibsynApp.isScreenshotting()) { return; }
            if (!LoginFragment.isLoggedIn() && !Utils.readBooleanPreference("LoginActivityRunning")) {
                Intent nextActivity = new Intent(this, LoginActivity.class);
                nextActivity.putExtra(LoginActivity.DEST_ID, "" + this.mDestId);
                startActivityForResult(nextActivity, 0);
            }
        }
    }

    /**
     * Any result other than RESULT_OK closes this activity, whatever the request code, so a
     * cancelled login leaves the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            finish();
        }
    }
                           
    @Override
    public void onSectionAttached(int number) {
        // Stores the menu entry's labels for restoreActionBar; nothing is redrawn here.
        mSuperscript = MainMenuManager.get().getSuperscriptForPosition(number);
        mTitle = MainMenuManager.get().getTitleForPosition(number);
        mTitleImage = MainMenuManager.get().getMenuImageForPosition(number);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
        // Clears pending bgLoadShow retries so none runs after the activity is gone.
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A title image takes precedence over text. The text path reads both mTitle and mSuperscript,
     * so both must be set. Example: title "Shows" with superscript "2" gives "Shows2", and the
     * range 5 to 6 is superscripted at half size.
     */
    public void restoreActionBar() {
        if ((null == mTitle) && (null == mTitleImage)) { return; }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        View customView = actionBar.getCustomView();
        if (customView != null) {
            TextView actionbar = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            ImageView image = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_image);

            if (Utils.empty(mTitleImage)) {
                if (mSuperscript.length() > 0) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(mTitle.toString() + mSuperscript.toString());

                    SuperscriptSpan superscript = new SuperscriptSpan();

                    ssb.setSpan(superscript, mTitle.length(), mTitle.length() + mSuperscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new RelativeSizeSpan(0.5f), mTitle.length(), mTitle.length() + mSuperscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionbar.setText(ssb);
                } else {
                    actionbar.setText(mTitle);
                }
                actionbar.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else {
                actionbar.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                // Glide scales the image to fit within 500x500 pixels.
                Glide.with(LibsynApp.getContext()).load(mTitleImage).override(500, 500).fitCenter().into(image);
            }
        }
    }
    
    /**
     * On landscape tablets with a right container, a null fragment class collapses that pane to
     * zero width and lets the window resize for the keyboard. A fragment gets a wrap-content pane,
     * and the window does not adjust for the keyboard. On other devices the pane, if present, is
     * always collapsed.
     */
    @Override
    public void onLayoutSecondaryView(Class<?> fragmentClass, Class<?> activityClass) {
        int currentOrientation = getResources().getConfiguration().orientation;

        /**
         * Tablets in landscape show the secondary view in the right container.
         */
        if (getResources().getBoolean(R.bool.isTablet) &&
                (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) && mRightContainer != null) {
            if (fragmentClass == null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(lp);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(lp);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            if (mRightContainer != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(lp);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    
    @Override
    public void onSecondaryView(Class<?> fragmentClass, Class<?> activityClass, Bundle args, boolean isActivity, View sharedView) {
        int currentOrientation = getResources().getConfiguration().orientation;

        /**
         * Tablets in landscape show the secondary view as a fragment in the right container.
         */
        if (getResources().getBoolean(R.bool.isTablet) &&
                (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            FragmentManager fm;
            FragmentTransaction ft;
            Fragment fragment;

            fm = getSupportFragmentManager();
            ft = fm.beginTransaction();

            // Any fragment already in the right pane is removed first, so a call with a null
            // fragment class just clears the pane.
            fragment = fm.findFragmentById(R.id.rightContainer);
            if (fragment != null) {
                ft.remove(fragment);
                fragment = null;
            }

            if ((null != fragmentClass) && (null != args)) {
                try {
                    // args must hold a Long under this key. If it is missing, unboxing throws; the
                    // catch logs it, and the commit still applies the removal, which leaves the
                    // pane empty.
                    long entityId = (Long) args.getSerializable("tv.wizzard.podcastapp.list_element_id");
                    /**
                     * The fragment class provides a static newInstance(long) factory.
                     */
                    Method method = fragmentClass.getDeclaredMethod("newInstance", long.class);
                    fragment = (Fragment) method.invoke(null, entityId);

                    /**
                     * Merge in the fragment's own arguments.
                     */
                    Bundle bundle = fragment.getArguments();
                    // The factory's own arguments are copied into the caller's args, and on a
                    // shared key the factory's value wins.
                    args.putAll(bundle);
                    fragment.setArguments(args);

                    ft.add(R.id.rightContainer, fragment);
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            }
            ft.commit();
        } else {
            // Off landscape tablets only activities are started, and only when isActivity is set
            // and both activityClass and args are given; otherwise the call does nothing.
            if (isActivity) {
                if ((null != activityClass) && (null != args)) {
                    Intent intent = new Intent(this, activityClass);
                    intent.putExtras(args);
                    if (sharedView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later, sharedView is animated into the new activity
                            // under its transition name.
                            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, sharedView, sharedView.getTransitionName()).toBundle());
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        startActivity(intent);
                    }
                }
            }
        }
    }
    /**
     * Receive notification that a show record has been updated.  If it is our show,
     * reload it from the database.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        // Login state is checked on every broadcast. A reload happens only when the destId extra
        // matches the current show; a missing extra reads as -1.
        @Override        
        public void onReceive(Context context, Intent intent) {           
            checkPrivatePremium();
            long destId;
            destId = intent.getLongExtra("destId", -1);
            if (mShow != null && destId == mShow.getDestId()) {
                Log.i(TAG, "show updated");
                bgLoadShow();
            }
        }
    };
    
    /**
     * The loader id is mDestId cast to int. restartLoader replaces any load already running under
     * that id, so repeated broadcasts do not stack loads.
     */
    private void bgLoadShow() {
        if (mDestId == 0 || mDestId == -1) { return; }
        Bundle bundle = new Bundle();
        LoaderManager mgr = getSupportLoaderManager();
        bundle.putSerializable(ARG_DEST_ID, mDestId);
        mgr.restartLoader((int) mDestId, bundle, new ShowLoaderCallbacks());
    }

    private class ShowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Show> {

        @Override
        public Loader<Show> onCreateLoader(int id, Bundle bundle) {
            // The Long stored by bgLoadShow is read back under ARG_DEST_ID.
            return new ShowLoader(LibsynApp.getContext(), bundle.getLong(ARG_DEST_ID));
        }

        @Override
        public void onLoadFinished(Loader<Show> loader, Show show) {
            Fragment fragment;
            boolean first = false;

            // A null result schedules another bgLoadShow after 5 seconds. The first 10 nulls each
            // retry; on the 11th the counter goes to 11, is reset to 0 and loading stops. A
            // successful load does not reset the counter.
            if (null == show) {
                mRetryCount++;
                if (mRetryCount > 10) {
                    mRetryCount = 0;
                    return;
                }
                // onDestroy removes a retry that is still pending.
                mRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgLoadShow();
                    }
                }, 5000);
                return;
            }
            // first is true only when no show was held before, such as when initShow found no
            // cached copy.
            if ((null == mShow) && (null != show)) {
                first = true;
            }

            mShow = show;
            if (null != mShow && null != mBackgroundImage && !Utils.empty(mShow.getBgUrl())) {
                // Defer background image to the show's background...
                BgImageManager.get().setBgUrl(mShow.getBgUrl());
            }

            if (null != mShow) {
                /**
                 * Iterate over the fragments.
                 */
                for (int i = 0; i < 20; i++) {
                    fragment = getSupportFragmentManager().findFragmentByTag(Integer.toString(i));
                    if (fragment instanceof showUpdatedCallback) {
                        ((showUpdatedCallback)fragment).onShowUpdated(mShow);
                    }
                }

                fragment = getSupportFragmentManager().findFragmentById(R.id.rightContainer);
                if (fragment instanceof showUpdatedCallback) {
                    ((showUpdatedCallback)fragment).onShowUpdated(mShow);
                }

                // Repeats initShow's SNS condition for shows that were not cached. It registers at
                // most once per activity, because first is false when initShow already had a show.
                if( first && null != mShow && mShow.hasAlerts() && Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id)) ) {
                    SNSManager.get().registerWithSNS();
                }

                // Hook for subclasses, called after the fragments have been notified; firstLoad is
                // the first flag computed above.
                loaderLoadedShow(first);
            }
        }

        @Override
        public void onLoaderReset(Loader<Show> loader) {

        }
    }

    /**
     * Subclasses may supply another layout. It needs the leftContainer, nowPlayingContainerMain
     * and backgroundImage ids used in onCreate; sliding_layout and rightContainer may be absent.
     */
    protected int getLayoutResId() {
        return R.layout.activity_catalog_main;
    }

    protected void loaderLoadedShow(boolean firstLoad) {
    }
}
