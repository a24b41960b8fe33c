package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

/**
 * Text row with a second, gray text after the title, such as the current value of the setting.
 * setSubTitle takes effect on the next inflation.
 */
public class SettingItemTextSubtitle extends SettingItem
{
    private String mSubTitle;

    public SettingItemTextSubtitle(String title, String subTitle, String key)
    {
        super(title, 4, key);
        mSubTitle = subTitle;
    }

    public String getSubTitle()
    {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle)
    {
        mSubTitle = subTitle;
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_picker, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        TextView s = (TextView) v.findViewById(R.id.settingTextViewSelection);
        if (s != null)
            s.setText(mSubTitle);
        return v;
    }
};
