package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Radio-style option over a String preference: a check mark is shown when the stored value equals
 * this item's value. When nothing is stored yet, the first item created saves its default, so the
 * later items of the group find a value and only that one is checked.
 */
public class SettingItemStringGroupItem extends SettingItem
{
    private String mValue;
    private ImageView mCheckMark;

    public SettingItemStringGroupItem(String title, String key, String value, String defaultValue)
    {
        super(title, 8, key);
        mValue = value;
        if (Utils.empty(Utils.readStringPreference(key)))
            Utils.saveStringPreference(defaultValue, key);
    }

    public String getValue()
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
        groupSelectedWithValue(Utils.readStringPreference(getSettingName()));

        return itemView;
    }

    /**
     * Like SettingItemGroupItem, this does nothing until the view is inflated; the matching item
     * saves the value.
     */
    public void groupSelectedWithValue(String value)
    {
        if (mCheckMark == null)
            return;

        if (mValue.equals(value))
        {
            mCheckMark.setVisibility(View.VISIBLE);
            Utils.saveStringPreference(value, getSettingName());
        }
        else
            mCheckMark.setVisibility(View.INVISIBLE);
    }
};
