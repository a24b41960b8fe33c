/*
 * Edits one playlist's filter settings as a list of setting rows, and writes each change back
 * through the playlist manager as soon as it is made. newInstance puts the id into the arguments,
 * and onCreateView loads the playlist from it. onCreateView then fills items via
 * buildPlaylistState and wires row taps to text dialogs for the name and the filter, or to a date
 * picker. The picker reports back through dateChosen, which saves the date and updates
 * mPlaylistDate and the matching row. onPause stores the playlist's list descriptor as JSON in
 * preferences.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.DatePickerFragment;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Views.SettingItemAdapter;
import tv.wizzard.podcastapp.Views.SettingItemSection;
import tv.wizzard.podcastapp.Views.SettingItemSwitchCb;
import tv.wizzard.podcastapp.Views.SettingItemText;
import tv.wizzard.podcastapp.Views.SettingItemTextSubtitle;

public class PlaylistEditFragment extends LibsynFragment implements DatePickerFragment.DatePickerCallback {
	
	/**
	 * Argument key for the playlist id; onCreateView reads it with getLong, which yields 0 if
	 * newInstance was bypassed and the key is absent.
	 */
	public static final String PLAYLIST_ID = "tv.wizzard.podcastapp.playlist_id";
	
	private ListView mPlaylistEditListView;
	private Playlist mPlaylist;
	/**
	 * The adapter is given this same list, so changing an item and calling notifyDataSetChanged is
	 * enough to update the screen.
	 */
	ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	
	public static PlaylistEditFragment newInstance(long playlistId) {
		Bundle args = new Bundle();
		args.putLong(PLAYLIST_ID, playlistId);
		
		PlaylistEditFragment fragment = new PlaylistEditFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listview_main, parent, false);
		// Loaded each time the view is built, so the rows reflect the stored playlist and not an
		// earlier instance of this fragment.
		mPlaylist = PlaylistManager.get().getPlaylist(getArguments().getLong(PLAYLIST_ID));
		mPlaylistEditListView = (ListView)v.findViewById(R.id.mainListView);
		
		// Must run before the adapter is created, since it fills items and sets mPlaylistDate,
		// which the date row's click handler captures.
		buildPlaylistState();
		final SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
		
		mPlaylistEditListView.setAdapter(adapter);
		mPlaylistEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final SettingItem item = (SettingItem) parent.getItemAtPosition(position);
				// The date shown, from when the view was built or as chosen since.
				final Date finalPlaylistDate = mPlaylistDate;
				
				// Section headers are labels only and ignore taps.
				if (!item.isSection())
				{
					// Rows are told apart by the setting name that buildPlaylistState gave each
					// one.
					if (item.getSettingName() == "libsynPlaylistName") {
                        final EditText edittext= new EditText(getActivity());
                        edittext.setText(mPlaylist.getName());
                        // Places the cursor after the current name.
                        edittext.setSelection(edittext.getText().length());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    	
                        builder.setTitle("Modify Name");
                        builder.setView(edittext);
                        
                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { 
                            	String newName = edittext.getText().toString();
                            	// Saves at once, then retitles the row in place, so the list shows
                            	// the new name without items being rebuilt.
                            	mPlaylist.setName(newName);
                            	PlaylistManager.get().updatePlaylist(mPlaylist);
                            	item.setTitle(newName);
                            	
                            	((SettingItemAdapter) mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                        
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel leaves the playlist and the row unchanged.
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.show();
					}
					else if (item.getSettingName() == "libsynPlaylistTitlesMatching")
					{
                        final EditText edittext= new EditText(getActivity());
                        edittext.setText(mPlaylist.getFilterTerm());
                        edittext.setSelection(edittext.getText().length());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    	
                        builder.setTitle("Modify Titles Matching");
                        builder.setView(edittext);
                        
                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { 
                            	String newFilter = edittext.getText().toString();
                            	mPlaylist.setFilterTerm(newFilter);
                            	PlaylistManager.get().updatePlaylist(mPlaylist);
                            	// An empty filter gets the same "Empty" placeholder that
                            	// buildPlaylistState uses; the cast holds because this row was
                            	// built as a SettingItemTextSubtitle.
                            	if (Utils.empty(newFilter)) {
                            		((SettingItemTextSubtitle) item).setSubTitle("Empty");
                            	}
                            	else
                            	{
                                	((SettingItemTextSubtitle) item).setSubTitle(newFilter);
                            	}
                            	
                            	((SettingItemAdapter) mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                        
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.show();
					}
					else if (item.getSettingName() == "libsynPlaylistNewerThan")
					{
						DatePickerFragment datePickerFragment = new DatePickerFragment();
						Bundle args = new Bundle();
						// The picker opens on the date currently displayed.
						args.putSerializable("tv.wizzard.podcastapp.datepicker_initial_date", finalPlaylistDate);
						datePickerFragment.setArguments(args);
						// The picked date comes back through dateChosen on this fragment.
						datePickerFragment.setCallback(PlaylistEditFragment.this);
						datePickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
					}
				}					
			}
			
		});
		
		return v;
	}
	
	/**
	 * Date the newer-than row shows: the playlist's date raised to the 1/1/00 floor, or the last
	 * picked date; it stays unset if the floor fails to parse.
	 */
	private Date mPlaylistDate;
	
	private void buildPlaylistState() {
		// Cleared first so that building the view again does not append a second copy of every row
		// to the shared list.
		items.clear();
		items.add(new SettingItemSection("NAME"));
		items.add(new SettingItemText(mPlaylist.getName(), "libsynPlaylistName"));
		items.add(new SettingItemSection("LIMIT TO"));
		
		String subtitle = Utils.empty(mPlaylist.getFilterTerm()) ? "Empty" : mPlaylist.getFilterTerm();
		
		items.add(new SettingItemTextSubtitle("Titles Matching", subtitle, "libsynPlaylistTitlesMatching"));
		Date defaultDate = null;
		String defaultDateStr = null;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			defaultDate = sdf.parse("1/1/00");
			
			// Dates earlier than 1/1/00 are shown as 1/1/00
			Date playlistDate = mPlaylist.getIncludeNewerThan();
			Date useDate = defaultDate.after(playlistDate) ? defaultDate : playlistDate;
			
			// Formatting uses two-digit fields, so the floor itself displays as "01/01/00".
			defaultDateStr = sdf.format(useDate);
			
			// Kept so the picker opens on the displayed date, which differs from the stored one
			// when the stored one lies below the floor.
			mPlaylistDate = useDate;
		} catch (ParseException e) {
			// leave the date unset
		}
		
		// If parsing failed, defaultDateStr is still null and the row has no subtitle.
		items.add(new SettingItemTextSubtitle("Episodes Newer than", defaultDateStr, "libsynPlaylistNewerThan"));
		
		// Each switch row writes only its own flag to mPlaylist and saves immediately; there is no
		// separate save step.
		items.add(new SettingItemSwitchCb("Downloaded", "libsynPlaylistDownloaded", mPlaylist.getIncludeDownloadedOnly(), new SettingItemSwitchCb.SwitchCallback() {
			public void switchChanged(boolean isChecked) {
				mPlaylist.setIncludeDownloadedOnly(isChecked);
				PlaylistManager.get().updatePlaylist(mPlaylist);
			}
		}));
		items.add(new SettingItemSwitchCb("Favorited", "libsynPlaylistFavorited", mPlaylist.getIncludeStarredOnly(), new SettingItemSwitchCb.SwitchCallback() {
			public void switchChanged(boolean isChecked) {
				mPlaylist.setIncludeStarredOnly(isChecked);
				PlaylistManager.get().updatePlaylist(mPlaylist);
			}
		}));
		items.add(new SettingItemSection("INCLUDE"));
		items.add(new SettingItemSwitchCb("Played", "libsynPlaylistPlayed", mPlaylist.isIncludePlayed(), new SettingItemSwitchCb.SwitchCallback() {
			public void switchChanged(boolean isChecked) {
				mPlaylist.setIncludePlayed(isChecked);
				PlaylistManager.get().updatePlaylist(mPlaylist);
			}
		}));
		items.add(new SettingItemSwitchCb("Audio", "libsynPlaylistAudio", mPlaylist.isIncludeAudio(), new SettingItemSwitchCb.SwitchCallback() {
			public void switchChanged(boolean isChecked) {
				mPlaylist.setIncludeAudio(isChecked);
				PlaylistManager.get().updatePlaylist(mPlaylist);
			}
		}));
		items.add(new SettingItemSwitchCb("Video", "libsynPlaylistVideo", mPlaylist.isIncludeVideo(), new SettingItemSwitchCb.SwitchCallback() {
			public void switchChanged(boolean isChecked) {
				mPlaylist.setIncludeVideo(isChecked);
				PlaylistManager.get().updatePlaylist(mPlaylist);
			}
		}));
		
		// The Premium switch is added only when premium content is installed, so the number of
		// rows varies.
		if (ShowManager.get().premiumInstalled()) {
			items.add(new SettingItemSwitchCb("Premium", "libsynPlaylistPremium", mPlaylist.isIncludePremium(), new SettingItemSwitchCb.SwitchCallback() {
				public void switchChanged(boolean isChecked) {
					mPlaylist.setIncludePremium(isChecked);
					PlaylistManager.get().updatePlaylist(mPlaylist);
				}
			}));
		}
	}
	
	@Override
	public void dateChosen(Date date) {
		// Stores the picked date as given, without the floor that buildPlaylistState applies for
		// display.
		mPlaylist.setIncludeNewerThan(date);
		mPlaylistDate = date;
		PlaylistManager.get().updatePlaylist(mPlaylist);
		
		// Only the newer-than row's subtitle changes; the loop stops at the first row with that
		// setting name.
		for(SettingItem si : items) {
			if (si.getSettingName() == "libsynPlaylistNewerThan") {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
				((SettingItemTextSubtitle) si).setSubTitle(sdf.format(date));
				break;
			}
		}
		
		((SettingItemAdapter) mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();

        // Runs on every pause, so the saved descriptor reflects all edits made while the screen
        // was open.
        Gson gson = new GsonBuilder().create();
        
        ListDescriptor ld = mPlaylist.determineListDescriptor();
        // The key is "list_descriptor" followed directly by the descriptor's type and destination
        // id, with no separator.
        Utils.saveStringPreference(gson.toJson(ld), "list_descriptor" + ld.getType() + ld.getDestId());
	}
}
