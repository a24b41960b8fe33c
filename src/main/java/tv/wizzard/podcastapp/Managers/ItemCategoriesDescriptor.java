/*
 * Describes the category list page as type 6 and keeps the parcel layout of LibsynListDescriptor.
 * It adds no fields, so its Parcel constructor only defers to the superclass.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the category list (type 6). Each category opens a type 5 episode list.
 */
public class ItemCategoriesDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    private static final String TAG = "ItemCategoriesDescriptor";

    public ItemCategoriesDescriptor() {
        super();
        // Set after super() so that 6 replaces the field's default of 0 and is written into any
        // parcel.
        mType = 6;
    }

    public ItemCategoriesDescriptor(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ItemCategoriesDescriptor> CREATOR = new Parcelable.Creator<ItemCategoriesDescriptor>() {
        @Override
        public ItemCategoriesDescriptor createFromParcel(Parcel in) {
            return new ItemCategoriesDescriptor(in);
        }

        @Override
        public ItemCategoriesDescriptor[] newArray(int size) {
            return new ItemCategoriesDescriptor[size];
        }
    };

    @Override
    public boolean isPageForDescriptor(Object descriptor) {
        // Matches by class alone, so the destination id and the last selection play no part.
        return descriptor instanceof ItemCategoriesDescriptor;
    }
}
