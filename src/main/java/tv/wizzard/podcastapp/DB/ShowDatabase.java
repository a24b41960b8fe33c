/*
 * Keeps podcast show records in a SQLite table named "shows" and turns them back into Show
 * objects, with rows found by their destination id. create builds the table from the column array
 * through SqlHelper, and migrateToVersion hands each schema version step to ShowMigrateDb.
 * updateShow writes a Show by first looking it up with queryShow: it updates the row if one exists
 * and inserts a new one if not. Every query returns a ShowCursor, whose getShow maps the current
 * row back to a Show; the caller must move the cursor onto a row first and close it afterwards.
 * Dates are stored as whole seconds since the epoch and are multiplied by 1000 when read back.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.Set;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Holds no per-instance state: every method works on the database or helper passed in, so one
 * instance can serve any number of calls.
 */
public class ShowDatabase {
    /**
     * Public so other code can name the table, for example when dropping it or joining on it.
     */
    public static final String TABLE_SHOW = "shows";
    /**
     * Always the first column in the schema below, which is why updateShow can read it as column 0
     * of a whole-row query.
     */
    private static final String COLUMN_SHOW_ROWID = "_id";
    /**
     * The lookup key for nearly every method here, but the schema does not make it unique, so the
     * single-row queries rely on LIMIT 1.
     */
    public static final String COLUMN_SHOW_DEST_ID = "dest_id";
    private static final String COLUMN_SHOW_APPID = "app_id";
    private static final String COLUMN_SHOW_TITLE = "title";
    private static final String COLUMN_SHOW_PHONE = "phone";
    private static final String COLUMN_SHOW_TWITTER = "twitter";
    private static final String COLUMN_SHOW_WEBSITE = "website";
    private static final String COLUMN_SHOW_FACEBOOK = "facebook";
    private static final String COLUMN_SHOW_EMAIL = "email";
    private static final String COLUMN_SHOW_ARCHIVES_STATE = "archives_state";
    private static final String COLUMN_SHOW_URL = "url";
    private static final String COLUMN_SHOW_SELECTED_POSITION = "selected_position";
    private static final String COLUMN_SHOW_THUMBNAIL = "thumbnail";
    /**
     * Stored as seconds since the epoch, not milliseconds; 0 stands for "no date".
     */
    private static final String COLUMN_SHOW_LAST_UPDATED = "last_updated";
    private static final String COLUMN_SHOW_SPLASH_URL = "splash_url";
    private static final String COLUMN_SHOW_ICON_URL = "icon_url";
    private static final String COLUMN_SHOW_BG_URL = "bg_url";
    private static final String COLUMN_SHOW_POSITION = "position";
    /**
     * Values of 0 or more mark a show as installed in the "my shows" queries; new rows get -1 from
     * the schema default.
     */
    private static final String COLUMN_SHOW_INSTALL_POSITION = "install_position";
    private static final String COLUMN_SHOW_PRODUCT_ID = "product_id";
    private static final String COLUMN_SHOW_PURCHASE_REQUEST_ID = "purchase_request_id";
    /**
     * Seconds since the epoch, like last_updated, with 0 when the Show has no cutoff date.
     */
    private static final String COLUMN_SHOW_CUTOFF_DATE = "cutoff_date";
    private static final String COLUMN_SHOW_LAST_SEARCH_TERM = "last_search_term";
    private static final String COLUMN_SHOW_WALLPAPER_URL = "wallpaper_url";
    private static final String COLUMN_SHOW_PDF_URL = "pdf_url";
    private static final String COLUMN_SHOW_BONUS_URL = "bonus_url";
    private static final String COLUMN_SHOW_TROUBLESHOOTING_URL = "troubleshooting_url";
    private static final String COLUMN_SHOW_HAS_AUDIO = "has_audio";
    private static final String COLUMN_SHOW_HAS_VIDEO = "has_video";
    private static final String COLUMN_SHOW_HAS_TEXT = "has_text";
    private static final String COLUMN_SHOW_HAS_PDF = "has_pdf";
    private static final String COLUMN_SHOW_HAS_BONUS = "has_bonus";
    private static final String COLUMN_SHOW_HAS_PREMIUM = "has_premium";
    private static final String COLUMN_SHOW_WALLPAPER_TITLE = "wallpaper_title";
    private static final String COLUMN_SHOW_PDF_TITLE = "pdf_title";
    private static final String COLUMN_SHOW_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_SHOW_ITEM_COUNT = "item_count";
    private static final String COLUMN_SHOW_HAS_ALERTS = "has_alerts";
    private static final String COLUMN_SHOW_APP_ROWID = "app_rowid";
    private static final String COLUMN_SHOW_DESCRIPTION = "description";
    private static final String COLUMN_SHOW_ID = "show_id";
    private static final String COLUMN_SHOW_CATEGORIES_STATE = "categories_state";
    private static final String COLUMN_SHOW_TOPBAR_MAIN_IMAGE = "topbar_main_image";
    private static final String COLUMN_SHOW_ITEMS_URL = "items_url";
    /**
     * The stored column is "is_authorized"; use this constant rather than retyping the name.
     */
    private static final String COLUMN_SHOW_IS_AUTHORIZIED = "is_authorized";
    private static final String COLUMN_SHOW_SNS_SUBSCRIPTION_ARN = "sns_subscription_arn";

