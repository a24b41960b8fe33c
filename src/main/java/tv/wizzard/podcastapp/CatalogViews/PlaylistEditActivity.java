/*
 * Hosts the playlist editor: reads a playlist id from the launching intent and builds an edit
 * fragment for it, or no fragment when the id is absent or negative.
 */
package tv.wizzard.podcastapp.CatalogViews;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class PlaylistEditActivity extends SingleFragmentActivity {

	public static final String EXTRA_PLAYLIST_ID = "tv.wizzard.android.playlist_id";
	
	protected Fragment createFragment() {
		long playlistId = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, -1);
		
		if (playlistId >= 0)
		{
			return PlaylistEditFragment.newInstance(playlistId);
		}
		else {
			return null;
		}
    }
}
