/*
 * Base for catalog screens that show shows in a RecyclerView as a grid or a list, with a search
 * bar and an optional add-RSS button. Subclasses supply requestShowsForCategory, which runs when
 * the view is created, when a search is submitted or cancelled, and when a reload broadcast
 * arrives. The adapter reads shows straight from mCatalogCategory. determineDisplayColumns picks
 * one to three columns from the show count and the grid/list mode. Two broadcast receivers are
 * registered in onCreate and removed in onDestroy; a reload that arrives while the fragment is
 * hidden is deferred until onHiddenChanged shows it again.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

public abstract class ShowsRecyclerFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback,SearchView.OnQueryTextListener {
	
	private static final String TAG = "CatalogShowRecycler";
	private static final int ADDITIONAL_LOAD_ITEMS = 60;
    
	protected RecyclerView mRecyclerView;
	protected GridLayoutManager mLayoutManager;
	protected CatalogCategory mCatalogCategory;
	protected String mSearchTerm;
	protected LinearLayout mLoadingView;
	private Button mCancelButton;
	private ImageButton mAddRssButton;
	
	private SearchView mCategoriesSearchView;
	private TextView mCategoriesSearchText;
	/**
	 * Set when a reload arrives while the fragment is not visible; onHiddenChanged runs the
	 * deferred refresh and clears the flag.
	 */
	private boolean mShowRefreshNeeded;
	private ItemOffsetDecoration mItemDecoration;
	
	/**
	 * True for grid and false for list; the toolbar toggle's checked state is the inverse of this.
	 */
	private boolean mIsGrid = true;
	protected boolean mLoading = false;
	
	/**
	 * Refreshes at once only when mVisible is set; otherwise the refresh waits until the fragment
	 * is shown.
	 */
	private BroadcastReceiver mOnReloadCatalogShows = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mVisible) { checkRefreshShows(); }
			else { mShowRefreshNeeded = true; }
		}
	};
	
	private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is passed on when the broadcast carries no destId.
			long destId = intent.getLongExtra("destId", -1);
			ExternalShowManager.checkLaunchCustomRssShow(ShowsRecyclerFragment.this, destId);
		}
	};
	
	
	
	/**
	 * Drops focus from the search field, then reloads shows for the current search term and syncs
	 * the cancel button.
	 */
	private void checkRefreshShows() {
		mCategoriesSearchView.clearFocus();
		requestShowsForCategory();
		updateSearchCancelVisibility();
	}
	
	protected abstract void requestShowsForCategory();

	@Override
	protected int getLayoutResId() {
		return R.layout.catalog_show_recycler_fragment;
	}

	@Override
	protected void setSecondaryViews() {
		// This screen opens no secondary fragment or activity.
		secondaryFragmentClass = null;
        secondaryActivityClass = null;
	}

	/**
	 * Typing does not search; shows reload only when a query is submitted.
	 */
	@Override
	public boolean onQueryTextChange(String newText) { return true; }
	
	private boolean mLastIsGrid = true;
	/**
	 * A computed column count is never 0, so the first call always installs a layout manager.
	 */
	private int mLastNumColumns = 0;
	
	public void determineDisplayColumns() {
		// Worked cases: in grid mode, 2 shows give 1 column, 5 give 2 and 10 give 3; list mode
		// always gives 1.
		int numCols = 1;
		int count = mCatalogCategory.getShowCount();
		
		if (count >= 3 && mIsGrid) {
			numCols = count < 7 ? 2 : 3;
		}
		
		// The layout manager is replaced only when the mode or the column count changes, so
		// repeated calls with the same result keep the current one.
		if (mIsGrid != mLastIsGrid || numCols != mLastNumColumns) {
			mLastIsGrid = mIsGrid;
			mLastNumColumns = numCols;
			
			mLayoutManager = new GridLayoutManager(getActivity(), numCols);
			mRecyclerView.setLayoutManager(mLayoutManager);
			
			// Removing before re-adding keeps at most one copy of the spacing decoration, and list
			// mode ends with none.
			mRecyclerView.removeItemDecoration(mItemDecoration);
			if (mIsGrid) { mRecyclerView.addItemDecoration(mItemDecoration); }
		}
	}
	
	/**
	 * Holds no data of its own; the count and the shows are read from mCatalogCategory on each
	 * call, so category changes appear only once the adapter is notified.
	 */
	private class CatalogShowsAdapter extends RecyclerView.Adapter<CatalogShowsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
        	public CatalogShowWidget mItemLayoutView;
        	
            public ViewHolder(CatalogShowWidget v){
                super(v);
                mItemLayoutView = v;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	// Each cell is a CatalogShowWidget built in code and inflated with doInflate before it
        	// is used.
        	CatalogShowWidget catalogShowWidget = new CatalogShowWidget(parent.getContext());
            catalogShowWidget.doInflate();
        	
            return new ViewHolder(catalogShowWidget);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
        	Show s = mCatalogCategory.getShowAtPosition(position);
        	
            holder.mItemLayoutView.setShow(s);
            // Grid cells use the compact form of the widget, and list rows use the verbose form.
            if (mIsGrid) { holder.mItemLayoutView.setVerbose(false); }
            else { holder.mItemLayoutView.setVerbose(true); }
        }

        @Override
        public int getItemCount() {
        	return mCatalogCategory.getShowCount();
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, parent, savedInstanceState);
		mRecyclerView = (RecyclerView)v.findViewById(R.id.shows_recycler);
		mLoadingView = (LinearLayout)v.findViewById(R.id.loadingView);
		
		mCategoriesSearchView = (SearchView)v.findViewById(R.id.categories_search_bar);
		mCategoriesSearchView.setOnQueryTextListener(this);
		
		mCategoriesSearchText = (TextView)v.findViewById(R.id.categories_search_text);
		mCancelButton = (Button)v.findViewById(R.id.categories_search_cancel);
		mAddRssButton = (ImageButton)v.findViewById(R.id.rss_add);
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only while a search is active: it empties the field without submitting,
				// then submits an empty query directly to reset the results.
				if (mSearchTerm != null && mSearchTerm.length() > 0) {
					mCategoriesSearchView.setQuery("", false);
					onQueryTextSubmit("");
				}
			}
		});
		
		// The add-RSS button works only when the app_catalog_id resource is "1"; otherwise it is
		// hidden.
		if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
			mAddRssButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ExternalShowManager.promptAddCustomRssShow(ShowsRecyclerFragment.this);
				}
			});
		}
		else {
			mAddRssButton.setVisibility(View.GONE);
		}
		
		// Added once here; determineDisplayColumns later removes it and re-adds it according to
		// the mode.
		mItemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(mItemDecoration);
		mRecyclerView.setAdapter(new CatalogShowsAdapter());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // First load for the subclass's category, using whatever mSearchTerm holds at this point.
        requestShowsForCategory();
        
        // Needed so that onCreateOptionsMenu is called to add the grid/list toggle.
        this.setHasOptionsMenu(true);
        updateSearchCancelVisibility();
		return v;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			if (mShowRefreshNeeded) {
				checkRefreshShows();
				// Cleared after the refresh so that later showings do not reload again.
				mShowRefreshNeeded = false;
			}
		}
	}
	
	private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

	    private int mItemOffset;

	    public ItemOffsetDecoration(int itemOffset) {
	        mItemOffset = itemOffset;
	    }

	    public ItemOffsetDecoration(Context context, int itemOffsetId) {
	        // Converts the dimension resource to whole pixels.
	        this(context.getResources().getDimensionPixelSize(itemOffsetId));
	    }

	    @Override
	    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
	        super.getItemOffsets(outRect, view, parent, state);
	        // Applies the same offset on all four sides, so neighbouring items end up twice the
	        // offset apart.
	        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
	    }
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recycler_grid_list, menu);
		
	    MenuItem gridListMenuItem = menu.findItem(R.id.recycler_grid_list);
		View actionView = gridListMenuItem.getActionView();
		ToggleButton gridList = (ToggleButton)actionView.findViewById(R.id.recycler_toggle_grid);
		
		// Checked means list mode, so the toggle starts unchecked while in grid mode.
		gridList.setChecked(!mIsGrid);
		gridList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches to the new mode and rebuilds the layout if the column count or mode
				// changed.
				mIsGrid = !isChecked;
				determineDisplayColumns();
			}
		});
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mCategoriesSearchView.clearFocus();
		
		// A non-empty query becomes mSearchTerm and shows a "Results for ...:" heading; an empty
		// one resets mSearchTerm to "" and hides the heading.
		if (query.length() > 0) {
			mCategoriesSearchText.setText("Results for " + query + ":");
			mCategoriesSearchText.setVisibility(View.VISIBLE);
			mSearchTerm = query;
		}
		else {
			mCategoriesSearchText.setText("");
			mCategoriesSearchText.setVisibility(View.GONE);
			mSearchTerm = "";
		}
		
		requestShowsForCategory();
		updateSearchCancelVisibility();
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter onReloadCatalogShows = new IntentFilter("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
        // Registered on the application context and restricted to senders holding the named
        // permission; the receiver outlives the view and stays registered until onDestroy.
        LibsynApp.getContext().registerReceiver(mOnReloadCatalogShows, onReloadCatalogShows, "com.workforce180.android.talentmagnet.PRIVATE", null);
        
        IntentFilter onDbUpdateComplete = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, onDbUpdateComplete, "com.workforce180.android.talentmagnet.PRIVATE", null);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Must pair with the registrations in onCreate, since unregistering a receiver that is not
		// registered throws.
		LibsynApp.getContext().unregisterReceiver(mOnReloadCatalogShows);
		LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
	}
	
	private void updateSearchCancelVisibility() {
		// The button exists only after onCreateView, so calls made before then do nothing.
		if (mCancelButton == null) { return; }
		
		// A null or empty search term hides the cancel button, and any other term shows it.
		if (mSearchTerm == null || mSearchTerm.length() <= 0) {
			mCancelButton.setVisibility(View.GONE);
		}
		else {
			mCancelButton.setVisibility(View.VISIBLE);
		}
	}
}
