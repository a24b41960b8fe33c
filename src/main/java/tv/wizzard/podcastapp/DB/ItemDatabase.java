/*
 * Stores podcast episodes in the "episodes" SQLite table and reads them back as Item objects. The
 * column array drives table creation, updateItem maps every Item field onto those columns as an
 * upsert keyed by item_id, and ItemCursor maps a row back into an Item. List screens go through
 * getQuerySelection and getQueryStrings, which turn a ListDescriptor into a WHERE clause, joins, a
 * sort column and positional arguments; queryItems, queryNextItems and getCurrentItemOrder splice
 * these into raw SQL. Dates are stored as whole seconds since the epoch and turned back into
 * milliseconds on read. The remaining methods are single-purpose counts, flag updates and
 * migrations on the same table.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ItemDatabase {

    private static final String TAG = "ItemDatabase";

    /**
     * Episode identifier used as the key by every update, delete and lookup here; it is distinct
     * from the autoincrement _id row id.
     */
    public static final String COLUMN_ITEM_ID = "item_id";
    /**
     * SQLite row id; it must stay the first entry of ITEM_TABLE because updateItem reads it as
     * column 0 of a full-row query.
     */
    private static final String COLUMN_ITEM_ROWID = "_id";
    private static final String COLUMN_ITEM_DEST_ID = "destination";
    private static final String COLUMN_ITEM_TITLE = "title";
    private static final String COLUMN_ITEM_BODY = "body";
    private static final String COLUMN_ITEM_BODY_DIRTY = "body_dirty";
    private static final String COLUMN_ITEM_URL = "url";
    private static final String COLUMN_ITEM_FILE_CLASS = "file_class";
    private static final String COLUMN_ITEM_PERMALINK = "permalink_url";
    private static final String COLUMN_ITEM_BGIMAGE = "bg_image";
    private static final String COLUMN_ITEM_THUMB = "thumb_image";
    private static final String COLUMN_ITEM_BONUS = "bonus_url";
    private static final String COLUMN_ITEM_PDF = "pdf_url";
    private static final String COLUMN_ITEM_WALLPAPER = "wallpaper_url";
    private static final String COLUMN_ITEM_DURATION = "duration";
    private static final String COLUMN_ITEM_FILE_SIZE = "file_size";
    private static final String COLUMN_ITEM_STAR = "is_starred";
    private static final String COLUMN_ITEM_DOWNLOADED = "downloaded_path";
    private static final String COLUMN_ITEM_RELEASED = "release_date";
    /**
     * Release time in whole seconds since the epoch; it is the default sort column for lists and
     * the value the date-range and new-item queries compare against.
     */
    private static final String COLUMN_ITEM_TIMESTAMP = "release_timestamp";
    private static final String COLUMN_ITEM_LAST_PLAYED = "last_played_pos";
    private static final String COLUMN_ITEM_LOW_URL = "low_url";
    private static final String COLUMN_ITEM_LOW_DURATION = "low_duration";
    private static final String COLUMN_ITEM_LOW_FILE_SIZE = "low_file_size";
    private static final String COLUMN_ITEM_LOW_FILE_CLASS = "low_file_class";
    /**
     * Seconds since the epoch; queryUnupdatedItems selects rows whose value is older than a given
     * check time.
     */
    public static final String COLUMN_ITEM_UPDATE_TIMESTAMP = "update_timestamp";
    private static final String COLUMN_ITEM_IS_PLAYED = "is_played";
    private static final String COLUMN_ITEM_SORT_DATE = "sort_date";
    private static final String COLUMN_ITEM_STAR_SORT_DATE = "star_sort_date";
    public static final String COLUMN_ITEM_LOCKABLE = "is_lockable";
    public static final String COLUMN_ITEM_IS_LOCKED = "is_premium_locked";
    private static final String COLUMN_ITEM_BONUS_FILECLASS = "bonus_file_class";
    private static final String COLUMN_ITEM_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_ITEM_BONUS_PDF_TITLE = "bonus_pdf_title";
    private static final String COLUMN_ITEM_BONUS_WALLPAPER_TITLE = "bonus_walpaper_title";
    private static final String COLUMN_ITEM_IS_AUTO_DOWNLOAD = "is_auto_download";
    public static final String COLUMN_ITEM_IS_PLAYING = "is_playing";
    private static final String COLUMN_ITEM_CATEGORY_ID = "item_category_id";
    private static final String COLUMN_ITEM_IS_NEW = "is_new";
    private static final String COLUMN_ITEM_COMMENT_URL = "comment_url";


    private static final String TABLE_ITEM = "episodes";

    /**
     * Ordered column definitions handed to SqlHelper for the CREATE statement; the order also
     * fixes the column order of SELECT * results, so _id has to stay first. NOT NULL columns
     * without a default must be supplied on every insert, and a null title, url, low_url or
     * released value makes db.insert return -1.
     */
    private static final SqlHelper.TableColumn ITEM_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_NEW, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_COMMENT_URL, " TEXT NULL "),
    };


    //
    // Create Tables
    //

    public void create(SQLiteDatabase db) {
        // SqlHelper builds the CREATE TABLE statement from ITEM_TABLE under the episodes table
        // name.
        SqlHelper sqlHelper = new SqlHelper(ITEM_TABLE);
        sqlHelper.setTableName(TABLE_ITEM);

        db.execSQL(sqlHelper.getCreateSql());
    }

    //
    // Update database version
    //

    public void  migrateToVersion(SQLiteDatabase db, int version){
        // Only the listed schema versions have an episodes-table step; any other version number
        // changes nothing here.
        switch (version) {
            case 9:
                ItemMigrateDb.migrateToVersion9( db);
                break;
            case 10:
                ItemMigrateDb.migrateToVersion10( db);
                break;
            case 11:
                ItemMigrateDb.migrateToVersion11( db);
                break;
            case 13:
                ItemMigrateDb.migrateToVersion13( db);
                break;
            case 14:
                ItemMigrateDb.migrateToVersion14( db);
                break;
            case 16:
                ItemMigrateDb.migrateToVersion16( db);
                break;
            case 20:
                ItemMigrateDb.migrateToVersion20( db);
                break;
            case 23:
                ItemMigrateDb.migrateToVersion23( db);
                break;
        }
    }

    //
    // Remove item
    //


    public boolean removeItem(long itemId, SQLiteOpenHelper sqLiteOpenHelper) {
        // Deletes by item_id, not by row id; delete returns the number of rows removed, so the
        // result is true when at least one row matched.
        int ret = sqLiteOpenHelper.getWritableDatabase().delete(
                TABLE_ITEM,
                COLUMN_ITEM_ID + "=?",
                new String[]{itemId + ""});

        return ret != 0;
    }

    //
    // Update item
    //

    public long updateItem(SQLiteDatabase db,  Item item) {
        // Entry point for callers that already hold a database handle; unlike the SQLiteOpenHelper
        // overload it does not recompute playlists afterwards.
        return updateItem(db, item,false);
    }

    /**
     * Upsert keyed by item_id: every Item field is copied into ContentValues, then an existing row
     * is updated in place or a new one is inserted. The returned row id comes from the existing
     * row, or from insert, which yields -1 on failure. When postUpdate is true, all playlists are
     * recomputed after the write.
     */
    private long updateItem(SQLiteDatabase db, Item item, boolean postUpdate) {
        long rowId =0;
        ContentValues values = new ContentValues();

        values.put(COLUMN_ITEM_ID, item.getItemId());
        values.put(COLUMN_ITEM_DEST_ID, item.getDestId());
        values.put(COLUMN_ITEM_TITLE, item.getTitle());
        values.put(COLUMN_ITEM_BODY, item.getBody());
        values.put(COLUMN_ITEM_BODY_DIRTY, item.getBodyDirty());
        values.put(COLUMN_ITEM_URL, item.getUrl());
        values.put(COLUMN_ITEM_FILE_CLASS, item.getFileClass());
        values.put(COLUMN_ITEM_PERMALINK, item.getPermalink());
        values.put(COLUMN_ITEM_BGIMAGE, item.getBgImage());
        values.put(COLUMN_ITEM_THUMB, item.getThumb());
        values.put(COLUMN_ITEM_BONUS, item.getBonus());
        values.put(COLUMN_ITEM_PDF, item.getPdf());
        values.put(COLUMN_ITEM_WALLPAPER, item.getWallpaper());
        values.put(COLUMN_ITEM_DURATION, item.getDuration());
        values.put(COLUMN_ITEM_FILE_SIZE, item.getFileSize());
        values.put(COLUMN_ITEM_STAR, item.isStar() ? 1 : 0);
        values.put(COLUMN_ITEM_DOWNLOADED, item.getDownloaded());
        values.put(COLUMN_ITEM_RELEASED, item.getReleased());
        // Dates are stored as whole seconds, and a null date is written as 0, which ItemCursor
        // later reads back as the epoch rather than null. Example: a Date of 1,700,000,000,123 ms
        // is stored as 1,700,000,000.
        values.put(COLUMN_ITEM_TIMESTAMP, item.getTimeStamp() == null ? 0 : item.getTimeStamp().getTime() / 1000L);
        values.put(COLUMN_ITEM_LAST_PLAYED, item.getLastPlayed());
        values.put(COLUMN_ITEM_LOW_URL, item.getLowUrl());
        values.put(COLUMN_ITEM_LOW_DURATION, item.getLowDuration());
        values.put(COLUMN_ITEM_LOW_FILE_SIZE, item.getLowFileSize());
        values.put(COLUMN_ITEM_LOW_FILE_CLASS, item.getLowFileClass());
        values.put(COLUMN_ITEM_UPDATE_TIMESTAMP, item.getUpdateTimestamp() == null ? 0 : item.getUpdateTimestamp().getTime() / 1000L);
        values.put(COLUMN_ITEM_IS_PLAYED, item.isPlayed() ? 1 : 0);
        values.put(COLUMN_ITEM_SORT_DATE, item.getSortDate() == null ? 0 : item.getSortDate().getTime() / 1000L);
        values.put(COLUMN_ITEM_STAR_SORT_DATE, item.getStarSortDate() == null ? 0 : item.getStarSortDate().getTime() / 1000L);
        values.put(COLUMN_ITEM_LOCKABLE, item.isLockable());
        values.put(COLUMN_ITEM_BONUS_FILECLASS, item.getBonusFileClass());
        values.put(COLUMN_ITEM_BONUS_TITLE, item.getBonusTitle());
        values.put(COLUMN_ITEM_BONUS_PDF_TITLE, item.getBonusPdfTitle());
        values.put(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, item.getBonusWallpaperTitle());
        values.put(COLUMN_ITEM_IS_AUTO_DOWNLOAD, item.isAutoDownload() ? 1 : 0);
        values.put(COLUMN_ITEM_IS_PLAYING, item.isPlaying() ? 1 : 0);
        values.put(COLUMN_ITEM_CATEGORY_ID, item.getItemCategoryId());
        values.put(COLUMN_ITEM_IS_NEW, item.isNew() ? 1 : 0);
        values.put(COLUMN_ITEM_COMMENT_URL, item.getCommentUrl());

        // Existence check on the same database handle; the query selects every column in table
        // order, so column 0 is _id.
        ItemCursor cursorItem = queryItem(db, item.getItemId());

        if (cursorItem.moveToFirst()) {
            rowId = cursorItem.getLong(0);
            // Updates by item_id, so every row sharing that id receives the new values, while
            // rowId reports only the first row found.
            db.update(
                    TABLE_ITEM,
                    values,
                    COLUMN_ITEM_ID + "=?",
                    new String[]{item.getItemId() + ""});
        } else {
            rowId = db.insert(
                    TABLE_ITEM,
                    null,
                    values);
        }

        // If we need to update all Playlists
        if (postUpdate) {
            // Runs after the insert or update, so the playlist recomputation sees the row just
            // written.
            PlaylistManager.get().determineAllPlaylists();
        }

        cursorItem.close();

        cursorItem.close();

        return rowId;
    }

    /**
     * Uses the writable database and always asks for the playlist recomputation.
     */
    public long updateItem(Item item, SQLiteOpenHelper sqLiteOpenHelper) {
        return updateItem(sqLiteOpenHelper.getWritableDatabase(), item, true);
    }

    //
    // Query methods
    //


    public ItemCursor queryNewestAudioItem(long destId, SQLiteOpenHelper sqLiteOpenHelper) {
        // The limit of "1" with a descending timestamp gives at most one row: the latest audio
        // item of the destination, or an empty cursor when it has none.
        Cursor res = sqLiteOpenHelper.getReadableDatabase().query(
                TABLE_ITEM,
                null,
                COLUMN_ITEM_DEST_ID + " = ? AND (" + COLUMN_ITEM_FILE_CLASS + " = 'audio' )",
                new String[]{String.valueOf(destId)},
                null,
                null,
                COLUMN_ITEM_TIMESTAMP + " DESC",
                "1");

        return new ItemCursor(res);
    }

    /**
     * Returns at most one row, and the caller must close the cursor; an empty cursor means no row
     * has this item_id.
     */
    public ItemCursor queryItem(SQLiteDatabase db,long itemId) {
        Cursor wrapped = db.query(
                TABLE_ITEM,
                null,
                COLUMN_ITEM_ID + " = ?",
                new String[]{String.valueOf(itemId)},
                null,
                null,
                null,
                "1");

        return new ItemCursor(wrapped);
    }

    public ItemCursor queryItem(long itemId, SQLiteOpenHelper sqLiteOpenHelper) {
        return queryItem(sqLiteOpenHelper.getReadableDatabase(), itemId);
    }

    /**
     * Accepts the two dates in either order: they are swapped so that startDate is the later one,
     * then widened to whole UTC days. Example: two times on the same day give a window from
     * 00:00:00 to 23:59:59 UTC of that day.
     */
    public ItemCursor queryMarkDateRange(SQLiteOpenHelper sqLiteOpenHelper, Date startDate, Date endDate, long destId) {
        if (startDate.before(endDate)) {
            Date tmpDate = startDate;
            startDate = endDate;
            endDate = tmpDate;
        }

        Calendar calendar = Calendar.getInstance();

        // UTC keeps the day boundaries from shifting with the device time zone.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(endDate);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date beginDate = calendar.getTime();

        calendar.setTime(startDate);

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        Date finishDate = calendar.getTime();


        // Converted to seconds to match the stored release_timestamp values.
        String beginString = (beginDate.getTime() / 1000L) + "";
        String finishString = (finishDate.getTime() / 1000L) + "";
        // Both bounds are strict, so an item released exactly at 00:00:00 or 23:59:59 falls
        // outside the range. The bounds are quoted, but the column's INTEGER affinity makes SQLite
        // compare them as numbers.
        String selection = "(" + COLUMN_ITEM_TIMESTAMP + " > '" + beginString + "') AND (" + COLUMN_ITEM_TIMESTAMP + " < '" + finishString + "')";
        // Destination ids 0 and 1 cover all shows
        if (destId != 0 && destId != 1) {
            // destId is inlined into the SQL as a number rather than bound as an argument.
            selection += " AND (" + COLUMN_ITEM_DEST_ID + " = " + destId + ")";
        }

        Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                null,
                null,
                null,
                null);
        return new ItemCursor(cursor);
    }


    /**
     * Finds items of one destination whose update_timestamp, in seconds, is earlier than
     * checkTime; rows written with a null update time hold 0 and so always match.
     */
    public ItemCursor queryUnupdatedItems(SQLiteOpenHelper sqLiteOpenHelper, Date checkTime, long destId) {
        Cursor wrapped = sqLiteOpenHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                "(" + COLUMN_ITEM_UPDATE_TIMESTAMP + " < '" + (checkTime.getTime() / 1000L) + "') AND " +
                        "(" + COLUMN_ITEM_DEST_ID + " = " + destId + ")",
                null,
                null,
                null,
                null);

        return new ItemCursor(wrapped);
    }

    /**
     * Returns the destination's items still flagged new that were either released after
     * lastNewTime or marked for auto download, newest first. The parentheses keep the OR together,
     * so the is_new and destination conditions always apply.
     */
    public ItemCursor queryShowNewOrAutoDownloadItems(PodcastAppDatabaseHelper podcastAppDatabaseHelper, Date lastNewTime, long destId) {
        // With no last-new time the cutoff becomes now, so only auto-download items pass the
        // timestamp branch unless a stored release time lies in the future.
        if (lastNewTime == null) {
            lastNewTime = new Date(System.currentTimeMillis());
        }
        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                "(" + COLUMN_ITEM_TIMESTAMP + " > '" + (lastNewTime.getTime() / 1000L) + "'" +
                        " OR " + COLUMN_ITEM_IS_AUTO_DOWNLOAD + " = 1)" +
                        " AND " +
                        COLUMN_ITEM_IS_NEW + " = 1" +
                        " AND " +
                        COLUMN_ITEM_DEST_ID + " = " + destId,
                null,
                null,
                null,
                COLUMN_ITEM_TIMESTAMP + " DESC");

        return new ItemCursor(wrapped);
    }

    /**
     * Auto-download items of a show that have a downloaded path, newest first; unlike
     * queryDownloadedCount, an empty path string still matches here.
     */
    public ItemCursor queryAutoDownloadedItems(PodcastAppDatabaseHelper podcastAppDatabaseHelper, long showDestId) {
        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(
                TABLE_ITEM,
                null,
                COLUMN_ITEM_IS_AUTO_DOWNLOAD + " = 1 AND " +
                        COLUMN_ITEM_DOWNLOADED + " " + " is not null" +
                        " AND " +
                        COLUMN_ITEM_DEST_ID + " = " + showDestId,
                null,
                null,
                null,
                COLUMN_ITEM_TIMESTAMP + " DESC");

        return new ItemCursor(wrapped);
    }

    /**
     * Builds the WHERE clause for a ListDescriptor by appending conditions joined with "and". It
     * pushes one value onto args for each ? placeholder, in placeholder order: two search
     * patterns, then the category id. It returns "(1=1)" when nothing applies, so callers can
     * always append " AND ...". Example: a starred list for destination 5 yields "(is_starred = 1
     * ) and  (destination = 5)" and adds no args.
     */
    public String getQuerySelection(ListDescriptor listDescriptor, ArrayList<String> args) {
        String selection = null;
        String scopeText = null;

        // When star and download are both set, the list covers items that are either starred or
        // downloaded; a downloaded item needs a non-null, non-empty path.
        if (listDescriptor != null && listDescriptor.isStar() && listDescriptor.isDownload()) {
            selection = "(" + COLUMN_ITEM_STAR + " = 1 OR (" + COLUMN_ITEM_DOWNLOADED + " is not null and " + COLUMN_ITEM_DOWNLOADED + "!= ''))";
        } else if (listDescriptor != null && listDescriptor.isStar()) {
            selection = "(" + COLUMN_ITEM_STAR + " = 1 )";
        } else if (listDescriptor != null && listDescriptor.isDownload()) {
            selection = "(" + COLUMN_ITEM_DOWNLOADED + " is not null and " + COLUMN_ITEM_DOWNLOADED + "!= ''" + ")";
        }

        // Destination 0 means no destination filter; any other id is inlined rather than bound.
        if (listDescriptor!=null &&
                listDescriptor.getDestId() != 0) {
            selection = ((selection != null) ? (selection + " and ") : "") +
                    " (" + COLUMN_ITEM_DEST_ID + " = " + listDescriptor.getDestId() + ")";
        }

        // The same pattern is bound twice because title and body each have their own placeholder;
        // wrapping the text in % makes it match anywhere. Example: a search for "news" binds
        // "%news%" to both.
        if (listDescriptor!=null && !Utils.empty(listDescriptor.getSearchText())) {
            selection = ((selection != null) ? (selection + " and ") : "") +
                    " (episodes.title LIKE ? or episodes.body LIKE ?)";
            args.add("%" + listDescriptor.getSearchText() + "%");
            args.add("%" + listDescriptor.getSearchText() + "%");
        }

        // An empty scope or "All" adds nothing; each recognised scope narrows the list by file
        // class, played flag, bonus attachments or premium lock.
        if ( listDescriptor!=null &&
            !Utils.empty(listDescriptor.getScopeText()) &&
                !listDescriptor.getScopeText().equals("All")) {
            scopeText = listDescriptor.getScopeText();
            selection = ((selection != null) ? (selection + " and ") : "");

            if (scopeText.equals("Audio")) {
                selection = selection + " (" + COLUMN_ITEM_FILE_CLASS + " = 'audio' )";
            } else if (scopeText.equals("Video")) {
                selection = selection + " (" + COLUMN_ITEM_FILE_CLASS + " = 'video' )";
            } else if (scopeText.equals("PDF")) {
                selection = selection + " (" + COLUMN_ITEM_FILE_CLASS + " = 'pdf' )";
            } else if (scopeText.equals("Text")) {
                // Text items are those whose file class is the empty string; a NULL file class
                // does not match.
                selection = selection + " (" + COLUMN_ITEM_FILE_CLASS + " = '' )";
            }else if (scopeText.equals("Played")) {
                selection = selection + " (" + COLUMN_ITEM_IS_PLAYED + " = 1)";
            } else if (scopeText.equals("Unplayed")) {
                selection = selection + " (" + COLUMN_ITEM_IS_PLAYED + " = 0)";
            }else if (scopeText.equals("Bonus")) {
                // Bonus matches when at least one of the bonus, PDF or wallpaper URLs is non-null
                // and non-empty. The columns are qualified because shows has columns of the same
                // names when it is joined.
                selection = selection + " ((" + TABLE_ITEM + "." + COLUMN_ITEM_BONUS + " IS NOT null and " + TABLE_ITEM + "." + COLUMN_ITEM_BONUS + " != '') or";
                selection = selection + "  (" + TABLE_ITEM + "." + COLUMN_ITEM_PDF + " IS NOT null and " + TABLE_ITEM + "." + COLUMN_ITEM_PDF + " != '') or";
                selection = selection + "  (" + TABLE_ITEM + "." + COLUMN_ITEM_WALLPAPER + " IS NOT null and " + TABLE_ITEM + "." + COLUMN_ITEM_WALLPAPER + " != ''))";
            }else if (scopeText.equals("Premium")) {
                selection = selection + " (" + COLUMN_ITEM_LOCKABLE + " = 1)";
            }
        }

        // Smart playlist types start at 1000
        if (listDescriptor!=null && listDescriptor.getType() >= 1000 ) {

            // getIncludeNewerThan is divided by 1000, so it is taken as milliseconds and compared
            // against the stored seconds.
            selection = ((selection != null) ? (selection + " and ") : "") +
                    " ( " + COLUMN_ITEM_TIMESTAMP + " >= " + listDescriptor.getIncludeNewerThan() / 1000L + ")";

            // The item flagged as playing stays in the list even when played items are excluded.
            if (!listDescriptor.isPlayed()) {
                selection = ((selection != null) ? (selection + " and ") : "") +
                        " ( " + COLUMN_ITEM_IS_PLAYED + " = 0 or " + COLUMN_ITEM_IS_PLAYING + " = 1)";
            }

            // Smart playlists always drop items whose low-quality file class is pdf or empty; the
            // audio and video switches below also test the low-quality class, not file_class.
            selection = ((selection != null) ? (selection + " and ") : "") +
                    " ( " + COLUMN_ITEM_LOW_FILE_CLASS + " != 'pdf' and " + COLUMN_ITEM_LOW_FILE_CLASS + " != '')";

            if (!listDescriptor.includeVideo()) {
                selection = ((selection != null) ? (selection + " and ") : "") +
                        " ( " + COLUMN_ITEM_LOW_FILE_CLASS + " != 'video')";
            }
            if (!listDescriptor.includeAudio()) {
                selection = ((selection != null) ? (selection + " and ") : "") +
                        " ( " + COLUMN_ITEM_LOW_FILE_CLASS + " != 'audio')";
            }
            // The premium exclusion applies only when ShowManager reports premium as installed.
            if (ShowManager.get().premiumInstalled() && !listDescriptor.isIncludePremium()) {
                selection = ((selection != null) ? (selection + " and ") : "") +
                        " (" + COLUMN_ITEM_LOCKABLE + " != 1)";
            }
        }

        // Bound as an argument; it must stay the last placeholder added here, because
        // getQueryStrings appends the playlist id after it.
        if (listDescriptor != null && listDescriptor.getItemCategoryId() > 0 ) {
            selection = ((selection != null) ? (selection + " and ") : "") +
                    " (" + COLUMN_ITEM_CATEGORY_ID + " = ?)";

            args.add(listDescriptor.getItemCategoryId() + "");
        }

        if (selection == null) {
            selection = "(1=1)";
        }
        return selection;
    }

    /**
     * Fills the caller's builders: order gets " asc" or " desc" (skipped when order is null),
     * selection the WHERE text, join the JOIN clauses, sort the column to order by, and args the
     * bound values in placeholder order. Playlists sort by display_order; everything else sorts by
     * release_timestamp.
     */
    private void getQueryStrings(StringBuilder selection,
                                 StringBuilder order,
                                 StringBuilder sort,
                                 StringBuilder join,
                                 ArrayList<String> args,
                                 ListDescriptor listDescriptor) {

        if (order != null) {
            if (listDescriptor != null && listDescriptor.isAscending()) {
                order.append(" asc");
            } else {
                order.append(" desc");
            }
        }

        // Appended first, so its arguments come before the playlist id in args, matching the
        // placeholder order in the final SQL.
        selection.append(getQuerySelection(listDescriptor, args));

        if (listDescriptor != null) {
            long playlistId = listDescriptor.getPlaylistId();
            long categoryId = listDescriptor.getItemCategoryId();
            // When the app_dest_id resource is empty, both the playlist and the category branches
            // also join shows and filter on install_position.
            boolean isCatalogApp = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

            if (playlistId > 0) {
                // USING (item_id) matches playlist entries to episodes by the shared column name.
                join.append(" INNER JOIN playlist_order USING (item_id) ");

                if (isCatalogApp ) {
                    join.append(" INNER JOIN shows ON (shows.dest_id = episodes.destination) ");
                }
                selection.append( " AND ");

                if (isCatalogApp) {
                    // Only entries not yet marked played in this playlist remain. The unqualified
                    // install_position must resolve to a single column among the joined tables.
                    selection.append("(playlist_order.playlist_id = ? AND playlist_order.played = 0 AND install_position >= 0)");
                } else {
                    selection.append("(playlist_order.playlist_id = ? AND playlist_order.played = 0 )");
                }

                args.add(playlistId+"");

                // With findCurrentlyPlaying set, the result narrows to the item flagged
                // is_playing.
                if (listDescriptor.findCurrentlyPlaying()) {
                    selection.append(" AND ");
                    selection.append("(is_playing =  1)");
                }
                // Playlist lists order by display_order instead of release time;
                // getCurrentItemOrder selects this same column to find the current position.
                sort.append("display_order");
            } else if (categoryId > 0) {

                if (isCatalogApp) {
                    join.append(" INNER JOIN shows ON (shows.dest_id = episodes.destination) ");
                    // Category lists on this path keep only items whose show is installed
                    // (install_position of zero or more), the same test as the playlist branch.
                    selection.append(" AND shows.install_position >= 0");
                }
                sort.append(COLUMN_ITEM_TIMESTAMP);

            } else {
                sort.append(COLUMN_ITEM_TIMESTAMP);
            }
        } else {
            sort.append(COLUMN_ITEM_TIMESTAMP);
        }
    }

    public ItemCursor queryNextItems(SQLiteOpenHelper sqLiteOpenHelper, ListDescriptor listDescriptor,
                                     long currentItemId, boolean forward) {
        return queryNextItems(sqLiteOpenHelper.getReadableDatabase(), listDescriptor, currentItemId, forward);
    }

        /**
         * Looks up the current item's sort value (display_order or release_timestamp) using the
         * list's own selection and joins, so the value matches the list being navigated. An
         * empty result yields 0, and so does any failure, which is caught.
         */
        private int getCurrentItemOrder(SQLiteDatabase db,
                                    ListDescriptor listDescriptor,
                                    long currentItemId ) {
        int curItemInt = 0;

        try {
            StringBuilder selection = new StringBuilder(500);
            StringBuilder order = new StringBuilder(500);
            StringBuilder sort = new StringBuilder(500);
            StringBuilder join = new StringBuilder(500);
            ArrayList<String> args = new ArrayList<String>();

            getQueryStrings(selection, order, sort, join, args, listDescriptor);

            // The item id is the last placeholder, after everything getQueryStrings added.
            args.add(currentItemId + "");

            String sqlCurItem = "SELECT " + sort + " FROM episodes " + join +
                    " WHERE (" + selection + " AND item_id = ?) " +
                    "ORDER BY " + sort + order;

            // The sort builder doubles as the selected column, so column 0 holds the current
            // item's position value.
            Cursor wrapped = db.rawQuery(sqlCurItem, args.toArray(new String[args.size()]));

            // An empty result (the item is not in the list) leaves 0.
            if (wrapped.moveToFirst())
                curItemInt = wrapped.getInt(0);

            wrapped.close();
        } catch (Exception e) {
        }

        return curItemInt;
    }

    public ItemCursor queryNextItems(SQLiteDatabase db,
                                     ListDescriptor listDescriptor,
                                     long currentItemId,
                                     boolean forward) {

        // Works in two steps: find the current item's sort value, then select list items lying
        // strictly beyond it. Example: in an ascending list where the current item has
        // display_order 3, moving forward yields orders 4, 5, ... ascending, and moving backward
        // yields 2, 1, ... descending, so the nearest neighbour always comes first.
        int curItemInt = getCurrentItemOrder(db,listDescriptor,currentItemId);
        StringBuilder selection = new StringBuilder(500);
        StringBuilder sort = new StringBuilder(500);
        StringBuilder join = new StringBuilder(500);
        ArrayList<String> args = new ArrayList<String>();


        // order is passed as null because the direction here depends on forward, not only on the
        // list's ascending flag.
        getQueryStrings(selection, null, sort, join, args, listDescriptor);

        if (listDescriptor != null) {
            String order;

            // Moving forward in a descending list means going to smaller values, which is why
            // forward is compared with isAscending.
            if ( forward == listDescriptor.isAscending() ) {
                selection.append(" AND (" + sort + " > ?)");
                order = " asc";
            } else {
                selection.append(" AND (" + sort + " < ?)");
                order = " desc";
            }

            // Bound last, matching the ? appended to the selection just above; if the current item
            // was not found, this value is 0.
            args.add(curItemInt + "");

            String selectClause = " WHERE (" + selection + ") ";

            String sqlQuery = "SELECT episodes.* FROM " + TABLE_ITEM + " " + join +
                    selectClause +
                    "ORDER BY " + sort + order;

            Cursor wrapped = db.rawQuery(sqlQuery, args.toArray(new String[args.size()]));

            return new ItemCursor(wrapped);
        }
        // A null descriptor gives null rather than an empty cursor, so callers must check for it.
        return null;
    }

    /**
     * Runs the list query for a descriptor; the caller owns the returned cursor and must close it.
     */
    public ItemCursor queryItems(SQLiteDatabase db, ListDescriptor listDescriptor) {

        StringBuilder selection = new StringBuilder(500);
        StringBuilder order = new StringBuilder(500);
        StringBuilder orderBy = new StringBuilder(500);
        StringBuilder join = new StringBuilder(500);
        ArrayList<String> args = new ArrayList<String>();


        getQueryStrings(selection, order, orderBy, join, args, listDescriptor);

        String selectClause = " WHERE (" + selection + ") ";

        // GROUP BY item_id leaves one row per item even when a join matches an item several times.
        // Only episodes columns are selected, so ItemCursor reads the same layout as from a plain
        // table query.
        String sqlQuery = "SELECT episodes.* FROM " + TABLE_ITEM + " " + join +
                selectClause +
                "GROUP BY " + COLUMN_ITEM_ID + " " +
                "ORDER BY " + orderBy + order;

        Cursor wrapped = db.rawQuery(sqlQuery, args.toArray(new String[args.size()]));

        return new ItemCursor(wrapped);
    }

    public ItemCursor queryItems(SQLiteOpenHelper sqLiteOpenHelper, ListDescriptor listDescriptor) {
        return queryItems(sqLiteOpenHelper.getReadableDatabase(), listDescriptor);
    }

    /**
     * Reports a playlist's total duration and item count as a one-row MatrixCursor with columns
     * playlist_duration and playlist_count. The items come from the playlist's own descriptor
     * through ItemManager.
     */
    public Cursor queryPlaylistInfo(PodcastAppDatabaseHelper podcastAppDatabaseHelper, long playlistId) {
        ListDescriptor listDescriptor = PlaylistManager.get().getPlaylist(playlistId).determineListDescriptor();
        ItemCursor cursor = ItemManager.get().queryItems(listDescriptor);
        long totalTime = 0;
        long totalCount;
        Item item = null;

        totalCount = cursor.getCount();

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and both totals are 0.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            item = cursor.getItem();
            // Sums the full-quality duration, not low_duration.
            totalTime += item.getDuration();
            cursor.moveToNext();
        }

        cursor.close();

        String columns[] = new String[] {
                "playlist_duration",
                "playlist_count"
        };
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        matrixCursor.addRow(new Object[] { totalTime, (int) totalCount});

        return matrixCursor;
    }

    /**
     * Records playback progress for an item and makes it the only item flagged as playing. The
     * duration is read first to decide whether this progress marks the item as played.
     */
    public boolean updateProgressForItem(long itemId, int progress, SQLiteOpenHelper sqLiteOpenHelper) {
        Cursor cursor = null;

        try {
            cursor = sqLiteOpenHelper.getReadableDatabase().query(
                    TABLE_ITEM,
                    new String[]{COLUMN_ITEM_DURATION},
                    COLUMN_ITEM_ID + "=?",
                    new String[]{itemId + ""},
                    null,
                    null,
                    null);

            cursor.moveToFirst();

            int duration = 0;

            // When the item is missing, duration stays 0, and the played test below cannot pass.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                duration = cursor.getInt(cursor.getColumnIndex(COLUMN_ITEM_DURATION));
            }

            cursor.close();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ITEM_LAST_PLAYED, progress);

            // Past 90% of the duration counts as played
            if (duration > progress && progress > duration * 0.9) {
                // Example: with a duration of 1000, a progress of 950 passes both checks (950 >
                // 900 and 1000 > 950), so the item becomes played and no longer new. A progress of
                // 900 or of 1000 does not.
                values.put(COLUMN_ITEM_IS_PLAYED, 1);
                values.put(COLUMN_ITEM_IS_NEW, 0);
            }

            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_ITEM_IS_PLAYING, 0);
            // Clears is_playing on every row first, so after the next update exactly one row
            // carries the flag.
            sqLiteOpenHelper.getWritableDatabase().update(TABLE_ITEM, initialValues, COLUMN_ITEM_IS_PLAYING + " = 1", null);
            values.put(COLUMN_ITEM_IS_PLAYING, 1);
            values.put(COLUMN_ITEM_IS_PLAYING, 1);
            // Writes the progress, the playing flag and any played state in one update keyed by
            // item_id.
            sqLiteOpenHelper.getWritableDatabase().update(TABLE_ITEM, values, COLUMN_ITEM_ID + " = ?", new String[]{itemId + ""});
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }

            return false;
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * Counts a destination's items whose bonus file class is non-empty by fetching the rows and
     * calling getCount. A NULL bonus file class does not satisfy != '' in SQL, so such items are
     * not counted.
     */
    public int queryItemCountForBonus(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " +
                COLUMN_ITEM_BONUS_FILECLASS + " != ''";

        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();

        return itemCount;
    }

    /**
     * Counts a destination's items marked lockable; == is SQLite's equality operator, the same as
     * =.
     */
    public int queryItemCountForPremium(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " +
                COLUMN_ITEM_LOCKABLE + " == 1";

        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();

        return itemCount;
    }

    /**
     * Counts a destination's items whose file class matches exactly; the file class is bound as an
     * argument.
     */
    public int queryItemCountForFileClass(long destId, String fileClass, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " +
                COLUMN_ITEM_FILE_CLASS + " = ?";

        String args[] = new String[]{destId + "", fileClass};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Counts every item stored for one destination.
     */
    public int queryItemCount(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = COLUMN_ITEM_DEST_ID + " = ?";
        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Counts a destination's items still flagged as new.
     */
    public int queryNewItemCount(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ?) AND (" + COLUMN_ITEM_IS_NEW + " = 1)";
        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Counts a destination's starred items.
     */
    public int queryFavoritedCount(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_STAR + " = 1)";
        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Counts a destination's downloaded items, which need a path that is neither NULL nor empty.
     */
    public int queryDownloadedCount(long destId, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_DOWNLOADED + " " + " is not null" +
                " and " + COLUMN_ITEM_DOWNLOADED + "!= ''" + ")";

        String args[] = new String[]{destId + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Writes one value into the named column for every item of a destination and returns the
     * number of rows changed. The column name is used as given, so it must be a real column of
     * this table.
     */
    public int setAllEpisodesUpdated(long destId, String column, long value, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {
        ContentValues values = new ContentValues();
        values.put(column, value);

        return podcastAppDatabaseHelper.getWritableDatabase().update(TABLE_ITEM,
                values,
                COLUMN_ITEM_DEST_ID + "=?",
                new String[]{destId + ""});
    }

    /**
     * Boolean variant; a destId of 0 or below applies the value to every row in the table instead
     * of to one destination.
     */
    public int setAllEpisodesUpdated(long destId, String column, boolean value, PodcastAppDatabaseHelper podcastAppDatabaseHelper) {

        int updated = 0;

        ContentValues values = new ContentValues();
        values.put(column, value);

        if (destId > 0) {
            updated = podcastAppDatabaseHelper.getWritableDatabase().update(TABLE_ITEM,
                    values,
                    COLUMN_ITEM_DEST_ID + "=?",
                    new String[]{destId + ""});
        } else {
            updated = podcastAppDatabaseHelper.getWritableDatabase().update(TABLE_ITEM, values, null, null);
        }

        return updated;
    }

    /**
     * Removes the table entirely; create must run again before any other method here can work.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_ITEM);
    }

    /**
     * Counts the items in one category across all destinations.
     */
    public int queryItemsForCategoryCount(long categoryId,  PodcastAppDatabaseHelper podcastAppDatabaseHelper) {


        String selection = "(" + COLUMN_ITEM_CATEGORY_ID + " = ? )";
        String args[] = new String[]{categoryId  + ""};


        Cursor wrapped = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                args,
                null,
                null,
                null);

        int itemCount = wrapped.getCount();

        wrapped.close();


        return itemCount;
    }

    /**
     * Moves all items from the previous destination id to the new one when both resource strings
     * are non-empty. Both values are spliced into the SQL unquoted, so they must be numeric.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        String previousId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
        String newId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);

        if (!Utils.empty(previousId) && !Utils.empty(newId)) {
            db.execSQL( "UPDATE " + TABLE_ITEM + " SET " +
                    COLUMN_ITEM_DEST_ID + " = " + newId +
                    " WHERE " + COLUMN_ITEM_DEST_ID + " = " + previousId );
        }
    }

    /**
     * Wraps a query result and turns the current row into an Item. It expects every column of the
     * episodes table, so it suits SELECT * or episodes.* queries, not the single-column queries
     * used for counts or ordering.
     */
    public static class ItemCursor extends CursorWrapper {

        public ItemCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null when the cursor is not positioned on a row, so callers must move it first.
         */
        public Item getItem() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            // Columns are located by name, not by position, so extra columns from joins do not
            // disturb the mapping.
            long itemId = getLong(getColumnIndex(COLUMN_ITEM_ID));
            Item item = new Item(itemId);

            item.setId(getLong(getColumnIndex(COLUMN_ITEM_ROWID)));
            item.setDestId(getLong(getColumnIndex(COLUMN_ITEM_DEST_ID)));
            item.setTitle(getString(getColumnIndex(COLUMN_ITEM_TITLE)));
            item.setBody(getString(getColumnIndex(COLUMN_ITEM_BODY)));
            item.setBodyDirty(getString(getColumnIndex(COLUMN_ITEM_BODY_DIRTY)));
            item.setUrl(getString(getColumnIndex(COLUMN_ITEM_URL)));
            item.setFileClass(getString(getColumnIndex(COLUMN_ITEM_FILE_CLASS)));
            item.setPermalink(getString(getColumnIndex(COLUMN_ITEM_PERMALINK)));
            item.setBgImage(getString(getColumnIndex(COLUMN_ITEM_BGIMAGE)));
            item.setThumb(getString(getColumnIndex(COLUMN_ITEM_THUMB)));
            item.setBonus(getString(getColumnIndex(COLUMN_ITEM_BONUS)));
            item.setPdf(getString(getColumnIndex(COLUMN_ITEM_PDF)));
            item.setWallpaper(getString(getColumnIndex(COLUMN_ITEM_WALLPAPER)));
            item.setDuration(getInt(getColumnIndex(COLUMN_ITEM_DURATION)));
            item.setFileSize(getInt(getColumnIndex(COLUMN_ITEM_FILE_SIZE)));
            item.setStar(getInt(getColumnIndex(COLUMN_ITEM_STAR)) != 0);
            item.setDownloaded(getString(getColumnIndex(COLUMN_ITEM_DOWNLOADED)));
            item.setReleased(getString(getColumnIndex(COLUMN_ITEM_RELEASED)));
            // Stored seconds are multiplied by 1000 to rebuild a millisecond Date, so a stored 0
            // becomes the epoch, never null.
            long timeStampLong = getInt(getColumnIndex(COLUMN_ITEM_TIMESTAMP));
            item.setTimeStamp(new Date(timeStampLong * 1000));
            item.setLastPlayed(getInt(getColumnIndex(COLUMN_ITEM_LAST_PLAYED)));
            item.setLowUrl(getString(getColumnIndex(COLUMN_ITEM_LOW_URL)));
            item.setLowDuration(getInt(getColumnIndex(COLUMN_ITEM_LOW_DURATION)));
            item.setLowFileSize(getInt(getColumnIndex(COLUMN_ITEM_LOW_FILE_SIZE)));
            item.setLowFileClass(getString(getColumnIndex(COLUMN_ITEM_LOW_FILE_CLASS)));
            long updateTimeStampLong = getInt(getColumnIndex(COLUMN_ITEM_UPDATE_TIMESTAMP));
            item.setUpdateTimestamp(new Date(updateTimeStampLong * 1000));
            item.setPlayed(getInt(getColumnIndex(COLUMN_ITEM_IS_PLAYED)) != 0);
            // Both sort dates go through the same seconds-to-milliseconds conversion as the other
            // timestamps.
            long sortDateLong = getLong(getColumnIndex(COLUMN_ITEM_SORT_DATE));
            item.setSortDate(new Date(sortDateLong * 1000));
            long starSortDateLong = getLong(getColumnIndex(COLUMN_ITEM_STAR_SORT_DATE));
            item.setStarSortDate(new Date(starSortDateLong * 1000));
            item.setLockable(getInt(getColumnIndex(COLUMN_ITEM_LOCKABLE)) != 0);
            item.setBonusFileClass(getString(getColumnIndex(COLUMN_ITEM_BONUS_FILECLASS)));
            item.setBonusTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_TITLE)));
            item.setBonusPdfTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_PDF_TITLE)));
            item.setBonusWallpaperTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_WALLPAPER_TITLE)));
            item.setAutoDownload(getInt(getColumnIndex(COLUMN_ITEM_IS_AUTO_DOWNLOAD)) != 0);
            item.setIsPlaying(getInt(getColumnIndex(COLUMN_ITEM_IS_PLAYING)) != 0);
            item.setItemCategoryId(getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ID)));
            item.setIsNew(getInt(getColumnIndex(COLUMN_ITEM_IS_NEW)) != 0);
            item.setCommentUrl(getString(getColumnIndex(COLUMN_ITEM_COMMENT_URL)));

            return item;
        }
    }
}
