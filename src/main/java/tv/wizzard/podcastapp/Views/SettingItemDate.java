/*
 * A settings row that holds a date in a Calendar fixed to UTC. Tapping it opens a date picker
 * started on the stored day, and the chosen day is written back into that Calendar and shown in
 * the row's selection text. The row text is only updated once inflateAndConfigureView has supplied
 * the view.
 */
package tv.wizzard.podcastapp.Views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.wizzard.podcastapp.R;

/**
 * Date setting shown as a short date in UTC. The picker title argument is not used.
 */
public class SettingItemDate extends SettingItem implements MarkPlayedFragment.OnSelectedListener
{
    private TextView mSelection;
    private Calendar mLastSelected = Calendar.getInstance();

    public SettingItemDate(String title, String settingName, Date defaultDate, String pickerTitle)
    {
        super(title, 7, settingName);
        mLastSelected.setTime(defaultDate);
        // Set after setTime, so the same instant is read in UTC; the picker's start day and the
        // displayed date both use the UTC day fields.
        mLastSelected.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the live Calendar, so any change the caller makes alters this setting's value.
     */
    public Calendar getLastSelected()
    {
        return mLastSelected;
    }

    @Override
    public void onSelected(Context c)
    {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // Only year, month and day are replaced, and the time of day from the default date
                // stays. monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
                mLastSelected.set(year, monthOfYear, dayOfMonth);
                // Null until the row's view has been inflated; the stored date is updated either
                // way.
                if (mSelection != null)
                {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    // Formatted in UTC to match the calendar, so the shown day is the picked day
                    // whatever the device time zone is.
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String s = df.format(mLastSelected.getTime());
                    mSelection.setText(s);
                }
            }
        };
        DatePickerDialog dialog =  new DatePickerDialog(c, listener, mLastSelected.get(Calendar.YEAR),
                                                        mLastSelected.get(Calendar.MONTH),
                                                        mLastSelected.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_picker, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
            t.setText(getTitle());

        mSelection = (TextView) v.findViewById(R.id.settingTextViewSelection);
        if (mSelection != null && mLastSelected != null)
        {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String s = df.format(mLastSelected.getTime());
            mSelection.setText(s);
        }
        return v;
    }
};
