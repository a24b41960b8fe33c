/*
 * A settings row that shows the currently picked option and, when tapped, opens a list dialog of
 * the options; the tapped index becomes the selection. The selection is held only in this object
 * and is read back through getLastSelected.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemPicker extends SettingItem implements MarkPlayedFragment.OnSelectedListener
{
    private String mOptions[];
    private TextView mSelection;
    private String mPickerTitle;
    /**
     * An index into mOptions. It must lie within the array, because inflateAndConfigureView looks
     * up mOptions[mLastSelected] directly.
     */
    private int mLastSelected;

    public SettingItemPicker(String title, String settingName, int defaultSelection, String options[], String pickerTitle)
    {
        super(title, 6, settingName);
        mLastSelected = defaultSelection;
        mOptions = options;
        mPickerTitle = pickerTitle;
    }

    public int getLastSelected()
    {
        return mLastSelected;
    }

    @Override
    public void onSelected(Context c)
    {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(mPickerTitle).setItems(mOptions, new DialogInterface.OnClickListener()
        {
            // selected is the position of the tapped row in mOptions; tapping a list item also
            // closes the dialog.
            public void onClick(DialogInterface dialog, int selected)
            {
               mLastSelected = selected;
               // If the row has not been inflated yet, the index is still stored and is shown when
               // the view is built.
               if (mSelection != null)
                  mSelection.setText(mOptions[selected]);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_picker, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        mSelection = (TextView) v.findViewById(R.id.settingTextViewSelection);
        if (mSelection != null)
            mSelection.setText(mOptions[mLastSelected]);

        return v;
    }
};
