package app.util;

import app.log.Logger;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Default custom class for a SQLite helper
 */
public abstract class DbHelper implements Closeable, DatabaseErrorHandler {

    /**
     * Subclasses must assign instance before init or initPath, which use it without a null check.
     */
    static protected DbHelper instance;
    static protected String dbName = "storage";

    private static Migration[] migrations;
    protected SQLiteDatabase database = null;
    private String dbPath = null;
    private boolean pendingInit = false;
    /**
     * Counts open calls not yet matched by close; changed only while synchronized on this.
     */
    private Integer openCount = 0;

    /**
     * Find highest version among available migrations
     *
     * @return highest migration version + 1, or the current version without migrations
     */
    private int getTargetVersion() {
        // Without migrations the target equals the current version, so needUpgrade reports false.
        // The database must be open here.
        if (migrations == null)
            return database.getVersion();

        int max = 0;
        for (Migration m :
                migrations) {
            max = Math.max(max, m.targetVersion());
        }
        // One past the highest target, since a migration marks its target + 1; e.g. migrations for
        // 1 and 2 give 3.
        return max + 1;
    }

    /**
     * Create custom database helper basing on singleton instance
     * and do upgrade if possible
     */
    public static void init(Context context) {
        initPath(context);
        instance.open();
    }

    public static void initPath(Context context) {
        // Runs once: a set path returns early, so pendingInit is set only on the first call.
        if (instance.dbPath != null)
            return;
        instance.pendingInit = true;
        String fn = context.getFilesDir().getAbsolutePath();
        if (!fn.endsWith("/"))
            fn += "/";
        instance.dbPath = fn + dbName;
    }

    protected static void setMigrations(Migration[] newMigrations) {
        migrations = newMigrations;
    }

    /**
     * copy input stream to file
     *
     * @param is - inputstream
     * @param f  - output file
     * @throws IOException
     */
    static public void copyStream(InputStream is, File f) throws IOException {
        OutputStream output = null;
        try {
            byte[] b = new byte[1024];
            output = new FileOutputStream(f);
            int k;
            // read returns -1 at end of stream; a read of 0 also ends the copy.
            while ((k = is.read(b)) > 0)
                output.write(b, 0, k);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * export database to file
     */
    public void backupTo(File f) {
        InputStream is = null;

        try {
            File src = new File(dbPath);
            is = new FileInputStream(src);
            copyStream(is, f);

        } catch (FileNotFoundException e) {
            Logger.exception(e, "not found");
        } catch (IOException e) {
            Logger.exception(e, "other");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Реализация закрытия
     */
    @Override
    public void close() {
        Logger.verbose("try close, counter: %d", openCount);
        synchronized (this) {
            --openCount;
            // Extra closes never leave the counter below zero; the database closes when the count
            // reaches zero.
            if (openCount <= 0) {
                if (database != null) {
                    database.close();
                }
                database = null;
                openCount = 0;
            }
        }
    }

    /**
     * Создает базу данных и таблицы по умолчанию
     */
    abstract protected void createDb();

    /**
     * Test if database file exists and maybe contains data
     * @return database file exists
     */
    abstract protected boolean exists();

    /**
     * @return database instance
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * e.g. ("id", 3) gives "id in (?, ?, ?)"; a count of 0 gives "id in ()".
     */
    public String inPlaceholders(String key, int count) {
        StringBuilder c = new StringBuilder(count * 3);
        while (count > 0) {
            c.append(count > 1 ? "?, " : "?");
            --count;
        }

        return key + " in (" + c + ")";
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * При открытии, если открытий было по числу на 1 больше чем закрытий
     * При нулевом состоянии пытается обновить свои миграции
     */
    public void open() {
        Integer count;
        synchronized (this) {
            ++openCount;
            // Already open: only the counter grows.
            if (openCount > 1 && database != null)
                return;

            database = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
            // pendingInit is cleared inside upgradeIfNeeded, so creation, migration and onOpened
            // run only on the first open after initPath.
            if (database != null && pendingInit) {
                upgradeIfNeeded();
                onOpened();
            }
            // An actual open always leaves the counter at 1.
            count = openCount = 1;
        }
        Logger.verbose("try open, counter: %d", count);
    }

    abstract protected void onOpened();

    /**
     * Restores backup file as database source and reopen database
     *
     * @param is source stream with a dbase backup
     * @return whatever backup was success
     */
    public boolean restore(InputStream is) {
        boolean res = true;

        File target = new File(dbPath);
        // close every opened connection
        synchronized (this) {
            // The saved count comes back only if reopening succeeds; otherwise it stays 0.
            Integer oc = openCount;
            openCount = 0;
            if (database != null) {
                database.close();
            }
            database = null;

            try {
                copyStream(is, target);
            } catch (FileNotFoundException e) {
                Logger.exception(e, "not found '%s'", dbPath);
                res = false;
            } catch (IOException e) {
                Logger.exception(e, "error writing backup to db");
                res = false;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            // Reopened whether or not the copy succeeded; the returned flag only tells the caller.
            database = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
            if (database != null) {
                // Upgrades the restored file so an older backup is migrated forward; onOpened is
                // not called again.
                upgradeIfNeeded();
                openCount = oc;
            }
        }
        return res;
    }

    /**
     * Handle onUpgrade manually
     */
    protected void upgradeIfNeeded() {
        // Tables are created before the version check, so a new file has them before migrations
        // are considered.
        if (!exists()) {
            createDb();
        }
        pendingInit = false;
        if (!database.needUpgrade(getTargetVersion()))
            return;

        // Migrations run in array order and each only at its own version, so sorting by target
        // chains them in one pass, e.g. 1 to 2, then 2 to 3. A failing migration is logged and the
        // loop continues.
        for (Migration m : migrations) {
            try {
                if (m.appliesTo(database))
                    m.migrate(database);
            } catch (SQLException e) {
                Logger.error(e, "on migrate %s", m.getClass().getName());
            }
        }
    }

    /**
     * Default implementation does only a debug
     *
     * @param dbObj Corrupted dbase
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Logger.warn("base corrupt: %s", dbObj.toString());

    }
}
