package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.PlaylistOrder;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for the per-playlist order of episodes.
 */
public class PlaylistOrderManager {
    private static final String TAG = "PlaylistOrderManager";
    private static PlaylistOrderManager sPlaylistOrderManager;

    public static PlaylistOrderManager get() {
        if (sPlaylistOrderManager == null)
            sPlaylistOrderManager = new PlaylistOrderManager();
        return sPlaylistOrderManager;
    }

    private PlaylistOrderManager() {
    }

    /**
     * Moves an episode to a new position in the playlist; an episode not in it is left alone.
     */
    public int setOrderForEpisode(long playlistId, long itemId, long order) {
        return PodcastAppDatabaseHelper.get().setOrderForEpisode(playlistId, itemId, order);
    }

    public long updatePlaylistOrder(PlaylistOrder playlistOrder) {
        return PodcastAppDatabaseHelper.get().updatePlaylistOrder(playlistOrder);
    }

    /**
     * Returns the episode's entry in the playlist, or null if it has none.
     */
    public PlaylistOrder getPlaylistOrderByItemIdAndList(long itemId, long playlistId) {
        PlaylistOrder.PlaylistOrderCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylistOrder(itemId, playlistId);
        PlaylistOrder playlistOrder = null;
        if (cursor.moveToFirst())
            playlistOrder = cursor.getPlaylistOrder();
        cursor.close();
        return playlistOrder;
    }
}
