/*
 * Keeps the app's settings in a SQLite table named application. The column array defines the
 * schema, create builds the table from it, and migrateToVersion applies one schema step per
 * version. updateApplication writes an Application's fields, updating when queryApp finds a row
 * and inserting only when the table is empty, so this class never adds a second row. getApp on the
 * one-row cursor from queryApp maps a row back into an Application. Booleans go in as INTEGER 0 or
 * 1 and come back as nonzero-is-true.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationDatabase {
    private static final String TABLE_APP = "application";

    private static final String COLUMN_APP_ROWID = "_id";
    private static final String COLUMN_APP_TITLE = "title";
    private static final String COLUMN_APP_PHONE = "phone";
    private static final String COLUMN_APP_TWITTER = "twitter";
    private static final String COLUMN_APP_WEBSITE = "website";
    private static final String COLUMN_APP_FACEBOOK = "facebook";
    private static final String COLUMN_APP_EMAIL = "email";
    private static final String COLUMN_APP_URL = "url";
    private static final String COLUMN_APP_TROUBLESHOOTING_URL = "troubleshooting_url";
    private static final String COLUMN_APP_BG_URL = "bg_url";
    private static final String COLUMN_APP_ENABLE_CATEGORIES = "enable_categories";
    private static final String COLUMN_APP_TOPBAR_MAIN_IMAGE = "topbar_main_image";
    private static final String COLUMN_APP_CATEGORIES_STATE = "categories_state";
    private static final String COLUMN_APP_HAS_ALERTS = "has_alerts";
    private static final String COLUMN_APP_SHOW_SORT = "show_sort";

    /**
     * Column names and SQL type text that SqlHelper turns into the CREATE statement; existing
     * databases only gain columns through the steps in migrateToVersion, not through this array.
     */
    private static final SqlHelper.TableColumn APP_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_APP_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_APP_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_PHONE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_TWITTER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_WEBSITE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_FACEBOOK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_EMAIL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_TROUBLESHOOTING_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_BG_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_ENABLE_CATEGORIES, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_APP_TOPBAR_MAIN_IMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_CATEGORIES_STATE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_HAS_ALERTS, " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_APP_SHOW_SORT, " TEXT NULL ")
    };

    /**
     * The table name is set on the helper before getCreateSql is called, so the generated
     * statement names the application table; the SQL is then run on db.
     */
    public void create (SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(APP_TABLE);
        sqlHelper.setTableName(TABLE_APP);
        db.execSQL(sqlHelper.getCreateSql());
    }

    /**
     * Runs the step for a single target version: 14 is where the table is first created, and 18,
     * 21, 22 and 24 delegate to ApplicationMigrateDb. Any other version number falls through with
     * no change.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch(version) {
            case 14:
                this.create(db);
                break;
            case 18:
                ApplicationMigrateDb.migrateToVersion18(db);
                break;
            case 21:
                ApplicationMigrateDb.migrateToVersion21(db);
                break;
            case 22:
                ApplicationMigrateDb.migrateToVersion22(db);
                break;
            case 24:
                ApplicationMigrateDb.migrateToVersion24(db);
                break;
        }
    }

    /**
     * Returns the row id and also stores it on app through setId. If queryApp finds a row, appId
     * comes from that row's first column, which is _id because it is first in APP_TABLE, and the
     * update is keyed on app.getId(). If the table is empty, insert supplies the new id, or -1
     * when the insert fails.
     */
    public long updateApplication(Application app, SQLiteOpenHelper dbHelper) {
        long appId = 0;
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_APP_TITLE, app.getTitle());
        vals.put(COLUMN_APP_PHONE, app.getPhone());
        vals.put(COLUMN_APP_TWITTER, app.getTwitter());
        vals.put(COLUMN_APP_WEBSITE, app.getWebsite());
        vals.put(COLUMN_APP_FACEBOOK, app.getFacebook());
        vals.put(COLUMN_APP_EMAIL, app.getEmail());
        vals.put(COLUMN_APP_URL, app.getUrl());
        vals.put(COLUMN_APP_TROUBLESHOOTING_URL, app.getTroubleshootingUrl());
        vals.put(COLUMN_APP_BG_URL, app.getBgUrl());
        // Stored as 1 or 0 to match the INTEGER column, which getApp reads back with != 0.
        vals.put(COLUMN_APP_ENABLE_CATEGORIES, app.getEnableCategories() ? 1 : 0);
        vals.put(COLUMN_APP_TOPBAR_MAIN_IMAGE, app.getTopbarMainImageUrl());
        vals.put(COLUMN_APP_CATEGORIES_STATE, app.getCategoriesState());
        vals.put(COLUMN_APP_HAS_ALERTS, app.hasAlerts());
        vals.put(COLUMN_APP_SHOW_SORT, app.getShowSort());
        // This cursor is opened on the readable database while the writes below use the writable
        // one; it is closed after either branch.
        AppCursor cursor = queryApp(dbHelper);
        if (cursor.moveToFirst()) {
            appId = cursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_APP, vals, "_id=?", new String[]{"" + app.getId()});
        } else {
            appId = dbHelper.getWritableDatabase().insert(TABLE_APP, null, vals);
        }
        cursor.close();
        app.setId(appId);
        return appId;
    }

    /**
     * There is no selection and no ordering, and the last argument limits the result to 1 row, so
     * callers see at most the first row SQLite returns.
     */
    public AppCursor queryApp(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_APP, null,
                null, null, null, null,
                null, "1");
        return new AppCursor(cursor);
    }

    public AppCursor queryApp(SQLiteOpenHelper dbHelper){
        return this.queryApp(dbHelper.getReadableDatabase());
    }

    /**
     * The caller positions the cursor, for example with moveToFirst, before calling getApp and
     * closes it afterwards.
     */
    public static class AppCursor extends CursorWrapper {
        public AppCursor( Cursor cursor ) { super( cursor ); }

        public Application getApp() {
            Application app = null;
            // Returns null when the cursor is not on a row, which covers an empty result where
            // moveToFirst returned false.
            if (!isBeforeFirst() && !isAfterLast()) {
                // Columns are looked up by name, so this mapping does not depend on their order in
                // APP_TABLE.
                long appId = getInt(getColumnIndex(COLUMN_APP_ROWID));
                app = new Application(appId);
                app.setTitle(getString(getColumnIndex(COLUMN_APP_TITLE)));
                app.setPhone(getString(getColumnIndex(COLUMN_APP_PHONE)));
                app.setTwitter(getString(getColumnIndex(COLUMN_APP_TWITTER)));
                app.setWebsite(getString(getColumnIndex(COLUMN_APP_WEBSITE)));
                app.setFacebook(getString(getColumnIndex(COLUMN_APP_FACEBOOK)));
                app.setEmail(getString(getColumnIndex(COLUMN_APP_EMAIL)));
                app.setUrl(getString(getColumnIndex(COLUMN_APP_URL)));
                app.setTroubleshootingUrl(getString(getColumnIndex(COLUMN_APP_TROUBLESHOOTING_URL)));
                app.setBgUrl(getString(getColumnIndex(COLUMN_APP_BG_URL)));
                app.setEnableCategories(getInt(getColumnIndex(COLUMN_APP_ENABLE_CATEGORIES)) != 0);
                app.setTopbarMainImageUrl(getString(getColumnIndex(COLUMN_APP_TOPBAR_MAIN_IMAGE)));
                app.setCategoriesState(getString(getColumnIndex(COLUMN_APP_CATEGORIES_STATE)));
                app.setHasAlerts(getInt(getColumnIndex(COLUMN_APP_HAS_ALERTS)) != 0);
                app.setShowSort(getString(getColumnIndex(COLUMN_APP_SHOW_SORT)));
            }
            return app;
        }
    }


    /**
     * After the drop, create can rebuild the table from APP_TABLE.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
    }
}
