/*
 * Shows a 0 to 100 slider for the alarm volume and keeps the chosen value in mValue, which
 * getValue returns. Dragging updates mValue on every user step. The callback is told only once per
 * gesture, when the touch ends, and with itemsChanged false, so the list is not redrawn while the
 * slider is in use.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Alarm volume row: a slider from 0 to 100 percent of the device's media volume.
 */
class VolumeAlarmItem extends AlarmItem {
    private int mValue;

    VolumeAlarmItem(int volume) {
        super(4);
        mValue = volume;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, boolean alarmSet) {
        View volumeView = inflater.inflate(R.layout.alarm_volume, null);
        ((TextView) volumeView.findViewById(R.id.alarmVolumeText)).setText("Volume");
        SeekBar seekBar = (SeekBar) volumeView.findViewById(R.id.alarmVolumeSeekBar);
        // A maximum of 100 makes the slider position equal to the percent, with no scaling.
        seekBar.setMax(100);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes not made by the user are ignored, so only a drag alters the stored
                // percent.
                if (fromUser)
                    mValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports the value reached when the finger lifts, for example 65, rather than
                // each step between.
                if (mCallback != null)
                    mCallback.onAlarmItemSelected(VolumeAlarmItem.this, mValue, false);
            }
        });
        // The volume is locked while an alarm is set.
        if (alarmSet) {
            volumeView.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            seekBar.setEnabled(false);
        }
        return volumeView;
    }
}
