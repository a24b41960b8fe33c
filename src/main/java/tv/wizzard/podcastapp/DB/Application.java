package tv.wizzard.podcastapp.DB;

/**
 * The catalog application's settings, stored as the single row of the application table.
 */
public class Application extends BaseContactElem {
    private long mId;
    private String mTitle;
    private String mPhone;
    private String mTwitter;
    private String mWebsite;
    private String mFacebook;
    private String mEmail;
    private String mUrl;
    private String mTroubleshootingUrl;
    private String mBgUrl;
    private boolean mEnableCategories;
    private String mTopbarMainImageUrl;
    private String mCategoriesState;
    private boolean mHasAlerts;
    private String mShowSort;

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

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        mTwitter = twitter;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public void setFacebook(String facebook) {
        mFacebook = facebook;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTroubleshootingUrl() {
        return mTroubleshootingUrl;
    }

    public void setTroubleshootingUrl(String troubleshootingUrl) {
        mTroubleshootingUrl = troubleshootingUrl;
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
