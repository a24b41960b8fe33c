/*
 * Pairs a playlist entry value with the static code for the playlist_order table.
 * updatePlaylistOrder keeps one row per playlist and item by looking the pair up first, then
 * updating or inserting, and writes the row id back onto the object; setOrderForEpisode and the
 * remove methods change rows by the same pair or by playlist alone. The query methods wrap results
 * in PlaylistOrderCursor, which turns the current row into a PlaylistOrder. The SQLiteOpenHelper
 * overloads only fetch a database and call the SQLiteDatabase versions.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One episode's entry in a playlist: its position in that playlist and whether it was removed
 * from it (played). The static methods manage the playlist_order table, which the item queries
 * join by item_id.
 */
public class PlaylistOrder {
    private static final String TABLE_PLAYLIST_ORDER = "playlist_order";

    private static final String COLUMN_PLAYLIST_ORDER_ROWID = "_id";
    private static final String COLUMN_PLAYLIST_ORDER_PLAYLIST_ID = "playlist_id";
    private static final String COLUMN_PLAYLIST_ORDER_ITEM_ID = "item_id";
    private static final String COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER = "display_order";
    private static final String COLUMN_PLAYLIST_ORDER_PLAYED = "played";

    /**
     * No constraint makes playlist_id and item_id unique together; only the lookup in
     * updatePlaylistOrder keeps one row per pair.
     */
    private static final SqlHelper.TableColumn[] PLAYLIST_ORDER_TABLE = {
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_PLAYED, " INTEGER NOT NULL DEFAULT 0 ")
    };

    /**
     * Stays -1 until the object is saved or read from a row; a failed insert also leaves it at -1.
     */
    private long mId = -1;
    private long mPlaylistId;
    private long mItemId;
    /**
     * Sort key for queryPlaylistOrders, ascending; entries with equal values come back in no set
     * order.
     */
    private long mDisplayOrder;
    /**
     * Stored as 1 or 0.
     */
    private boolean mPlayed;

    public PlaylistOrder(long playlistId, long itemId) {
        mPlaylistId = playlistId;
        mItemId = itemId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public long getItemId() {
        return mItemId;
    }

    public long getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(long displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public boolean isPlayed() {
        return mPlayed;
    }

    public void setPlayed(boolean played) {
        mPlayed = played;
    }

    //
    // Table
    //

    public static void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(PLAYLIST_ORDER_TABLE);
        sqlHelper.setTableName(TABLE_PLAYLIST_ORDER);
        db.execSQL(sqlHelper.getCreateSql());
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_ORDER);
    }

    /**
     * The table arrives together with the playlist table at version 13.
     */
    public static void migrateToVersion(SQLiteDatabase db, int version) {
        // Only version 13 creates the table; every other version does nothing here.
        switch (version) {
            case 13:
                create(db);
                break;
        }
    }

    /**
     * Upsert keyed by playlist and item. Returns the row id, or -1 if the insert fails.
     */
    public static long updatePlaylistOrder(PlaylistOrder playlistOrder, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, playlistOrder.getPlaylistId());
        values.put(COLUMN_PLAYLIST_ORDER_ITEM_ID, playlistOrder.getItemId());
        values.put(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, playlistOrder.getDisplayOrder());
        values.put(COLUMN_PLAYLIST_ORDER_PLAYED, playlistOrder.isPlayed() ? 1 : 0);

        // Bound playlist first and item second, matching the WHERE clause of the update.
        String[] args = new String[]{String.valueOf(playlistOrder.getPlaylistId()), String.valueOf(playlistOrder.getItemId())};
        long rowId;
        // queryPlaylistOrder takes the item id before the playlist id, the reverse of the
        // constructor and of args.
        PlaylistOrderCursor cursor = queryPlaylistOrder(playlistOrder.getItemId(), playlistOrder.getPlaylistId(), db);
        if (cursor.moveToFirst()) {
            // An existing row keeps its _id and has every column rewritten, played included; for
            // playlist 3 and item 10 already stored at row 5, 5 is returned.
            rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_PLAYLIST_ORDER_ROWID));
            db.update(TABLE_PLAYLIST_ORDER, values,
                    COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?", args);
        } else {
            rowId = db.insert(TABLE_PLAYLIST_ORDER, null, values);
        }
        cursor.close();
        // The object now carries the row id, or -1 after a failed insert, as getId.
        playlistOrder.setId(rowId);
        return rowId;
    }

    public static long updatePlaylistOrder(PlaylistOrder playlistOrder, SQLiteOpenHelper dbHelper) {
        return updatePlaylistOrder(playlistOrder, dbHelper.getWritableDatabase());
    }

    /**
     * The parameters come item first, but the WHERE clause binds the playlist id first.
     */
    public static PlaylistOrderCursor queryPlaylistOrder(long itemId, long playlistId, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_PLAYLIST_ORDER, null,
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(itemId)}, null, null, null, "1");
        return new PlaylistOrderCursor(cursor);
    }

    public static PlaylistOrderCursor queryPlaylistOrder(long itemId, long playlistId, SQLiteOpenHelper dbHelper) {
        return queryPlaylistOrder(itemId, playlistId, dbHelper.getReadableDatabase());
    }

    /**
     * All entries of one playlist, played or not, in display order.
     */
    public static PlaylistOrderCursor queryPlaylistOrders(long playlistId, SQLiteDatabase db) {
        // Orders by display_order ascending, so display orders 2, 0, 1 come back as 0, 1, 2.
        Cursor cursor = db.query(TABLE_PLAYLIST_ORDER, null, COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?",
                new String[]{String.valueOf(playlistId)}, null, null, COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER);
        return new PlaylistOrderCursor(cursor);
    }

    /**
     * Sets an entry's position; nothing changes if the item is not in the playlist.
     */
    public static int setOrderForEpisode(long playlistId, long itemId, long order, SQLiteOpenHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, order);
        // Returns the number of rows changed: 0 when the pair is not stored, more than 1 only if
        // duplicate rows exist.
        return dbHelper.getWritableDatabase().update(TABLE_PLAYLIST_ORDER, values,
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(itemId)});
    }

    public static int removePlaylistOrder(long playlistId, long itemId, SQLiteDatabase db) {
        // Returns how many rows with this pair were deleted, 0 when none were.
        return db.delete(TABLE_PLAYLIST_ORDER,
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(itemId)});
    }

    public static int removePlaylistOrders(long playlistId, SQLiteDatabase db) {
        // Removes every entry of one playlist, played or not, and returns the number deleted.
        return db.delete(TABLE_PLAYLIST_ORDER, COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?",
                new String[]{String.valueOf(playlistId)});
    }

    public static class PlaylistOrderCursor extends CursorWrapper {
        public PlaylistOrderCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row.
         */
        public PlaylistOrder getPlaylistOrder() {
            // Before the first row or past the last, reading columns would throw, so null is
            // returned instead.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            // Columns are read by name, so the cursor must carry every playlist_order column; the
            // queries here select all of them.
            PlaylistOrder playlistOrder = new PlaylistOrder(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID)),
                    getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ITEM_ID)));
            playlistOrder.setId(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ROWID)));
            playlistOrder.setDisplayOrder(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER)));
            // Any nonzero value counts as played.
            playlistOrder.setPlayed(getInt(getColumnIndex(COLUMN_PLAYLIST_ORDER_PLAYED)) != 0);
            return playlistOrder;
        }
    }
}
