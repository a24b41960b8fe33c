/*
 * Hosts a MarkPlayedFragment for the destination id in the launching intent, which defaults to 0
 * when the extra is missing.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class MarkPlayedActivity extends SingleFragmentActivity {

	public static String DEST_ID = "tv.wizzard.podcastapp.mark_played_destId";
	
	@Override
	protected Fragment createFragment() {
		Intent i = getIntent();
		long destId = i.getLongExtra(DEST_ID, 0);
		return MarkPlayedFragment.newInstance(destId);
	}
}
