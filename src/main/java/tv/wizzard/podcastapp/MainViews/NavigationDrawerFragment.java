package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The navigation drawer: a list of MainMenuManager's menus. Selecting a row tells the host
 * activity, which shows the page for that position. The selected position is kept in the saved
 * state and in the "selected_navigation_drawer_position" preference, so a new start reopens the
 * same page.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Key of the selected position, both in the saved instance state and in the preferences.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private DrawerAdapter mAdapter;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    public interface NavigationDrawerCallbacks {
        /**
         * Called when a drawer row is selected. Returns the position the drawer should show as
         * selected instead, or -1 to keep itemPosition.
         */
        int onNavigationDrawerItemSelected(int itemPosition, int lastSelectedPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer handles the action bar's home button.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            mCurrentSelectedPosition = Utils.readIntPreference(STATE_SELECTED_POSITION);
            // A stored -1 means no page was recorded, so the first page is shown.
            if (mCurrentSelectedPosition < 0) {
                mCurrentSelectedPosition = 0;
            }
            // The restored fragments already show their page after a recreation, so only a fresh
            // start selects one here.
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new DrawerAdapter();
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Hooks the drawer up to its DrawerLayout and the action bar, and refreshes the rows from
     * MainMenuManager. Called again whenever the menus change. A page descriptor, when given and
     * claimed by one of the menus, selects that menu's page.
     *
     * @param fragmentId   id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding this fragment
     * @param descriptor   descriptor of the page to show, or null
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Parcelable descriptor) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if (mDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Sync the indicator once the layout has restored its open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (descriptor != null) {
            int position = MainMenuManager.get().getPageForDescriptor(descriptor);
            if (position != -1) {
                selectItem(position);
            }
        }
    }

    /**
     * Marks the row as selected, closes the drawer and lets the host show the page. When the host
     * answers with another position (a share row leaves the previous page showing), that position
     * stays selected.
     */
    private void selectItem(int position) {
        int lastSelectedPosition = mCurrentSelectedPosition;
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            int selected = mCallbacks.onNavigationDrawerItemSelected(position, lastSelectedPosition);
            if (selected != -1) {
                mCurrentSelectedPosition = selected;
            }
        }
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
        Utils.saveIntPreference(mCurrentSelectedPosition, STATE_SELECTED_POSITION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * One row per menu: its icon and its name, with the superscript raised at half size.
     */
    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MainMenuManager.get().getNumberMenus();
        }

        @Override
        public Object getItem(int position) {
            return MainMenuManager.get().getMenuTitleForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
            }
            MainMenuManager menuManager = MainMenuManager.get();

            ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_row_icon);
            icon.setImageResource(menuManager.getImageResourceForPosition(position));

            TextView title = (TextView) convertView.findViewById(R.id.drawer_row_title);
            CharSequence menuTitle = menuManager.getMenuTitleForPosition(position);
            CharSequence superscript = menuManager.getSuperscriptForPosition(position);
            if (superscript.length() > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(menuTitle.toString() + superscript.toString());
                ssb.setSpan(new SuperscriptSpan(), menuTitle.length(), menuTitle.length() + superscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new RelativeSizeSpan(0.5f), menuTitle.length(), menuTitle.length() + superscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(ssb);
            } else {
                title.setText(menuTitle);
            }
            return convertView;
        }
    }
}
