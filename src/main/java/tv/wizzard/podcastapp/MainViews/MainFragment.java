package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base for the pages of the main screen. Each page knows its menu position (section number), the
 * fragment and activity classes used for its secondary (detail) view, and the layout it inflates.
 * The hosting activity, when it implements Callbacks, is told when the section attaches, how to
 * lay out the secondary pane, and when a secondary view should be opened.
 */
public abstract class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";
    private static final String ARG_SECTION_NUMBER = "tv.wizzard.podcastapp.section_number";

    protected Class<?> secondaryFragmentClass;
    protected Class<?> secondaryActivityClass;
    /**
     * Arguments handed to the secondary view when it is opened.
     */
    protected Bundle extrasBundle;
    /**
     * True while the page is resumed and not hidden.
     */
    protected boolean mVisible;

    private Callbacks mCallbacks;

    public interface Callbacks {
        /**
         * Called when a page attaches, with its menu position.
         */
        void onSectionAttached(int number);

        /**
         * Called when a page is shown, so the host can size its secondary pane.
         */
        void onLayoutSecondaryView(Class<?> fragmentClass, Class<?> activityClass);

        /**
         * Called to open (or, with null classes, clear) the secondary view.
         */
        void onSecondaryView(Class<?> fragmentClass, Class<?> activityClass, Bundle args, boolean isActivity, View sharedView);
    }

    /**
     * Builds a page of the given class for the given menu position. Returns null if the class
     * cannot be instantiated.
     */
    public static MainFragment newInstance(Class<?> fragmentClass, int sectionNumber) {
        try {
            MainFragment fragment = (MainFragment) fragmentClass.newInstance();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

    protected abstract int getLayoutResId();

    /**
     * Sets secondaryFragmentClass and secondaryActivityClass for this page.
     */
    protected abstract void setSecondaryViews();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SECTION_NUMBER)) {
                mCallbacks.onSectionAttached(args.getInt(ARG_SECTION_NUMBER));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecondaryViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVisible = !isHidden();
        if (mVisible) {
            layoutSecondaryView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mVisible = !hidden && isResumed();
        if (!hidden) {
            layoutSecondaryView();
        }
    }

    private void layoutSecondaryView() {
        if (mCallbacks != null) {
            mCallbacks.onLayoutSecondaryView(secondaryFragmentClass, secondaryActivityClass);
        }
    }

    /**
     * Opens the secondary view for extrasBundle, as an activity when isActivity is set and the
     * host shows no secondary pane (a host without Callbacks has none). sharedView, if any, is
     * used for the transition.
     */
    protected void openSecondaryView(boolean isActivity, View sharedView) {
        if (mCallbacks != null) {
            mCallbacks.onSecondaryView(secondaryFragmentClass, secondaryActivityClass, extrasBundle, isActivity, sharedView);
        } else if (isActivity && secondaryActivityClass != null && extrasBundle != null) {
            startActivity(new Intent(getActivity(), secondaryActivityClass).putExtras(extrasBundle));
        }
    }

    /**
     * Clears the secondary pane.
     */
    protected void removeSecondaryView() {
        if (mCallbacks != null) {
            mCallbacks.onSecondaryView(null, null, null, false, null);
        }
    }
}
