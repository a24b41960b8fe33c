package tv.wizzard.podcastapp.DB;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Builds the CREATE TABLE statement for a table from its ordered column definitions.
 */
public class SqlHelper {
    private TableColumn[] mColumns;
    private String mTableName;

    public SqlHelper(TableColumn[] columns) {
        mColumns = columns;
    }

    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * Columns appear in array order, each as its name followed by its type clause.
     */
    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + mTableName + " (");
        for (int i = 0; i < mColumns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(mColumns[i].getName()).append(" ").append(mColumns[i].getTypeClause());
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Adds a column during a schema step. A table created at a later version by its create()
     * already has every current column, so a column that exists is left alone.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String column, String typeClause) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean exists = false;
        while (cursor.moveToNext()) {
            if (column.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                exists = true;
                break;
            }
        }
        cursor.close();
        if (!exists) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + typeClause);
        }
    }

    public static class TableColumn {
        private String mName;
        private String mTypeClause;

        public TableColumn(String name, String typeClause) {
            mName = name;
            mTypeClause = typeClause;
        }

        public String getName() {
            return mName;
        }

        public String getTypeClause() {
            return mTypeClause;
        }
    }
}
