/*
 * Lists per-show settings actions for the show whose destId comes in the fragment arguments. The
 * rows are built in addMenuItems, and each row carries a setting key that the click handler
 * matches. "Enable Full Refresh" broadcasts a system message and resets the show's cutoff date to
 * the epoch, then saves the show. "Mark Episodes" opens MarkPlayedActivity for the show.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class ShowSettingsFragment extends LibsynFragment {

    public static final String SHOW_SETTINGS_FRAGMENT_DESTID = "tv.wizzard.podcastapp.show_settings_fragment_destid";

    private Show mShow;

    /**
     * Filled by addMenuItems during onCreateView and shown through SettingItemAdapter. List order
     * is the order of adding.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    private ListView mSettingsListView;

    public static Fragment newInstance(long destId) {
        Bundle args = new Bundle();
        args.putLong(SHOW_SETTINGS_FRAGMENT_DESTID, destId);

        ShowSettingsFragment fragment = new ShowSettingsFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_main, container, false);
        // Reads 0 when the argument is absent. getShow may then return null, which the title step
        // checks.
        long destId = getArguments().getLong(SHOW_SETTINGS_FRAGMENT_DESTID);
        mShow = ShowManager.get().getShow(destId);

        if(mShow != null) {
            // Show title as activity title
            this.getActivity().setTitle(mShow.getTitle());
        }

        mSettingsListView = (ListView)view.findViewById(R.id.mainListView);

        addMenuItems();

        SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
        mSettingsListView.setAdapter(adapter);
        mSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final SettingItem item = (SettingItem) parent.getItemAtPosition(position);

                // Section header rows take no action.
                if(!item.isSection()) {
                    // Matches the key given to the first item in addMenuItems; it needs the show.
                    if (item.getSettingName() == "libsynForceRefresh" && mShow != null) {
                        Bundle args = new Bundle();
                        args.putString("title", "Refresh");
                        args.putString("message", "Full Refresh has been enabled for " + mShow.getTitle());
                        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                        // The broadcast carries the title and message extras under the
                        // system-message action for any receiver to display.
                        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);

                        // Reset Cutoff Date, this will allow a "full" Refresh to occur
                        mShow.setCutoffDate(new Date(0));
                        // Saves the reset cutoff so later refreshes see it.
                        ShowManager.get().updateShow(mShow);
                    } else if (item.getSettingName() == "libsynMarkEpisodes") {
                        Intent intent = new Intent(getActivity(), MarkPlayedActivity.class);
                        // Without a show the intent has no DEST_ID extra, and MarkPlayedActivity
                        // gets nothing to work on.
                        if (mShow != null)
                            intent.putExtra(MarkPlayedActivity.DEST_ID, mShow.getDestId());
                        getActivity().startActivity(intent);
                    }
                }


            }

        });

        return view;
    }

    /**
     * The first argument is the visible label and the second is the key the click handler compares
     * against.
     */
    private void addMenuItems() {
        items.add(new SettingItemText("Enable Full Refresh", "libsynForceRefresh"));
        items.add(new SettingItemText("Mark Episodes", "libsynMarkEpisodes"));
    }
}
