/*
 * Represents one playable entry: a URI, a type, an associated item id, display titles and the list
 * it came from. It links to the player service while playing. playbackStarted saves the list
 * descriptor and item id as preferences. For primary items with an id, it also starts periodic
 * progress writes with DB_ITEM_UPDATED broadcasts and marks the item as playing. playbackStopped
 * ends those updates. getStartPos picks a resume position from saved progress, and
 * getNextPlaybackItem scans the same list to build the following entry.
 */
package tv.wizzard.podcastapp.Player;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.GsonBuilder;

import java.io.File;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.CarModeFragment;

public class PlaybackItem {

    private static final String TAG = "PlaybackItem";

    public static final int TYPE_PRIMARY = 1;
    public static final int TYPE_BONUS = 2;
    public static final int TYPE_OTHER = 3;

    private final int mType;
    private Uri mUri;
    private final boolean mIsAudio;
    private String mTitle;
    private String mText;
    private String mStringImageUrl;
    /**
     * 0 means no database item; progress tracking, playing flags, broadcasts and resume lookups
     * are all skipped when it is 0.
     */
    private long mAssociatedItemId;
    /**
     * Exists only from playbackStarted of a tracked primary item until playbackStopped.
     */
    private PeriodicHandler mPeriodicHandler;
    private MediaPlayerService mPlayerService;
    private ListDescriptor mListDescriptor;

    public PlaybackItem(int type, Uri uri, long itemId, boolean isAudio, String listTitle, String title, String stringImageUrl, ListDescriptor listDescriptor) {
        // Title is album title
        // Text is Item title
        mTitle = listTitle;
        mText = title;
        mType = type;
        mUri = uri;
        mIsAudio = isAudio;
        mStringImageUrl = stringImageUrl;
        mAssociatedItemId = itemId;
        mListDescriptor = listDescriptor;
    }

    public int getType() {
        return mType;
    }

    public long getAssociatedItemId() {
        return mAssociatedItemId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getStringImageUrl() {
        return mStringImageUrl;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public boolean isLocalFile() {
        // True only when the URI's path names an existing file on the device.
        File file = new File(mUri.getPath());
        return file.exists();
    }

    public void playbackStarted(MediaPlayerService playerService) {
        mPlayerService = playerService;
        // The descriptor, as Gson JSON, and the item id are saved for every type, before the type
        // check below.
        String descriptorString = new GsonBuilder().create().toJson(mListDescriptor);
        Utils.saveStringPreference(descriptorString, "LibsynLastPlayedDescriptor");
        Utils.saveLongPreference(mAssociatedItemId, "LibsynLastPlayedItemId");
        if (mType == TYPE_PRIMARY) {
            if (mAssociatedItemId != 0 && mPlayerService != null) {
                // Each tick stores the service's current progress for this item and broadcasts the
                // item id, until playbackStopped stops the handler.
                mPeriodicHandler = new PeriodicHandler( new PeriodicHandler.PeriodicCallbacks() {
                    @Override
                    public void onPeriodicUpdate() {
                        if (mType == TYPE_PRIMARY) {
                            if (mAssociatedItemId != 0 && mPlayerService != null) {
                                ItemManager.get().updateProgressField(mAssociatedItemId, mPlayerService.getProgress());
                                sendItemUpdate();
                            }
                        }
                    }
                });

                mPeriodicHandler.startUpdates(500);

                if (mAssociatedItemId != 0 && mType == TYPE_PRIMARY) {
                    // Clears is_playing across episodes first, then sets it on this item, so only
                    // the current item stays flagged.
                    ItemManager.get().setAllEpisodesUpdated(0, "is_playing", false);
                    Item currentItem = ItemManager.get().getItem(mAssociatedItemId);
                    currentItem.setIsPlaying(true);
                    ItemManager.get().updateItem(currentItem);
                }
            }
        }
    }

    private void sendItemUpdate() {
        if (Utils.empty(mAssociatedItemId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("itemId", mAssociatedItemId);
        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
        broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
    }

    public void playbackStopped() {
        if (mPeriodicHandler != null) {
            // Updates stop before the final broadcast, so listeners get one last notice after
            // progress writes end.
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
        sendItemUpdate();
    }

    /**
     * startPositionOverride of -1 means no position was given, so the saved lastPlayed position
     * is used. If fewer than 10 units remain before the end, playback starts at 0. For example,
     * with a duration of 600 and a position of 595, it returns 0.
     */
    public int getStartPos(int startPositionOverride, int duration) {
        int requestedPosition = 0;

        if (startPositionOverride != -1) {
            requestedPosition = startPositionOverride;
        }

        if (mAssociatedItemId != 0) {
            int lastPlayed = 0;
            Item currentItem = ItemManager.get().getItem(mAssociatedItemId);
            // Both the stored item duration and the passed duration are checked, and either one
            // near the end restarts from 0. For example, override 200 with duration 205 returns 0.
            // With an item id of 0 the override is returned as is, and -1 becomes 0.
            int itemDuration = currentItem.getDuration();

            if (startPositionOverride == -1) {
                lastPlayed = currentItem.getLastPlayed();
                requestedPosition = lastPlayed;
            }

            if (itemDuration > 0 && itemDuration - requestedPosition < 10) {
                return 0;
            }
            if (duration > 0 && duration - requestedPosition < 10) {
                return 0;
            }
        }

        return requestedPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaybackItem)) {
            return false;
        }

        PlaybackItem other = (PlaybackItem) o;

        // Only TYPE_OTHER items also compare URIs, with two nulls counting as equal. Other types
        // are equal when type and item id match.
        if (mType == TYPE_OTHER) {
            if (mUri != other.mUri && (mUri == null || !mUri.equals(other.mUri))) {
                return false;
            }
        }

        return mType == other.mType && mAssociatedItemId == other.mAssociatedItemId;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    public String getText() {
        return mText;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    public PlaybackItem getNextPlaybackItem(boolean forward, boolean audioOnly) {
        // Only primary items look ahead; other types return null.
        if (mType == TYPE_PRIMARY) {
            ItemDatabase.ItemCursor cursor = ItemManager.get().queryNextItems(mListDescriptor, mAssociatedItemId, forward);
            if (cursor == null) {
                return null;
            }

            cursor.moveToFirst();
            for (Item item = cursor.getItem(); item != null; cursor.moveToNext(), item = cursor.getItem()) {
                // A non-audio item passes only when car mode is off and it is video: a pdf is
                // always skipped, and a video is skipped in car mode or when audioOnly is set.
                if (!item.getFileClass().equals("audio")) {
                    // Support playing of audio without stopping at video
                    if (!CarModeFragment.CarModeActive) {
                        if (!item.getFileClass().equals("video")) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                if (item.locked()) {
                    continue;
                }

                if (audioOnly && !item.getFileClass().equals("audio")) {
                    continue;
                }

                // The first item that passes every filter becomes a new primary entry. It keeps
                // this entry's list title and descriptor, and the cursor is closed on both exits.
                cursor.close();
                return new PlaybackItem(PlaybackItem.TYPE_PRIMARY, item.getPlaybackUri(), item.getItemId(), item.getFileClass().equals("audio"), mTitle, item.getTitle(), item.getThumb(), mListDescriptor);
            }
            cursor.close();
        }

        return null;
    }

    public ListDescriptor getListDescriptor() {
        return mListDescriptor;
    }
}
