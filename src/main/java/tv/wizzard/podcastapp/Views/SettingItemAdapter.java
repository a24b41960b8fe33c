package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the caller's list of setting rows. The list is held, not copied, so rows added or changed
 * later appear after notifyDataSetChanged.
 */
public class SettingItemAdapter extends ArrayAdapter<SettingItem>
{
    private ArrayList<SettingItem> mItems;
    private LayoutInflater mLayoutInflater;

    public SettingItemAdapter(Context context, ArrayList<SettingItem> items)
    {
        super(context, 0, items);
        mItems = items;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each row inflates its own view, so convertView is never reused for a non-null item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SettingItem item = mItems.get(position);
        if (item != null)
            convertView = item.inflateAndConfigureView(mLayoutInflater);
        return convertView;
    }
};
