package tv.wizzard.podcastapp.DB;

import java.util.Date;

/**
 * A catalog category as sent by the backend, keyed by its catalog category id. The timestamp
 * records when the category was last refreshed from the backend.
 */
public class Category extends BaseDBElem {
    private long mCatId;
    private String mName;
    private int mCount;
    private String mImageUrl;
    private Date mTimeStamp;

    public Category(long catId) {
        mCatId = catId;
    }

    @Override
    public long getLibsynId() {
        return mCatId;
    }

    public long getCatId() {
        return mCatId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
}
