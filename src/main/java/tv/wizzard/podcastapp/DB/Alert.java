package tv.wizzard.podcastapp.DB;

import java.util.Date;

/**
 * A push notification message of a show, keyed by its notification id. An item id of -1 means
 * the alert points at no episode; it may point at a URL instead.
 */
public class Alert extends BaseDBElem {
    private long mAlertId;
    private long mDestId;
    private String mTitle;
    private String mUrl;
    private long mItemId = -1;
    private String mReleased;
    private Date mTimeStamp;
    private Date mUpdateTimestamp;

    public Alert(long alertId) {
        mAlertId = alertId;
    }

    @Override
    public long getLibsynId() {
        return mAlertId;
    }

    public long getAlertId() {
        return mAlertId;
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

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    /**
     * The release date as displayed, e.g. "Monday, Jan 2 2017".
     */
    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        mReleased = released;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }
}
