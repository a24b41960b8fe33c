package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ids handed out to shows added by RSS feed URL (external_shows) and to their episodes
 * (external_items). Both kinds of ids are negative and handed out downward from -2, so they never
 * meet backend ids, and -1 stays free to mean "none".
 */
public class ExternalItemDatabase {
    private static final String TABLE_EXTERNAL_SHOW = "external_shows";
    private static final String TABLE_EXTERNAL_ITEM = "external_items";
    //columns
    private static final String COLUMN_EXTERNAL_SHOW_ROWID = "_id";
    private static final String COLUMN_EXTERNAL_SHOW_DEST_ID = "dest_id"; // INTEGER NOT NULL
    private static final String COLUMN_EXTERNAL_SHOW_FEED_URL = "feed_url"; // TEXT NULL

    private static final String COLUMN_EXTERNAL_ITEM_ROWID = "_id";
    private static final String COLUMN_EXTERNAL_ITEM_ID = "item_id"; // INTEGER NOT NULL
    /**
     * guid, title and description are the field names retrieveItemId looks episodes up by.
     */
    private static final String COLUMN_EXTERNAL_ITEM_GUID = "guid"; // TEXT NULL
    private static final String COLUMN_EXTERNAL_ITEM_TITLE = "title"; // TEXT NULL
    private static final String COLUMN_EXTERNAL_ITEM_DESCRIPTION = "description"; // TEXT NULL

    /**
     * Value of queryExternalLastDestId and queryExternalLastItemId while nothing is stored, so
     * the first id handed out is -2.
     */
    private static final long NO_EXTERNAL_ID = -1;

