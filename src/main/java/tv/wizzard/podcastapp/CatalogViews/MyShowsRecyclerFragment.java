/*
 * Lists the user's own shows in the shared recycler layout. Each request builds a fresh "My Shows"
 * CatalogCategory with id 0 and asks it for shows matching mSearchTerm. categoriesUpdated then
 * refreshes the whole adapter and clears the loading flag. A DB_SHOW_UPDATED broadcast, registered
 * in onCreate and unregistered in onDestroy, reruns the request so the list follows database
 * changes.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.LibsynApp;

public class MyShowsRecyclerFragment extends ShowsRecyclerFragment {

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestShowsForCategory();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast is only accepted from senders holding the given permission string.
        final IntentFilter filter = new IntentFilter(
                "tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter,
                "example.showcatalog.PRIVATE", null);

    }

    @Override
    protected void requestShowsForCategory() {
            mCatalogCategory = new CatalogCategory(0, "My Shows", MyShowsRecyclerFragment.this);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;
        mCatalogCategory.getMyShows(mSearchTerm);
    }

    @Override
    public void categoriesUpdated() {
        determineDisplayColumns();
        mRecyclerView.getAdapter().notifyDataSetChanged();

        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(
                mOnDbShowUpdatedNotification);
    }
}
