package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Asks the user to rate the app once it has been launched often enough. "Rate" and "No thanks"
 * end the prompts for good; "Later" starts the count again.
 */
public class ContactRate {
    private static final String TAG = "ContactRate";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final String PREF_LAUNCH_COUNT = "LibsynRateLaunchCount";
    private static final String PREF_RATE_DONE = "LibsynRateDone";

    /**
     * Counts this launch and, from the LAUNCHES_UNTIL_PROMPT-th counted launch on, shows the
     * prompt naming the app by title, until the user rates or declines.
     */
    public static void checkRate(final Activity activity, String title) {
        if (Utils.readBooleanPreference(PREF_RATE_DONE)) {
            return;
        }
        int launchCount = Utils.readIntPreference(PREF_LAUNCH_COUNT) + 1;
        Utils.saveIntPreference(launchCount, PREF_LAUNCH_COUNT);
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Rate " + title)
                .setMessage("If you enjoy " + title + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.saveBooleanPreference(true, PREF_RATE_DONE);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.saveIntPreference(0, PREF_LAUNCH_COUNT);
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.saveBooleanPreference(true, PREF_RATE_DONE);
                    }
                })
                .show();
    }
}
