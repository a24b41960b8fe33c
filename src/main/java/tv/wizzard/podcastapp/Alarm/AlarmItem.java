package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the alarm screen. The type tells the rows apart: 0 section, 1 time, 2 episode,
 * 3 snooze switch, 4 volume, 5 submit. Rows without a callback are display-only.
 */
public abstract class AlarmItem {
    OnAlarmItemSelectedListener mCallback;
    private int mType;

    AlarmItem(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Builds a new row view each time. alarmSet tells whether an alarm is scheduled, in which case
     * the rows are shown locked.
     */
    protected abstract View inflateAndConfigureView(LayoutInflater inflater, boolean alarmSet);
}
