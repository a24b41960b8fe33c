package tv.wizzard.podcastapp.DB;

/**
 * An episode category, found by name. Its row id is the id episodes store in item_category_id;
 * 0 means the category has not been saved yet.
 */
public class ItemCategory extends BaseDBElem {
    private long mId;
    private String mName;

    public ItemCategory(long id) {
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

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
