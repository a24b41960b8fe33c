/*
 * Shows a "Working" spinner dialog on top of a parent fragment and dismisses it later by the same
 * tag. The two start methods differ only in whether the user may cancel the dialog. Both look the
 * tag up first, so a repeated start with the same tag leaves the existing dialog in place.
 * stopWorkingFragment reports whether it found a dialog to dismiss. When the parent has no
 * fragment manager, each of the three does nothing, and stop returns false.
 */
package tv.wizzard.podcastapp.Widgets;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows one indeterminate spinner per tag; the tag is the key for both showing and stopping it.
 * The spinner is shown at once, so a stop right after a start finds it.
 */
public class WorkingDialogFragment extends DialogFragment {
    /**
     * Cancellable variant: the user can close the dialog without waiting for stopWorkingFragment.
     */
    public static void startCancellableWorkingFragment(Fragment parent, String tag) {
        FragmentManager fm = parent.getFragmentManager();
        if(fm == null) {
            return;
        }
        WorkingDialogFragment workingFragment = (WorkingDialogFragment) fm.findFragmentByTag(tag);
        if (workingFragment == null) {
            workingFragment = new WorkingDialogFragment();
            workingFragment.setCancelable(true);
            workingFragment.showNow(fm, tag);
        }
    }

    public static void startWorkingFragment(Fragment parent, String tag) {
        FragmentManager fm = parent.getFragmentManager();
        if(fm == null) {
            return;
        }
        WorkingDialogFragment workingFragment = (WorkingDialogFragment) fm.findFragmentByTag(tag);
        if (workingFragment == null) {
            workingFragment = new WorkingDialogFragment();
            // Not cancellable, so this dialog stays until stopWorkingFragment dismisses it.
            workingFragment.setCancelable(false);
            workingFragment.showNow(fm, tag);
        }
    }

    public static boolean stopWorkingFragment(Fragment parent, String tag) {
        boolean rv = false;
        FragmentManager fm = parent.getFragmentManager();
        if(fm != null) {
            WorkingDialogFragment workingFragment = (WorkingDialogFragment) fm.findFragmentByTag(tag);
            // A fragment found under the tag may have no dialog yet; that case returns false and
            // leaves the fragment in place.
            if (workingFragment != null && workingFragment.getDialog() != null) {
                workingFragment.getDialog().dismiss();
                rv = true;
            }
        }
        return rv;
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Working");
        pd.setMessage("Please Wait...");
        // Copies the flag set by the start method onto the dialog, so back presses obey the same
        // cancel rule.
        pd.setCancelable(this.isCancelable());
        pd.setIndeterminate(true);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return pd;
    }
}
