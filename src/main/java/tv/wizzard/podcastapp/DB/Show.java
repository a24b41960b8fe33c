/*
 * Holds one show's stored fields and works out from them which media and premium scopes to offer.
 * installShow and uninstallShow move the show in or out of My Shows. Each one sets the install
 * position in the object and in the database, creates or removes the show's starred and downloaded
 * playlists, changes its alert subscription, and reports the change to the mobile backend. Both
 * end by broadcasting the show's destination id so listeners can refresh.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.os.Bundle;

import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * One podcast show, keyed by its destination id. An install position of 0 or higher means the
 * show is in My Shows; -1 means it is not.
 */
public class Show extends BaseContactElem {
    private static final String TAG = "Show";

    /**
     * The stored row id, -1 until set; distinct from mDestId, which is the key the constructor
     * takes.
     */
    private long mId = -1;
    /**
     * Fixed by the constructor, since there is no setter; getLibsynId returns this value.
     */
    private long mDestId;
    private String mAppId;
    private String mArchivesState;
    private int mSelectedPosition;
    private int mThumbnail;
    private Date mLastUpdated;
    private String mSplashUrl;
    private String mIconUrl;
    private String mBgUrl;
    private int mPosition = -1;
    /**
     * Starts at -1, so a newly built Show is outside My Shows until installShow runs.
     */
    private int mInstallPosition = -1;
    private String mProductId;
    private String mPurchaseRequestId;
    private Date mCutoffDate;
    private String mLastSearchTerm;
    private String mWallpaperUrl;
    private String mPdfUrl;
    private String mBonusUrl;
    private boolean mHasAudio;
    private boolean mHasVideo;
    private boolean mHasText;
    private boolean mHasPdf;
    private boolean mHasBonus;
    private boolean mHasPremium;
    private String mWallpaperTitle;
    private String mPdfTitle;
    private String mBonusTitle;
    private int mItemCount;
    private boolean mHasAlerts;
    private long mAppRowId;
    private String mDescription;
    private long mShowId;
    private String mCategoriesState;
    private String mTopbarMainImageUrl;
    private String mItemsUrl;
    /**
     * Defaults to false, so a show counts as unauthorized until something sets the flag.
     */
    private boolean mIsAuthorized;
    private String mSNSSubscriptionArn;

    /**
     * Only the destination id is set; the booleans start false, the strings and dates null, and
     * mId and both positions -1.
     */
    public Show(long destId) {
        mDestId = destId;
    }

