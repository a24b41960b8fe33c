/*
 * A settings row with a switch that reports user toggles through a SwitchCallback. The switch is
 * set from the default value each time the view is built, and the callback is held back during
 * that step.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemSwitchCb extends SettingItem
{
    private final SwitchCallback mSwitchCallback;
    /**
     * True only while the code itself sets the switch, so that change is not reported.
     */
    boolean mSkipCallback = false;
    Switch  mSwitch;
    boolean mDefaultValue;

    public SettingItemSwitchCb(String title, String settingName, boolean defaultValue, SwitchCallback cb)
    {
        super(title, 5, settingName);
        mDefaultValue = defaultValue;
        mSwitchCallback = cb;
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_switch, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        mSwitch = (Switch) v.findViewById(R.id.settingSwitch);
        // The listener is attached before the initial value is set, so the flag below is what
        // stops that first set from calling the callback.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!mSkipCallback)
                    mSwitchCallback.switchChanged(buttonView.isChecked());
            }

        });
        mSkipCallback = true;
        // Every inflation starts from mDefaultValue, which user toggles do not change.
        mSwitch.setChecked(mDefaultValue);
        mSkipCallback = false;

        return v;
    }

    public interface SwitchCallback
    {
        void switchChanged(boolean isChecked);
    }
};
