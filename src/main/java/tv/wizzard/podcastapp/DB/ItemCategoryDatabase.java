package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Episode categories by name. Episodes refer to a category by its row id in item_category_id.
 */
public class ItemCategoryDatabase {
    private static final String TABLE_ITEM_CATEGORY = "item_categories";
    //columns
    private static final String COLUMN_ITEM_CATEGORY_ROWID = "_id";
    private static final String COLUMN_ITEM_CATEGORY_NAME = "name"; // TEXT NOT NULL

    private static final SqlHelper.TableColumn[] ITEM_CATEGORY_TABLE = {
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_NAME, " TEXT NOT NULL ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(ITEM_CATEGORY_TABLE);
        sqlHelper.setTableName(TABLE_ITEM_CATEGORY);

        db.execSQL(sqlHelper.getCreateSql());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_CATEGORY);
    }

    /**
     * The table arrives at version 20, together with the episodes' item_category_id column.
     * Other versions do nothing here.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 20:
                create(db);
                break;
        }
    }

    /**
     * Upsert keyed on the row id: a category with id 0 or an unknown id is inserted under a new
     * row id. Returns the row id, or -1 if the insert fails.
     */
    public long updateItemCategory(ItemCategory itemCategory, SQLiteOpenHelper dbHelper) {
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_ITEM_CATEGORY_NAME, itemCategory.getName());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ItemCategoryCursor cursor = queryItemCategory(itemCategory.getId(), dbHelper);
        long ret;
        if (cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex(COLUMN_ITEM_CATEGORY_ROWID));
            db.update(TABLE_ITEM_CATEGORY, cvs, COLUMN_ITEM_CATEGORY_ROWID + " = ?", new String[]{String.valueOf(itemCategory.getId())});
        } else {
            ret = db.insert(TABLE_ITEM_CATEGORY, null, cvs);
        }
        cursor.close();
        return ret;
    }

    public boolean removeItemCategory(long id, SQLiteOpenHelper dbHelper) {
        int rows = dbHelper.getWritableDatabase().delete(TABLE_ITEM_CATEGORY, COLUMN_ITEM_CATEGORY_ROWID + " = ?",
                new String[]{String.valueOf(id)});
        return rows != 0;
    }

    public ItemCategoryCursor queryItemCategory(long id, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_ITEM_CATEGORY, null, COLUMN_ITEM_CATEGORY_ROWID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        return new ItemCategoryCursor(cursor);
    }

    /**
     * Categories with exactly this name.
     */
    public ItemCategoryCursor queryItemCategoryByName(String name, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_ITEM_CATEGORY, null, COLUMN_ITEM_CATEGORY_NAME + " = ?",
                new String[]{name}, null, null, null);
        return new ItemCategoryCursor(cursor);
    }

    /**
     * The category list, by name. When the app_dest_id resource is empty (a multi-show app), only
     * categories with an episode of an installed show (install_position of zero or more) are
     * listed, matching the episode lists the categories open.
     */
    public ItemCategoryCursor queryItemCategories(SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT " + TABLE_ITEM_CATEGORY + ".* FROM " +
                TABLE_ITEM_CATEGORY + getListSelection() + " ORDER BY " + COLUMN_ITEM_CATEGORY_NAME, null);
        return new ItemCategoryCursor(cursor);
    }

    /**
     * The number of categories queryItemCategories lists.
     */
    public int countItemCategories(SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_ITEM_CATEGORY +
                getListSelection(), null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    private String getListSelection() {
        boolean isCatalogApp = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        if (!isCatalogApp) {
            return "";
        }
        return " WHERE " + TABLE_ITEM_CATEGORY + "." + COLUMN_ITEM_CATEGORY_ROWID + " IN (SELECT episodes.item_category_id FROM episodes" +
                " INNER JOIN shows ON (shows.dest_id = episodes.destination) WHERE shows.install_position >= 0)";
    }

    public static class ItemCategoryCursor extends CursorWrapper {

        public ItemCategoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public ItemCategory getCategory() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            ItemCategory itemCategory = new ItemCategory(getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ROWID)));
            itemCategory.setName(getString(getColumnIndex(COLUMN_ITEM_CATEGORY_NAME)));
            return itemCategory;
        }
    }
}
