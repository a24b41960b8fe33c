/*
 * Keeps one row per download in the downloads table, found by downloads_id rather than by the
 * autoincrement _id. updateDownloads looks a download up with queryDownload and then updates or
 * inserts it, removeDownloads deletes by the same id, and the query methods return DownloadsCursor
 * objects that turn the current row into a Downloads. Every returned cursor is left open for the
 * caller to close.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Downloads still in progress. A row is written when a download is queued and removed when it
 * completes, fails or is cancelled.
 */
public class DownloadsDatabase {
    private static final String TABLE_DOWNLOADS = "downloads";

    private static final String COLUMN_DOWNLOADS_ROWID = "_id";
    private static final String COLUMN_DOWNLOADS_ID = "downloads_id";
    private static final String COLUMN_DOWNLOADS_ITEM_ID = "item_id";
    private static final String COLUMN_DOWNLOADS_SOURCE_URL = "source_url";
    private static final String COLUMN_DOWNLOADS_DEST_PATH = "dest_path";
    private static final String COLUMN_DOWNLOADS_TYPE = "type";

    /**
     * Nothing in the schema makes downloads_id unique; updateDownloads keeps one row per id by
     * looking first. updateDownloads always writes type, so the default of 1 only applies to
     * inserts made without it.
     */
    private static final SqlHelper.TableColumn[] DOWNLOADS_TABLE = {
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_SOURCE_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_DEST_PATH, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_TYPE, " INTEGER NOT NULL DEFAULT 1 ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(DOWNLOADS_TABLE);
        sqlHelper.setTableName(TABLE_DOWNLOADS);
        db.execSQL(sqlHelper.getCreateSql());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
    }

    /**
     * Upsert keyed by the download id. Returns the row id, or -1 if the insert fails.
     */
    public long updateDownloads(Downloads downloads, SQLiteOpenHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DOWNLOADS_ID, downloads.getDownloadsId());
        values.put(COLUMN_DOWNLOADS_ITEM_ID, downloads.getItemId());
        values.put(COLUMN_DOWNLOADS_SOURCE_URL, downloads.getSourceUrl());
        values.put(COLUMN_DOWNLOADS_DEST_PATH, downloads.getDestPath());
        values.put(COLUMN_DOWNLOADS_TYPE, downloads.getType());

        long rowId;
        // The existing row is found by download id: for id 42 already stored at row 7, the row is
        // updated and 7 is returned; otherwise a new row is inserted and its new _id, or -1, is
        // returned.
        DownloadsCursor cursor = queryDownload(downloads.getDownloadsId(), dbHelper);
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOADS_ROWID));
            // The count of updated rows is not checked, so the returned id reflects the row that
            // was found, not the result of the write.
            dbHelper.getWritableDatabase().update(TABLE_DOWNLOADS, values, COLUMN_DOWNLOADS_ID + " = ?",
                    new String[]{String.valueOf(downloads.getDownloadsId())});
        } else {
            rowId = dbHelper.getWritableDatabase().insert(TABLE_DOWNLOADS, null, values);
        }
        cursor.close();
        return rowId;
    }

    public boolean removeDownloads(long downloadsId, SQLiteOpenHelper dbHelper) {
        // Deletes every row with this download id; true when at least one row went, false when the
        // id was not stored.
        int rows = dbHelper.getWritableDatabase().delete(TABLE_DOWNLOADS, COLUMN_DOWNLOADS_ID + " = ?",
                new String[]{String.valueOf(downloadsId)});
        return rows != 0;
    }

    public DownloadsCursor queryAllDownloads(SQLiteOpenHelper dbHelper) {
        // All columns of every row, in no set order.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_DOWNLOADS, null, null, null, null, null, null);
        return new DownloadsCursor(cursor);
    }

    /**
     * At most one row, looked up by the download id.
     */
    public DownloadsCursor queryDownload(long downloadsId, SQLiteOpenHelper dbHelper) {
        // The id is bound as text; SQLite applies the column's INTEGER affinity when comparing, so
        // it matches the stored number.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_DOWNLOADS, null, COLUMN_DOWNLOADS_ID + " = ?",
                new String[]{String.valueOf(downloadsId)}, null, null, null, "1");
        return new DownloadsCursor(cursor);
    }

    /**
     * At most one row, looked up by item and download type.
     */
    public DownloadsCursor queryDownload(long itemId, int type, SQLiteOpenHelper dbHelper) {
        // Item and type together pick the file being fetched; with a limit of 1, only the first
        // match comes back if several rows share them.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_DOWNLOADS, null,
                COLUMN_DOWNLOADS_ITEM_ID + " = ? AND " + COLUMN_DOWNLOADS_TYPE + " = ?",
                new String[]{String.valueOf(itemId), String.valueOf(type)}, null, null, null, "1");
        return new DownloadsCursor(cursor);
    }

    public static class DownloadsCursor extends CursorWrapper {
        public DownloadsCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public Downloads getDownloads() {
            // Reading columns before the first move or past the end would throw, so those
            // positions give null instead.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            // Columns are read by name, so the wrapped cursor must include all five data columns;
            // the queries here select every column. The _id is not copied.
            Downloads downloads = new Downloads(getLong(getColumnIndex(COLUMN_DOWNLOADS_ID)));
            downloads.setItemId(getLong(getColumnIndex(COLUMN_DOWNLOADS_ITEM_ID)));
            downloads.setSourceUrl(getString(getColumnIndex(COLUMN_DOWNLOADS_SOURCE_URL)));
            downloads.setDestPath(getString(getColumnIndex(COLUMN_DOWNLOADS_DEST_PATH)));
            downloads.setType(getInt(getColumnIndex(COLUMN_DOWNLOADS_TYPE)));
            return downloads;
        }
    }
}
