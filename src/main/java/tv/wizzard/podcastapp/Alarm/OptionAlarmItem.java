/*
 * A single alarm setting row that shows a title and the current episode choice, and lets the user
 * pick an episode through a dialog. Tapping the row opens a single-show selector for the
 * configured destination when the catalog id resource is empty, and a cross-show selector
 * otherwise. The dialog reports back through onEpisodeSelected, which rewrites the displayed text,
 * stores the chosen item and destination ids, and forwards them to the inherited callback. Once
 * the alarm is set, the row ignores taps and is shown greyed out.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.EpisodeSelectorFragment;
import tv.wizzard.podcastapp.Views.ShowEpisodeSelectorFragment;

class OptionAlarmItem extends AlarmItem implements EpisodeSelectorFragment.EpisodeSelectorListener {
    private String mTitle;
    private String mText;
    private FragmentActivity mActivity;
    /**
     * Starts at 0 or the app_dest_id resource value, and is replaced by whatever destination the
     * selector reports.
     */
    private long mDestId;
    /**
     * Stays 0 until a selection arrives; a value of 0 or less stands for the most recent episode
     * rather than a specific one.
     */
    private long mItemId;

    @Override
    public void onEpisodeSelected(long itemId, long destId) {
        // A positive id is a specific episode, so its title is shown; otherwise the label names
        // the latest episode, adding the show title only when a catalog id is configured, e.g.
        // "Most Recent <show title> Episode".
        if (itemId > 0) {
            mText = ItemManager.get().getItem(itemId).getTitle();
        }
        else {
            if (Utils.empty(mActivity.getResources().getString(R.string.app_catalog_id))) {
                mText = "Most Recent Episode";
            }
            else {
                mText = "Most Recent "
                        + ShowManager.get()
                              .getShow(destId)
                              .getTitle()
                        + " Episode";
            }
        }
        mItemId = itemId;
        mDestId = destId;
        // The ids go in as boxed Long values under the keys "item_id" and "dest_id", which the
        // receiving callback reads back.
        Map<String, Object> args = new HashMap<>();
        args.put("item_id", itemId);
        args.put("dest_id", destId);

        mCallback.onAlarmItemSelected(this, args, true);
    }

    public long getItemId() {
        return mItemId;
    }

    public OptionAlarmItem(String title, String text, FragmentActivity activity) {
        super(2);
        mTitle = title;
        mText = text;
        mActivity = activity;
        mDestId = 0;
        // The resource string is parsed as an int and widened to long; a non-numeric string would
        // make parseInt throw NumberFormatException during construction.
        if (!Utils.empty(mActivity.getResources().getString(R.string.app_dest_id))) {
            mDestId = Integer.parseInt(mActivity.getResources()
                                               .getString(R.string.app_dest_id));
        }
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, final boolean alarmSet) {
        View alarmOptionView = inflater.inflate(R.layout.alarm_option, null);
        ((TextView)alarmOptionView.findViewById(R.id.alarmOptionText)).setText(mTitle);
        TextView selectionView = alarmOptionView.findViewById(R.id.alarmOptionSelection);

        if (mText != null) {
            selectionView.setText(mText);
        }

        // Selections are only reported through the callback, so without one the row is
        // display-only and gets no click handler.
        if (mCallback != null) {
            alarmOptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // alarmSet is captured when the view is built, so a row inflated for a set
                    // alarm stays locked until it is inflated again.
                    if (alarmSet)
                        return;
                    // An empty catalog id means a single-show app, so the selector is scoped to
                    // mDestId; otherwise the user first chooses among shows.
                    if (Utils.empty(mActivity.getResources().getString(R.string.app_catalog_id))) {
                        EpisodeSelectorFragment episodeSelectorFragment = EpisodeSelectorFragment.newInstance(mDestId, "Most Recent Episode");
                        episodeSelectorFragment.selectorListener = OptionAlarmItem.this;
                        episodeSelectorFragment.show(mActivity.getSupportFragmentManager(),
                                "Dialog Fragment");
                    } else {
                        ShowEpisodeSelectorFragment episodeSelectorFragment = new ShowEpisodeSelectorFragment();                        episodeSelectorFragment.selectorListener = OptionAlarmItem.this;
                        episodeSelectorFragment.show(mActivity.getSupportFragmentManager(),
                                "Dialog Fragment");
                    }
                    }
            });
        }
        // Clears the background and disables the selection text, giving a visual cue that matches
        // the ignored clicks above.
        if (alarmSet) {
            alarmOptionView.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            selectionView.setEnabled(false);
        }
        return alarmOptionView;
    }

    public long getDestId() {
        return mDestId;
    }
}
