/*
 * Inflates a fresh header row each time it is shown, styled apart from the setting rows below it.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

/**
 * Section header: small bold gray text on the list's gray background. It has no setting name.
 */
public class SettingItemSection extends SettingItem
{
    public SettingItemSection(String title)
    {
        // Type 0 makes isSection true; the null setting name matches no click handler.
        super(title, 0, null);
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_text, null);
        v.setBackgroundColor(v.getResources().getColor(R.color.settings_gray));
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
        {
            t.setText(getTitle());
            t.setTextColor(v.getResources().getColor(R.color.text_secondary));
            t.setTypeface(null, Typeface.BOLD);
            // TextView.setTextSize with one argument uses sp units.
            t.setTextSize(12);
        }
        return v;
    }
};
