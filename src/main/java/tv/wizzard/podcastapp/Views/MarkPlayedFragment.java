/*
 * Presents a settings-style list for marking episodes played or unplayed in bulk over a date
 * range, or for opening a screen to mark them one at a time. newInstance stores the destination id
 * in the arguments, and onCreateView reads it back, builds the rows once and routes clicks by each
 * row's setting name. The Apply row asks for confirmation, then runs WorkingTask, which reads the
 * picker and both date rows, rewrites every matching item's played state off the main thread, and
 * shows a working dialog meanwhile.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class MarkPlayedFragment extends LibsynFragment {

    public static final String MARK_PLAYED_FRAGMENT_DESTID = "tv.wizzard.podcastapp.mark_played_fragment_destid";
    private ListView mMarkListView;
    /**
     * Kept on the instance rather than rebuilt per view, so addMenuItems can skip rebuilding when
     * the view is created again and the adapter reuses the same row objects.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * The option order matters: WorkingTask treats picker index 0 ("Played") as mark played and
     * any other index as mark unplayed.
     */
    private String [] mPickerOptions;
    private SettingItemPicker mMarkType;
    private SettingItemDate mEndDate;
    private SettingItemDate mStartDate;
    private long mDestId;

    public static Fragment newInstance(long destId) {
        MarkPlayedFragment markPlayedFragment = new MarkPlayedFragment();

        Bundle args = new Bundle();
        args.putLong(MARK_PLAYED_FRAGMENT_DESTID, destId);
        markPlayedFragment.setArguments(args);

        return markPlayedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listview_main, container, false);
        mDestId = getArguments().getLong(MARK_PLAYED_FRAGMENT_DESTID);
        // Ids 0 and 1 leave the activity title unchanged; any other id is looked up as a show to
        // build the title.
        if (mDestId != 0L && mDestId != 1L) {
            Show show = ShowManager.get().getShow(mDestId);
            getActivity().setTitle("Mark Episodes: " + show.getTitle());
        }
        mMarkListView = (ListView)v.findViewById(R.id.mainListView);
        addMenuItems();
        SettingItemAdapter listAdapter = new SettingItemAdapter(getActivity(), items);
        mMarkListView.setAdapter(listAdapter);
        mMarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                if (!item.isSection()) {
                    // Rows implementing OnSelectedListener run their own action first; any other
                    // row throws ClassCastException, which is ignored so the name checks below
                    // still run.
                    try {
                        OnSelectedListener listener = (OnSelectedListener) item;
                        listener.onSelected(getActivity());
                    } catch (ClassCastException e) {
                        // item has no selection action of its own
                    }
                    if (item.getSettingName() == "libsynApply") {
                        // With index 1 selected this gives "unplayed", which the confirmation
                        // message shows.
                        String sTargetState = mPickerOptions[mMarkType.getLastSelected()].toLowerCase();
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                        // Formatting in UTC matches the UTC calendar used for the default end
                        // date, so midnight on 1 January 2000 UTC prints as that day instead of 31
                        // December 1999 in a zone behind UTC.
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String sStartDate = df.format(mStartDate.getLastSelected().getTime());
                        String sEndDate = df.format(mEndDate.getLastSelected().getTime());
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Mark Episodes")
                                .setMessage("Are you sure you want to mark episodes from " + sStartDate + " to " + sEndDate + " as " + sTargetState + "?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the Yes button starts the bulk update; No just
                                        // closes the dialog.
                                        new WorkingTask().execute();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();

                    } else if (item.getSettingName() == "libsynIndividual") {
                        Intent intent = new Intent(getActivity(), MarkIndividualActivity.class);

                        // The individual-marking screen receives the same destination id, so it
                        // works on the same set of episodes.
                        intent.putExtra(MarkIndividualActivity.DEST_ID, mDestId);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        return v;
    }

    private void addMenuItems() {
        // A non-empty list means the rows, and the fields that point at them, already exist from
        // an earlier view.
        if (items.size() > 0) {
            return;
        }
        items.add(new SettingItemSection("MARK MULTIPLE"));

        mPickerOptions = new String[] {"Played", "Unplayed"};
        mMarkType = new SettingItemPicker("Mark Episodes", "libsynMarkEpisodes", 0, mPickerOptions, "Select One");
        items.add(mMarkType);
        SettingItemText itemText = new SettingItemText("Between Dates", null);
        itemText.centerText();
        items.add(itemText);
        Date now = new Date();
        // Default start date is the current moment.
        mStartDate = new SettingItemDate("Start Date", "libsynStartDate", now, "Select Start Date");
        items.add(mStartDate);
        // Default end date is midnight on 1 January 2000 in UTC, with every time field cleared so
        // the value is exact.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        mEndDate = new SettingItemDate("End Date", "libsynEndDate", cal.getTime(), "Select End Date");
        items.add(mEndDate);
        SettingItemText itemApply = new SettingItemText("Apply", "libsynApply");
        itemApply.centerText();
        itemApply.setTextColor("#00CC00");
        itemApply.setTypeface(Typeface.BOLD);
        itemApply.setTextSize(20);
        items.add(itemApply);

        items.add(new SettingItemSection("MARK INDIVIDUAL"));

        items.add(new SettingItemText("Select Individual Episodes", "libsynIndividual"));
    }

    /**
     * Shows a blocking working dialog, applies the chosen state to every item in the range on a
     * background thread, then dismisses the dialog.
     */
    private class WorkingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentManager manager = getFragmentManager();
            WorkingDialogFragment alertDialog = new WorkingDialogFragment();
            alertDialog.show(manager, "Dialog");
            // Keeps the fragment instance across configuration changes while the update runs, so
            // the fields the task reads stay valid; onPostExecute turns this off again.
            setRetainInstance(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ItemDatabase.ItemCursor itemCursor = null;

            try {
                    // Items are selected by the two chosen dates and the destination id.
                    itemCursor = ItemManager.get().queryMarkDateRange(mStartDate.getLastSelected().getTime(), mEndDate.getLastSelected().getTime(), mDestId);
                    // Placing the cursor before the first row lets the moveToNext loop visit every
                    // row, starting with the first.
                    itemCursor.moveToPosition(-1);
                    while (itemCursor.moveToNext()) {
                        Item item = itemCursor.getItem();
                        // For example, with Played chosen (index 0) an item becomes played and its
                        // last-played position is set to its full duration; with Unplayed chosen
                        // it becomes unplayed and its position resets to 0.
                        item.setPlayed(mMarkType.getLastSelected() == 0);
                        if (item.isPlayed()) {
                            item.setLastPlayed(item.getDuration());
                        } else {
                            item.setLastPlayed(0);
                        }
                        ItemManager.get().updateItem(item);
                    }
                    itemCursor.close();
            } finally {
                if (itemCursor != null) {
                    itemCursor.close();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FragmentManager manager = getFragmentManager();
            // The lookup tag must match the "Dialog" tag used in onPreExecute; the null check
            // covers a dialog that is no longer attached.
            WorkingDialogFragment alertDialog = (WorkingDialogFragment)manager.findFragmentByTag("Dialog");
            if (alertDialog != null) {
                alertDialog.getDialog().dismiss();
            }
            setRetainInstance(false);
        }

    }

    /**
     * Implemented by rows that act on their own when tapped; onCreateView calls onSelected with
     * the hosting activity.
     */
    public interface OnSelectedListener {
        void onSelected(Context context);
    }
}
