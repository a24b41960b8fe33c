package tv.wizzard.podcastapp.Views;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Switch stored as a boolean preference under the setting name. The default is saved when the row
 * is created and nothing is stored yet, so code reading the preference sees what the switch
 * shows.
 */
public class SettingItemSwitch extends SettingItem
{
    private Switch mSwitch;

    public SettingItemSwitch(String title, String settingName, boolean defaultValue)
    {
        super(title, 2, settingName);
        if (!PreferenceManager.getDefaultSharedPreferences(LibsynApp.getContext()).contains(settingName))
            Utils.saveBooleanPreference(defaultValue, settingName);
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_switch, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        mSwitch = (Switch) v.findViewById(R.id.settingSwitch);
        // Set before the listener is attached, so showing the stored value does not save it again.
        mSwitch.setChecked(Utils.readBooleanPreference(getSettingName()));
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Utils.saveBooleanPreference(isChecked, getSettingName());
            }
        });

        return v;
    }
};
