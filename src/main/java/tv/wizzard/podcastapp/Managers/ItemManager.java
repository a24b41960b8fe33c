package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for episode records.
 */
public class ItemManager {
    private static final String TAG = "ItemManager";
    private static ItemManager sItemManager;

    public static ItemManager get() {
        if (sItemManager == null)
            sItemManager = new ItemManager();
        return sItemManager;
    }

    private ItemManager() {
    }

    /**
     * Returns the item with this item id, or null if there is none.
     */
    public Item getItem(long itemId) {
        return firstItem(PodcastAppDatabaseHelper.get().queryItem(itemId));
    }

    /**
     * Saves the item (insert or update by item id); all playlists are recomputed afterwards.
     */
    public long updateItem(Item item) {
        return PodcastAppDatabaseHelper.get().updateItem(item);
    }

    public boolean removeItem(long itemId) {
        return PodcastAppDatabaseHelper.get().removeItem(itemId);
    }

    public ItemDatabase.ItemCursor queryItems(ListDescriptor listDescriptor) {
        return PodcastAppDatabaseHelper.get().queryItems(listDescriptor);
    }

    /**
     * Items of the same list beyond the current one, nearest first; null for a null descriptor.
     */
    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor listDescriptor, long currentItemId, boolean forward) {
        return PodcastAppDatabaseHelper.get().queryNextItems(listDescriptor, currentItemId, forward);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date startDate, Date endDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryMarkDateRange(startDate, endDate, destId);
    }

    /**
     * The destination's latest audio item, or null if it has none.
     */
    public Item getNewestAudioItem(long destId) {
        return firstItem(PodcastAppDatabaseHelper.get().queryNewestAudioItem(destId));
    }

    public boolean updateProgressField(long itemId, int progress) {
        return PodcastAppDatabaseHelper.get().updateProgressForItem(itemId, progress);
    }

    /**
     * Writes one value into a column for every item of a destination, or of all items when
     * destId is 0 or below.
     */
    public int setAllEpisodesUpdated(long destId, String column, boolean value) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, column, value);
    }

    public int setAllEpisodesUpdated(long destId, String column, long value) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, column, value);
    }

    public int getItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCount(destId);
    }

    public int getItemCountForFileClass(long destId, String fileClass) {
        return PodcastAppDatabaseHelper.get().queryItemCountForFileClass(destId, fileClass);
    }

    public int getItemCountForPremium(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCountForPremium(destId);
    }

    public int getItemCountForBonus(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCountForBonus(destId);
    }

    public int getNewItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryNewItemCount(destId);
    }

    public int getFavoritedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryFavoritedCount(destId);
    }

    public int getDownloadedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryDownloadedCount(destId);
    }

    public int getItemCategoryCount(long categoryId) {
        return PodcastAppDatabaseHelper.get().queryItemsForCategoryCount(categoryId);
    }

    private Item firstItem(ItemDatabase.ItemCursor cursor) {
        Item item = null;
        if (cursor.moveToFirst())
            item = cursor.getItem();
        cursor.close();
        return item;
    }
}
