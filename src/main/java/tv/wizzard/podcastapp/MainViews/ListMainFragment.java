/*
 * Shows a database-backed list in a fragment and keeps each list's scroll position, last selected
 * element and descriptor across recreation and restarts. The state is saved to a Bundle in
 * onSaveInstanceState and to preferences in onPause, and read back in onCreate. Subclasses supply
 * the cursor loader and adapter. The loader fills the adapter, and a database-update broadcast or
 * a menu action restarts loader 0. The selected element is reapplied after each load until
 * selectItemWithId succeeds, either by clicking its row (landscape tablet) or by storing it in the
 * descriptor for a later onResume.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynDragSortListView;

public abstract class ListMainFragment extends MainFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CatalogMainActivity.ShownCallback,
		CatalogMainActivity.showUpdatedCallback,
		ListMainPagerFragment.pageTurned {

	private static final String TAG = "ListMainFragment";
	/**
	 * Used as a Bundle key, and as a preference-key prefix to which the descriptor type and
	 * destination id are appended, so each list keeps separate state; e.g. type 4 with dest id 12
	 * gives "list_descriptor412".
	 */
	public static final String LIST_DESCRIPTOR = "list_descriptor";
	private static final String LIST_LAST_SELECTED = "list_last_selected";
	private static final String LIST_TOP_OFFSET = "top_item_offset";
	private static final String LIST_TOP_INDEX = "top_item_index";

	protected ListView mElemList;
	protected LibsynCursorAdapter mAdapter;
	protected LibsynListDescriptor mListDescriptor;

	/**
	 * True between touch down and touch up on a drag-sort list; reloadList refuses to restart the
	 * loader while it is set.
	 */
	protected boolean mReloadDisabled;

	protected Show mShow;
	/**
	 * -1 means no pending scroll restore; checkSetListAdapter applies these values once the
	 * adapter exists, then resets both to -1.
	 */
	private int mInitialTopOffset = -1;
	private int mInitialIndex = -1;
	/**
	 * Set only by the database-update broadcast; until then an empty, unfiltered list shows the
	 * loading view instead of the no-episodes text.
	 */
	private boolean initialLoadComplete = false;
	private SwipeRefreshLayout mRefreshControl;
	private FrameLayout mEmptyView;
	private TextView mNoEpisodes;
	private LinearLayout mLoadingView;
	/**
	 * Id of the last selected element, -1 for none; persisted in onPause and onSaveInstanceState.
	 */
	private long mLastElem = -1;
	/**
	 * A pending request to reselect mLastElem; cleared only when selectItemWithId succeeds, so
	 * each finished load retries it.
	 */
	private boolean mRestoreLastSelected = false;

	private Gson gson = new GsonBuilder().create();

	/**
	 * Toggles the adapter's edit mode; does nothing before the first load has created the adapter.
	 */
	protected void setEnabled(final boolean enabled) {
		if (mAdapter != null) {
			mAdapter.setEditMode(enabled);
		}
	}

	@Override
	public void onPagerPageChanged() {
		setEnabled(false);
		reloadList();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden && (mAdapter != null)) {
			setEnabled(false);
			reloadList();
		}
	}

	@Override
	protected int getLayoutResId() {
		// Refreshable lists use the layout with the swipe-refresh control; all others use the
		// reorder layout.
		if (mListDescriptor.isRefreshable()) {
			return R.layout.fragment_list;
		} else {
			return R.layout.fragment_list_reorder;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so updates are received even while the
		// view is destroyed; only senders holding the given permission are delivered.
		final IntentFilter filter = new IntentFilter(
				"tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
		LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification,
				filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

		// Fresh creation: the argument descriptor may be replaced by the JSON that onPause or
		// selectItemWithId saved for the same type and dest id.
		if (savedInstanceState == null) {
			mListDescriptor = getArguments().getParcelable(
					"tv.wizzard.podcastapp.fragment_user_object");
			String json = Utils.readStringPreference(ListMainFragment.LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
			// Skipped when the argument descriptor is restoring or nothing was saved yet.
			if (!mListDescriptor.isRestoring()
					&& !json.equals("")) {
				// Gson needs the concrete class, so it is picked by type; types 5 and 6 ignore the
				// saved JSON.
				if (mListDescriptor.getType() == 3) {
					mListDescriptor = gson.fromJson(json, AlertsDescriptor.class);
				} else if (mListDescriptor.getType() == 4) {
					mListDescriptor = gson.fromJson(json, PlaylistsDescriptor.class);
				} else if ((mListDescriptor.getType() == 5) ||
						(mListDescriptor.getType() == 6)) {
					// Keep the descriptor passed in the arguments
				} else {
					// The drawer index is taken from the argument descriptor before replacement,
					// so the saved JSON never overrides the current drawer selection.
					int index = ((ListDescriptor) mListDescriptor).getDrawerSelectedIdx();
					ListDescriptor des = gson.fromJson(json, ListDescriptor.class);
					des.setDrawerSelectedIdx(index);
					mListDescriptor = des;
				}
			}

      mLastElem = Utils.readLongPreference(ListMainFragment.LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());
			mInitialTopOffset = Utils.readIntPreference(ListMainFragment.LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
			mInitialIndex = Utils.readIntPreference(ListMainFragment.LIST_TOP_INDEX + mListDescriptor.getType() + mListDescriptor.getDestId());
		} else {
			// Recreation: values come from onSaveInstanceState, with 0 as the fallback.
			mListDescriptor = savedInstanceState.getParcelable(LIST_DESCRIPTOR);
			mLastElem = savedInstanceState.getLong(LIST_LAST_SELECTED, 0);
			mInitialTopOffset = savedInstanceState.getInt(LIST_TOP_OFFSET, 0);
			mInitialIndex = savedInstanceState.getInt(LIST_TOP_INDEX, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A restoring descriptor in the arguments takes over; its stored selection id moves into
		// mLastElem and is reset to -1 so a later resume does not reapply it.
		LibsynListDescriptor newDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
		if (newDescriptor.isRestoring()) {
			mListDescriptor = newDescriptor;
			newDescriptor.setRestoring(false);
			if (mListDescriptor.getLastSelectedLibsynId() == -1) {
				return;
			}
			mLastElem = mListDescriptor.getLastSelectedLibsynId();
			mListDescriptor.setLastSelectedLibsynId(-1);
			checkSetListAdapter();
			mRestoreLastSelected = true;
			checkSelectLastItem();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mElemList = (ListView) v.findViewById(R.id.listView1);
		mEmptyView = (FrameLayout) v.findViewById(R.id.emptyView);
		mNoEpisodes = (TextView) v.findViewById(R.id.noepisodes);
		mLoadingView = (LinearLayout) v.findViewById(R.id.loadingView);
		mNoEpisodes.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		// The ListView shows mEmptyView when the adapter is empty; onLoadFinished chooses whether
		// the loading view or the no-episodes text appears in it.
		mElemList.setEmptyView(mEmptyView);

		// Blocks reloadList from touch down to touch up, so the loader is not restarted while a
		// drag is in progress.
		if (mElemList instanceof LibsynDragSortListView) {
			((LibsynDragSortListView) mElemList)
					.setTouchListener(new LibsynDragSortListView.OnTouchListener() {

						@Override
						public void onTouchDown() {
							mReloadDisabled = true;
						}

						@Override
						public void onTouchUp() {
							mReloadDisabled = false;
						}
					});
		}

		mRefreshControl = (SwipeRefreshLayout) v.findViewById(R.id.refresh_control);
		if (mRefreshControl != null) {
			if (mListDescriptor.isRefreshable()) {
				mRefreshControl.setEnabled(true);
				mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The dest id is sent only when it is above 0 or below -1; 0 and -1 are
						// left out of the intent.
						Intent backendIntent = new Intent(getActivity(), BackendService.class);
						backendIntent.putExtra("tv.wizzard.podcastapp.refresh", true);
						if (mListDescriptor.getDestId() > 0 || mListDescriptor.getDestId() < -1) {
							backendIntent.putExtra("tv.wizzard.podcastapp.destId", mListDescriptor.getDestId());
						}
						backendIntent.putExtra("tv.wizzard.podcastapp.refresh_type", mListDescriptor.getType());
						getActivity().startService(backendIntent);
						// The database-update broadcast normally stops the spinner; this 60-second
						// post stops it if no broadcast comes.
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mListDescriptor.isRefreshable()) {
									mRefreshControl.setRefreshing(false);
								}
							}
						}, 60000);
					}
				});
			} else {
				mRefreshControl.setEnabled(false);
			}
		}

		checkSetListAdapter();

		// On tablets single-choice mode lets setItemChecked mark the selected row.
		boolean tablet = getResources().getBoolean(R.bool.isTablet);

		if (tablet) {
			mElemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// Default extras with element id 0 until a row is clicked.
		extrasBundle = new Bundle();
		extrasBundle.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);
		mElemList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// Adapter positions exclude header views; with one header, clicked position 3 is
				// adapter row 2.
				position = position - mElemList.getHeaderViewsCount();
				extrasBundle = new Bundle();

				// A null element (e.g. a non-data row) is ignored and mLastElem is left unchanged.
				BaseDBElem item = (BaseDBElem) mAdapter.getObjectAtPosition(position);

				if (item == null) {
					return;
				}

				extrasBundle.putSerializable("tv.wizzard.podcastapp.list_element_id", item.getLibsynId());
				extrasBundle.putSerializable("tv.wizzard.podcastapp.list_position", position);
				extrasBundle.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
				View transitionView = mAdapter.extractTransitionViewFromView(view);
				openSecondaryView(true, transitionView);

				// Remembered so onPause and onSaveInstanceState can persist the selection.
				mLastElem  = item.getLibsynId();
			}
		});

		if (mListDescriptor.hasOptionsMenu()) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}

		// Loader id 0 is the same id reloadList restarts.
		getLoaderManager().initLoader(0, null, this);

		return v;

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The descriptor builds the menu; the listener lets its actions reload the list or toggle
		// edit mode.
		mListDescriptor.defineMenu(getActivity(), menu, inflater, new OnActionToggledListener() {
			@Override
			public void onActionRefresh() {
				reloadList();
			}

			public void onActionEditMode(final boolean mode) {
				setEnabled(mode);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Always reports the item as handled, whatever the descriptor did with it.
		mListDescriptor.onOptionsItemSelected(getActivity(), item);
		return true;
	}

	public interface OnActionToggledListener {
		public void onActionRefresh();
		public void onActionEditMode(final boolean mode);
	}

	@Override
	public void onFragmentShown() {
		// Each time the fragment is shown, the last selection is requested again.
		mRestoreLastSelected = true;
		checkSelectLastItem();
	}

	private void checkSelectLastItem() {
		if (mRestoreLastSelected) {
      if (selectItemWithId(mLastElem)) {
        mRestoreLastSelected = false;
      }
    }
	}

	/**
	 * Returns false when there is no activity or the list or adapter is not ready yet; otherwise
	 * returns true, even if the id is not in the list.
	 */
	protected boolean selectItemWithId(final long libsynId) {
		if (getActivity() == null) {
			return false;
		}

		boolean tablet = LibsynApp.getContext().getResources().getBoolean(R.bool.isTablet);
		int orientation = getResources().getConfiguration().orientation;

		if ((mElemList != null) && (mAdapter != null)) {
			int position = mAdapter.getPositionWithLibsynId(libsynId);

			// Only landscape tablets show the secondary view beside the list, so only there is the
			// row clicked directly.
			if (tablet && orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (position != -1) {
					position += mElemList.getHeaderViewsCount();
					// Child index relative to the first visible row; a row scrolled out above
					// gives a negative index and a null view.
					final int index = position - mElemList.getFirstVisiblePosition();
					View pos = null;
					if (index >= 0) {
						pos = mElemList.getChildAt(index);
					}
					// The click runs the item listener, which opens the secondary view and updates
					// mLastElem.
					mElemList.performItemClick(pos, position, mElemList.getAdapter()
							.getItemId(position));
				} else if (tablet) {
					removeSecondaryView();
				}
				LibsynApp.setNewBoot(false);
			} else {
				// Elsewhere the selection is stored in the persisted descriptor with the restoring
				// flag, to be picked up by onResume.
				mListDescriptor.setRestoring(true);
				mListDescriptor.setLastSelectedLibsynId(libsynId);
				Utils.saveStringPreference(
						gson.toJson(mListDescriptor),
								ListMainFragment.LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
			}
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Without an adapter, the values not yet applied are saved again, so a pending restore is
		// not lost.
		int topItemOffset = mInitialTopOffset;
		int topItemIndex = mInitialIndex;

		if (mAdapter != null) {
			topItemIndex = mElemList.getFirstVisiblePosition();
			View v = mElemList.getChildAt(0);
			// Offset of the top row from the padding edge; a row whose top is at -12 with 8 px
			// padding gives -20.
			topItemOffset = (v == null) ? 0 : v.getTop() - mElemList.getPaddingTop();
		}

		outState.putInt(LIST_TOP_OFFSET, topItemOffset);
		outState.putInt(LIST_TOP_INDEX, topItemIndex);
		outState.putLong(LIST_LAST_SELECTED, mLastElem);
		outState.putParcelable(LIST_DESCRIPTOR, mListDescriptor);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Same capture as onSaveInstanceState, but written to preferences, which onCreate reads
		// when there is no saved state.
		int topItemOffset = mInitialTopOffset;
		int topItemIndex = mInitialIndex;

		if (mAdapter != null) {
			topItemIndex = mElemList.getFirstVisiblePosition();
			View v = mElemList.getChildAt(0);
			topItemOffset = (v == null) ? 0 : v.getTop() - mElemList.getPaddingTop();
		}

		Utils.saveIntPreference(topItemOffset,
				ListMainFragment.LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
		Utils.saveIntPreference(topItemIndex,
				ListMainFragment.LIST_TOP_INDEX + mListDescriptor.getType() + mListDescriptor.getDestId());
		Utils.saveLongPreference(mLastElem,
				ListMainFragment.LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());
		Utils.saveStringPreference(
				gson.toJson(mListDescriptor),
				ListMainFragment.LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return getCursorLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first load creates the adapter and attaches it; later loads refill the same adapter.
		if (mAdapter == null) {
			mAdapter = getCursorAdapter(cursor);
			checkSetListAdapter();
		} else {
			mAdapter.refill(cursor);
		}

		// These views appear only inside the empty view; an unfiltered list shows loading until
		// the first update broadcast.
		if (!mListDescriptor.isFiltered() && !initialLoadComplete) {
			mNoEpisodes.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mNoEpisodes.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}

		// Delay the selection until the next run through the message queue.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				if (inputMessage.what == 1) {
					checkSelectLastItem();
				}
			}
		};
		handler.sendEmptyMessage(1);

	}

	/**
	 * Called from onCreateView, onLoadFinished and onResume; whichever call finds both the list
	 * and the adapter applies the pending scroll and checked state.
	 */
	private void checkSetListAdapter() {
		if (mElemList == null) {
			return;
		}

		// A DragSortListView registers an observer on each setAdapter, so an adapter already set
		// (a restore in onResume) is not set again.
		if (mAdapter == null || mElemList.getAdapter() == null) {
			mElemList.setAdapter(mAdapter);
		}

		if (mAdapter != null) {
			// The stored position is applied once, then reset to -1 at the end of this block.
			if (mInitialIndex != -1) {
				mElemList.setSelectionFromTop(mInitialIndex,
						mInitialTopOffset);
			}

			final int position = mAdapter.getPositionWithLibsynId(mLastElem);
			if (position != -1) {
				// Show the checked state of the last selected item
				int viewIdx = position + mElemList.getHeaderViewsCount();
				mElemList.setItemChecked(viewIdx, true);
			}

			mInitialIndex = -1;
			mInitialTopOffset = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter when the loader's data is no longer available.
		mElemList.setAdapter(null);
	}

	/**
	 * Subclasses provide the loader for id 0 and the adapter built from its first cursor.
	 */
	abstract Loader<Cursor> getCursorLoader();

	abstract LibsynCursorAdapter getCursorAdapter(Cursor c);

	@Override
	public void onShowUpdated(final Show show) {
		// Kept for subclasses; only the title update below reads it here.
		mShow = show;

		if (mListDescriptor != null) {
			Log.i(TAG, "onShowUpdated for " + mListDescriptor.getType());
		} else {
			Log.i(TAG, "onShowUpdated for null");
		}

		// Without a configured destination id, set the title to the name of the show
		if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) && (mShow != null)) {
			getActivity().setTitle(mShow.getTitle());
		}
	}

	/**
	 * Perform a db reload of the elements in this list. Returns false while
	 * reloading is disabled.
	 */
	public boolean reloadList() {
		// Restarts loader 0, which delivers a fresh cursor to onLoadFinished.
		if (!mReloadDisabled) {
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}
		return false;
	}

	/**
	 * Runs when the database update finishes: it stops the spinner, marks the first load as
	 * complete so empty lists show the no-episodes text, and reloads the list.
	 */
	private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListDescriptor.isRefreshable()) {
				mRefreshControl.setRefreshing(false);
			}
			initialLoadComplete = true;
			reloadList();
		}
	};
}
