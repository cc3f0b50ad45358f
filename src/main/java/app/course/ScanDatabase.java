/*
 * Keeps the app's SQLite store of teams, chip scan records and a write log behind one shared
 * helper instance. A static initializer names the database, chains the schema migrations and
 * builds the singleton, which getInstance and getDao then hand out. The save, delete and get
 * methods work on the helper's open database. Most of them do nothing, or return an empty or null
 * result, when it is not open. Scan times and log times are stored as whole seconds, and every
 * open prunes log rows older than ten days.
 */
package app.course;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.chip.ChipState;
import app.chip.LogEntry;
import app.chip.Mark;
import app.log.Logger;
import app.util.DbHelper;
import app.util.Migration;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ScanDatabase extends DbHelper
{
    /**
     * The steps form one chain, listed in rising order of target version: 1 and 2, then the course
     * schema step, then 4, 5, 6, 7 and 8.
     */
    static
    {
        dbName = "sfrreader_storage";
        setMigrations(new Migration[]
                {
                        new TeamsTableStep(),
                        new RecordsTableStep(),
                        new CourseStorage.SchemaCreator(),
                        new AddCourseStep(),
                        new AddTeamCoursecodeStep(),
                        new AddMassStartStep(),
                        new AddMaxCpStep(),
                        new RenameMaxCpStep()
                });
        instance = new ScanDatabase();
    }

    /**
     * Created lazily by getDao on first use and then reused.
     */
    CourseStorage dao;

    /**
     * Builds the CourseStorage over this helper on the first call; later calls return the same
     * object.
     */
    public static CourseStorage getDao()
    {
        ScanDatabase helper = getInstance();
        if(helper.dao==null)
            helper.dao=new CourseStorage(helper);
        return helper.dao;
    }

    /**
     * With a null courseId every record loses its course; otherwise only records whose course
     * equals it lose it. For example, 42 gives "course = ? " with {"42"}.
     */
    public static void clearRecordCourse(SQLiteDatabase db, Long courseId)
    {
        ContentValues cv= new ContentValues();
        cv.put("course", (Long) null);
        db.update("records", cv, courseId!=null?"course = ? ":null,
                courseId!=null?new String[] {Long.toString(courseId)}:new String[] {});
    }

    /**
     * First step of the chain. Like most steps here, its migrate runs its own SQL and then hands
     * on through migrateNext.
     */
    public static class TeamsTableStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 1;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("create table teams (chipId blob, chipNum int, name text)");
            migrateNext(db);
            return 0;
        }
    }

    /**
     * system is declared not null. scantime defaults to the current timestamp, though saveRecord
     * always supplies it, in seconds.
     */
    public static class RecordsTableStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 2;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("create table records (" +
                    "scantime datetime not null default CURRENT_TIMESTAMP, " +
                    "team text, " +
                    "chipId blob, " +
                    "system text not null, " +
                    "state blob, " +
                    "marks blob)");
            migrateNext(db);
            return 0;
        }
    }

    /**
     * Adds the nullable course column that links a record to a distance row; clearRecordCourse
     * sets it back to null.
     */
    public static class AddCourseStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 4;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("alter table records ADD COLUMN course int REFERENCES distance(id)");
            migrateNext(db);
            return 0;
        }
    }

    public static class AddTeamCoursecodeStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 5;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("alter table teams ADD COLUMN coursecode text");
            migrateNext(db);
            return 0;
        }
    }

    /**
     * The blocks table must already exist when this step runs, since it only alters it.
     */
    public static class AddMassStartStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 6;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("alter table blocks ADD COLUMN mass_start_enabled integer");
            db.execSQL("alter table blocks ADD COLUMN mass_start_time integer");
            migrateNext(db);
            return 0;
        }
    }

    public static class AddMaxCpStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 7;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            // Unlike the other steps, it finishes through markVersion with targetVersion()+2,
            // which is 9, instead of calling migrateNext.
            db.execSQL("alter table blocks ADD COLUMN max_cp integer default -1");
            markVersion(db,targetVersion()+2);
            return 0;
        }
    }

    /**
     * Rebuilds max_cp with default -1. The old column is renamed, the new one is filled from it
     * with 0 mapped to -1 (0 gives -1, 5 stays 5), and the old column is then zeroed.
     */
    public static class RenameMaxCpStep extends Migration
    {
        @Override
        public int targetVersion()
        {
            return 8;
        }

        @Override
        public int migrate(SQLiteDatabase db)
        {
            db.execSQL("alter table blocks RENAME max_cp to _unused_max_cp");
            db.execSQL("alter table blocks ADD COLUMN max_cp integer default -1");
            db.execSQL("update blocks set max_cp = case _unused_max_cp when 0 then -1 else _unused_max_cp end");
            db.execSQL("update blocks set _unused_max_cp = 0");
            migrateNext(db);
            return 0;
        }
    }

    /**
     * Casts the shared DbHelper instance that the static initializer set.
     */
    public static ScanDatabase getInstance()
    {
        return (ScanDatabase) DbHelper.instance;
    }

    @Override
    protected void createDb()
    {
        try
        {
            // Only writeLog is made here, with version 1; the other tables come from the migration
            // steps. A SQLException is logged, not rethrown.
            database.execSQL(
                    "create table writeLog (num int not null, chipId blob, written datetime default CURRENT_TIMESTAMP)");
            database.setVersion(1);
            Logger.report("dbase created");
        } catch (SQLException e)
        {
            Logger.error(e, "on create");
        }
    }

    @Override
    protected boolean exists()
    {
        // The database counts as existing once writeLog is present, and that is the table createDb
        // makes.
        return Migration.tableExists(database, "writeLog");

    }

    @Override
    protected void onOpened()
    {
        // Log rows older than ten days are dropped at every open.
        deleteOldLogs();
    }


    /**
     * A team without a row id is inserted, and its new id is stored back on it, so a later save of
     * the same object updates that row. A closed database makes this a no-op.
     */
    public void saveTeam(Team team)
    {
        if (!isOpen())
            return;
        ContentValues cv = new ContentValues();
        cv.put("chipNum", team.number);
        cv.put("chipId", team.data);
        cv.put("name", team.name);
        cv.put("coursecode", team.note);
        Long dbId = team.getDbId();
        if (dbId == null)
        {
            team.setDbId(database.insertOrThrow("teams", null, cv));
        }
        else
        {
            cv.put("_rowid_", dbId);
            database.update("teams", cv, "_rowid_ = ? ", new String[]{Long.toString(dbId)});
        }
    }

    public void saveTeams(ArrayList teams)
    {
        // The delete and all the inserts share one transaction, so the team list is replaced as a
        // whole once setTransactionSuccessful is reached. Unlike saveTeam, it does not check
        // isOpen.
        database.beginTransaction();
        deleteAllTeams();
        for (Object team:teams)
            saveTeam((Team)team);
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    public void saveRecord(ReadingSession scanSession)
    {
        if (!isOpen())
            return;
        ContentValues cv = new ContentValues();
        // Stored as whole seconds: 90,500 ms becomes 90, and getRecords reads it back as 90,000
        // ms.
        cv.put("scantime", (int) (scanSession.startTime.getTimeInMillis() / 1000));
        cv.put("chipId", scanSession.rawData);
        cv.put("team", scanSession.getLabel());
        cv.put("marks", scanSession.marksBytes());
        cv.put("course", scanSession.getCourseId());
        ChipState state = scanSession.chipState;
        // system is not null in the records schema, so inserting a new record whose chip state is
        // null makes insertOrThrow throw.
        if (state != null)
        {
            cv.put("system", state.getName());
            cv.put("state", scanSession.chipState.toBytes());
        }
        // stateId doubles as the row id; null means the record is not stored yet.
        Long dbId = scanSession.stateId;
        if (dbId == null)
        {
            scanSession.stateId = database.insertOrThrow("records", null, cv);
        }
        else
        {
            cv.put("_rowid_", dbId);
            database.update("records", cv, "_rowid_ = ? ", new String[]{Long.toString(scanSession.stateId)});
        }
    }


    /**
     * Only a stored 1 counts as true; null, 0 and any other number give false.
     */
    static boolean readFlag(Cursor cursor, int column)
    {
        if (cursor.isNull(column)) return false;
        return cursor.getInt(column) == 1;
    }

    /**
     * The column is read as milliseconds, unlike scantime and written, which hold seconds. A null
     * column gives null.
     */
    static GregorianCalendar readCalendar(Cursor cursor, int column)
    {
        if (cursor.isNull(column)) return null;
        GregorianCalendar time = new GregorianCalendar();
        time.setTimeInMillis(cursor.getLong(column));
        return time;
    }


    /**
     * time is in seconds, the unit that deleteOldLogs and getLogs compare against.
     */
    public void saveLogEntry(int num, byte[] chipId, int time)
    {
        if (!isOpen())
            return;
        ContentValues cv = new ContentValues();
        cv.put("num", num);
        cv.put("chipId", chipId);
        cv.put("written", time);
        database.insertOrThrow("writeLog", null, cv);
    }

    public void deleteRecord(ReadingSession record)
    {
        if (isOpen())
            database.delete("records", "_rowid_ = ?", new String[]{Long.toString(record.stateId)});
    }

    public void deleteAllRecords()
    {
        if (isOpen())
            database.delete("records", null, null);
    }

    public void deleteTeam(Team team)
    {
        if (isOpen())
            database.delete("teams", "_rowid_ = ?", new String[]{Long.toString(team.getDbId())});
    }

    public void deleteAllTeams()
    {
        database.delete("teams", null, null);
    }

    // Removes log entries older than ten days
    private void deleteOldLogs()
    {
        // 3600 * 24 * 10 = 864,000 seconds back from now; rows whose written value is below that
        // are deleted.
        int dt = (int) (System.currentTimeMillis() / 1000) - 3600 * 24 * 10;
        database.delete("writeLog", "written < ?", new String[]{Integer.toString(dt)});
    }

    /**
     * dt is an age in seconds, turned here into a cutoff. Newer rows come back newest first, at
     * most limit of them when limit is positive: dt 3600 with limit 20 gives the 20 latest entries
     * of the last hour. Returns null when the database is closed or the cursor is null, and an
     * empty array when nothing matches.
     */
    public LogEntry[] getLogs(int dt, int limit)
    {
        if (!isOpen())
            return null;
        dt = (int) (System.currentTimeMillis() / 1000) - dt;
        // The limit clause rides on the orderBy argument; a zero or negative limit adds nothing.
        String limitPart = limit > 0 ? " limit " + limit : "";
        Cursor cursor = database.query("writeLog", new String[]{"num", "chipId", "written"},
                "written > ?",
                new String[]{Integer.toString(dt)}, null, null, "written desc" + limitPart);
        if (cursor == null)
        {
            Logger.report("null cursor on get records");
            return null;
        }
        LogEntry[] res = new LogEntry[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast())
        {
            res[i++] = new LogEntry(cursor.getInt(0), cursor.getBlob(1), cursor.getInt(2));
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }


    public ArrayList getRecords()
    {
        if (!isOpen())
            return new ArrayList();
        // Rows come back in row id order, and the column positions 0 to 7 listed here are the
        // indexes the reads below depend on.
        Cursor cursor = database.query("records", new String[]
                {"_rowid_", "scantime", "chipId", "team", "system", "state", "marks", "course"},
                null, null, null, null, "_rowid_ asc");
        if (cursor == null)
        {
            Logger.report("null cursor on get records");
            return new ArrayList();
        }
        ArrayList res = new ArrayList(cursor.getCount());
        ReadingSession record;
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {

            GregorianCalendar time = new GregorianCalendar();
            time.setTimeInMillis(cursor.getLong(1) * 1000);
            ChipState state = ReadingSession.createChipState(cursor.getString(4), cursor.getBlob(5));
            Mark[] marks = Mark.fromBytes(cursor.getBlob(6));
            // getLong would turn a null course into 0, so null is checked first to keep "no
            // course" distinct.
            Long courseId=cursor.isNull(7)?null:cursor.getLong(7);

            record = new ReadingSession(cursor.getLong(0), cursor.getBlob(2), state, marks, time, cursor.getString(3), courseId,null);
            res.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }

    public ArrayList getTeams()
    {
        if (!isOpen())
            return new ArrayList();
        // Column positions 0 to 4 here fix the indexes read into each Team below.
        Cursor cursor = database.query("teams", new String[]{"_rowid_", "name", "chipNum", "chipId", "coursecode"

        }, null, null, null, null, "_rowid_ asc");
        if (cursor == null)
        {
            Logger.report("null cursor on get teams");
            return new ArrayList();
        }
        ArrayList res = new ArrayList(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            res.add(new Team(cursor.getLong(0), cursor.getString(1),null, true, null,
                    cursor.getInt(2), cursor.getBlob(3),cursor.getString(4)));
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }


}
