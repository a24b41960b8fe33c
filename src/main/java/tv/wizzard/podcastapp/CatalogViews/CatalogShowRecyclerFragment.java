/*
 * Lists the shows of one catalog category in a RecyclerView, loading them in pages of 60 as the
 * user scrolls. requestShowsForCategory resets paging, titles the action bar and creates the
 * CatalogCategory that fetches the first page. A scroll listener asks for the next page once the
 * last item comes into view. categoriesUpdated, called back when a page arrives, tells the adapter
 * about the new items and clears the loading flag. mLoading, inherited from ShowsRecyclerFragment,
 * keeps a second page request from starting while one is pending.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogShowRecyclerFragment extends ShowsRecyclerFragment implements CatalogMainActivity.screenShot {

    /**
     * Argument key under which newInstance stores the category id.
     */
    public static final String CATEGORY_ID = "tv.wizzard.podcastapp.category_id";

    /**
     * Page size for every fetch, the first page included.
     */
    private static final int ADDITIONAL_LOAD_ITEMS = 60;

    private LinearLayout mOfflineView;
    private int mTotalItemCount;
    private int mPastVisibleItems;
    /**
     * Offset of the next page; it grows by 60 after each request, so requests start at 0, 60, 120.
     */
    private int mItemsRequested;
    private int mVisibleItemCount;
    /**
     * Show count the adapter has already been told about, which is the start position of the next
     * range insert.
     */
    private int mItemsDisplayed;

    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
            // Clearing mLoading here lets scrolling request a page again.
            mLoading = false;
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOfflineView.setVisibility(View.GONE);
            requestShowsForCategory();
        }
    };

    /**
     * Stores the category id in the fragment's arguments, where requestShowsForCategory reads it;
     * an id of 0 or less selects the generic "Shows" listing.
     */
    public static CatalogShowRecyclerFragment newInstance(long categoryId) {

        Bundle bundle = new Bundle();
        bundle.putLong(CATEGORY_ID, categoryId);

        CatalogShowRecyclerFragment catalogShowRecyclerFragment =
                new CatalogShowRecyclerFragment();
        catalogShowRecyclerFragment.setArguments(bundle);

        return catalogShowRecyclerFragment;
    }

    @Override
    public void doScreenshot() {
        // Opens the first show in the list, then logs the two SCREENSHOT markers after 4000 ms.
        View view = mRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        view.performClick();
        
        Handler textTimer = new Handler();
        Runnable textTimerMethod = new Runnable() {
            @Override
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        };
        textTimer.postDelayed(textTimerMethod, 4000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter offlineFilter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext().registerReceiver(
                mOnActionOfflineNotification, offlineFilter,
                "example.showcatalog.PRIVATE", null);

        final IntentFilter onlineFilter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(
                mOnActionOnlineNotification, onlineFilter,
                "example.showcatalog.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(
                mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(
                mOnActionOnlineNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        mOfflineView = (LinearLayout) view.findViewById(R.id.offlineView);

        // Starts in the offline state when there is no network; the online broadcast later hides
        // it and requests the shows again.
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                mVisibleItemCount = mLayoutManager.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mPastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                if (!mLoading) {
                    // The end counts as reached when the first visible position plus the number of
                    // visible children covers the item count, e.g. position 55 plus 5 visible
                    // against 60 items fetches items 60 to 119.
                    if ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount) {
                        //End has been reached
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoading = true;
                        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
                        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
                    }
                }
            }
        });

        return view;
    }

    @Override
    protected void requestShowsForCategory() {
        // Resetting both counters first means a repeat request, such as the one made when the
        // device comes back online, restarts from offset 0.
        mItemsDisplayed = 0;
        mItemsRequested = 0;
        long categoryId = getArguments().getLong(CATEGORY_ID);
        if (categoryId > 0) {
            Category category = CategoryManager.get().getCategory(categoryId);
            // A custom action bar view gets the category name in its actionbar_title; otherwise
            // the standard title is set.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            View customView = actionBar.getCustomView();
            if (customView != null) {
                TextView titleText = (TextView) customView.findViewById(R.id.actionbar_title);
                titleText.setText(category.getName());
            } else {
                actionBar.setTitle(category.getName());
            }
            mCatalogCategory = new CatalogCategory(category.getCatId(),
                    category.getName(), CatalogShowRecyclerFragment.this);
        } else {
            mCatalogCategory = new CatalogCategory(0, "Shows", CatalogShowRecyclerFragment.this);
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;
        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
    }

    @Override
    public void categoriesUpdated() {
        determineDisplayColumns();

        int showCount = mCatalogCategory.getShowCount();
        // When the number of child views differs from the count the adapter last reported, the
        // whole data set is refreshed; otherwise only the new tail is inserted, e.g. 60 displayed
        // and 120 fetched inserts 60 items at position 60.
        if (mRecyclerView.getChildCount() != mItemsDisplayed) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        } else {
            mRecyclerView.getAdapter().notifyItemRangeInserted(mItemsDisplayed, showCount - mItemsDisplayed);
        }
        mItemsDisplayed = showCount;

        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

}