    private static final SqlHelper.TableColumn[] EXTERNAL_SHOW_TABLE = {
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_SHOW_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_SHOW_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_SHOW_FEED_URL, " TEXT NULL ")
    };

    private static final SqlHelper.TableColumn[] EXTERNAL_ITEM_TABLE = {
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_ITEM_GUID, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_ITEM_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNAL_ITEM_DESCRIPTION, " TEXT NULL ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper showHelper = new SqlHelper(EXTERNAL_SHOW_TABLE);
        showHelper.setTableName(TABLE_EXTERNAL_SHOW);
        db.execSQL(showHelper.getCreateSql());

        SqlHelper itemHelper = new SqlHelper(EXTERNAL_ITEM_TABLE);
        itemHelper.setTableName(TABLE_EXTERNAL_ITEM);
        db.execSQL(itemHelper.getCreateSql());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_SHOW);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_ITEM);
    }

    /**
     * No version step is known for these tables; they are made by create.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
    }

    /**
     * Upsert keyed on dest_id. Returns the row id, or -1 if the insert fails.
     */
    public long updateExternalShow(ExternalShow show, SQLiteOpenHelper dbHelper) {
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_EXTERNAL_SHOW_DEST_ID, show.getDestId());
        cvs.put(COLUMN_EXTERNAL_SHOW_FEED_URL, show.getFeedUrl());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{String.valueOf(show.getDestId())};
        Cursor cursor = db.query(TABLE_EXTERNAL_SHOW, null, COLUMN_EXTERNAL_SHOW_DEST_ID + " = ?", args, null, null, null, "1");
        long ret;
        if (cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex(COLUMN_EXTERNAL_SHOW_ROWID));
            db.update(TABLE_EXTERNAL_SHOW, cvs, COLUMN_EXTERNAL_SHOW_DEST_ID + " = ?", args);
        } else {
            ret = db.insert(TABLE_EXTERNAL_SHOW, null, cvs);
        }
        cursor.close();
        return ret;
    }

    /**
     * Upsert keyed on item_id. Returns the row id, or -1 if the insert fails.
     */
    public long updateExternalItem(ExternalItem item, SQLiteOpenHelper dbHelper) {
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_EXTERNAL_ITEM_ID, item.getItemId());
        cvs.put(COLUMN_EXTERNAL_ITEM_GUID, item.getGuid());
        cvs.put(COLUMN_EXTERNAL_ITEM_TITLE, item.getTitle());
        cvs.put(COLUMN_EXTERNAL_ITEM_DESCRIPTION, item.getItemDescription());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{String.valueOf(item.getItemId())};
        Cursor cursor = db.query(TABLE_EXTERNAL_ITEM, null, COLUMN_EXTERNAL_ITEM_ID + " = ?", args, null, null, null, "1");
        long ret;
        if (cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex(COLUMN_EXTERNAL_ITEM_ROWID));
            db.update(TABLE_EXTERNAL_ITEM, cvs, COLUMN_EXTERNAL_ITEM_ID + " = ?", args);
        } else {
            ret = db.insert(TABLE_EXTERNAL_ITEM, null, cvs);
        }
        cursor.close();
        return ret;
    }

    /**
     * The dest id stored for this feed URL, or 0 if the URL is not stored.
     */
    public long queryExternalShow(String feedUrl, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_EXTERNAL_SHOW, new String[]{COLUMN_EXTERNAL_SHOW_DEST_ID},
                COLUMN_EXTERNAL_SHOW_FEED_URL + " = ?", new String[]{feedUrl}, null, null, null, "1");
        long destId = 0;
        if (cursor.moveToFirst()) {
            destId = cursor.getLong(0);
        }
        cursor.close();
        return destId;
    }

    /**
     * The feed URL stored for this dest id, or null if the id is not stored.
     */
    public String queryExternalShowFeed(long destId, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_EXTERNAL_SHOW, new String[]{COLUMN_EXTERNAL_SHOW_FEED_URL},
                COLUMN_EXTERNAL_SHOW_DEST_ID + " = ?", new String[]{String.valueOf(destId)}, null, null, null, "1");
        String feedUrl = null;
        if (cursor.moveToFirst()) {
            feedUrl = cursor.getString(0);
        }
        cursor.close();
        return feedUrl;
    }

    /**
     * The lowest dest id stored, or -1 if none is.
     */
    public long queryExternalLastDestId(SQLiteOpenHelper dbHelper) {
        return queryMin(TABLE_EXTERNAL_SHOW, COLUMN_EXTERNAL_SHOW_DEST_ID, dbHelper);
    }

    /**
     * The lowest item id stored, or -1 if none is.
     */
    public long queryExternalLastItemId(SQLiteOpenHelper dbHelper) {
        return queryMin(TABLE_EXTERNAL_ITEM, COLUMN_EXTERNAL_ITEM_ID, dbHelper);
    }

    private long queryMin(String table, String column, SQLiteOpenHelper dbHelper) {
        // An aggregate without GROUP BY gives one row even for an empty table, holding NULL then.
        Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[]{"MIN(" + column + ")"},
                null, null, null, null, null);
        long ret = NO_EXTERNAL_ID;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            ret = cursor.getLong(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Episodes whose column named field ("guid", "title" or "description") equals value. The field
     * name is put into the SQL as is, so it must be one of those column names.
     */
    public ExternalItemCursor queryExternalItemByField(String field, String value, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_EXTERNAL_ITEM, null, field + " = ?",
                new String[]{value}, null, null, null);
        return new ExternalItemCursor(cursor);
    }

    public static class ExternalItemCursor extends CursorWrapper {

        public ExternalItemCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public ExternalItem getExternalItem() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            ExternalItem item = new ExternalItem(getLong(getColumnIndex(COLUMN_EXTERNAL_ITEM_ID)));
            item.setGuid(getString(getColumnIndex(COLUMN_EXTERNAL_ITEM_GUID)));
            item.setTitle(getString(getColumnIndex(COLUMN_EXTERNAL_ITEM_TITLE)));
            item.setItemDescription(getString(getColumnIndex(COLUMN_EXTERNAL_ITEM_DESCRIPTION)));
            return item;
        }
    }
}
