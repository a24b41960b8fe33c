/*
 * A button row that sets or cancels the alarm, with a label chosen from the current submitted
 * flag. A tap flips the flag before asking the callback to act. If the callback returns false, the
 * flip is undone, so the flag tracks whether the alarm is really set.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

class SubmitAlarmItem extends AlarmItem {
    /**
     * True when an alarm is currently set; this decides the label and is flipped on each accepted
     * tap.
     */
    private boolean mSubmitted;

    public boolean isSubmitted() {
        return mSubmitted;
    }

    SubmitAlarmItem(boolean isSubmitted) {
        super(5);
        mSubmitted = isSubmitted;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, boolean alarmSet) {
        View submitView = inflater.inflate(R.layout.alarm_submit, null);
        TextView submitTextView = (TextView)submitView.findViewById(R.id.alarmSubmitText);
        // The label is chosen only here at inflation, so it reflects the flag as it stood when the
        // view was built.
        if (mSubmitted) {
            submitTextView.setText("Cancel Alarm");
        }
        else {
            submitTextView.setText("Set Alarm");
        }
        if (mCallback != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // just toggle the value, and let the view controller determine if the alarm was set
                    mSubmitted = !mSubmitted;
                    // The flag is flipped before the call so the callback sees the requested
                    // state; a false result restores it, e.g. false flips to true, the callback
                    // refuses, and it returns to false.
                    if (mCallback.onAlarmItemSelected(SubmitAlarmItem.this, 0, true) == false) {
                        mSubmitted = !mSubmitted;
                    }
                }
            });
        }
        return submitView;
    }
}
