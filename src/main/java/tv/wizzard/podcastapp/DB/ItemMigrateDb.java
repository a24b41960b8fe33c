/*
 * Each migrateToVersionN adds the episode columns of schema version N through addColumn, with
 * steps only for versions 9, 10, 11, 13, 14, 16, 20 and 23. The steps share no state and only add
 * columns.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema steps for the episodes table. Each step adds the columns introduced at that version;
 * NOT NULL columns are added with a default of 0, which ALTER TABLE requires.
 * A column the table already has is skipped.
 */
public class ItemMigrateDb {
    private static final String TABLE_ITEM = "episodes";

    /**
     * Fixes the table to episodes, so each step only names a column and its type.
     */
    private static void addColumn(SQLiteDatabase db, String column, String typeClause) {
        SqlHelper.addColumn(db, TABLE_ITEM, column, typeClause);
    }

    /**
     * Rows already stored start with 0 in both columns.
     */
    public static void migrateToVersion9(SQLiteDatabase db) {
        addColumn(db, "update_timestamp", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "is_played", " INTEGER NOT NULL DEFAULT 0 ");
    }

    public static void migrateToVersion10(SQLiteDatabase db) {
        addColumn(db, "sort_date", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "star_sort_date", " INTEGER NOT NULL DEFAULT 0 ");
    }

    public static void migrateToVersion11(SQLiteDatabase db) {
        addColumn(db, "is_lockable", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "is_premium_locked", " INTEGER NOT NULL DEFAULT 0 ");
    }

    /**
     * Nullable text columns need no default; rows already stored get NULL.
     */
    public static void migrateToVersion13(SQLiteDatabase db) {
        addColumn(db, "bonus_file_class", " TEXT NULL ");
        addColumn(db, "bonus_title", " TEXT NULL ");
        addColumn(db, "bonus_pdf_title", " TEXT NULL ");
        addColumn(db, "bonus_walpaper_title", " TEXT NULL ");
    }

    public static void migrateToVersion14(SQLiteDatabase db) {
        addColumn(db, "is_auto_download", " INTEGER NOT NULL DEFAULT 0 ");
    }

    public static void migrateToVersion16(SQLiteDatabase db) {
        addColumn(db, "is_playing", " INTEGER NOT NULL DEFAULT 0 ");
    }

    /**
     * Episodes already stored get 0, which no AUTOINCREMENT category row id takes because those
     * start at 1, so older episodes fall in no category.
     */
    public static void migrateToVersion20(SQLiteDatabase db) {
        addColumn(db, "item_category_id", " INTEGER NOT NULL DEFAULT 0 ");
    }

    /**
     * Episodes already stored start with is_new at 0 and a NULL comment_url.
     */
    public static void migrateToVersion23(SQLiteDatabase db) {
        addColumn(db, "is_new", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "comment_url", " TEXT NULL ");
    }
}
