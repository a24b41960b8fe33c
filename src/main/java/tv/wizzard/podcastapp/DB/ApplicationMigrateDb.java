package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema steps for the application table, which is created at version 14. A table created by
 * that step already has every current column, so the later steps only change older tables.
 */
public class ApplicationMigrateDb {
    private static final String TABLE_APP = "application";

    private static void addColumn(SQLiteDatabase db, String column, String typeClause) {
        SqlHelper.addColumn(db, TABLE_APP, column, typeClause);
    }

    public static void migrateToVersion18(SQLiteDatabase db) {
        addColumn(db, "enable_categories", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "topbar_main_image", " TEXT NULL ");
        addColumn(db, "categories_state", " TEXT NULL ");
    }

    public static void migrateToVersion21(SQLiteDatabase db) {
        addColumn(db, "bg_url", " TEXT NULL ");
    }

    public static void migrateToVersion22(SQLiteDatabase db) {
        addColumn(db, "has_alerts", " INTEGER NULL DEFAULT 0 ");
    }

    public static void migrateToVersion24(SQLiteDatabase db) {
        addColumn(db, "show_sort", " TEXT NULL ");
    }
}
