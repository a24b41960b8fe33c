/*
 * Lists every item category from ItemCategoryManager using itemcategory_row_layout. Tapping a row
 * opens CatalogMainActivity with a ListDescriptor narrowed to that category. The fragment sets no
 * secondary detail classes; navigation comes only from the click listener that bindView attaches
 * to each row. The adapter holds a typed reference to the loaded cursor, which refill keeps in
 * step with the base adapter's cursor.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase.ItemCategoryCursor;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;

public class ItemCategoryMainFragment extends ListMainFragment {
    @Override
    protected void setSecondaryViews() {
        // No detail targets, because each row starts its own activity from the listener set in
        // bindView.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mElemList.setBackgroundColor(getResources().getColor(R.color.settings_gray));
        return v;
    }

    @Override
    Loader<Cursor>         getCursorLoader() {
        // The loader takes no filter, so every category is loaded.
        return new ItemCategoryCursorLoader(getActivity());
    }

    @Override
    LibsynCursorAdapter    getCursorAdapter(Cursor c) {
        return new ItemCategoryCursorAdapter((ItemCategoryCursor)c);
    }

    private class ItemCategoryCursorAdapter extends LibsynCursorAdapter {
        /**
         * Same object as the base adapter's cursor; bindView and the position scan read rows
         * through it.
         */
        private ItemCategoryCursor    mItemCategoryCursor;

        public ItemCategoryCursorAdapter(ItemCategoryCursor c) {
            super(getActivity(), c, 0);
            this.mItemCategoryCursor = c;
        }

        @Override
        public void refill(Cursor c) {
            super.changeCursor(c);
            // Keeps the typed reference on the new cursor; otherwise rows would bind from the
            // replaced one.
            mItemCategoryCursor = (ItemCategoryCursor) c;
        }

        @Override
        public Object getObjectAtPosition(int pos) {
            ItemCategoryCursor    c = (ItemCategoryCursor) getItem(pos);
            // getItem returns the cursor moved to pos, so getCategory reads that row.
            return c.getCategory();
        }

        @Override
        public int getPositionWithLibsynId(long libsynId) {
            // cursor should be moved before positioning

            mItemCategoryCursor.moveToFirst();

            // Walks rows from the first, matching on libsyn id, and returns the index found, or -1
            // when no row matches or the cursor is empty.
            int     pos = 0;
            while(!mItemCategoryCursor.isAfterLast()) {
                BaseDBElem elem = (BaseDBElem) getObjectAtPosition(pos);

                if(elem != null && (elem.getLibsynId() == libsynId))
                    return pos;

                mItemCategoryCursor.moveToNext();
                pos++;
            }

            return -1;
        }

        @Override
        public void setEditMode(boolean mode) {
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on mItemCategoryCursor being the cursor the adapter has already moved to this
            // row.
            ItemCategory itemCategory = mItemCategoryCursor.getCategory();

            TextView    title = (TextView) view.findViewById(R.id.categoryTitle);
            title.setText(itemCategory.getName());
            LinearLayout catRowFrame = (LinearLayout) view.findViewById(R.id.category_row_frame);
            // The category travels on the view's tag, and tag and listener are reset on every
            // bind, so a recycled row always opens the category it currently shows.
            catRowFrame.setTag(itemCategory);
            catRowFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemCategory    catItem = (ItemCategory) v.getTag();
                    Intent          intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                    // The descriptor gets the tapped category's id and is passed under the
                    // list_descriptor extra for CatalogMainActivity to read.
                    ListDescriptor  listDescriptor = new ListDescriptor(5, 0L);
                    listDescriptor.setItemCategoryId(catItem.getId());
                    intent.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
                    getActivity().startActivity(intent);
                }
            });
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            // Category rows offer no view for a shared transition.
            return null;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater  inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false so the list adds the inflated row itself.
            return inflater.inflate(R.layout.itemcategory_row_layout, parent, false);
        }
    }

    private static class ItemCategoryCursorLoader extends SQLiteCursorLoader {
        public ItemCategoryCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            return ItemCategoryManager.get().queryItemCategories();
        }
    }
}
