package tv.wizzard.podcastapp.DB;

/**
 * Remembers the negative item id given to an episode of an RSS feed, so the same episode keeps
 * its id across feed reads. The episode is recognised by guid, title or description.
 */
public class ExternalItem extends BaseDBElem {
    private long mItemId;
    private String mGuid;
    private String mTitle;
    private String mItemDescription;

    public ExternalItem(long itemId) {
        mItemId = itemId;
    }

    @Override
    public long getLibsynId() {
        return mItemId;
    }

    public long getItemId() {
        return mItemId;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public void setItemDescription(String itemDescription) {
        mItemDescription = itemDescription;
    }
}
