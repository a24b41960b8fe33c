/*
 * Shows the user's shows that have audio in a dialog, one title per row, loaded through a cursor
 * loader. Tapping a row remembers that show in mSelectedShow and opens an EpisodeSelectorFragment
 * for its destId, with this fragment set as that dialog's listener. When an episode comes back,
 * the item id and the remembered show's destId are forwarded to selectorListener, and this dialog
 * closes. The caller must set selectorListener before an episode is picked. If it is null, the
 * pick is dropped and the dialog stays open.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class ShowEpisodeSelectorFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        EpisodeSelectorFragment.EpisodeSelectorListener {

    private ListView mShowListView;
    private ShowCursorAdapter mAdapter;

    /**
     * Receives the final episode choice. While null, onEpisodeSelected neither forwards nor
     * dismisses.
     */
    public EpisodeSelectorFragment.EpisodeSelectorListener selectorListener;

    /**
     * Set when a row is tapped and read back in onEpisodeSelected, so it ties the nested dialog's
     * answer to the show that opened it.
     */
    private Show mSelectedShow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the adapter and the selected show, across configuration
        // changes instead of building a new one.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Select Show");

        View view = inflater.inflate(R.layout.listview_main, container, false);
        mShowListView = (ListView) view.findViewById(R.id.mainListView);

        // Loader id 0 runs onCreateLoader, and its cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        mShowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem returns the cursor moved to that row. The cast holds
                // because the loader's query yields a ShowCursor.
                ShowDatabase.ShowCursor cursor = (ShowDatabase.ShowCursor) mAdapter.getItem(position);
                mSelectedShow = cursor.getShow();

                EpisodeSelectorFragment dialog = EpisodeSelectorFragment.newInstance(mSelectedShow.getDestId(), "Most Recent Episode");
                // Routes the nested dialog's selection back into onEpisodeSelected below.
                dialog.selectorListener = ShowEpisodeSelectorFragment.this;
                dialog.show(getActivity().getSupportFragmentManager(), "Dialog Fragment");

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
        // The first delivered cursor builds the adapter and later ones refill it. The list view
        // gets it each time, since a rotated retained dialog has a new one.
        if(mAdapter == null) {
            mAdapter = new ShowCursorAdapter((ShowDatabase.ShowCursor) cursor);
        } else {
            mAdapter.refill(cursor);
        }
        mShowListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mShowListView.setAdapter(null);
    }

    @Override
    public void onEpisodeSelected(long itemId, long destId) {
        if(selectorListener != null) {
            // The destId argument is ignored. The destId of the show tapped in this dialog is sent
            // instead.
            selectorListener.onEpisodeSelected(itemId, mSelectedShow.getDestId());
            mSelectedShow = null;
            dismiss();
        }
    }

    private class ShowCursorAdapter extends CursorAdapter {
        /**
         * Typed handle on the same cursor the base adapter walks. The base class moves that cursor
         * to the row before bindView, so getShow reads the current row.
         */
        private ShowDatabase.ShowCursor mShowCursor;

        public ShowCursorAdapter(ShowDatabase.ShowCursor cursor) {
            super(getActivity(), cursor);
            mShowCursor = cursor;
        }

        /**
         * Swaps the base cursor and the typed reference together, so bindView never reads a stale
         * cursor.
         */
        public void refill(Cursor cursor) {
            super.changeCursor(cursor);
            mShowCursor = (ShowDatabase.ShowCursor)cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_select_row_layout, parent, false);

            CheckBox itemCheckbox = (CheckBox)view.findViewById(R.id.selectItem);
            // The shared row layout also serves multi-select lists. Here the checkbox and the date
            // are hidden, leaving only the title.
            itemCheckbox.setVisibility(View.GONE);

            TextView selectDate = (TextView)view.findViewById(R.id.selectDate);
            selectDate.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Show show = mShowCursor.getShow();

            TextView selectTitle = (TextView)view.findViewById(R.id.selectTitle);
            selectTitle.setText(show.getTitle());

        }

    }

    private static class ShowListCursorLoader extends SQLiteCursorLoader {
        public ShowListCursorLoader(Context context) { super(context); }

        @Override
        protected Cursor loadCursor() {
            // Rows come from ShowManager's query of the user's shows that have audio.
            return ShowManager.get().queryMyShowsWithAudio();
        }
    }
}
