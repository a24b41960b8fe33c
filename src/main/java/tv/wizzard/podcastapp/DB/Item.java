/*
 * Holds one episode's metadata and local state, saved through ItemManager, and derives the URIs
 * used to play or fetch it. Media, bonus, PDF and wallpaper links pass through authBuildUrl, which
 * puts in the login token for the item's destination. checkAlreadyDownloaded finds the item's file
 * on external storage and records its relative path in the downloaded field. Once that field is
 * set, the URI methods point to local files instead of remote URLs. locked combines the item's
 * lockable flag with its show's authorization.
 */
package tv.wizzard.podcastapp.DB;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistOrderManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

public class Item extends BaseDBElem {
    private final static String TAG = "Item";
    /**
     * Stays -1 until setId assigns a stored row id.
     */
    private long mId = -1;
    /**
     * Set only by the constructor and never changed; getLibsynId returns it, and it names the
     * item's download subfolder.
     */
    private long mItemId;

    /**
     * Used to find the Show in locked and to choose the login token in authBuildUrl.
     */
    private long mDestId;
    private String mTitle;
    private String mBody;
    private String mBodyDirty;
    private String mUrl;
    private String mFileClass;
    private String mPermalink;
    private String mBgImage;
    private String mThumb;
    private String mBonus;
    private String mBonusFileClass;

    private String mPdf;
    private String mBonusTitle;
    private String mBonusPdfTitle;
    private String mBonusWallpaperTitle;

    private int mDuration;
    private int mFileSize;
    private boolean mStar;
    /**
     * Path relative to the external storage dir, such as appFolder/itemId/fileName. When
     * Utils.empty reports it empty, the URI methods fall back to remote URLs.
     */
    private String mDownloaded;
    private String mReleased;
    private Date mTimeStamp;
    private int mLastPlayed;

    private String mLowUrl;
    private int mLowDuration;
    private int mLowFileSize;
    private String mLowFileClass;

    private Date mUpdateTimestamp;
    private boolean mIsPlayed;
    private Date mSortDate;

    private boolean mAutoDownload;
    private Date mStarSortDate;

    private boolean mIsLockable;

    private boolean mIsPlaying;
    private long mItemCategoryId;
    private boolean mIsNew;
    private String mCommentUrl;

    public Item(long itemId) {
        mItemId = itemId;
    }

    @Override
    public long getLibsynId() {
        return this.getItemId();
    }

