package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a settings list. The type tells the row kinds apart (0 is a section header), and the
 * setting name is the preference key or the action name the click handlers compare against.
 */
public abstract class SettingItem
{
    private String mTitle;
    private int mType;
    private String mSettingName;

    public SettingItem(String title, int type, String settingName)
    {
        mTitle = title;
        mType = type;
        mSettingName = settingName;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Takes effect on the next inflation, for example after notifyDataSetChanged.
     */
    public void setTitle(String title)
    {
        mTitle = title;
    }

    public int getType()
    {
        return mType;
    }

    public String getSettingName()
    {
        return mSettingName;
    }

    public boolean isSection()
    {
        return mType == 0;
    }

    /**
     * Builds a new row view each time; SettingItemAdapter never reuses rows.
     */
    protected abstract View inflateAndConfigureView(LayoutInflater inflater);
};
