/*
 * Wraps CategoryDatabase behind a lazily created singleton and passes the shared
 * PodcastAppDatabaseHelper into each call, so callers need no database handle. Single lookups
 * return a Category or null; list queries return an open cursor that the caller closes.
 */
package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for catalog category records.
 */
public class CategoryManager {
    private static final String TAG = "CategoryManager";
    /**
     * Created on the first get() call and reused afterwards.
     */
    private static CategoryManager sCategoryManager;

    private CategoryDatabase mCategoryDatabase = new CategoryDatabase();

    public static CategoryManager get() {
        if (sCategoryManager == null)
            sCategoryManager = new CategoryManager();
        return sCategoryManager;
    }

    private CategoryManager() {
    }

    /**
     * Returns the category with this catalog category id, or null if there is none.
     */
    public Category getCategory(long catId) {
        CategoryDatabase.CategoryCursor cursor = mCategoryDatabase.queryCategory(catId, PodcastAppDatabaseHelper.get());
        Category category = null;
        // On an empty result moveToFirst leaves the cursor past the last row, so isAfterLast shows
        // that no category matched and null is returned.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            category = cursor.getCategory();
        // Closed here because only the Category object leaves this method.
        cursor.close();
        return category;
    }

    public long updateCategory(Category category) {
        return mCategoryDatabase.updateCategory(category, PodcastAppDatabaseHelper.get());
    }

    public boolean removeCategory(long catId) {
        return mCategoryDatabase.removeCategory(catId, PodcastAppDatabaseHelper.get());
    }

    public CategoryDatabase.CategoryCursor queryCategories() {
        return mCategoryDatabase.queryCategories(PodcastAppDatabaseHelper.get());
    }

    /**
     * Categories last refreshed before checkTime.
     */
    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(Date checkTime) {
        return mCategoryDatabase.queryUnupdatedCategories(checkTime, PodcastAppDatabaseHelper.get());
    }
}
