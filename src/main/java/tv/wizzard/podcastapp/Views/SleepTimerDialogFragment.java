/*
 * Shows a single-choice dialog of sleep timer options, with the passed value as the checked index.
 * Taps only update mSelection. OK sends that index to the target fragment's onActivityResult in
 * the EXTRA_SLEEP_TIME extra. The caller must set a target fragment, or OK does nothing.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import tv.wizzard.podcastapp.R;

public class SleepTimerDialogFragment extends DialogFragment {
    public static final String EXTRA_SLEEP_TIME = "tv.wizzard.podcastapp.sleepTime";

    private int mSelection;

    public static SleepTimerDialogFragment newInstance(int sleepTime) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_SLEEP_TIME, sleepTime);

        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The passed value is used as the checked item index in sleep_timer_options, so it must be
        // a valid position in that array.
        mSelection = getArguments().getInt(EXTRA_SLEEP_TIME);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sleep_title)
                .setSingleChoiceItems(R.array.sleep_timer_options, mSelection, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice. Nothing is sent until OK is pressed, and
                        // dismissing without OK sends nothing.
                        mSelection = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .create();

    }
    private void sendResult(int resultCode) {
        if(getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();
        // Sends the chosen index, not a duration.
        i.putExtra(EXTRA_SLEEP_TIME, mSelection);

        getTargetFragment()
                .onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
