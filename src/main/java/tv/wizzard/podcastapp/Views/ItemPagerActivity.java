/*
 * Shows the items of one list as swipeable detail pages, one ItemDetailFragment per cursor row,
 * with a now-playing panel that slides up from below. A loader queries ItemManager with the list
 * descriptor from the launching intent. The first result builds the pager adapter and jumps to the
 * starting page, and later results only swap the adapter's cursor. Two database broadcasts restart
 * that loader, and a playthrough broadcast moves the pager one page to a neighbouring item. The
 * current page and orientation are saved, so that a turn from portrait to landscape can open car
 * mode once the media service connects.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class ItemPagerActivity extends LibsynActionBarActivity implements
    LoaderManager.LoaderCallbacks<Cursor>, NowPlayingFragment.OnNowPlayingCancelledListener {
    public static final String TAG = "ItemPagerActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private final static String PAGER_CURRENT_ITEM = "pager_current_item";
    private final static String PAGER_SAVE_ORIENTATION = "pager_save_orientation";
    private LibsynViewPager mViewPager;
    private ListDescriptor mListDescriptor;
    private ItemCursorPagerAdapter mPagerAdapter;
    /**
     * A value of -1 means no jump is pending; the first onLoadFinished uses it once and then
     * resets it to -1.
     */
    private int mInitialPosition = -1;
    private SlidingUpPanelLayout mSlidingLayout;
    /**
     * The orientation at creation, saved so the next instance can tell whether the device turned.
     */
    private int mOrientation;
    /**
     * Set only when the previous instance was portrait and this one is landscape;
     * onServiceConnected reads it and clears it.
     */
    private boolean mRotatedLandscape;
    protected LibsynImageView mBackgroundImage;
    /**
     * Tracks a postponed enter transition so that startPostponedEnterTransition runs only once,
     * after the first load.
     */
    private boolean mTransitionsPostponed;

    @Override
    public void onNowPlayingCancelled() {
        // The panel is null only when the layout has none.
        if (mSlidingLayout == null) {
            return;
        }
        // A zero panel height hides the collapsed strip, and collapsing as well stops an expanded
        // panel from staying open over the pager.
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarting loader 0 reruns the query; onLoadFinished then refills the existing
            // adapter instead of building a new one.
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if (mPagerAdapter == null || mViewPager == null) {
               return;
           }
           // A broadcast with no item id reads as 0.
           long id = intent.getLongExtra("playthroughItemId", 0);
           // Only the pages directly before and after the current one are checked. For example, if
           // the current page is 3 and page 2 holds the item, the pager scrolls smoothly to 2; an
           // item further away is ignored.
           int currentPosition = mViewPager.getCurrentItem();
           // getItem builds a fresh detail fragment here only to read its item id; the position >
           // 0 test keeps the lookup off row -1.
           if ((currentPosition > 0) &&
               (((ItemDetailFragment) mPagerAdapter.getItem(currentPosition-1)).getItemId() == id)) {
                mViewPager.setCurrentItem(currentPosition-1, true);
                return;
           }
           // count-1 bounds the lookup, so the last page never reads past the final row.
           if ((currentPosition < mPagerAdapter.getCount()-1) &&
                (((ItemDetailFragment) mPagerAdapter.getItem(currentPosition+1)).getItemId() == id)) {
               mViewPager.setCurrentItem(currentPosition + 1, true);
           }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mRotatedLandscape = false;

        // The enter transition waits until the first query has filled the pager; onLoadFinished
        // resumes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
            mTransitionsPostponed = true;
        }

        setContentView(R.layout.activity_item_pager);
        mViewPager = (LibsynViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mBackgroundImage = (LibsynImageView) findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(mBackgroundImage);

        // A restored page takes priority over the position passed by the launching activity.
        if (bundle != null) {
            mInitialPosition = bundle.getInt(PAGER_CURRENT_ITEM, 0);
        } else {
            mInitialPosition = (Integer)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_position");
        }
        mListDescriptor = getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");
        LoaderManager lm = getSupportLoaderManager();
        // Loader id 0 must match the ids used by restartLoader in the receivers and by
        // destroyLoader in onDestroy.
        lm.initLoader(0, null, this);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // The receivers are registered on the application context with a required permission, so
        // only senders holding it reach them; onDestroy unregisters all three.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, filter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, filter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);

        FragmentManager fm = getSupportFragmentManager();
        // After a restore the fragment manager already holds the now-playing fragment, so it is
        // not added twice. The slide listener and mSlidingLayout are set on both paths.
        NowPlayingFragment restored = (NowPlayingFragment) fm.findFragmentById(R.id.nowPlayingContainerItemPager);
        final NowPlayingFragment nowPlayingFragment = restored != null ? restored : new NowPlayingFragment();
        if (restored == null) {
            fm.beginTransaction().add(R.id.nowPlayingContainerItemPager, nowPlayingFragment).commit();
        }

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (mSlidingLayout != null) {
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

        // Compares the orientation saved by the previous instance with the current one; only
        // portrait to landscape sets the flag.
        mOrientation = getResources().getConfiguration().orientation;
        if (bundle != null) {
            int orientation = bundle.getInt(PAGER_SAVE_ORIENTATION, 0);
            if ((mOrientation == Configuration.ORIENTATION_LANDSCAPE) && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
                mRotatedLandscape = true;
            }
        }
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // mMediaPlayerService comes from the base class and can still be null here, hence the
        // check below.
        super.onServiceConnected(className, service);

        // Only a rotation into landscape while audio is playing with an associated item switches
        // to car mode.
        if ((mMediaPlayerService != null) && (mRotatedLandscape)) {
            if (mMediaPlayerService.isPlaying()) {
                PlaybackItem pi = mMediaPlayerService.getPlaybackItem();
                if ((pi != null) && (pi.getType() == PlaybackItem.TYPE_PRIMARY) && (pi.isAudio()) && (pi.getAssociatedItemId() != 0)) {
                    Intent i = new Intent(this, CarModeActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("tv.wizzard.podcastapp.list_element_id", pi.getAssociatedItemId());
                    b.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        }
        // The flag is cleared whatever the outcome, so only the first service connection after a
        // rotation can start car mode.
        mRotatedLandscape = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recreation reopens on this page, because onCreate reads the value into mInitialPosition.
        outState.putInt(PAGER_CURRENT_ITEM, mViewPager.getCurrentItem());
        outState.putInt(PAGER_SAVE_ORIENTATION, mOrientation);
    }

    @Override
    public void onDestroy() {
        LoaderManager lm = getSupportLoaderManager();
        // The loader is destroyed before the base teardown, so no further results reach this
        // activity.
        lm.destroyLoader(0);
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PagerCursorLoader(this, mListDescriptor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mPagerAdapter == null) {
            // The cast relies on ItemManager.queryItems returning an ItemDatabase.ItemCursor.
            mPagerAdapter = new ItemCursorPagerAdapter(getSupportFragmentManager(), (ItemDatabase.ItemCursor)cursor, mListDescriptor);
            mViewPager.setAdapter(mPagerAdapter);
            // The pending position applies only to the first adapter; later reloads keep whatever
            // page the user is on.
            if (mInitialPosition != -1) {
                mViewPager.setCurrentItem(mInitialPosition);
                mInitialPosition = -1;
            }
        } else {
            // We are simply refilling the adapter with new data.
            mPagerAdapter.refill(cursor);
        }

        // Posting to a later turn of the message loop lets the adapter change above be processed
        // before the transition resumes; the flag makes this a one-time step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mTransitionsPostponed) {
                    startPostponedEnterTransition();
                    mTransitionsPostponed = false;
                }
            }
        }, 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void setSwipeEnabled(boolean enabled) {
        mViewPager.setEnabled(enabled);
    }

    /**
     * Queries with the descriptor captured when the loader was created, so a restart reuses the
     * same list.
     */
    private static class PagerCursorLoader extends SQLiteCursorLoader {
        private ListDescriptor mListDescriptor;

        public PagerCursorLoader(Context c, ListDescriptor listDescriptor) {
            super(c);
            mListDescriptor = listDescriptor;
        }

        @Override
        protected Cursor loadCursor() {
            return ItemManager.get().queryItems(mListDescriptor);
        }
    }

    /**
     * Builds a detail fragment on demand for each position from the current cursor row;
     * FragmentStatePagerAdapter keeps saved state for pages that scroll away.
     */
    private static class ItemCursorPagerAdapter extends FragmentStatePagerAdapter {
        private ItemDatabase.ItemCursor mItemCursor;
        private final ListDescriptor mListDescriptor;

        public ItemCursorPagerAdapter(FragmentManager fm, ItemDatabase.ItemCursor cursor, ListDescriptor listDescriptor) {
            super(fm);
            mItemCursor = cursor;
            mListDescriptor = listDescriptor;
        }

        public void refill(Cursor c) {
            // Getting the same cursor back skips notifyDataSetChanged and keeps the current pages.
            if (mItemCursor == c) {
                return;
            }
            mItemCursor = (ItemDatabase.ItemCursor)c;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            if (mItemCursor == null) {
                return null;
            }
            // The cursor must be moved first, because getItem reads whichever row is current.
            mItemCursor.moveToPosition(position);
            Item item = mItemCursor.getItem();
            Fragment idf = ItemDetailFragment.newInstance(item.getItemId());
            // The list descriptor goes into the fragment's arguments next to the item id, so the
            // detail page knows which list it belongs to.
            idf.getArguments().putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
            return idf;
        }

        @Override
        public int getCount() {
            // No cursor yet means zero pages.
            if (mItemCursor == null) {
                return 0;
            }
            return mItemCursor.getCount();
        }
    }
}
