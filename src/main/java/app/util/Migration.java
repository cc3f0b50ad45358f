package app.util;

import app.log.Logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Абстрактный класс для миграции базы
 */
public abstract class Migration {
    /**
     * Проверяет существует ли таблица и логгирует количество записей
     *
     * @param db        SQLite database instance
     * @param tableName Name of the table to check
     * @return Whether dbase contains a table
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // The table name goes in as a bound argument; DISTINCT yields at most one row per name.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor c = db.rawQuery(query, new String[]{tableName});
        if (c == null) {
            Logger.warn("error requesting table at: %s", db.getPath());
        } else {
            int x = c.getCount();
            c.close();
            if (x > 0) {
                // The empty selection means no WHERE clause, so all rows are counted; here the
                // table name is placed into the SQL as given.
                Cursor cursorCount = db.query(tableName, new String[]{"count(*)"}, "", null, null, null, null);
                if (cursorCount != null) {
                    if (cursorCount.moveToFirst()) {
                        int cnt = cursorCount.getInt(0);
                        Logger.verbose("dbase exists: %d rows in '%s', ver %d",
                                cnt, tableName, db.getVersion());
                        cursorCount.close();
                        return true;
                    }
                    cursorCount.close();
                }
            }
        }
        // Also false when the table exists but the count cursor is null or has no row.
        return false;
    }

    /**
     * Test whether the database is at the version this migration applies to
     *
     * @param db Database to test a migration with
     * @return Whether the database version equals this migration's version
     */
    public boolean appliesTo(SQLiteDatabase db) {
        // A migration runs only when the database is exactly at its target; e.g. target 3 runs on
        // version 3 and on no other.
        return db != null && db.getVersion() == targetVersion();
    }

    /**
     * Marks the database as migrated to the next version
     *
     * @param db Target database
     */
    protected void migrateNext(SQLiteDatabase db) {
        // After migrating from targetVersion the database is marked targetVersion + 1, e.g. 3
        // becomes 4, which lets the next migration in the list match.
        markVersion(db, targetVersion() + 1);
    }

    /**
     * Sets the database version to applied
     *
     * @param db      Target database
     * @param version Target version
     */
    protected void markVersion(SQLiteDatabase db, int version) {
        db.setVersion(version);
        Logger.info("Migration '%s' to ver %d applied",
                this.getClass().getName(), version);
    }

    /**
     * @return Database version this migration applies to
     */
    public abstract int targetVersion();

    /**
     * Принудительно выполняет миграцию
     *
     * @param db SQLite database instance
     * @return result code
     */
    public abstract int migrate(SQLiteDatabase db);
}