    /**
     * The descriptor must be a ListDescriptor or the cast throws. The order is recorded only when
     * the playlist id is above zero, but updateItem saves the item in either case.
     */
    @Override
    public void setDisplayOrder(int order, LibsynListDescriptor listDescriptor) {

        long listId = ((ListDescriptor)listDescriptor).getPlaylistId();
        if(listId > 0) {
            PlaylistOrderManager.get().setOrderForEpisode(listId, this.getItemId(), order);
        }

        ItemManager.get().updateItem(this);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getItemId() {
        return mItemId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBodyDirty() {
        return mBodyDirty;
    }

    public void setBodyDirty(String bodyDirty) {
        mBodyDirty = bodyDirty;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Same stored URL as getUrl, but with the login token applied.
     */
    public String getAuthUrl() {
        return this.authBuildUrl(mUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFileClass() {
        return mFileClass;
    }

    public void setFileClass(String fileClass) {
        mFileClass = fileClass;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String permalink) {
        mPermalink = permalink;
    }

    public String getBgImage() {
        return mBgImage;
    }

    public void setBgImage(String bgImage) {
        mBgImage = bgImage;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        mThumb = thumb;
    }

    /**
     * Returns the token-applied URL, not the stored value; getPdf and getWallpaper do the same.
     */
    public String getBonus() {
        return this.authBuildUrl(mBonus);
    }

    private String authBuildUrl(String url) {
        if(url == null) return null;

        // Strip any existing auth token from the url
        String newStr = url.replaceFirst("/auth_token/.+?/","/");
        if(LoginFragment.isLoggedIn()) {
            // If getting the token throws, the exception is swallowed and the URL comes back with
            // the old token stripped and no new one.
            try {
                int p = newStr.indexOf("?");
                if(p != -1) {
                    newStr = new StringBuilder(newStr).insert(p,"/auth_token/"+LoginFragment.getLoginToken(this.getDestId())).toString();
                } else {
                    newStr = newStr + "/auth_token/"+LoginFragment.getLoginToken(this.getDestId());
                }
            } catch (Exception e) {
            }
        }
        return newStr;
    }

    public void setBonus(String bonus) {
        mBonus = bonus;
    }

    public String getPdf() {
        return this.authBuildUrl(mPdf);
    }

    public void setPdf(String pdf) {
        mPdf = pdf;
    }

    public String getWallpaper() {
        return this.authBuildUrl(mWallpaper);
    }

    public void setWallpaper(String wallpaper) {
        mWallpaper = wallpaper;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        // A duration of 0 is stored as 7200, so this setter never stores 0; negative values pass
        // through unchanged.
        mDuration = (duration == 0) ? 7200 : duration;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int fileSize) {
        mFileSize = fileSize;
    }

    public boolean isStar() {
        return mStar;
    }

    public void setStar(boolean star) {
        mStar = star;
    }

    public String getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(String downloaded) {
        mDownloaded = downloaded;
    }

    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        mReleased = released;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date date) {
        mTimeStamp = date;
    }

    public int getLastPlayed() {
        return mLastPlayed;
    }

    public void setLastPlayed(int lastPlayed) {
        mLastPlayed = lastPlayed;
    }

    /**
     * Declared among the accessors but is an ordinary field; it is read only through getWallpaper,
     * which applies the token.
     */
    private String mWallpaper;

    public String getLowUrl() {
        return mLowUrl;
    }

    public void setLowUrl(String lowUrl) {
        mLowUrl = lowUrl;
    }

    public int getLowDuration() {
        return mLowDuration;
    }

    public void setLowDuration(int lowDuration) {
        mLowDuration = lowDuration;
    }

    public int getLowFileSize() {
        return mLowFileSize;
    }

    public void setLowFileSize(int lowFileSize) {
        mLowFileSize = lowFileSize;
    }

    public String getLowFileClass() {
        return mLowFileClass;
    }

    public void setLowFileClass(String lowFileClass) {
        mLowFileClass = lowFileClass;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }

    public boolean isPlayed() {
        return mIsPlayed;
    }

    public void setPlayed(boolean played) {
        // Setting played either way also clears the new flag.
        mIsNew = false;
        mIsPlayed = played;
    }

    public Date getSortDate() {
        return mSortDate;
    }

    public void setSortDate(Date sortDate) {
        mSortDate = sortDate;
    }

    public Date getStarSortDate() {
        return mStarSortDate;
    }

    public void setStarSortDate(Date date) {
        mStarSortDate = date;
    }

    public boolean isLockable() {
        return mIsLockable;
    }

    public void setLockable(boolean is_lockable) {
        mIsLockable = is_lockable;
    }

    public String getBonusFileClass() {
        return mBonusFileClass;
    }

    public void setBonusFileClass(String bonusFileClass) {
        mBonusFileClass = bonusFileClass;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String bonusTitle) {
        mBonusTitle = bonusTitle;
    }

    public String getBonusPdfTitle() {
        return mBonusPdfTitle;
    }

    public void setBonusPdfTitle(String bonusPdfTitle) {
        mBonusPdfTitle = bonusPdfTitle;
    }

    public String getBonusWallpaperTitle() {
        return mBonusWallpaperTitle;
    }

    public void setBonusWallpaperTitle(String bonusWallpaperTitle) {
        mBonusWallpaperTitle = bonusWallpaperTitle;
    }

    public boolean isAutoDownload() {
        return mAutoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        mAutoDownload = autoDownload;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public long getItemCategoryId() {
        return mItemCategoryId;
    }

    public void setItemCategoryId(long itemCategoryId) {
        mItemCategoryId = itemCategoryId;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public String getCommentUrl() {
        return mCommentUrl;
    }

    public void setCommentUrl(String commentUrl) {
        mCommentUrl = commentUrl;
    }

    /**
     * Looks for the master-quality file under appFolder/itemId. For item 42, appFolder Show and
     * file ep.mp3, that path is Show/42/ep.mp3, and if the file exists that string becomes
     * downloaded. If no file is found, downloaded keeps its previous value. Any exception is
     * logged and also leaves it unchanged.
     */
    public void checkAlreadyDownloaded(String appFolder) {
        String fName =null;
        try {
            fName = Utils.getFileNameFromUrl(this.getUrl(), Utils.URL_TYPE.MASTER);
            Utils.getExternalDir(appFolder, null, true);
            File localDir = Utils.getExternalDir(appFolder, Long.toString(mItemId), false);
            File localFile = new File(localDir, fName);

            String legacyFileName = Utils.getLegacyFileNameFromUrl(this.getUrl());
            // Runs before the exists check, so a file moved from the old location counts as
            // downloaded in this same call.
            this.checkMigrateOldDownload(appFolder, legacyFileName, localDir, localFile);
            if (localFile.exists()) {
                this.setDownloaded(appFolder + "/" + Long.toString(mItemId) + "/" + fName);

            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to get downloaded status for url [" + this.getUrl() + "] with fname [" + fName + "]");
        }
    }

    /**
     * Moves external-root/appFolder/fName to localFile when it exists. mkdir creates only the last
     * folder level. The caller's exists check, not the return value of renameTo, decides whether
     * the item is marked downloaded.
     */
    private void checkMigrateOldDownload(String appFolder, String fName, File localDir, File localFile) {
        File oldFolder = new File(Environment.getExternalStorageDirectory()+"/"+appFolder);
        File oldFile = new File(oldFolder, fName);
        if(oldFile.exists()) {
            if (!localDir.exists()) localDir.mkdir();
            oldFile.renameTo(localFile);
        }
    }

    /**
     * When the main file is downloaded, the bonus is looked for in the same folder: the folder
     * part of downloaded plus the bonus file name, under the external storage root. Otherwise the
     * token-applied remote bonus URL is parsed.
     */
    public Uri getBonusPlaybackUri() {
        if(!  Utils.empty(mDownloaded)) {
            String fName = Utils.getFileNameFromUrl(this.getBonus(), Utils.URL_TYPE.BONUS);
            String relFPath = Utils.getPathNameFromUrl(mDownloaded);
            File dir = Utils.getExternalDir(null, null, false);
            return Uri.fromFile(new File(dir, relFPath+"/"+fName));
        } else {
            return Uri.parse(this.getBonus());
        }
    }

    /**
     * Same lookup as getBonusPlaybackUri, using the wallpaper URL and the WALLPAPER name type.
     */
    public Uri getBonusWallpaperUri() {
        if(!  Utils.empty(mDownloaded)) {
            String fName = Utils.getFileNameFromUrl(this.getWallpaper(), Utils.URL_TYPE.WALLPAPER);
            String relFPath = Utils.getPathNameFromUrl(mDownloaded);
            File dir = Utils.getExternalDir(null, null, false);
            return Uri.fromFile(new File(dir, relFPath+"/"+fName));
        } else {
            return Uri.parse(this.getWallpaper());
        }
    }

    public Uri getPlaybackUri() {
        return getPlaybackUri(false);
    }

    /**
     * A downloaded file takes priority over any URL. Otherwise the master URL is used when the
     * libsynHighQuality preference is on or isDownload is true, and the low URL in any other case.
     * The token is applied before parsing.
     */
    private Uri getPlaybackUri(boolean isDownload) {
        if(! Utils.empty(mDownloaded)) {
            File dir = Utils.getExternalDir(null, null, false);
            return Uri.fromFile(new File(dir, mDownloaded));
        } else {

            boolean hiDef = Utils.readBooleanPreference("libsynHighQuality");
            String finalUrl = this.getUrl();
            if(!hiDef && !isDownload) {
                finalUrl = this.getLowUrl();
            }

            return Uri.parse(this.authBuildUrl(finalUrl));
        }
    }

    /**
     * Resolves to the local file or the master URL, never the low-quality one, because isDownload
     * is true.
     */
    public Uri getDownloadUri() {
        return getPlaybackUri(true);
    }

    /**
     * True only when the show is found, the item is lockable and the show is not authorized; if
     * the show is not found, the item is never locked.
     */
    public boolean locked() {
        Show s = ShowManager.get().getShow(this.getDestId());
        if(s != null) return (isLockable() && ! s.isAuthorized());
        return false;
    }
}
