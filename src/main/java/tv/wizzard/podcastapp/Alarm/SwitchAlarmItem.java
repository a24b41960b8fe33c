package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * On/off alarm option, such as snooze. The value is kept here; AlarmFragment reads it when the
 * alarm is set.
 */
class SwitchAlarmItem extends AlarmItem {
    private String mTitle;
    private boolean mValue;

    SwitchAlarmItem(String title, boolean value) {
        super(3);
        mTitle = title;
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, boolean alarmSet) {
        View switchView = inflater.inflate(R.layout.setting_switch, null);
        ((TextView) switchView.findViewById(R.id.settingTextView)).setText(mTitle);
        Switch valueSwitch = (Switch) switchView.findViewById(R.id.settingSwitch);
        // Set before the listener is attached, so showing the value is not reported as a change.
        valueSwitch.setChecked(mValue);
        valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValue = isChecked;
                if (mCallback != null)
                    mCallback.onAlarmItemSelected(SwitchAlarmItem.this, isChecked, false);
            }
        });
        // The option is locked while an alarm is set.
        if (alarmSet) {
            switchView.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            valueSwitch.setEnabled(false);
        }
        return switchView;
    }
}
