package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;

/**
 * One page of the episodes/favorites/downloads pager: an item list for the given descriptor,
 * laid out as a reorderable list or as a refreshable one.
 */
public class ItemListFragment extends ItemListMainFragment {
    private static final String ARG_REORDER = "tv.wizzard.podcastapp.list_reorder";

    public static ItemListFragment newInstance(ListDescriptor descriptor, boolean reorder) {
        Bundle args = new Bundle();
        args.putParcelable(MainMenuManager.FRAGMENT_USER_OBJECT, descriptor);
        args.putBoolean(ARG_REORDER, reorder);

        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        if (getArguments().getBoolean(ARG_REORDER)) {
            return R.layout.fragment_list_reorder;
        }
        return R.layout.fragment_list;
    }
}