    /**
     * Schema for a fresh install, given as name and type pairs that SqlHelper joins into CREATE
     * TABLE. The names are repeated here as literals, so a renamed constant above must also be
     * changed here. Columns added by migrations must appear here too, or new installs will lack
     * them.
     */
    private static final SqlHelper.TableColumn[] SHOW_TABLE = new SqlHelper.TableColumn[]{
            new SqlHelper.TableColumn("_id", " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn("dest_id", " INTEGER NOT NULL "),
            new SqlHelper.TableColumn("app_id", " TEXT NOT NULL "),
            new SqlHelper.TableColumn("title", " TEXT NULL "),
            new SqlHelper.TableColumn("phone", " TEXT NULL "),
            new SqlHelper.TableColumn("twitter", " TEXT NULL "),
            new SqlHelper.TableColumn("website", " TEXT NULL "),
            new SqlHelper.TableColumn("facebook", " TEXT NULL "),
            new SqlHelper.TableColumn("email", " TEXT NULL "),
            new SqlHelper.TableColumn("archives_state", " TEXT NULL "),
            new SqlHelper.TableColumn("url", " TEXT NULL "),
            new SqlHelper.TableColumn("selected_position", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("thumbnail", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("last_updated", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("splash_url", " TEXT NULL "),
            new SqlHelper.TableColumn("icon_url", " TEXT NULL "),
            new SqlHelper.TableColumn("bg_url", " TEXT NULL "),
            new SqlHelper.TableColumn("position", " INTEGER NULL DEFAULT -1 "),
            new SqlHelper.TableColumn("install_position", " INTEGER NULL DEFAULT -1 "),
            new SqlHelper.TableColumn("product_id", " TEXT NULL "),
            new SqlHelper.TableColumn("purchase_request_id", " TEXT NULL "),
            new SqlHelper.TableColumn("cutoff_date", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("last_search_term", " TEXT NULL "),
            new SqlHelper.TableColumn("wallpaper_url", " TEXT NULL "),
            new SqlHelper.TableColumn("pdf_url", " TEXT NULL "),
            new SqlHelper.TableColumn("bonus_url", " TEXT NULL "),
            new SqlHelper.TableColumn("troubleshooting_url", " TEXT NULL "),
            new SqlHelper.TableColumn("has_audio", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_video", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_text", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_pdf", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_bonus", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_premium", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("wallpaper_title", " TEXT NULL "),
            new SqlHelper.TableColumn("pdf_title", " TEXT NULL "),
            new SqlHelper.TableColumn("bonus_title", " TEXT NULL "),
            new SqlHelper.TableColumn("item_count", " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("has_alerts", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("app_rowid", " INTEGER NOT NULL "),
            new SqlHelper.TableColumn("description", " TEXT NULL "),
            new SqlHelper.TableColumn("show_id", " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("categories_state", " TEXT NULL "),
            new SqlHelper.TableColumn("topbar_main_image", " TEXT NULL "),
            new SqlHelper.TableColumn("items_url", " TEXT NULL "),
            new SqlHelper.TableColumn("is_authorized", " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn("sns_subscription_arn", " TEXT NULL "),
    };

    /**
     * Builds the table only for a fresh database; existing databases get new columns through
     * migrateToVersion.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper helper = new SqlHelper(SHOW_TABLE);
        helper.setTableName(TABLE_SHOW);
        db.execSQL(helper.getCreateSql());
    }

    /**
     * Runs at most one migration step per call, chosen by the target version number. Versions with
     * no case, such as 11, 16, 20 and 21, do nothing for this table, so moving through several
     * versions needs one call per version. The order of the cases does not matter.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 10:
                ShowMigrateDb.migrateToVersion10(db);
                break;
            case 9:
                ShowMigrateDb.migrateToVersion9(db);
                break;
            case 12:
                ShowMigrateDb.migrateToVersion12(db);
                break;
            case 13:
                ShowMigrateDb.migrateToVersion13(db);
                break;
            case 14:
                ShowMigrateDb.migrateToVersion14(db);
                break;
            case 15:
                ShowMigrateDb.migrateToVersion15(db);
                break;
            case 17:
                ShowMigrateDb.migrateToVersion17(db);
                break;
            case 18:
                ShowMigrateDb.migrateToVersion18(db);
                break;
            case 19:
                ShowMigrateDb.migrateToVersion19(db);
                break;
            case 22:
                ShowMigrateDb.migrateToVersion22(db);
                break;
        }
    }

    /**
     * Sets install_position for every row with this dest id and returns true when at least one row
     * changed; a missing show gives false, with no insert.
     */
    public boolean updateInstallPositionForShow(long showDestId, int installPos, SQLiteOpenHelper helper) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SHOW_INSTALL_POSITION, installPos);

        int affectedRow = helper.getWritableDatabase().update(TABLE_SHOW, cv, COLUMN_SHOW_DEST_ID + "=?", new String[]{showDestId + ""});
        return affectedRow != 0;
    }

    /**
     * Upserts a show by dest id and returns the row id of the existing or new row.
     * install_position and _id are never put into the values. An update therefore keeps the stored
     * install position, and an insert gets the default of -1, which leaves the show out of the "my
     * shows" queries until updateInstallPositionForShow or checkStandaloneUpgrade sets it.
     */
    public long updateShow(SQLiteDatabase readable, SQLiteDatabase writable, Show show) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOW_DEST_ID, show.getDestId());
        values.put(COLUMN_SHOW_APPID, show.getAppId());
        values.put(COLUMN_SHOW_TITLE, show.getTitle());
        values.put(COLUMN_SHOW_PHONE, show.getPhone());
        values.put(COLUMN_SHOW_TWITTER, show.getTwitter());
        values.put(COLUMN_SHOW_WEBSITE, show.getWebsite());
        values.put(COLUMN_SHOW_FACEBOOK, show.getFacebook());
        values.put(COLUMN_SHOW_EMAIL, show.getEmail());
        values.put(COLUMN_SHOW_ARCHIVES_STATE, show.getArchivesState());
        values.put(COLUMN_SHOW_URL, show.getUrl());
        values.put(COLUMN_SHOW_SELECTED_POSITION, show.getSelectedPosition());
        values.put(COLUMN_SHOW_THUMBNAIL, show.getThumbnail());
        // Converts milliseconds to whole seconds, dropping the remainder: 1500000000999 ms is
        // stored as 1500000000. A null date is stored as 0.
        values.put(COLUMN_SHOW_LAST_UPDATED, (show.getLastUpdated() == null) ? 0 : (show.getLastUpdated().getTime() / 1000));
        values.put(COLUMN_SHOW_SPLASH_URL, show.getSplashUrl());
        values.put(COLUMN_SHOW_ICON_URL, show.getIconUrl());
        values.put(COLUMN_SHOW_BG_URL, show.getBgUrl());
        values.put(COLUMN_SHOW_POSITION, show.getPosition());
        values.put(COLUMN_SHOW_PRODUCT_ID, show.getProductId());
        values.put(COLUMN_SHOW_PURCHASE_REQUEST_ID, show.getPurchaseRequestId());
        // Same conversion as last_updated, so a null cutoff date is stored as 0 and comes back
        // from getShow as the epoch, not as null.
        values.put(COLUMN_SHOW_CUTOFF_DATE, ((show.getCutoffDate() != null) ? show.getCutoffDate().getTime() / 1000 : 0));
        values.put(COLUMN_SHOW_LAST_SEARCH_TERM, show.getLastSearchTerm());
        values.put(COLUMN_SHOW_WALLPAPER_URL, show.getWallpaperUrl());
        values.put(COLUMN_SHOW_PDF_URL, show.getPdfUrl());
        values.put(COLUMN_SHOW_BONUS_URL, show.getBonusUrl());
        values.put(COLUMN_SHOW_TROUBLESHOOTING_URL, show.getTroubleshootingUrl());
        // Boolean values are bound to SQLite as 1 or 0, which is what the "= 1" filters in the
        // query methods and the nonzero test in getShow expect.
        values.put(COLUMN_SHOW_HAS_AUDIO, show.hasAudio());
        values.put(COLUMN_SHOW_HAS_VIDEO, show.hasVideo());
        values.put(COLUMN_SHOW_HAS_TEXT, show.hasText());
        values.put(COLUMN_SHOW_HAS_PDF, show.hasPdf());
        values.put(COLUMN_SHOW_HAS_BONUS, show.hasBonus());
        values.put(COLUMN_SHOW_HAS_PREMIUM, show.hasPremium());
        values.put(COLUMN_SHOW_WALLPAPER_TITLE, show.getWallpaperTitle());
        values.put(COLUMN_SHOW_PDF_TITLE, show.getPdfTitle());
        values.put(COLUMN_SHOW_BONUS_TITLE, show.getBonusTitle());
        values.put(COLUMN_SHOW_ITEM_COUNT, show.getItemCount());
        values.put(COLUMN_SHOW_HAS_ALERTS, show.hasAlerts());
        values.put(COLUMN_SHOW_APP_ROWID, show.getAppRowId());
        values.put(COLUMN_SHOW_DESCRIPTION, show.getDescription());
        values.put(COLUMN_SHOW_ID, show.getShowId());
        values.put(COLUMN_SHOW_CATEGORIES_STATE, show.getCategoriesState());
        values.put(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, show.getTopbarMainImageUrl());
        values.put(COLUMN_SHOW_ITEMS_URL, show.getItemsUrl());
        values.put(COLUMN_SHOW_IS_AUTHORIZIED, show.isAuthorized());
        values.put(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN, show.getSNSSubscriptionArn());

        // Stays 0 only if neither branch assigns it; insert returns -1 when the row cannot be
        // written.
        long rowAdded = 0;
        // Reads through the readable handle before writing, so the choice between update and
        // insert matches the current contents.
        ShowCursor showCursor = queryShow(readable, show.getDestId());
        if (showCursor.moveToFirst()) {
            // Column 0 is _id because queryShow selects all columns and _id is declared first.
            rowAdded = showCursor.getLong(0);
            // The number of updated rows is not checked; the id read from the cursor is returned
            // anyway.
            writable.update(TABLE_SHOW, values, ShowDatabase.COLUMN_SHOW_DEST_ID + "=?", new String[]{show.getDestId() + ""});
        } else {
            // New shows already known as valid are stored as authorized
            Set<String> validshows = Utils.readStringSetPreference("LibsynValidShows");
            // The preference set holds dest ids as strings, so the long dest id is converted
            // before the lookup. Because this runs only in the insert branch, an existing row's
            // authorization comes only from show.isAuthorized().
            if(validshows.contains(String.valueOf(show.getDestId())))
                values.put(COLUMN_SHOW_IS_AUTHORIZIED, true);
            rowAdded = writable.insert(ShowDatabase.TABLE_SHOW, null, values);
        }
        // Closed here because the cursor was opened inside this method and is not returned.
        showCursor.close();
        return rowAdded;
    }

    /**
     * Convenience form that takes both database handles from the helper.
     */
    public long updateShow(Show show, SQLiteOpenHelper helper) {
        return updateShow(helper.getReadableDatabase(), helper.getWritableDatabase(), show);
    }

    /**
     * Returns a cursor positioned before the first row, with at most one row thanks to the limit
     * of "1", even if duplicate dest ids exist. The caller must call moveToFirst before getShow
     * and must close the cursor.
     */
    public ShowCursor queryShow(SQLiteDatabase readable, long destId) {
        Cursor cursor = readable.query(TABLE_SHOW,
                null,
                COLUMN_SHOW_DEST_ID + " = ?",
                new String[] {String.valueOf(destId)},
                null, //groupBy
                null, //having
                null,
                "1"); //limit

        return new ShowCursor(cursor);
    }

    /**
     * Same lookup using the helper's readable database.
     */
    public ShowCursor queryShow(long destId, SQLiteOpenHelper helper) {
        return queryShow(helper.getReadableDatabase(), destId);
    }

    /**
     * IF EXISTS lets this run even when the table was never created.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOW);
    }

    /**
     * Returns every row in every column. With no ORDER BY, the row order is whatever SQLite gives,
     * so callers that need a fixed order must sort the rows themselves. The helper argument is not
     * read.
     */
    public ShowCursor queryShows(SQLiteDatabase db, SQLiteOpenHelper helper) {
        Cursor cursor = db.query(TABLE_SHOW,
                null, // columns - null selects all columns
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null,//having
                null,
                null);
        return new ShowCursor(cursor);
    }

    /**
     * Uses the helper's readable database for the query.
     */
    public ShowCursor queryShows(PodcastAppDatabaseHelper helper) {
        return queryShows(helper.getReadableDatabase(), helper);
    }

    /**
     * Installed shows, meaning install_position of 0 or more, that also have the audio flag stored
     * as 1.
     */
    public ShowCursor queryMyShowsWithAudio(PodcastAppDatabaseHelper helper) {
        SQLiteDatabase readable = helper.getReadableDatabase();
        String selection = COLUMN_SHOW_INSTALL_POSITION + " >= 0 AND (" + COLUMN_SHOW_HAS_AUDIO + " = 1)";
        Cursor cursor = readable.query(TABLE_SHOW,
                null,
                selection,
                null,
                null, //groupBy
                null, //having
                null,
                null); //limit

        return new ShowCursor(cursor);
    }

    /**
     * Returns installed shows, filtered by search text when searchTerm is not empty according to
     * Utils.empty.
     */
    public ShowCursor queryMyShows(PodcastAppDatabaseHelper helper, String searchTerm) {
        SQLiteDatabase readable = helper.getReadableDatabase();
        Cursor cursor;
        if(!Utils.empty(searchTerm)) {
            // Applies the install filter to both LIKE alternatives through the parentheses;
            // without them the OR would also match shows that are not installed.
            String selection = COLUMN_SHOW_INSTALL_POSITION + " >= 0" + " AND (" + TABLE_SHOW + "." + COLUMN_SHOW_TITLE + " LIKE ? or " + TABLE_SHOW + "." + COLUMN_SHOW_DESCRIPTION + " LIKE ?)";
            // Wraps the term in wildcards so it matches anywhere: "tech" becomes "%tech%" and
            // matches a title such as "Fintech Weekly". SQLite LIKE ignores case only for ASCII
            // letters, and a "%" or "_" typed in the term acts as a wildcard because the term is
            // bound as it stands.
            String [] selectionArgs = new String[] {"%" + searchTerm + "%", "%" + searchTerm + "%"};
            cursor = readable.query(TABLE_SHOW, null, selection, selectionArgs, null, null, null, null);
        } else
        {
            // Without a search term, every installed show is returned in no set order.
            cursor = readable.query(TABLE_SHOW,
                    null,
                    COLUMN_SHOW_INSTALL_POSITION + " >= 0",
                    null,
                    null, //groupBy
                    null, //having
                    null,
                    null); //limit
        }

        return new ShowCursor(cursor);
    }


    /**
     * Installed shows with alerts switched on; has_alerts is stored as 1 for true by updateShow.
     */
    public ShowCursor queryMyPushShows(PodcastAppDatabaseHelper helper) {
        SQLiteDatabase readable = helper.getReadableDatabase();
        String selection = COLUMN_SHOW_INSTALL_POSITION + " >= 0 AND has_alerts = 1";
        Cursor cursor = readable.query(TABLE_SHOW,
                null,
                selection,
                null,
                null, //groupBy
                null, //having
                null,
                null); //limit

        return new ShowCursor(cursor);
    }


    // Moves the show stored under the previous destination id to the new one and marks it installed
    public void checkStandaloneUpgrade(SQLiteDatabase writableDb) {
        // Both ids come from string resources, so the outcome depends on how the build sets
        // previous_destination_id and new_destination_id.
        String prevDestId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
        String newDestId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);

        // Skipped when either id is empty.
        if(Utils.empty(prevDestId) || Utils.empty(newDestId)) {
            // Returns with no change if either id is empty.
            return;
        }

        // The ids are put straight into the SQL text, so the resources must hold plain numbers for
        // the statement to parse.
        String query = "UPDATE " + TABLE_SHOW +
                " SET " + COLUMN_SHOW_DEST_ID + " = " + newDestId +
                " WHERE " + COLUMN_SHOW_DEST_ID + " = " + prevDestId;
        writableDb.execSQL(query);
        // The second step runs even when no row had the previous id, so a row already stored under
        // the new id is also marked installed. For example, with previous id 5 and new id 7, the
        // row with dest id 5 becomes 7 and then gets install_position 1.
        ContentValues cv = new ContentValues();
        // Any value of 0 or more makes the show appear in queryMyShows and the other
        // installed-show queries.
        cv.put(COLUMN_SHOW_INSTALL_POSITION, 1);

        writableDb.update(TABLE_SHOW, cv, COLUMN_SHOW_DEST_ID + "=?", new String[]{newDestId + ""});
    }

    /**
     * Wraps any cursor over the shows table and adds row-to-Show mapping. All columns must be
     * present, so only whole-row queries such as the ones here should be wrapped.
     */
    public static class ShowCursor extends CursorWrapper {
        public ShowCursor(Cursor c) {
            super(c);

        }

        /**
         * Builds a Show from the current row only, without moving the cursor; it returns null
         * before the first row or after the last, which includes a cursor with no rows.
         */
        public Show getShow() {
            if(isBeforeFirst() || isAfterLast()) return null;
            long showDestId = getInt(getColumnIndex(COLUMN_SHOW_DEST_ID));
            Show show = new Show(showDestId);
            // Copies the database row id into the Show so callers can identify the row itself,
            // separate from the dest id.
            show.setId(getLong(getColumnIndex(COLUMN_SHOW_ROWID)));

            show.setAppId(getString(getColumnIndex(COLUMN_SHOW_APPID)));
            show.setTitle(getString(getColumnIndex(COLUMN_SHOW_TITLE)));
            show.setPhone(getString(getColumnIndex(COLUMN_SHOW_PHONE)));
            show.setTwitter(getString(getColumnIndex(COLUMN_SHOW_TWITTER)));
            show.setWebsite(getString(getColumnIndex(COLUMN_SHOW_WEBSITE)));
            show.setFacebook(getString(getColumnIndex(COLUMN_SHOW_FACEBOOK)));
            show.setEmail(getString(getColumnIndex(COLUMN_SHOW_EMAIL)));
            show.setArchivesState(getString(getColumnIndex(COLUMN_SHOW_ARCHIVES_STATE)));
            show.setUrl(getString(getColumnIndex(COLUMN_SHOW_URL)));
            show.setSelectedPosition(getInt(getColumnIndex(COLUMN_SHOW_SELECTED_POSITION)));
            show.setThumbnail(getInt(getColumnIndex(COLUMN_SHOW_THUMBNAIL)));
            // Seconds are turned back into milliseconds: a stored 1500000000 becomes
            // Date(1500000000000). A stored 0 gives a Date at the epoch, never null.
            long unixTimeDate = getLong(getColumnIndex(COLUMN_SHOW_LAST_UPDATED));
            Date lastUpdateDate = new Date(unixTimeDate * 1000);
            show.setLastUpdated(lastUpdateDate);
            show.setSplashUrl(getString(getColumnIndex(COLUMN_SHOW_SPLASH_URL)));
            show.setIconUrl(getString(getColumnIndex(COLUMN_SHOW_ICON_URL)));
            show.setBgUrl(getString(getColumnIndex(COLUMN_SHOW_BG_URL)));
            show.setPosition(getInt(getColumnIndex(COLUMN_SHOW_POSITION)));
            // Read back even though updateShow never writes it; it is set only by
            // updateInstallPositionForShow, checkStandaloneUpgrade or the schema default.
            show.setInstallPosition(getInt(getColumnIndex(COLUMN_SHOW_INSTALL_POSITION)));
            show.setProductId(getString(getColumnIndex(COLUMN_SHOW_PRODUCT_ID)));
            show.setPurchaseRequestId(getString(getColumnIndex(COLUMN_SHOW_PURCHASE_REQUEST_ID)));
            // Same seconds-to-Date conversion as last_updated, so a missing cutoff comes back as
            // the epoch.
            long cutoffUnixTimeDate = getLong(getColumnIndex(COLUMN_SHOW_CUTOFF_DATE));
            Date cutoffDate = new Date(cutoffUnixTimeDate * 1000);
            show.setCutoffDate(cutoffDate);
            show.setLastSearchTerm(getString(getColumnIndex(COLUMN_SHOW_LAST_SEARCH_TERM)));
            show.setWallpaperUrl(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_URL)));
            show.setPdfUrl(getString(getColumnIndex(COLUMN_SHOW_PDF_URL)));
            show.setBonusUrl(getString(getColumnIndex(COLUMN_SHOW_BONUS_URL)));
            show.setTroubleshootingUrl(getString(getColumnIndex(COLUMN_SHOW_TROUBLESHOOTING_URL)));
            // Any nonzero value is read as true, not just 1, while the SQL filters above match
            // only exactly 1.
            show.setHasAudio(getInt(getColumnIndex(COLUMN_SHOW_HAS_AUDIO)) == 0 ? false : true);
            show.setHasVideo(getInt(getColumnIndex(COLUMN_SHOW_HAS_VIDEO)) == 0 ? false : true);
            show.setHasPdf(getInt(getColumnIndex(COLUMN_SHOW_HAS_PDF)) == 0 ? false : true);
            show.setHasText(getInt(getColumnIndex(COLUMN_SHOW_HAS_TEXT)) == 0 ? false : true);
            show.setHasBonus(getInt(getColumnIndex(COLUMN_SHOW_HAS_BONUS)) == 0 ? false : true);
            show.setHasPremium(getInt(getColumnIndex(COLUMN_SHOW_HAS_PREMIUM)) == 0 ? false : true);
            show.setWallpaperTitle(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_TITLE)));
            show.setPdfTitle(getString(getColumnIndex(COLUMN_SHOW_PDF_TITLE)));
            show.setBonusTitle(getString(getColumnIndex(COLUMN_SHOW_BONUS_TITLE)));
            show.setItemCount(getInt(getColumnIndex(COLUMN_SHOW_ITEM_COUNT)));
            show.setHasAlerts(getInt(getColumnIndex(COLUMN_SHOW_HAS_ALERTS)) == 0 ? false : true);
            show.setAppRowId(getLong(getColumnIndex(COLUMN_SHOW_APP_ROWID)));
            show.setDescription(getString(getColumnIndex(COLUMN_SHOW_DESCRIPTION)));
            show.setShowId(getInt(getColumnIndex(COLUMN_SHOW_ID)));
            show.setCategoriesState(getString(getColumnIndex(COLUMN_SHOW_CATEGORIES_STATE)));
            show.setTopbarMainImageUrl(getString(getColumnIndex(COLUMN_SHOW_TOPBAR_MAIN_IMAGE)));
            show.setItemsUrl(getString(getColumnIndex(COLUMN_SHOW_ITEMS_URL)));
            // Read from the same column that updateShow may force to true for shows in the
            // valid-shows preference set.
            show.setIsAuthorized(getInt(getColumnIndex(COLUMN_SHOW_IS_AUTHORIZIED)) == 0 ? false : true);
            show.setSNSSubscriptionArn(getString(getColumnIndex(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN)));

            // Each call returns a new Show object; changes to it reach the database only through
            // updateShow.
            return show;
        }

    }

}
