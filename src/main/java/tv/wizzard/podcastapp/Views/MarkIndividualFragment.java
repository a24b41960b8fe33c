/*
 * Lists items with a checkbox each, so that the played state of any of them can be flipped. Each
 * tap records in mToggledList, keyed by item id, whether the box now differs from the stored
 * state, and bindView redraws recycled rows from that map. Save walks the whole cursor, flips each
 * toggled item, stores it through ItemManager and closes the activity. The loader limits the query
 * to one show unless the destination id is 0 or 1.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase.ItemCursor;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class MarkIndividualFragment extends LibsynFragment 
						implements LoaderManager.LoaderCallbacks<Cursor> {

	private long mDestId;
	private ListView mMarkListView;
	private ItemCursorAdapter mAdapter;
	/**
	 * The value true means the checkbox differs from the item's stored played flag, and false
	 * means it matches again; only true entries are saved.
	 */
	private HashMap<Long, Boolean> mToggledList = new HashMap<Long, Boolean>();
	
	public static Fragment newInstance(long destId) {
		Bundle args = new Bundle();
		args.putLong(MarkIndividualActivity.DEST_ID, destId);
		MarkIndividualFragment miFrag = new MarkIndividualFragment();
		miFrag.setArguments(args);
		return miFrag;
	}
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
    	
    	View v = inflater.inflate(R.layout.listview_main, parent, false);
    	
    	Bundle b = getArguments();
    	mDestId = b.getLong(MarkIndividualActivity.DEST_ID);
    	// Ids 0 and 1 are not looked up as shows, so the title is left unchanged for them.
    	if ((mDestId != 0) && (mDestId != 1)) {
    		Show show = ShowManager.get().getShow(mDestId);
    		getActivity().setTitle("Mark Individual: " + show.getTitle());
    	}
    	mMarkListView = (ListView) v.findViewById(R.id.mainListView);
		mMarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				CheckBox playCheckBox = (CheckBox) view.findViewById(R.id.selectItem);
				Item item = (Item) playCheckBox.getTag();
				playCheckBox.setChecked(!playCheckBox.isChecked());
				// For example, tapping a played item unchecks the box, which differs from the
				// stored state and records true; a second tap checks it again and records false.
				if (item.isPlayed() != playCheckBox.isChecked()) {
					mToggledList.put(item.getItemId(), true);
				} else {
					mToggledList.put(item.getItemId(),  false);
				}
			}
		});
    	
        LoaderManager lm = this.getLoaderManager();
        lm.initLoader(0, null, this);
        
        setHasOptionsMenu(true);

        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.save, menu);
    	menu.findItem(R.id.grid_list);
    }
    
    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
            case R.id.action_save:
                // Flip the played state of every toggled item and save it.
                ItemCursor cursor = (ItemCursor) mAdapter.getCursor();
                // An empty cursor fails moveToFirst, so nothing is written, but the activity still
                // finishes.
                if ((cursor != null) && (cursor.moveToFirst())) {
                    do {
                        Item i = cursor.getItem();
                        if (mToggledList.containsKey(i.getItemId()) && mToggledList.get(i.getItemId())) {
                            // A newly played item gets lastPlayed set to its full duration, and a
                            // newly unplayed item gets 0, so the saved position matches the flag.
                            i.setPlayed(!i.isPlayed());
                            if (i.isPlayed()) {
                                i.setLastPlayed(i.getDuration());
                            } else {
                                i.setLastPlayed(0);
                            }
                            ItemManager.get().updateItem(i);
                        }
                    } while(cursor.moveToNext());
                }
		        getActivity().finish();
                return true;
            default:
                return(super.onOptionsItemSelected(item));
            } 
        }
    
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	return new ItemListCursorLoader(getActivity(), this, mDestId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	if (mAdapter == null) {
    		// The first load creates the adapter; later loads go through refill.
    		mAdapter = new ItemCursorAdapter((ItemCursor)cursor);
            mMarkListView.setAdapter(mAdapter);
        } else {
            // We are simply refilling the adapter with new data.
        	mAdapter.refill(cursor);
    	}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is detached when the loader's data is reset.
		mMarkListView.setAdapter(null);
	}

	private class ItemCursorAdapter extends CursorAdapter {
		private ItemCursor mItemCursor;

		public ItemCursorAdapter(ItemCursor cursor) {
			super(getActivity(), cursor, 0);
			mItemCursor = cursor;
		}

		public void refill(Cursor c) {			
			// changeCursor closes the old cursor, and mItemCursor is updated with it because
			// bindView reads rows through that field.
			super.changeCursor(c);
			mItemCursor = (ItemCursor) c;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.list_select_row_layout, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	        // This reads mItemCursor instead of the cursor parameter; it gets the right row
	        // because CursorAdapter moves that same cursor to the row's position before calling
	        // bindView.
	        Item item = mItemCursor.getItem();

	        TextView titleText = (TextView) view.findViewById(R.id.selectTitle);
            titleText.setText(item.getTitle());

            Long id = item.getItemId();
            CheckBox playCheckBox = (CheckBox) view.findViewById(R.id.selectItem);
            // The Item is stored on the checkbox so the click listener can find the row's item
            // without touching the cursor.
            playCheckBox.setTag(item);
            if (mToggledList.containsKey(id) && mToggledList.get(id)) {
            	// If we are toggled, reverse the state, otherwise use the current state
            	playCheckBox.setChecked(!item.isPlayed());
            } else {
            	playCheckBox.setChecked(item.isPlayed());
            }
		}
    }
	
	private static class ItemListCursorLoader extends SQLiteCursorLoader {
		private long mDestId;
		private MarkIndividualFragment mFragment;
		
		public ItemListCursorLoader(Context c, MarkIndividualFragment fragment, long destId) {
			super(c);
			mFragment = fragment;
			mDestId = destId;
		}

		@Override
		protected Cursor loadCursor() {
			
			ListDescriptor listDescriptor = null;
			// For ids 0 and 1 a null descriptor is passed, leaving the choice of items to
			// ItemManager.queryItems.
			if ((mDestId != 0) && (mDestId != 1)) {
				listDescriptor = new ListDescriptor(0, mDestId);
			}
			return ItemManager.get().queryItems(listDescriptor);
		}
	}
}
