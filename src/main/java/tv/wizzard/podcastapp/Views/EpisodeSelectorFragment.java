/*
 * Shows a dialog that lists one destination's items, scoped "Audio", and reports the tapped row to
 * selectorListener. A loader fills the list: ItemListCursorLoader queries ItemManager, and
 * onLoadFinished wraps the cursor in ItemCursorAdapter, or swaps it in, and attaches the adapter.
 * A non-empty default option adds a "Most Recent Episode" header row, and picking that row reports
 * -1 for both ids. The fragment is retained, so the adapter survives rotation while the list view
 * is rebuilt.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;

public class EpisodeSelectorFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Called once per pick, just before the dialog dismisses. itemId and destId are both -1 for
     * the header row.
     */
    public interface EpisodeSelectorListener
    {
        public void onEpisodeSelected(long itemId, long destId);
    }

    public static String DEFAULT_OPTION = "tv.wizzard.podcastapp.episode_selector_default";
    public static String DEST_ID = "tv.wizzard.podcastapp.episode_selector_destId";

    /**
     * Public field that the caller sets. While it is null, taps do nothing and the dialog stays
     * open.
     */
    public EpisodeSelectorListener selectorListener;

    private ListView mEpisodeListView;
    private ItemCursorAdapter mAdapter;

    private long mDestId;

    private String mDefaultOption;

    /**
     * Only whether defaultOption is non-empty matters; its text is never shown, because the header
     * text is fixed.
     */
    public static EpisodeSelectorFragment newInstance(long destId, String defaultOption)
    {
        Bundle args;

        args = new Bundle();
        args.putLong(DEST_ID, destId);
        args.putString(DEFAULT_OPTION, defaultOption);

        EpisodeSelectorFragment retval = new EpisodeSelectorFragment();
        retval.setArguments(args);
        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the fragment is shown as a dialog, since getDialog() is null otherwise.
        getDialog().setTitle("Select Episode");

        View root = inflater.inflate(R.layout.listview_main, container, false);

        // These must be read before initLoader below, because onCreateLoader uses mDestId.
        mDestId = getArguments().getLong(DEST_ID);
        mDefaultOption = getArguments().getString(DEFAULT_OPTION);

        mEpisodeListView = (ListView)root.findViewById(R.id.mainListView);

        // Uses loader id 0. On a retained fragment an existing loader is reused and its last
        // cursor is delivered again, rather than running a new query.
        getLoaderManager().initLoader(0, null, this);

        mEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item;
                ItemDatabase.ItemCursor cursor;
                long itemId;
                long destId;

                // Adjust for default selection item
                if (mDefaultOption != null && mDefaultOption.length() > 0)
                {
                    // ListView positions count the header. With a header, tapping the first
                    // episode gives position 1, which becomes cursor row 0; tapping the header
                    // gives 0, which becomes -1.
                    position--;
                }

                if (selectorListener != null)
                {
                    if (position >= 0)
                    {
                        // getItem(position) moves the adapter's cursor to that row, so
                        // cursor.getItem() reads the tapped item.
                        cursor = (ItemDatabase.ItemCursor)mAdapter.getItem(position);
                        item = cursor.getItem();
                        itemId = item.getItemId();
                        destId = item.getDestId();
                    }
                    else
                    {
                        itemId = -1L;
                        destId = -1L;
                    }

                    selectorListener.onEpisodeSelected(itemId, destId);

                    dismiss();
                }
            }
        });

        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // mDestId is already set in onCreateView before initLoader triggers this call.
            return new ItemListCursorLoader(getActivity(), mDestId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // An empty default option adds no header, and the click handler then shifts no positions.
        // A list view that has its header already (a load delivered again) gets no second one.
        if (mDefaultOption != null && mDefaultOption.length() > 0 && mEpisodeListView.getHeaderViewsCount() == 0)
        {
            TextView headerText = new TextView(getActivity());
            headerText.setText("Most Recent Episode");
            headerText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            headerText.setTextColor(Color.BLACK);
            // Converts 10 dp vertical and 5 dp horizontal padding to pixels, rounding by adding
            // 0.5 before truncation. At density 2.0 this gives 20 and 10 px; at density 1.5 it
            // gives 15 and 8 px.
            float scale = getResources().getDisplayMetrics().density;
            int vpadding = (int) (10 * scale + 0.5f);
            int hpadding = (int) (5 * scale + 0.5f);
            headerText.setPadding(hpadding, vpadding, hpadding, vpadding);
            mEpisodeListView.addHeaderView(headerText);
        }

        if (mAdapter == null)
        {
            // The first load builds the adapter. Later loads go through refill, whose changeCursor
            // closes the previous cursor.
            mAdapter = new ItemCursorAdapter((ItemDatabase.ItemCursor)cursor);
        }
        else
        {
            mAdapter.refill(cursor);
        }
        // A rotated retained dialog has a new list view, which needs the kept adapter too.
        mEpisodeListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter when the loader's cursor is released, so the list no longer reads
        // from it.
        mEpisodeListView.setAdapter(null);
    }

    private static class ItemListCursorLoader extends SQLiteCursorLoader
    {
        private long mDestId;

        public ItemListCursorLoader(Context context, long destId)
        {
            super(context);
            mDestId = destId;
        }

        @Override
        protected Cursor loadCursor() {
            ItemDatabase.ItemCursor retval = null;

            // With mDestId 0 or less no query runs and the loader delivers null, which leaves the
            // list empty.
            if (mDestId > 0)
            {
                // The first descriptor argument is 0 and the second is the destination; the scope
                // "Audio" is added before the query runs.
                ListDescriptor desc = new ListDescriptor(0, mDestId);
                desc.setScope("Audio");
                retval = ItemManager.get().queryItems(desc);
            }

            return retval;
        }

    }

    private class ItemCursorAdapter extends CursorAdapter
    {
        /**
         * Typed copy of the adapter's cursor. The constructor and refill keep it in step, so
         * bindView can call getItem() without a cast.
         */
        private ItemDatabase.ItemCursor mItemCursor;

        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor)
        {
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }

        public void refill(Cursor cursor)
        {
            super.changeCursor(cursor);
            mItemCursor = (ItemDatabase.ItemCursor)cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.list_select_row_layout, parent, false);

            CheckBox selector;

            selector = (CheckBox)view.findViewById(R.id.selectItem);
            // Rows reuse a selection layout; the checkbox is hidden because this dialog picks a
            // single item by tapping.
            selector.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView titleTextView = (TextView) view
                    .findViewById(R.id.selectTitle);
            // CursorAdapter moves this same cursor to the row being bound before calling bindView,
            // so getItem() returns that row's item.
            Item item = mItemCursor.getItem();
            titleTextView.setText(item.getTitle());
        }

    }

}
