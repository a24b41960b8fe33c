/*
 * Hosts a ViewPager of three ItemListFragment pages (episodes, favorites, downloads) under a
 * SlidingTabLayout tab strip. The adapter builds each page on demand. The page whose index matches
 * the restore descriptor from the fragment arguments gets its saved sort order, search, scope and
 * selected item, and every new page receives the current Show. The selected page index is saved to
 * the "libsynLastItem" preference in onPause and read back only on a fresh view. onResume may then
 * move the pager to the descriptor's last selected list type. Show updates, hidden-state changes,
 * screenshot requests and page turns are passed on to whatever page fragments the adapter has
 * registered.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ListPagerDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.SlidingTab.SlidingTabLayout;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemListFragment;
import tv.wizzard.podcastapp.Widgets.SmartFragmentStatePagerAdapter;

/**
 * Combined fragments
 */
public class ListMainPagerFragment extends MainFragment implements CatalogMainActivity.showUpdatedCallback, CatalogMainActivity.screenShot {
	private static final String TAG = "ListMainPagerFragment";
	/**
	 * Stays null until SampleListAdapter is constructed in onCreateView; the null checks in
	 * onHiddenChanged and onShowUpdated depend on this. Its size (three) is the page count.
	 */
	private ArrayList<String> mListTitles = null;
    private SampleListAdapter mAdapter = null;
	private ViewPager mPager;
    /**
     * Latest show, kept so that pages built later by getItem also receive it.
     */
    private Show mShow = null;
    /**
     * Read from the arguments, or a default descriptor if reading them throws. It is set to null
     * once the matching page is notified of a page turn, after which new pages get default
     * descriptors and onResume no longer moves the pager.
     */
    private ListPagerDescriptor mRestoreListPagerDescriptor;

    /**
     * Every registered page implementing this is notified on each selection change, not only the
     * selected page.
     */
    public interface pageTurned {
        void onPagerPageChanged();
    }

    @Override
    public void doScreenshot() {
        // Pages not yet built come back null from getRegisteredFragment and fail the instanceof
        // test. Only the first visible page that supports screenshots is asked.
        for (int i=0; i<mListTitles.size(); i++) {
            Fragment frag = mAdapter.getRegisteredFragment(i);
            if (frag instanceof CatalogMainActivity.screenShot && frag.isVisible()) {
                ((CatalogMainActivity.screenShot)frag).doScreenshot();
                break;
            }
        }
    }

