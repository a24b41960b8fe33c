/*
 * Stores playlist settings in one SQLite table and turns its rows back into Playlist objects. The
 * column names and their SQL types, listed in PLAYLIST_TABLE, drive both table creation and the
 * ContentValues that updatePlaylist writes. The query methods wrap their raw cursors in
 * PlaylistCursor, whose getPlaylist reads the current row by column name. Dates are stored as
 * whole seconds and read back as milliseconds, so sub-second precision is lost on each round trip.
 * Callers that take a PlaylistCursor own it and must close it.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlaylistDatabase {
    /**
     * Name of the single table that every query, update, delete and DROP here uses.
     */
    private static final String TABLE_PLAYLIST = "playlist";
    //columns
    private static final String COLUMN_PLAYLIST_ROWID = "_id";
    private static final String COLUMN_PLAYLIST_TIMESTAMP = "create_timestamp"; // INTEGER NOT NULL
    private static final String COLUMN_PLAYLIST_INCLUDE_DOWNLOADED = "include_downloaded"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_INCLUDE_STARRED = "include_starred"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_DEST_ID = "dest_id"; // INTEGER NOT NULL
    private static final String COLUMN_PLAYLIST_NAME = "name"; // TEXT NULL
    private static final String COLUMN_PLAYLIST_INCLUDE_PLAYED = "include_played"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_INCLUDE_AUDIO = "include_audio"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_INCLUDE_VIDEO = "include_video"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_INCLUDE_NEWER_THAN = "include_newer_than"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_FILTER_TERM = "filter_term"; // TEXT NULL
    private static final String COLUMN_PLAYLIST_INCLUDE_PREMIUM = "include_premium"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_LIST_ORDER = "list_order"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_DURATION = "duration"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_COUNT = "count"; // INTEGER NOT NULL DEFAULT 0
    private static final String COLUMN_PLAYLIST_NEXT_SHOW_TITLE = "next_show_title"; // TEXT NULL
    private static final String COLUMN_PLAYLIST_NEXT_SHOW_URL = "next_show_url"; // TEXT NULL
    /**
     * Declared as TEXT NULL in PLAYLIST_TABLE, like the other next-show text columns.
     */
    private static final String COLUMN_PLAYLIST_NEXT_EPISODE_TITLE = "next_episode_title";

    /**
     * Column definitions in declaration order, with the row id first; create() builds its CREATE
     * TABLE statement from this array, so a new column must be added both here and to
     * updatePlaylist and getPlaylist.
     */
    private static final SqlHelper.TableColumn[] PLAYLIST_TABLE = {
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_STARRED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NAME, " TEXT NULL"),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_AUDIO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_VIDEO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_FILTER_TERM, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PREMIUM, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_LIST_ORDER, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_COUNT, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE, " TEXT NULL ")
    };





    /**
     * Convenience overload that opens the writable database before delegating.
     */
    public long updatePlaylist(Playlist playlist, SQLiteOpenHelper dbHelper){
        return updatePlaylist(playlist, dbHelper.getWritableDatabase());
    }

    /**
     * Upserts by playlist id: if a row with that id exists it is overwritten, otherwise a new row
     * is inserted. Because the row id is never put into the values, an insert gets a fresh
     * autoincrement id rather than playlist.getId(). Returns the existing row's first column (the
     * row id in PLAYLIST_TABLE) or the id from insert, which Android reports as -1 when the insert
     * fails.
     */
    public long updatePlaylist(Playlist playlist, SQLiteDatabase db){
        ContentValues cvs = new ContentValues();
        // Milliseconds are divided down to whole seconds; for example 1,500,000,000,123 ms is
        // stored as 1,500,000,000. A null timestamp is stored as 0.
        cvs.put(COLUMN_PLAYLIST_TIMESTAMP, playlist.getTimeStamp() == null? 0: playlist.getTimeStamp().getTime() / 1000);
        cvs.put(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, playlist.getIncludeDownloadedOnly() ? 1 : 0);
        cvs.put(COLUMN_PLAYLIST_INCLUDE_STARRED, playlist.getIncludeStarredOnly() ? 1 : 0);
        cvs.put(COLUMN_PLAYLIST_DEST_ID, playlist.getDestId());
        cvs.put(COLUMN_PLAYLIST_NAME, playlist.getName());
        cvs.put(COLUMN_PLAYLIST_INCLUDE_PLAYED, playlist.isIncludePlayed() ? 1 : 0);
        cvs.put(COLUMN_PLAYLIST_INCLUDE_AUDIO, playlist.isIncludeAudio() ? 1 : 0);
        cvs.put(COLUMN_PLAYLIST_INCLUDE_VIDEO, playlist.isIncludeVideo() ? 1 : 0);
        // Same seconds conversion as the timestamp; a null date becomes 0, which getPlaylist later
        // reads back as the epoch rather than null.
        cvs.put(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN, playlist.getIncludeNewerThan() == null? 0 : playlist.getIncludeNewerThan().getTime() / 1000);
        cvs.put(COLUMN_PLAYLIST_FILTER_TERM, playlist.getFilterTerm());
        cvs.put(COLUMN_PLAYLIST_INCLUDE_PREMIUM, playlist.isIncludePremium() ? 1 : 0);
        cvs.put(COLUMN_PLAYLIST_LIST_ORDER, playlist.getListOrder());
        cvs.put(COLUMN_PLAYLIST_DURATION, playlist.getPlaylistDuration());
        cvs.put(COLUMN_PLAYLIST_COUNT, playlist.getPlaylistCount());
        cvs.put(COLUMN_PLAYLIST_NEXT_SHOW_TITLE, playlist.getNextShowTitle());
        cvs.put(COLUMN_PLAYLIST_NEXT_SHOW_URL, playlist.getNextShowUrl());
        cvs.put(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE, playlist.getNextEpisodeTitle());

        // The existence check runs on the same database handle, so the lookup and the write see
        // the same connection.
        PlaylistCursor cursor = queryPlaylist(playlist.getId(), db);

        long ret;

        if (cursor.moveToFirst()) {
            ret = cursor.getLong(0);
            // The id is bound as a string argument rather than concatenated into the WHERE clause.
            db.update(TABLE_PLAYLIST, cvs, COLUMN_PLAYLIST_ROWID + "=?", new String[]{playlist.getId() + ""});

        } else {
            ret = db.insert(TABLE_PLAYLIST, null, cvs);
        }

        cursor.close();

        cursor.close();

        return ret;

    }

    /**
     * Returns a cursor of at most one row; the caller must move to it before calling getPlaylist.
     */
    public PlaylistCursor queryPlaylist(long id, SQLiteOpenHelper dbHelper){
        return queryPlaylist(id, dbHelper.getReadableDatabase());
    }

    public PlaylistCursor queryPlaylists(SQLiteOpenHelper dbHelper, boolean includeNetworkPlaylists){
        return queryPlaylists(dbHelper.getReadableDatabase(), includeNetworkPlaylists);
    }

    /**
     * Without network playlists only rows whose dest_id is 0 are returned; in both cases rows are
     * sorted ascending by list_order, with no tie-break for equal orders.
     */
    public PlaylistCursor queryPlaylists(SQLiteDatabase db, boolean includeNetworkPlaylists){

        String whereClause = null;
        if (!includeNetworkPlaylists) {
            whereClause = "(" + COLUMN_PLAYLIST_DEST_ID + " == 0)";
        }

        Cursor cursor = db.query(TABLE_PLAYLIST, null, whereClause, null, null, null, COLUMN_PLAYLIST_LIST_ORDER);

        return new PlaylistCursor(cursor);
    }

    public PlaylistCursor queryPlaylist(long id, SQLiteDatabase db){
        // The final "1" is the LIMIT, so at most one row comes back even though the row id is
        // unique anyway.
        Cursor cursor = db.query(TABLE_PLAYLIST, null, COLUMN_PLAYLIST_ROWID + " = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
        return new PlaylistCursor(cursor);
    }

    /**
     * Finds the first playlist for a destination, optionally narrowed to starred-only or
     * downloaded-only playlists. A false flag adds no condition, so it matches rows with that flag
     * set or not; for example isStarred false and isDownloaded true matches any row with dest_id
     * equal to destId and include_downloaded 1.
     */
    public PlaylistCursor queryPlaylist(long destId, boolean isStarred, boolean isDownloaded, PodcastAppDatabaseHelper dbHelper){

        String whereClause = "(" + COLUMN_PLAYLIST_DEST_ID + " = ?)";
        if (isStarred){
            whereClause += " AND (" + COLUMN_PLAYLIST_INCLUDE_STARRED + " = 1)";

        }
        if (isDownloaded){
            whereClause += " AND (" + COLUMN_PLAYLIST_INCLUDE_DOWNLOADED + " = 1)";

        }

        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_PLAYLIST, null, whereClause, new String[]{String.valueOf(destId)}, null, null, null, "1");

        return new PlaylistCursor(cursor);
    }

    public int queryMaxPlaylistOrder(PodcastAppDatabaseHelper dbHelper){
        // MAX without GROUP BY returns one row even when the table is empty, with NULL in that
        // case, so the result depends on how the cursor reads a NULL integer.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_PLAYLIST, new String[]{"MAX(" + COLUMN_PLAYLIST_LIST_ORDER + ")"}, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0){
            return 0;
        }
        else {
            int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        }

    }

    /**
     * Builds the CREATE TABLE statement from PLAYLIST_TABLE; called both on a fresh schema and as
     * the version 13 migration step.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(PLAYLIST_TABLE);
        sqlHelper.setTableName(TABLE_PLAYLIST);

        db.execSQL(sqlHelper.getCreateSql());
    }

    public void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
    }

    /**
     * Applies only the step for the given schema version: 13 creates the table and 14 hands off to
     * PlaylistMigrateDb; any other version changes nothing here.
     */
    public void migrateToVersion(SQLiteDatabase db, int version){
        switch (version){
            case 13:
                create(db);
                break;
            case 14:
                PlaylistMigrateDb.migrateToVersion14(db);
                break;
        }
    }

    /**
     * Returns true when a row was deleted; since _id is the primary key at most one row can match,
     * and an unknown id gives false.
     */
    public boolean removePlaylist(long id, SQLiteOpenHelper dbHelper){
        int rows = dbHelper.getWritableDatabase().delete(TABLE_PLAYLIST, COLUMN_PLAYLIST_ROWID + "=?", new String[]{id + ""});
        return rows != 0;
    }

    /**
     * Moves playlists from one destination id to another when both ids are configured as non-empty
     * string resources, leaving everything alone otherwise. The resource values are spliced into
     * the SQL text as they stand, so each must be a valid literal for the integer dest_id column.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        String previousDestinationPlaylistId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
        String newDestinationPlaylistId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);

        //update playlists
        if (!Utils.empty(previousDestinationPlaylistId) && !Utils.empty(newDestinationPlaylistId)) {
            db.execSQL("UPDATE " + TABLE_PLAYLIST + " SET " + COLUMN_PLAYLIST_DEST_ID + " = " +
                    newDestinationPlaylistId + " WHERE " + COLUMN_PLAYLIST_DEST_ID + " = " + previousDestinationPlaylistId);
        }
    }

    /**
     * Thin cursor wrapper that adds row-to-object mapping; all cursor movement and closing go
     * through the wrapped cursor.
     */
    public static class PlaylistCursor extends CursorWrapper{

        public PlaylistCursor(Cursor cursor){
            super(cursor);
        }

        /**
         * Reads the row the cursor is positioned on and returns null when it sits before the first
         * or after the last row, so a caller must call moveToFirst or moveToNext first. Columns
         * are found by name, so this works for any query here that selects all columns, whatever
         * their order.
         */
        public Playlist getPlaylist(){

            if (isBeforeFirst() || isAfterLast()){
                return null;
            }

            Playlist playlist = new Playlist();

            playlist.setId(getLong(getColumnIndex(COLUMN_PLAYLIST_ROWID)));
            int timeStamp = getInt(getColumnIndex(COLUMN_PLAYLIST_TIMESTAMP));
            // Stored seconds are widened to long before multiplying by 1000, so the multiplication
            // cannot overflow an int; a stored 0 becomes the epoch date.
            playlist.setTimeStamp(new Date((long)timeStamp * 1000));
            playlist.setIncludeDownloadedOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED)) != 0);
            playlist.setIncludeStarredOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_STARRED)) != 0);
            playlist.setDestId(getLong(getColumnIndex(COLUMN_PLAYLIST_DEST_ID)));
            playlist.setName(getString(getColumnIndex(COLUMN_PLAYLIST_NAME)));
            playlist.setIncludePlayed(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_PLAYED)) != 0);
            playlist.setIncludeAudio(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_AUDIO)) != 0);
            playlist.setIncludeVideo(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_VIDEO)) != 0);
            int includeNewerThan = getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN));
            // A stored 0 comes back as the epoch date, never as null, so callers cannot tell an
            // unset cutoff from one set to the epoch.
            playlist.setIncludeNewerThan(new Date((long)includeNewerThan * 1000));
            playlist.setFilterTerm(getString(getColumnIndex(COLUMN_PLAYLIST_FILTER_TERM)));
            playlist.setIncludePremium(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_PREMIUM)) != 0);
            playlist.setListOrder(getLong(getColumnIndex(COLUMN_PLAYLIST_LIST_ORDER)));
            playlist.setPlaylistDuration(getLong(getColumnIndex(COLUMN_PLAYLIST_DURATION)));
            playlist.setPlaylistCount(getLong(getColumnIndex(COLUMN_PLAYLIST_COUNT)));
            playlist.setNextShowTitle(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_SHOW_TITLE)));
            playlist.setNextShowUrl(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_SHOW_URL)));
            playlist.setNextEpisodeTitle(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE)));

            return playlist;
        }

    }
}