    @Override
    public long getLibsynId() {
        return mDestId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getDestId() {
        return mDestId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getArchivesState() {
        return mArchivesState;
    }

    public void setArchivesState(String archivesState) {
        mArchivesState = archivesState;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public int getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(int thumbnail) {
        mThumbnail = thumbnail;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public String getSplashUrl() {
        return mSplashUrl;
    }

    public void setSplashUrl(String splashUrl) {
        mSplashUrl = splashUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getInstallPosition() {
        return mInstallPosition;
    }

    public void setInstallPosition(int installPosition) {
        mInstallPosition = installPosition;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getPurchaseRequestId() {
        return mPurchaseRequestId;
    }

    public void setPurchaseRequestId(String purchaseRequestId) {
        mPurchaseRequestId = purchaseRequestId;
    }

    public Date getCutoffDate() {
        return mCutoffDate;
    }

    public void setCutoffDate(Date cutoffDate) {
        mCutoffDate = cutoffDate;
    }

    public String getLastSearchTerm() {
        return mLastSearchTerm;
    }

    public void setLastSearchTerm(String lastSearchTerm) {
        mLastSearchTerm = lastSearchTerm;
    }

    public String getWallpaperUrl() {
        return mWallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        mWallpaperUrl = wallpaperUrl;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        mPdfUrl = pdfUrl;
    }

    public String getBonusUrl() {
        return mBonusUrl;
    }

    public void setBonusUrl(String bonusUrl) {
        mBonusUrl = bonusUrl;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public void setHasAudio(boolean val) {
        mHasAudio = val;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    public void setHasVideo(boolean val) {
        mHasVideo = val;
    }

    public boolean hasText() {
        return mHasText;
    }

    public void setHasText(boolean val) {
        mHasText = val;
    }

    public boolean hasPdf() {
        return mHasPdf;
    }

    public void setHasPdf(boolean val) {
        mHasPdf = val;
    }

    public boolean hasBonus() {
        return mHasBonus;
    }

    public void setHasBonus(boolean val) {
        mHasBonus = val;
    }

    public boolean hasPremium() {
        return mHasPremium;
    }

    public void setHasPremium(boolean val) {
        mHasPremium = val;
    }

    public String getWallpaperTitle() {
        return mWallpaperTitle;
    }

    public void setWallpaperTitle(String wallpaperTitle) {
        mWallpaperTitle = wallpaperTitle;
    }

    public String getPdfTitle() {
        return mPdfTitle;
    }

    public void setPdfTitle(String pdfTitle) {
        mPdfTitle = pdfTitle;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String bonusTitle) {
        mBonusTitle = bonusTitle;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }

    public void setHasAlerts(boolean val) {
        mHasAlerts = val;
    }

    public long getAppRowId() {
        return mAppRowId;
    }

    public void setAppRowId(long appRowId) {
        mAppRowId = appRowId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public long getShowId() {
        return mShowId;
    }

    public void setShowId(long showId) {
        mShowId = showId;
    }

    public String getCategoriesState() {
        return mCategoriesState;
    }

    public void setCategoriesState(String categoriesState) {
        mCategoriesState = categoriesState;
    }

    public String getTopbarMainImageUrl() {
        return mTopbarMainImageUrl;
    }

    public void setTopbarMainImageUrl(String topbarMainImageUrl) {
        mTopbarMainImageUrl = topbarMainImageUrl;
    }

    public String getItemsUrl() {
        return mItemsUrl;
    }

    public void setItemsUrl(String itemsUrl) {
        mItemsUrl = itemsUrl;
    }

    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    public void setIsAuthorized(boolean val) {
        mIsAuthorized = val;
    }

    public String getSNSSubscriptionArn() {
        return mSNSSubscriptionArn;
    }

    public void setSNSSubscriptionArn(String snsSubscriptionArn) {
        mSNSSubscriptionArn = snsSubscriptionArn;
    }

    /**
     * True when a wallpaper, PDF or bonus extra is set.
     */
    public boolean hasExtras() {
        // Any one of the three URLs that Utils.empty does not consider empty makes this true; the
        // titles are not checked.
        return !Utils.empty(mWallpaperUrl) || !Utils.empty(mPdfUrl) || !Utils.empty(mBonusUrl);
    }

    /**
     * True when the show's episodes come in more than one of audio, video, text and PDF.
     */
    public boolean hasMultipleMediaTypes() {
        // For example, audio plus video counts 2 and returns true, while audio alone counts 1 and
        // returns false. Bonus and premium are not counted.
        int types = 0;
        if (mHasAudio) types++;
        if (mHasVideo) types++;
        if (mHasText) types++;
        if (mHasPdf) types++;
        return types > 1;
    }

    /**
     * The scope bar's tests (LibsynSearchView calls them by name): a media kind gets its own scope
     * only when the show mixes kinds.
     */
    public boolean hasAudioMulti() {
        // On an audio-only show this is false, so the audio scope is hidden even though the show
        // has audio.
        return mHasAudio && hasMultipleMediaTypes();
    }

    public boolean hasVideoMulti() {
        return mHasVideo && hasMultipleMediaTypes();
    }

    public boolean hasTextMulti() {
        return mHasText && hasMultipleMediaTypes();
    }

    /**
     * The PDF flag both counts toward the mix and gates this result, so a PDF-only show gets no
     * PDF scope.
     */
    public boolean hasPdfMulti() {
        return mHasPdf && hasMultipleMediaTypes();
    }

    /**
     * Premium scope: the show has premium episodes and the app neither logs in by init token nor
     * is private.
     */
    public boolean hasPremiumNotAutologinOrPrivate() {
        Context context = LibsynApp.getContext();
        // Reads both string resources on every call; any is_private value other than exactly "1"
        // counts as not private.
        return mHasPremium && Utils.empty(context.getString(R.string.init_token))
                && !context.getString(R.string.is_private).equals("1");
    }

    /**
     * Adds the show to My Shows at the next free install position, creates its starred and
     * downloaded playlists, subscribes it to alerts and tells the catalog backend.
     */
    public void installShow(Context context) {
        // The new position is one past the highest install position among the other shows. Shows
        // at 0 and 3 give 4, and no other shows give 0; gaps are not filled.
        int position = 0;
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows(null);
        // Moves the cursor back to before the first row so the moveToNext loop starts from the
        // first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Show show = cursor.getShow();
            // This show's own entry is skipped, so reinstalling an already installed show does not
            // push it past its current position.
            if (show.getDestId() != mDestId && show.getInstallPosition() >= position) {
                position = show.getInstallPosition() + 1;
            }
        }
        cursor.close();

        // The row must exist before its install position can be set.
        ShowManager.get().updateShow(this);
        // Set on the object as well as in the row, so the object matches the stored value.
        mInstallPosition = position;
        ShowManager.get().updateInstallPositionForShow(mDestId, position);

        PlaylistManager.get().createInitialRecords(mDestId);
        SNSManager.get().subscribeToShow(this);
        // The backend is given mShowId, not the destination id, and true marks an addition.
        new MobileBackend().sendAddShowNotification(true, mShowId);

        // Sent last, so receivers see the saved position and the new playlists.
        sendShowUpdated(context);
    }

    /**
     * Takes the show out of My Shows, removes its starred and downloaded playlists, unsubscribes
     * it from alerts and tells the catalog backend. Callers clear its downloads and favorites.
     */
    public void uninstallShow(Context context) {
        // Only the install position changes; the show's row and its other fields stay in the
        // database.
        mInstallPosition = -1;
        ShowManager.get().updateInstallPositionForShow(mDestId, -1);

        PlaylistManager.get().removeShowStarredPlaylist(mDestId);
        PlaylistManager.get().removeShowDownloadedPlaylist(mDestId);
        SNSManager.get().unsubscribeFromShow(this);
        // Same notification as on install, with false marking a removal.
        new MobileBackend().sendAddShowNotification(false, mShowId);

        sendShowUpdated(context);
    }

    private void sendShowUpdated(Context context) {
        Bundle bundle = new Bundle();
        // Receivers read the show from the "destId" extra under this action string.
        bundle.putLong("destId", mDestId);
        new LibsynBroadcast(context).sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
    }
}
