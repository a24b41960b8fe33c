package tv.wizzard.podcastapp.DB;

/**
 * One download in progress, keyed by the system DownloadManager id. The type tells which file of
 * the item is being fetched (primary, bonus or wallpaper).
 */
public class Downloads {
    private long mDownloadsId;
    private long mItemId;
    private String mSourceUrl;
    private String mDestPath;
    private int mType;

    public Downloads(long downloadsId) {
        mDownloadsId = downloadsId;
    }

    public long getDownloadsId() {
        return mDownloadsId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    public String getDestPath() {
        return mDestPath;
    }

    public void setDestPath(String destPath) {
        mDestPath = destPath;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "Downloads{id=" + mDownloadsId + ", itemId=" + mItemId + ", type=" + mType +
                ", destPath=" + mDestPath + ", sourceUrl=" + mSourceUrl + "}";
    }
}
