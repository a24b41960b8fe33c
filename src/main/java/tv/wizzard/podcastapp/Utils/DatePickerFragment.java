/*
 * Builds a DatePickerDialog with this fragment as its listener and reports the pick through a
 * callback held in a plain field. The callback is not saved with the fragment, so after recreation
 * it is null until setCallback runs again, and any pick made before then is dropped.
 */
package tv.wizzard.podcastapp.Utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog. It opens on the date passed under
 * "tv.wizzard.podcastapp.datepicker_initial_date" (today when none) and hands the chosen day, at
 * midnight local time, to the callback.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "DatePickerFragment";
    private static final String EXTRA_INITIAL_DATE = "tv.wizzard.podcastapp.datepicker_initial_date";

    public interface DatePickerCallback {
        void dateChosen(Date date);
    }

    private DatePickerCallback mCallback;

    public void setCallback(DatePickerCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // getArguments() must return a Bundle, even an empty one; only the date key itself may be
        // absent.
        Date initialDate = (Date) getArguments().getSerializable(EXTRA_INITIAL_DATE);
        if (initialDate != null)
            calendar.setTime(initialDate);

        // Calendar months are 0-based, as DatePickerDialog expects, so the month passes through
        // unchanged.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so picking a day gives 00:00:00.000 of that day in the
        // default time zone rather than the current clock time.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        if (mCallback != null)
            mCallback.dateChosen(calendar.getTime());
    }
}
