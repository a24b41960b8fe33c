package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Catalog categories, stored by their catalog category id.
 */
public class CategoryDatabase {
    private static final String TABLE_CATEGORY = "categories";
    //columns
    private static final String COLUMN_CATEGORY_ROWID = "_id";
    private static final String COLUMN_CATEGORY_ID = "category_id"; // INTEGER NOT NULL
    private static final String COLUMN_CATEGORY_NAME = "name"; // TEXT NULL
    private static final String COLUMN_CATEGORY_COUNT = "count"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_CATEGORY_IMAGE_URL = "image_url"; // TEXT NULL
    private static final String COLUMN_CATEGORY_TIMESTAMP = "timestamp"; // INTEGER NOT NULL DEFAULT 0

    private static final SqlHelper.TableColumn[] CATEGORY_TABLE = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_NAME, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_COUNT, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_TIMESTAMP, " INTEGER NOT NULL DEFAULT 0 ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(CATEGORY_TABLE);
        sqlHelper.setTableName(TABLE_CATEGORY);

        db.execSQL(sqlHelper.getCreateSql());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
    }

    /**
     * The table arrives at version 18, together with the application's enable_categories and
     * categories_state columns. Other versions do nothing here.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 18:
                create(db);
                break;
        }
    }

    /**
     * Upsert keyed on category_id. Returns the row id, or -1 if the insert fails.
     */
    public long updateCategory(Category category, SQLiteOpenHelper dbHelper) {
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_CATEGORY_ID, category.getCatId());
        cvs.put(COLUMN_CATEGORY_NAME, category.getName());
        cvs.put(COLUMN_CATEGORY_COUNT, category.getCount());
        cvs.put(COLUMN_CATEGORY_IMAGE_URL, category.getImageUrl());
        // Whole seconds since the epoch; a null date is stored as 0.
        cvs.put(COLUMN_CATEGORY_TIMESTAMP, category.getTimeStamp() == null ? 0 : category.getTimeStamp().getTime() / 1000);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        CategoryCursor cursor = queryCategory(category.getCatId(), dbHelper);
        long ret;
        if (cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex(COLUMN_CATEGORY_ROWID));
            db.update(TABLE_CATEGORY, cvs, COLUMN_CATEGORY_ID + " = ?", new String[]{String.valueOf(category.getCatId())});
        } else {
            ret = db.insert(TABLE_CATEGORY, null, cvs);
        }
        cursor.close();
        return ret;
    }

    public boolean removeCategory(long catId, SQLiteOpenHelper dbHelper) {
        int rows = dbHelper.getWritableDatabase().delete(TABLE_CATEGORY, COLUMN_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(catId)});
        return rows != 0;
    }

    /**
     * At most one row, looked up by the catalog category id.
     */
    public CategoryCursor queryCategory(long catId, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_CATEGORY, null, COLUMN_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(catId)}, null, null, null, "1");
        return new CategoryCursor(cursor);
    }

    /**
     * Every category, in the order they were first stored, which is the backend's order.
     */
    public CategoryCursor queryCategories(SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_CATEGORY, null, null, null, null, null,
                COLUMN_CATEGORY_ROWID);
        return new CategoryCursor(cursor);
    }

    /**
     * Categories whose timestamp, in whole seconds, is before checkTime.
     */
    public CategoryCursor queryUnupdatedCategories(Date checkTime, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_CATEGORY, null, COLUMN_CATEGORY_TIMESTAMP + " < ?",
                new String[]{String.valueOf(checkTime.getTime() / 1000)}, null, null, null);
        return new CategoryCursor(cursor);
    }

    public static class CategoryCursor extends CursorWrapper {

        public CategoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public Category getCategory() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            Category category = new Category(getLong(getColumnIndex(COLUMN_CATEGORY_ID)));
            category.setName(getString(getColumnIndex(COLUMN_CATEGORY_NAME)));
            category.setCount(getInt(getColumnIndex(COLUMN_CATEGORY_COUNT)));
            category.setImageUrl(getString(getColumnIndex(COLUMN_CATEGORY_IMAGE_URL)));
            category.setTimeStamp(new Date(getLong(getColumnIndex(COLUMN_CATEGORY_TIMESTAMP)) * 1000));
            return category;
        }
    }
}
