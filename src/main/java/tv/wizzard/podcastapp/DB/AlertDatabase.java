/*
 * Creates the alerts table from a column list through SqlHelper, adds it during schema upgrade,
 * and reads and writes Alert rows. Writes go through updateAlert, which looks for a row with the
 * same alert_id and then either updates it or inserts a new one. Reads return an AlertsCursor
 * whose getAlerts rebuilds an Alert from the current row. Dates travel as whole seconds since the
 * epoch both ways, so milliseconds are dropped on a round trip.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Push notification messages of the shows, keyed by notification id.
 */
public class AlertDatabase {
    private static final String TABLE_ALERT = "alerts";
    //columns
    private static final String COLUMN_ALERT_ROWID = "_id";
    /**
     * The backend's notification id, on which lookups and upserts key; _id is only the local row
     * id. The schema does not make it unique; updateAlert's lookup before writing keeps one row
     * per id.
     */
    private static final String COLUMN_ALERT_ID = "alert_id"; // INTEGER NOT NULL
    private static final String COLUMN_ALERT_DEST_ID = "dest_id"; // INTEGER NOT NULL
    private static final String COLUMN_ALERT_TITLE = "title"; // TEXT NULL
    private static final String COLUMN_ALERT_URL = "url"; // TEXT NULL
    /**
     * The default -1 matches Alert's value for an alert that points at no episode.
     */
    private static final String COLUMN_ALERT_ITEM_ID = "item_id"; // INTEGER NOT NULL DEFAULT -1
    private static final String COLUMN_ALERT_RELEASED = "release_date"; // TEXT NULL
    /**
     * Seconds since the epoch; 0 stands for no date.
     */
    private static final String COLUMN_ALERT_TIMESTAMP = "release_timestamp"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_ALERT_UPDATE_TIMESTAMP = "update_timestamp"; // INTEGER NOT NULL DEFAULT 0

    /**
     * SqlHelper builds the create statement from this list, so each name here must match the
     * column constant used in queries and ContentValues.
     */
    private static final SqlHelper.TableColumn[] ALERT_TABLE = {
            new SqlHelper.TableColumn(COLUMN_ALERT_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ALERT_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_ITEM_ID, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ALERT_RELEASED, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_TIMESTAMP, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ALERT_UPDATE_TIMESTAMP, " INTEGER NOT NULL DEFAULT 0 ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(ALERT_TABLE);
        sqlHelper.setTableName(TABLE_ALERT);

        db.execSQL(sqlHelper.getCreateSql());
    }

    /**
     * IF EXISTS keeps this from failing when the table was never created.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
    }

    /**
     * The table arrives at version 15, together with the shows' has_alerts column. Other versions
     * do nothing here.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Only version 15 creates the table; any other version passes through unchanged.
        switch (version) {
            case 15:
                create(db);
                break;
        }
    }

    /**
     * Upsert keyed on alert_id. Returns the row id, or -1 if the insert fails.
     */
    public long updateAlert(Alert alert, SQLiteOpenHelper dbHelper) {
        // Every column except _id is written, so an update replaces all fields, including writing
        // null where the Alert's title, url or release text is null.
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_ALERT_ID, alert.getAlertId());
        cvs.put(COLUMN_ALERT_DEST_ID, alert.getDestId());
        cvs.put(COLUMN_ALERT_TITLE, alert.getTitle());
        cvs.put(COLUMN_ALERT_URL, alert.getUrl());
        cvs.put(COLUMN_ALERT_ITEM_ID, alert.getItemId());
        cvs.put(COLUMN_ALERT_RELEASED, alert.getReleased());
        // Dates are stored as whole seconds since the epoch; null is stored as 0.
        cvs.put(COLUMN_ALERT_TIMESTAMP, alert.getTimeStamp() == null ? 0 : alert.getTimeStamp().getTime() / 1000);
        cvs.put(COLUMN_ALERT_UPDATE_TIMESTAMP, alert.getUpdateTimestamp() == null ? 0 : alert.getUpdateTimestamp().getTime() / 1000);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The lookup only decides between update and insert; the caller gets a row id either way.
        AlertsCursor cursor = queryAlert(alert.getAlertId(), dbHelper);
        long ret;
        if (cursor.moveToFirst()) {
            // For example, if alert 42 already sits in row 7, its fields are overwritten and 7 is
            // returned. The count of updated rows is not checked.
            ret = cursor.getLong(cursor.getColumnIndex(COLUMN_ALERT_ROWID));
            db.update(TABLE_ALERT, cvs, COLUMN_ALERT_ID + " = ?", new String[]{String.valueOf(alert.getAlertId())});
        } else {
            ret = db.insert(TABLE_ALERT, null, cvs);
        }
        // The cursor is needed only for the existence check, so it is closed before returning.
        cursor.close();
        return ret;
    }

    /**
     * At most one row, looked up by the notification id.
     */
    public AlertsCursor queryAlert(long alertId, SQLiteOpenHelper dbHelper) {
        // A null column list selects every column. The limit "1" caps the result even if duplicate
        // alert ids exist.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_ALERT, null, COLUMN_ALERT_ID + " = ?",
                new String[]{String.valueOf(alertId)}, null, null, null, "1");
        return new AlertsCursor(cursor);
    }

    /**
     * The alerts of one destination, newest first.
     */
    public AlertsCursor queryAlerts(long destId, SQLiteOpenHelper dbHelper) {
        // Rows stored with timestamp 0 sort last. Ties on timestamp fall back to the higher alert
        // id first.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_ALERT, null, COLUMN_ALERT_DEST_ID + " = ?",
                new String[]{String.valueOf(destId)}, null, null,
                COLUMN_ALERT_TIMESTAMP + " DESC, " + COLUMN_ALERT_ID + " DESC");
        return new AlertsCursor(cursor);
    }

    public static class AlertsCursor extends CursorWrapper {

        public AlertsCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public Alert getAlerts() {
            // Lets callers call this before moveToFirst or after the last row and get null instead
            // of an exception.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            Alert alert = new Alert(getLong(getColumnIndex(COLUMN_ALERT_ID)));
            alert.setDestId(getLong(getColumnIndex(COLUMN_ALERT_DEST_ID)));
            alert.setTitle(getString(getColumnIndex(COLUMN_ALERT_TITLE)));
            alert.setUrl(getString(getColumnIndex(COLUMN_ALERT_URL)));
            alert.setItemId(getLong(getColumnIndex(COLUMN_ALERT_ITEM_ID)));
            alert.setReleased(getString(getColumnIndex(COLUMN_ALERT_RELEASED)));
            // Seconds are turned back into milliseconds. A stored 0 becomes Date(0), the epoch,
            // not null, so a null date written by updateAlert reads back as the epoch.
            alert.setTimeStamp(new Date(getLong(getColumnIndex(COLUMN_ALERT_TIMESTAMP)) * 1000));
            alert.setUpdateTimestamp(new Date(getLong(getColumnIndex(COLUMN_ALERT_UPDATE_TIMESTAMP)) * 1000));
            return alert;
        }
    }
}
