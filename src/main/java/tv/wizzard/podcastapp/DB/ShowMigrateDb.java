/*
 * Static schema steps for the shows table, each applied to the database being upgraded. Every step
 * sends its columns through the private addColumn, so a step whose columns already exist changes
 * nothing and can run again. Columns within a step are added in the order listed. This class has
 * no step for versions 11, 16, 20 or 21, so those upgrades add no show columns here.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema steps for the shows table. Each step adds the columns introduced at that version;
 * NOT NULL columns are added with a default of 0, which ALTER TABLE requires.
 * A column the table already has is skipped.
 */
public class ShowMigrateDb {
    private static final String TABLE_SHOW = "shows";

    /**
     * Fixes the table to shows, so each step names only the column and its type clause. The clause
     * is appended after one space, so its leading and trailing spaces only widen the SQL text.
     */
    private static void addColumn(SQLiteDatabase db, String column, String typeClause) {
        SqlHelper.addColumn(db, TABLE_SHOW, column, typeClause);
    }

    /**
     * Both columns are nullable. Existing rows get 0 in cutoff_date from the default, and NULL in
     * last_search_term.
     */
    public static void migrateToVersion9(SQLiteDatabase db) {
        addColumn(db, "cutoff_date", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "last_search_term", " TEXT NULL ");
    }

    public static void migrateToVersion10(SQLiteDatabase db) {
        addColumn(db, "wallpaper_url", " TEXT NULL ");
        addColumn(db, "pdf_url", " TEXT NULL ");
        addColumn(db, "bonus_url", " TEXT NULL ");
        addColumn(db, "troubleshooting_url", " TEXT NULL ");
    }

    public static void migrateToVersion12(SQLiteDatabase db) {
        addColumn(db, "has_audio", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "has_video", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "has_text", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "has_pdf", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "has_bonus", " INTEGER NULL DEFAULT 0 ");
        addColumn(db, "has_premium", " INTEGER NULL DEFAULT 0 ");
    }

    public static void migrateToVersion13(SQLiteDatabase db) {
        addColumn(db, "wallpaper_title", " TEXT NULL ");
        addColumn(db, "pdf_title", " TEXT NULL ");
        addColumn(db, "bonus_title", " TEXT NULL ");
    }

    public static void migrateToVersion14(SQLiteDatabase db) {
        // Existing rows take the default, so every show already stored reads 0 for item_count and
        // app_rowid until it is written again.
        addColumn(db, "item_count", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "app_rowid", " INTEGER NOT NULL DEFAULT 0 ");
    }

    public static void migrateToVersion15(SQLiteDatabase db) {
        addColumn(db, "has_alerts", " INTEGER NULL DEFAULT 0 ");
    }

    public static void migrateToVersion17(SQLiteDatabase db) {
        addColumn(db, "description", " TEXT NULL ");
        // Like the version 14 columns, show_id is 0 in every row that was present before this
        // step.
        addColumn(db, "show_id", " INTEGER NOT NULL DEFAULT 0 ");
    }

    public static void migrateToVersion18(SQLiteDatabase db) {
        addColumn(db, "categories_state", " TEXT NULL ");
        addColumn(db, "topbar_main_image", " TEXT NULL ");
    }

    public static void migrateToVersion19(SQLiteDatabase db) {
        addColumn(db, "items_url", " TEXT NULL ");
        addColumn(db, "is_authorized", " INTEGER NULL DEFAULT 0 ");
    }

    public static void migrateToVersion22(SQLiteDatabase db) {
        addColumn(db, "sns_subscription_arn", " TEXT NULL ");
    }
}
