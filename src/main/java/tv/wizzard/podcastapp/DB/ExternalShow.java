package tv.wizzard.podcastapp.DB;

/**
 * A show added by RSS feed URL. Its destination id is negative (below -1), so it never collides
 * with a backend destination.
 */
public class ExternalShow extends BaseDBElem {
    private long mDestId;
    private String mFeedUrl;

    public ExternalShow(long destId) {
        mDestId = destId;
    }

    @Override
    public long getLibsynId() {
        return mDestId;
    }

    public long getDestId() {
        return mDestId;
    }

    public String getFeedUrl() {
        return mFeedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        mFeedUrl = feedUrl;
    }
}
