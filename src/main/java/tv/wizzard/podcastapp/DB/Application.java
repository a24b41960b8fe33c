/*
 * Holds the catalog application's own settings in memory, on top of the contact details and share
 * and contact lists it inherits. The id doubles as the list id through getLibsynId. The fields are
 * plain values filled in by whatever loads the row; this class contains no database code.
 */
package tv.wizzard.podcastapp.DB;

/**
 * The catalog application's settings, stored as the single row of the application table.
 */
public class Application extends BaseContactElem {
    private long mId;
    private String mBgUrl;
    /**
     * Matches the enable_categories column the application table gains at schema version 18, the
     * version that also creates the categories table.
     */
    private boolean mEnableCategories;
    private String mTopbarMainImageUrl;
    private String mCategoriesState;
    /**
     * Matches the has_alerts column the application table gains at schema version 22.
     */
    private boolean mHasAlerts;
    private String mShowSort;

    /**
     * Leaves the id at 0 until setId is called.
     */
    public Application() {
    }

    public Application(long id) {
        mId = id;
    }

    @Override
    public long getLibsynId() {
        return mId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
    }

    public boolean getEnableCategories() {
        return mEnableCategories;
    }

    public void setEnableCategories(boolean enableCategories) {
        mEnableCategories = enableCategories;
    }

    public String getTopbarMainImageUrl() {
        return mTopbarMainImageUrl;
    }

    public void setTopbarMainImageUrl(String topbarMainImageUrl) {
        mTopbarMainImageUrl = topbarMainImageUrl;
    }

    public String getCategoriesState() {
        return mCategoriesState;
    }

    public void setCategoriesState(String categoriesState) {
        mCategoriesState = categoriesState;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }

    public void setHasAlerts(boolean hasAlerts) {
        mHasAlerts = hasAlerts;
    }

    public String getShowSort() {
        return mShowSort;
    }

    public void setShowSort(String showSort) {
        mShowSort = showSort;
    }
}
