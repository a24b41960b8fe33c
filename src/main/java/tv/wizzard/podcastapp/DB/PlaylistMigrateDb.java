package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema steps for the playlist table, which is created at version 13. A table created by that
 * step already has every current column, so the later steps only change older tables.
 */
public class PlaylistMigrateDb {
    private static final String TABLE_PLAYLIST = "playlist";

    private static void addColumn(SQLiteDatabase db, String column, String typeClause) {
        SqlHelper.addColumn(db, TABLE_PLAYLIST, column, typeClause);
    }

    public static void migrateToVersion14(SQLiteDatabase db) {
        addColumn(db, "list_order", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "duration", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "count", " INTEGER NOT NULL DEFAULT 0 ");
        addColumn(db, "next_show_title", " TEXT NULL ");
        addColumn(db, "next_show_url", " TEXT NULL ");
        addColumn(db, "next_episode_title", " TEXT NULL ");
    }
}
