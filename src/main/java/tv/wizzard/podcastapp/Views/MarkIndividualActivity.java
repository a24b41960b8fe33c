/*
 * Hosts a MarkIndividualFragment for the destination id in the launching intent. A back press asks
 * the user to confirm before leaving, because leaving this way discards unsaved marks.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class MarkIndividualActivity extends SingleFragmentActivity {

	public static String DEST_ID = "tv.wizzard.podcastapp.mark_individual_destId";

	@Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so only the Yes button finishes the activity; No just
        // closes the dialog.
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Exit without Saving")
            .setMessage("Are you sure you exit without saving marked episodes?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MarkIndividualActivity.this.finish();
                }
            })
            .setNegativeButton("No", null)
            .show();
    }
	
	@Override
	protected Fragment createFragment() {
		Intent i = getIntent();
		// A missing extra gives 0, which the fragment treats as no single show.
		long destId = i.getLongExtra(DEST_ID, 0);
		return MarkIndividualFragment.newInstance(destId);
	}
}