	@Override
	protected void setSecondaryViews() {
		// Item details open in ItemDetailFragment, and there is no secondary activity.
		secondaryFragmentClass = ItemDetailFragment.class;
		secondaryActivityClass = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // If there are no arguments, the exception path gives a default ListPagerDescriptor. If
        // there are arguments but no entry under the key, getParcelable returns null and the field
        // stays null.
        try {
            Bundle args = getArguments();
            mRestoreListPagerDescriptor = (ListPagerDescriptor)args.getParcelable(
                    "tv.wizzard.podcastapp.fragment_user_object");
        } catch (Exception ex) {
            mRestoreListPagerDescriptor = new ListPagerDescriptor();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Find the ViewPager view
		mPager = (ViewPager) v.findViewById(R.id.pager);

		// The adapter constructor also fills mListTitles, so it must run before anything reads the
		// titles.
		mAdapter = new SampleListAdapter(getChildFragmentManager());

		// Set the PagerAdapter onto the view pager
		mPager.setAdapter(mAdapter);

        // Only a fresh creation jumps to the saved page; on recreation the pager's own saved state
        // is used.
        if (savedInstanceState == null) {
            int savedLastList = Utils.readIntPreference("libsynLastItem");
            mPager.setCurrentItem(savedLastList);
        }

		SlidingTabLayout tabs = (SlidingTabLayout)v.findViewById(R.id.sliding_tabs);
		tabs.setViewPager(mPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                for (int j = 0; j < mListTitles.size(); j++) {
                    Fragment frag = mAdapter.getRegisteredFragment(j);
                    if (frag != null) {
                        if (frag instanceof pageTurned) {
                            // Both branches notify the page. The matching branch also drops the
                            // restore descriptor. Example: the descriptor's type is 1 and the user
                            // turns the pager; pages 0, 1 and 2 are notified, and at j = 1 the
                            // descriptor is cleared.
                            if (mRestoreListPagerDescriptor != null && mRestoreListPagerDescriptor.getLastSelectedListType() == j) {
                                ((pageTurned) frag).onPagerPageChanged();
                                mRestoreListPagerDescriptor = null;
                            } else {
                                ((pageTurned) frag).onPagerPageChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        extrasBundle = new Bundle();
        extrasBundle.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);
		return v;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Stores the current page so the next fresh onCreateView can return to it.
        Utils.saveIntPreference(mPager.getCurrentItem(), "libsynLastItem");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so a descriptor type other than -1 overrides the page
        // read from the preference. A value of -1 means no list was selected.
        if (mRestoreListPagerDescriptor != null) {
            int selectedListType = mRestoreListPagerDescriptor.getLastSelectedListType();
            if (selectedListType != -1) {
                mPager.setCurrentItem(selectedListType);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pager_list;
    }

    @Override
    public void onHiddenChanged(boolean hiding) {
        super.onHiddenChanged(hiding);
        // No adapter or pages exist before the view is created.
        if (mListTitles == null) return;
        for (int i=0; i<mListTitles.size(); i++) {
            Fragment frag = mAdapter.getRegisteredFragment(i);
            if (frag != null) frag.onHiddenChanged(hiding);
        }
    }

    @Override
    public void onShowUpdated(Show show) {
        mShow = show;
        if (mListTitles == null) return;
        for (int i=0; i<mListTitles.size(); i++) {
            Fragment frag = mAdapter.getRegisteredFragment(i);
            if (frag instanceof CatalogMainActivity.showUpdatedCallback) {
                ((CatalogMainActivity.showUpdatedCallback)frag).onShowUpdated(show);
            }
        }
    }

	/**
	 * Pager adapter for the episodes, favorites and downloads lists.
	 */
	public class SampleListAdapter extends SmartFragmentStatePagerAdapter {

		public SampleListAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
            // List order sets the position mapping (0 episodes, 1 favorites, 2 downloads), which
            // matches the list types that getItem passes.
            mListTitles = new ArrayList<String>();
            mListTitles.add(getResources().getString(R.string.title_episodes_view));
            mListTitles.add(getResources().getString(R.string.title_favorites_view));
            mListTitles.add(getResources().getString(R.string.title_downloads_view));
		}

		@Override
		public int getCount() {
            return mListTitles.size();
		}

        /**
         * Always sets the list type, but copies ascending, search text, scope text and last
         * selected id only for the restored list. Example: with last selected type 2, getItem(2)
         * gets the saved search, while pages 0 and 1 get defaults.
         */
        private ListDescriptor createRestoreListDescriptor(int listType) {
            ListDescriptor retDescriptor = new ListDescriptor(listType);
            if (mRestoreListPagerDescriptor != null) {
                if (listType == mRestoreListPagerDescriptor.getLastSelectedListType()) {
                    ListDescriptor restoreListDescriptor = mRestoreListPagerDescriptor.getListDescriptor();
                    retDescriptor.setAscending(restoreListDescriptor.isAscending());
                    retDescriptor.setSearchText(restoreListDescriptor.getSearchText());
                    retDescriptor.setScopeText(restoreListDescriptor.getScopeText());
                    retDescriptor.setLastSelectedLibsynId(restoreListDescriptor.getLastSelectedLibsynId());
                }
            }
            return retDescriptor;
        }

		@Override
		public Fragment getItem(int position) {
            ItemListFragment listFragment;
            // Each position builds its page from its own restore descriptor and then pushes mShow
            // into it if one is known.
            switch(position) {
                case 0:
                    listFragment = ItemListFragment.newInstance(createRestoreListDescriptor(0), false);
                    if (mShow != null) {
                        listFragment.onShowUpdated(mShow);
                    }
                    return listFragment;
                case 1:
                    listFragment = ItemListFragment.newInstance(createRestoreListDescriptor(1), true);
                    if (mShow != null) {
                        listFragment.onShowUpdated(mShow);
                    }
                    return listFragment;
                case 2:
                    listFragment= ItemListFragment.newInstance(createRestoreListDescriptor(2), true);
                    if (mShow != null) {
                        listFragment.onShowUpdated(mShow);
                    }
                    return listFragment;
            }
            // Only positions 0 to 2 exist, because getCount returns the title count of three.
            return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mListTitles.get(position);
		}
	};
}
