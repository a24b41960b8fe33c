/*
 * Shows the alarm time as a row, formatted in the device's own time format, and lets the user
 * change it through a time picker dialog. The value lives only in mAlarmTime as minutes after
 * midnight. The constructor seeds it and the picker overwrites it. The callback is then told with
 * itemsChanged true, so the list is redrawn and a fresh row shows the new time. With no callback
 * attached the row gets no click handler at all.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Alarm time row. The time is kept as minutes after midnight, starting at the current time, and
 * a tap opens a time picker.
 */
class TimeAlarmItem extends AlarmItem {
    private int mAlarmTime;

    /**
     * Type 1 marks time rows. For example, built at 07:45 it holds 7 * 60 + 45 = 465.
     */
    TimeAlarmItem() {
        super(1);
        Calendar now = Calendar.getInstance();
        mAlarmTime = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    public int getAlarmTime() {
        return mAlarmTime;
    }

    /**
     * Stored as given; the constructor and the picker only ever produce values from 0 to 1439.
     */
    public void setAlarmTime(int alarmTime) {
        mAlarmTime = alarmTime;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, final boolean alarmSet) {
        final Context context = inflater.getContext();
        View timeView = inflater.inflate(R.layout.alarm_option, null);
        ((TextView) timeView.findViewById(R.id.alarmOptionText)).setText("Time");
        TextView selectionView = timeView.findViewById(R.id.alarmOptionSelection);

        // Only hour and minute are replaced on today's calendar. Seconds left from now don't show
        // in a time format, so 465 shows as 7:45 AM or 07:45 depending on the locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mAlarmTime / 60);
        calendar.set(Calendar.MINUTE, mAlarmTime % 60);
        selectionView.setText(DateFormat.getTimeFormat(context).format(calendar.getTime()));

        // The inner click and picker code calls mCallback without a null check, relying on this
        // test made when the view was built.
        if (mCallback != null) {
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The time is locked while an alarm is set.
                    if (alarmSet)
                        return;
                    TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // For example, 18:05 gives 18 * 60 + 5 = 1085. This row's text is not
                            // updated here; the redraw requested by itemsChanged true inflates a
                            // new row that shows it.
                            mAlarmTime = hourOfDay * 60 + minute;
                            mCallback.onAlarmItemSelected(TimeAlarmItem.this, mAlarmTime, true);
                        }
                    };
                    // The picker opens on the stored time split back into hour and minute, in 12-
                    // or 24-hour style per the device setting.
                    new TimePickerDialog(context, listener, mAlarmTime / 60, mAlarmTime % 60,
                            DateFormat.is24HourFormat(context)).show();
                }
            });
        }
        // Only the look is changed here; the tap itself is blocked by the early return in the
        // click handler.
        if (alarmSet) {
            timeView.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            selectionView.setEnabled(false);
        }
        return timeView;
    }
}
