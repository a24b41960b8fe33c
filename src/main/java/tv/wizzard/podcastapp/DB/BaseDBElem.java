package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * Common base of the objects shown in the app's lists.
 */
public abstract class BaseDBElem {

    /**
     * The id the lists use to find this element again.
     */
    public abstract long getLibsynId();

    /**
     * Stores a new position in a reorderable list. Elements that cannot be reordered keep the
     * default, which changes nothing.
     */
    public void setDisplayOrder(int order, LibsynListDescriptor listDescriptor) {
    }
}
