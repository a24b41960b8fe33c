/*
 * A settings row that is one choice in a group sharing a preference key. It shows a check mark
 * when its own value equals the chosen one, and it then records that value as the preference.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class SettingItemGroupItem extends SettingItem
{
    private int mValue;
    private ImageView mCheckMark;

    public SettingItemGroupItem(String title, String key, int value)
    {
        super(title, 3, key);
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View itemView = inflater.inflate(R.layout.setting_group, null);
        TextView t = (TextView) itemView.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        mCheckMark = (ImageView) itemView.findViewById(R.id.settingCheck);
        // Restoring the check from the saved preference also saves the same value again when this
        // row matches.
        int selectedItem = Utils.readIntPreference(getSettingName());
        groupSelectedWithValue(selectedItem);

        return itemView;
    }

    public void groupSelectedWithValue(int value)
    {
        // Before the view is inflated this does nothing, and the preference is not saved either.
        if (mCheckMark == null)
            return;

        // For example, with rows valued 0, 1 and 2 and value 1 chosen, only row 1 shows the check
        // and saves 1. INVISIBLE keeps the layout space of the other rows.
        if (mValue == value)
        {
            mCheckMark.setVisibility(View.VISIBLE);
            Utils.saveIntPreference(value, getSettingName());
        }
        else
            mCheckMark.setVisibility(View.INVISIBLE);
    }
};
