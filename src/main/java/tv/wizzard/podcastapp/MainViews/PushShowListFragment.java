/*
 * Lists the shows returned by ShowManager.queryMyPushShows, showing each show's title, and opens
 * AlertActivity with a show's destination id when its row is tapped. onCreateView starts loader 0.
 * onLoadFinished creates the adapter on the first result and refills it afterwards, and
 * onLoaderReset detaches it from the list. The adapter keeps a typed copy of its cursor so rows
 * can read Show objects.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.AlertActivity;

public class PushShowListFragment extends MainFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mShowListView;
    private ShowCursorAdapter mAdapter;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Requires a view with this id in the inflated layout, the listview_main layout given by
        // getLayoutResId.
        mShowListView = (ListView) view.findViewById(R.id.mainListView);
        // initLoader reuses an existing loader with id 0 after recreation and delivers its last
        // cursor again, instead of querying anew.
        getLoaderManager().initLoader(0, null, this);

        // Set up row click handling
        mShowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped position and returns it, so
                // getShow reads that row.
                ShowDatabase.ShowCursor showCursor = (ShowDatabase.ShowCursor) mAdapter.getItem(position);
                Show show = showCursor.getShow();
                // Launch the show alert activity
                Intent i = new Intent(getActivity(), AlertActivity.class);
                i.putExtra("tv.wizzard.android.alert_dest_id", show.getDestId());
                getActivity().startActivity(i);
            }
        });

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ShowListCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is built on the first load; later loads swap in their cursor. A list view
        // that is new or was detached on reset gets the adapter again.
        if (mAdapter == null)
        {
            mAdapter = new ShowCursorAdapter((ShowDatabase.ShowCursor)cursor);
        }
        else
        {
            mAdapter.refill(cursor);
        }
        if (mShowListView.getAdapter() != mAdapter)
            mShowListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the list so it stops reading the cursor the loader is releasing; mAdapter is
        // kept and refilled by the next load.
        mShowListView.setAdapter(null);
    }


    @Override
    protected int getLayoutResId()  {
        return R.layout.listview_main;
    }

    /**
     * Static, so a running load holds no reference to the fragment.
     */
    private static class ShowListCursorLoader extends SQLiteCursorLoader {

        public ShowListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            return ShowManager.get().queryMyPushShows();
        }

    }

    private class ShowCursorAdapter extends CursorAdapter {

        private ShowDatabase.ShowCursor mShowCursor;

        public ShowCursorAdapter(ShowDatabase.ShowCursor cursor) {
            super(getActivity(), cursor);
            mShowCursor = cursor;
        }

        public void refill(Cursor cursor) {
            // changeCursor closes the old cursor; the typed field is reassigned right after so
            // bindView never reads a closed one.
            super.changeCursor(cursor);
            mShowCursor = (ShowDatabase.ShowCursor)cursor;
        }

        // Inflates a row
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.simple_row_layout, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads the typed field, which is the same cursor CursorAdapter has already moved to
            // this row before calling bindView.
            Show show = mShowCursor.getShow();

            TextView nameTextView = (TextView)view.findViewById(R.id.rowTitle);
            nameTextView.setText(show.getTitle());

        }
    }


}
