/*
 * Shows the alarm clock settings as one list of rows and turns the user's choices into a scheduled
 * alarm. addAlarmItems builds the rows from the saved AlarmDetails and the pending-alarm state,
 * and each row reports back through onAlarmItemSelected. Switching the submit row on copies every
 * row's value into mAlarmDetails via getAlarmDetails and hands it to LibsynAlarmManager.setAlarm;
 * switching it off cancels the alarm and rebuilds the rows. The items list is shared with the
 * adapter, so refilling it in place and notifying redraws the screen. onCreate must run before
 * onCreateView, since building the rows reads the manager and details it creates.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlarmFragment extends MainFragment implements OnAlarmItemSelectedListener {
    private ListView mAlarmListView;
    private AlarmItemAdapter mAdapter;
    /**
     * Filled only by addAlarmItems and handed by reference to the adapter, so clearing and
     * refilling this list is what the screen shows after notifyDataSetChanged.
     */
    private ArrayList<AlarmItem> items = new ArrayList<>();
    private LibsynAlarmManager mLibsynAlarmManager;
    private AlarmDetails mAlarmDetails;
    private OptionAlarmItem mOptionItem;
    /**
     * Created on each resume and set to null on pause, so it is non-null only while the fragment
     * is resumed.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Returns false only when a submit is refused for lack of an episode destination; every other
     * path returns true, after redrawing the list when the row reports that items changed.
     */
    @Override
    public boolean onAlarmItemSelected(AlarmItem alarmItem, Object value, boolean itemsChanged) {
        // type 5: submit item
        if (alarmItem.getType() == 5) {
            // Any item type other than 5 skips this block and only refreshes the list when asked.
            // A submit that turns the switch on schedules the alarm. A submit that turns it off
            // cancels the alarm and rebuilds the rows from the saved preferences.
            if (((SubmitAlarmItem) alarmItem).isSubmitted()) {
                // Returning false leaves the alarm unset when no episode destination has been
                // chosen; only setting needs one, so cancelling always works.
                if (!getAlarmDetails()) {
                    Bundle extras = new Bundle();
                    extras.putString("title", "No Episode");
                    extras.putString("message", "Please select an Alarm Episode");
                    LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                    libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", extras);
                    return false;
                }
                mLibsynAlarmManager.setAlarm(getActivity(), mAlarmDetails);
                // A stored -1 means the user chose not to be reminded, so the BETA notice is
                // skipped.
                int remindCount = Utils.readIntPreference("LibsynAlarmRemindCount");
                if (remindCount != -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Alarm Clock (BETA)")
                            .setMessage("Alarm Clock is considered to be BETA software and may not work correctly in all cases.\n\n" +
                                    "For Best Results:\n\n" +
                                    "\u2022 Plug in device\n\n" +
                                    "\u2022 Do not kill the app\n\n" +
                                    "\u2022 Do not leave this app\n\n" +
                                    "\u2022 Return to app to re-enable alarm")
                            .setPositiveButton("Got it", null);
                    // The count is raised and saved on each reminded set; once it passes 3 the
                    // dialog also offers a button that stores -1, which ends the reminders for
                    // later sets.
                    remindCount++;
                    Utils.saveIntPreference(remindCount, "LibsynAlarmRemindCount");
                    if (remindCount > 3) {
                        builder.setNegativeButton("Don't remind me", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.saveIntPreference(-1, "LibsynAlarmRemindCount");
                            }
                        });
                    }
                    builder.show();
                }
            } else {
                reloadFromPrefs(true);
            }
        }
        if (itemsChanged) {
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * cancelAlarm writes the inactive flag to preferences first, so the readFromPrefs that follows
     * sees it; reading back also drops row edits that were never saved. The list is cleared
     * because addAlarmItems only appends.
     */
    private void reloadFromPrefs(boolean cancelAlarm) {
        if (cancelAlarm) mLibsynAlarmManager.cancelAlarm(getActivity());
        mAlarmDetails.readFromPrefs();
        items.clear();
        addAlarmItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each row's value into mAlarmDetails by row type; section and submit rows match no
     * case. A missing destination returns false at once, but values from rows before it, such as
     * the time, have already been written into mAlarmDetails.
     */
    private boolean getAlarmDetails() {
        long minuteStamp;
        for (AlarmItem item : items) {
            switch (item.getType()) {
                case 1: // time
                    TimeAlarmItem timeAlarmItem = (TimeAlarmItem) item;
                    minuteStamp = AlarmDetails.convertToMinuteStamp(timeAlarmItem.getAlarmTime());
                    // Whole minutes since the epoch. A stamp 100 minutes before this becomes 1340
                    // minutes after it once 1440 is added, so a time already past today is set for
                    // the next day.
                    long currentMinuteStamp = Calendar.getInstance().getTimeInMillis() / 60000;
                    if (minuteStamp < currentMinuteStamp) {
                        minuteStamp += (60 * 24);
                    }
                    mAlarmDetails.setTimeOfDay(minuteStamp);
                    break;
                case 2: // episode option
                    OptionAlarmItem optionAlarmItem = (OptionAlarmItem) item;
                    long destId = optionAlarmItem.getDestId();
                    if (destId == 0) return false;
                    mAlarmDetails.setEpisodeId(optionAlarmItem.getItemId());
                    mAlarmDetails.setDestId(destId);
                    break;
                case 3: // snooze switch
                    mAlarmDetails.setSnooze(((SwitchAlarmItem) item).getValue());
                    break;
                case 4: // volume
                    mAlarmDetails.setVolume(((VolumeAlarmItem) item).getValue());
                    break;
            }
        }
        // Reached only after every row was read with a destination present, so a refused submit
        // never marks the details active.
        mAlarmDetails.setAlarmActive(true);
        return true;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addAlarmItems, called from onCreateView, reads both objects, so they are built here
        // before any view exists.
        mLibsynAlarmManager = new LibsynAlarmManager();
        mAlarmDetails = new AlarmDetails();
        mAlarmDetails.readFromPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so rows are rebuilt only for broadcasts
        // that arrive while the screen is resumed.
        IntentFilter filter = new IntentFilter(LibsynAlarmManager.ACTION_ALARM);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // The intent that setAlarm schedules carries the episode extra, so when that alarm
                // fires the alarm state is also cleared; a broadcast with this action but without
                // the extra only rebuilds the rows.
                boolean cancelAlarm = (extras != null && extras.containsKey("libsyn_alarm_episode"));
                reloadFromPrefs(cancelAlarm);
            }
        };
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mAlarmListView = v.findViewById(R.id.mainListView);
        // The rows must exist before the adapter is made, since the adapter draws from this same
        // list.
        addAlarmItems();
        mAdapter = new AlarmItemAdapter(getActivity(), items);
        mAlarmListView.setAdapter(mAdapter);
        return v;
    }

    /**
     * Appends eight rows in display order: section, time, section, episode, snooze, volume,
     * section, submit. The time row's value and the submit switch follow whether a pending alarm
     * exists, not the saved active flag.
     */
    private void addAlarmItems() {
        items.add(new SectionAlarmItem());
        TimeAlarmItem timeAlarmItem = new TimeAlarmItem();
        if (mLibsynAlarmManager.isAlarmActive(getActivity())) {
            long timeOfDay = mAlarmDetails.getTimeOfDay();
            int dayMinutes = AlarmDetails.convertToDayMinutes(timeOfDay);
            // A negative value means the saved time cannot be converted, so the alarm is cancelled
            // and the rows below are built from that state.
            if (dayMinutes < 0) {
                mLibsynAlarmManager.cancelAlarm(getActivity());
                mAlarmDetails.readFromPrefs();
            } else timeAlarmItem.setAlarmTime(dayMinutes);
        }
        timeAlarmItem.mCallback = this;
        items.add(timeAlarmItem);
        items.add(new SectionAlarmItem());
        String itemTitle = null;
        String catalogId = getActivity().getResources().getString(R.string.app_catalog_id);
        // The episode row shows the most-recent label only when the catalog id is empty, shows the
        // saved episode's title when an episode id above 0 is saved, and otherwise gets a null
        // title.
        if (Utils.empty(catalogId)) itemTitle = "Most Recent Episode";
        if (mAlarmDetails.getEpisodeId() > 0) {
            itemTitle = ItemManager.get().getItem(mAlarmDetails.getEpisodeId()).getTitle();
        }
        mOptionItem = new OptionAlarmItem("Episode", itemTitle, getActivity());
        mOptionItem.mCallback = this;
        items.add(mOptionItem);
        SwitchAlarmItem switchAlarmItem = new SwitchAlarmItem("Snooze", mAlarmDetails.isSnooze());
        switchAlarmItem.mCallback = this;
        items.add(switchAlarmItem);
        VolumeAlarmItem volumeAlarmItem = new VolumeAlarmItem(mAlarmDetails.getVolume());
        volumeAlarmItem.mCallback = this;
        items.add(volumeAlarmItem);
        items.add(new SectionAlarmItem());
        SubmitAlarmItem submitAlarmItem = new SubmitAlarmItem(mLibsynAlarmManager.isAlarmActive(getActivity()));
        submitAlarmItem.mCallback = this;
        items.add(submitAlarmItem);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Each row draws itself: getView ignores convertView reuse and inflates a fresh view on every
     * call, passing whether an alarm is pending; a null row returns the convertView it was given.
     */
    private class AlarmItemAdapter extends ArrayAdapter<AlarmItem> {
        private ArrayList<AlarmItem> mItems;
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public AlarmItemAdapter(Context context, ArrayList<AlarmItem> items) {
            super(context, 0, items);
            mContext = context;
            mItems = items;
            mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmItem item = mItems.get(position);
            if (item != null) {
                convertView = item.inflateAndConfigureView(mLayoutInflater, mLibsynAlarmManager.isAlarmActive(getActivity()));
            }
            return convertView;
        }
    }
}
