/*
 * Shows the podcast catalog as a vertical stack of category sections, each holding a row or grid
 * of show widgets. requestCategories opens a category cursor and starts a periodic handler. On
 * each tick the handler takes one category and creates a CatalogCategory, which fetches up to 50
 * matching shows and reports back through categoriesUpdated. categoriesUpdated then appends
 * sections for categories not yet on screen. Searching, the grid/list toggle and network or
 * database broadcasts all lead into one of these two methods, and the shared fields
 * mCategoryShows, mCategoryCursor, mVisibleShowCount and mReloadList decide whether a render
 * rebuilds the whole stack or only adds to it.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

public class CatalogShowFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback, SearchView.OnQueryTextListener,
        CatalogMainActivity.screenShot {

    private static final String TAG = "CatalogShowFragment";
    private LinearLayout mLinearLayout;
    private LinearLayout mLoadingView;
    private SearchView mCategoriesSearchView;
    private TextView mCategoriesSearchText;
    private Button mCancelButton;
    private ImageButton mAddRssButton;
    private String mSearchTerm;
    /**
     * Categories created so far for the current request, in cursor order; cleared whenever a new
     * request starts.
     */
    private ArrayList<CatalogCategory> mCategoryShows = new ArrayList<>();
    /**
     * Cursor over all categories, walked one row per periodic tick; null once it has been fully
     * read and closed.
     */
    private CategoryDatabase.CategoryCursor mCategoryCursor;
    private PeriodicHandler mPeriodicHandler;
    /**
     * When true, the next attached categoriesUpdated removes every rendered section before
     * drawing; set by each new request and by a grid/list switch.
     */
    private boolean mReloadList;
    /**
     * First show widget of the first rendered section, clicked by doScreenshot; stays null until a
     * section with shows has been rendered.
     */
    private CatalogShowWidget mFirstShow;
    /**
     * Number of show widgets made visible since the last rebuild, compared with the fetched total
     * to skip renders that would add nothing.
     */
    private int mVisibleShowCount;
    private LinearLayout mOfflineView;

    /**
     * Reloads the category list when the database signals that categories are ready.
     */
    private BroadcastReceiver mOnDbCategoriesCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestCategories();
        }
    };
    /**
     * mIsGrid is the mode currently drawn and mRequestIsGrid the mode asked for; because they
     * start different, the first render switches to grid and forces a full rebuild.
     */
    private boolean mIsGrid = false;
    private boolean mRequestIsGrid = true;

    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOfflineView.setVisibility(View.GONE);
            requestCategories();
        }
    };

    /**
     * Passes the "destId" extra, or -1 when it is absent, to ExternalShowManager, which decides
     * what to do with that show id.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long showId = intent.getLongExtra("destId", -1);
            ExternalShowManager.checkLaunchCustomRssShow(CatalogShowFragment.this, showId);
        }
    };

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void doScreenshot() {
        if (mFirstShow != null)
            mFirstShow.performClick();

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
        // Each broadcast is only accepted from senders holding the given permission string; all
        // four receivers are registered on the application context here, and onDestroy unregisters
        // the same four.
        final IntentFilter filter = new IntentFilter(
                "tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        LibsynApp.getContext().registerReceiver(
                mOnDbCategoriesCompleteNotification, filter,
                "example.showcatalog.PRIVATE", null);

        final IntentFilter offlineFilter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext().registerReceiver(
                mOnActionOfflineNotification, offlineFilter,
                "example.showcatalog.PRIVATE", null);

        final IntentFilter onlineFilter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(
                mOnActionOnlineNotification, onlineFilter,
                "example.showcatalog.PRIVATE", null);

        final IntentFilter dbUpdateFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(
                mOnDbUpdateCompleteNotification, dbUpdateFilter,
                "example.showcatalog.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(
                mOnDbCategoriesCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(
                mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(
                mOnActionOnlineNotification);
        LibsynApp.getContext().unregisterReceiver(
                mOnDbUpdateCompleteNotification);
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
        }
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
            mCategoryCursor = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.catalog_shows_layout);
        mLoadingView = (LinearLayout) view.findViewById(R.id.loadingView);
        mCategoriesSearchView = (SearchView) view.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);
        mCategoriesSearchText = (TextView) view.findViewById(R.id.categories_search_text);
        mCancelButton = (Button) view.findViewById(R.id.categories_search_cancel);
        mAddRssButton = (ImageButton) view.findViewById(R.id.rss_add);
        mOfflineView = (LinearLayout) view.findViewById(R.id.offlineView);

        // Starts in the offline state when there is no network; the online broadcast later hides
        // it and reloads.
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no search is active; otherwise clears the box and submits an
                // empty query, which hides the header and reloads every category.
                if (mSearchTerm != null && mSearchTerm.length() > 0) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }
        });
        // The add-RSS button is only wired up when the app_catalog_id resource is exactly "1"; any
        // other catalog hides it.
        if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
            mAddRssButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalShowManager.promptAddCustomRssShow(CatalogShowFragment.this);
                }
            });
        }
        else {
            mAddRssButton.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
        // Starts the category load before the first render and sets the cancel button to match the
        // current search term.
        requestCategories();
        updateSearchCancelVisibility();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.grid_list, menu);
        MenuItem gridListItem = menu.findItem(R.id.grid_list);
        View actionView = gridListItem.getActionView();
        ToggleButton toggleGridList = (ToggleButton) actionView.findViewById(R.id.toggle_grid);
        // A checked toggle means list mode, so the state is inverted both here and in the
        // listener; categoriesUpdated then sees the mismatch with mIsGrid and rebuilds.
        toggleGridList.setChecked(!mRequestIsGrid);
        toggleGridList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton layoutButton, boolean isChecked) {
                mRequestIsGrid = !isChecked;

                categoriesUpdated();
            }
        });
    }

    /**
     * Starts a fresh load: shows the spinner, marks the stack for rebuild, reopens the category
     * cursor before its first row and empties mCategoryShows. The periodic handler is created and
     * started only once, so later calls just swap the cursor it reads. Each tick that finds a
     * cursor row creates one CatalogCategory and asks for shows 0 to 50 matching mSearchTerm,
     * which is null until a search is submitted. When the cursor runs out it is closed and nulled
     * and the spinner is hidden, and from then on ticks return at once.
     */
    void requestCategories() {
        mLoadingView.setVisibility(View.VISIBLE);
        mReloadList = true;
        // Counted from zero again, so the early return in categoriesUpdated cannot skip the
        // rebuild.
        mVisibleShowCount = 0;
        if (mPeriodicHandler == null) {
            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    if (mCategoryCursor == null) {
                        return;
                    }
                    if (mCategoryCursor.moveToNext()) {
                        Category category = mCategoryCursor.getCategory();
                        CatalogCategory catalogCategory = new CatalogCategory(category.getCatId(),
                                category.getName(), CatalogShowFragment.this);
                        catalogCategory.fetchShows(mSearchTerm, 0, 50);
                        mCategoryShows.add(catalogCategory);
                    } else {
                        mCategoryCursor.close();
                        mCategoryCursor = null;
                        mLoadingView.setVisibility(View.GONE);
                    }
                }
            });
            mPeriodicHandler.startUpdates(1000);
        }

        // Closing any previous cursor before replacing it keeps a request started partway through
        // a walk from leaving the old cursor open.
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
        }
        mCategoryCursor = CategoryManager.get().queryCategories();
        mCategoryCursor.moveToPosition(-1);

        mCategoryShows.clear();
    }

    @Override
    public void categoriesUpdated() {
        int showCount = 0;
        for (CatalogCategory category : mCategoryShows) {
            if (category.getCategoryShows() != null)
                showCount += category.getCategoryShows().size();
        }
        // Nothing new to draw when the mode is unchanged and every fetched show is already
        // visible, e.g. 30 fetched and 30 visible returns here, while 45 fetched against 30
        // visible falls through.
        if (mRequestIsGrid == mIsGrid && showCount > 0 && showCount <= mVisibleShowCount) {
            return;
        }
        if (mIsGrid != mRequestIsGrid) {
            mReloadList = true;
        }
        mIsGrid = mRequestIsGrid;

        // Without an activity there is no inflater; returning here leaves mReloadList set, so the
        // rebuild still happens on a later attached call.
        if (getActivity() == null) {
            return;
        }
        if (mReloadList) {
            mLinearLayout.removeAllViews();
            mReloadList = false;
            mVisibleShowCount = 0;
        }

        // index counts categories that have shows, which is the position of the next section;
        // a category whose section is already present (tagged with it) only advances index, so a
        // category whose shows arrive late is inserted before the later ones.
        int index = 0;
        for (CatalogCategory category : mCategoryShows) {
            if (category.getShowCount() == 0) {
                continue;
            } else if (mLinearLayout.findViewWithTag(category) != null) {
                index++;
                continue;
            }
            int categoryLayout = R.layout.category_layout_list;
            if (mIsGrid) {
                categoryLayout = R.layout.category_layout_grid;
            }
            LinearLayout layoutView;
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching gives the section its layout params
            // while leaving the decision to add it until its shows are known.
            layoutView = (LinearLayout) inflater.inflate(categoryLayout, mLinearLayout, false);
            layoutView.setTag(category);

            TextView titleTextView = (TextView) layoutView.findViewById(R.id.choice_title);
            titleTextView.setText(category.getCategoryName());
            Button seeAll = (Button) layoutView.findViewById(R.id.see_all);
            if (seeAll != null) {
                // The category travels in the button tag, so the click handler opens the listing
                // for the section the button belongs to.
                seeAll.setTag(category);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent categoryIntent = new Intent(getActivity(), CatalogShowRecyclerFragmentActivity.class);
                        categoryIntent.putExtra("tv.wizzard.podcastapp.elem_id", ((CatalogCategory) v.getTag()).getCategoryId());
                        getActivity().startActivity(categoryIntent);
                    }
                });
            }

            GridLayout grid = (GridLayout) layoutView.findViewById(R.id.choice_grid);

            ArrayList<Show> shows = category.getCategoryShows();

            if (shows != null) {
                // The section layout holds a fixed number of show widget slots, filled in order
                // from the category's shows.
                for (int showIndex = 0; showIndex < grid.getChildCount(); showIndex++) {
                    CatalogShowWidget currentShow = (CatalogShowWidget) grid.getChildAt(showIndex);
                    // Only the first slot of the section at index 0 is kept for doScreenshot.
                    if (showIndex == 0 && index == 0) {
                        mFirstShow = currentShow;
                    }

                    // When the category has fewer shows than slots, the remaining slots are hidden
                    // and shrunk to a height of 1 so they take almost no room, e.g. 3 shows in 6
                    // slots hides slots 3 to 5; the inner loop runs showIndex to the end, so the
                    // break also ends the outer loop.
                    if (showIndex >= shows.size()) {
                        for (; showIndex < grid.getChildCount(); showIndex++) {
                            currentShow = (CatalogShowWidget) grid.getChildAt(showIndex);
                            currentShow.setVisibility(View.INVISIBLE);
                            ViewGroup.LayoutParams params = currentShow.getLayoutParams();
                            params.height = 1;
                            currentShow.setLayoutParams(params);
                        }
                        break;
                    }
                    // Grid mode uses the compact widget, list mode the verbose one.
                    if (mIsGrid) {
                        currentShow.setVerbose(false);
                    } else {
                        currentShow.setVerbose(true);
                    }

                    Show show = shows.get(showIndex);
                    currentShow.setVisibility(View.VISIBLE);
                    mVisibleShowCount++;

                    currentShow.setShow(show);
                }
            }

            // Only sections with at least one show are attached to the stack.
            if (shows != null && shows.size() > 0) {
                mLinearLayout.addView(layoutView, index);
            }
            Log.i(TAG, "Visible show count is " + mVisibleShowCount);
            index++;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String search) {
        Log.i(TAG, "Submit text is " + search);
        mCategoriesSearchView.clearFocus();
        // An empty submit stores "" rather than null, so fetches after a cleared search pass an
        // empty term.
        if (search.length() > 0) {
            mCategoriesSearchText.setText("Results for " + search + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = search;
        } else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }
        // Resetting the count stops the early return in categoriesUpdated from hiding new results
        // that total no more shows than were visible before.
        mVisibleShowCount = 0;
        requestCategories();
        updateSearchCancelVisibility();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Shows the cancel button only while a non-empty search is active; does nothing before
     * onCreateView has found the button.
     */
    private void updateSearchCancelVisibility() {
        if (mCancelButton == null) {
            return;
        }
        if (mSearchTerm != null && mSearchTerm.length() > 0) {
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.catalog_show_main;
    }

}
