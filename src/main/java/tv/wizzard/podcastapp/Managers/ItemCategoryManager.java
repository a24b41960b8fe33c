package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for episode category records.
 */
public class ItemCategoryManager {
    private static final String TAG = "ItemCategoryManager";
    private static ItemCategoryManager sItemCategoryManager;

    private ItemCategoryDatabase mItemCategoryDatabase = new ItemCategoryDatabase();

    public static ItemCategoryManager get() {
        if (sItemCategoryManager == null)
            sItemCategoryManager = new ItemCategoryManager();
        return sItemCategoryManager;
    }

    private ItemCategoryManager() {
    }

    /**
     * The categories for the category list, by name.
     */
    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories() {
        return mItemCategoryDatabase.queryItemCategories(PodcastAppDatabaseHelper.get());
    }

    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategoryByName(String name) {
        return mItemCategoryDatabase.queryItemCategoryByName(name, PodcastAppDatabaseHelper.get());
    }

    /**
     * Saves the category and returns its row id; a category with id 0 gets a new one.
     */
    public long updateItemCategory(ItemCategory itemCategory) {
        return mItemCategoryDatabase.updateItemCategory(itemCategory, PodcastAppDatabaseHelper.get());
    }

    public boolean removeItemCategory(long id) {
        return mItemCategoryDatabase.removeItemCategory(id, PodcastAppDatabaseHelper.get());
    }

    /**
     * The number of categories queryItemCategories lists.
     */
    public int countItemCategories() {
        return mItemCategoryDatabase.countItemCategories(PodcastAppDatabaseHelper.get());
    }
}
