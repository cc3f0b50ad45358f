/*
 * Checks ScanDatabase's schema upgrade, its write log and its backup and restore. oldDb builds a
 * database file the way an earlier schema left it, by running the first steps of the migration
 * chain on a fresh SQLite file. restore must then bring that file to version 9, after which teams,
 * records and courses are reloaded from it and compared. The second test fills the write log with
 * known times, queries it by age and count, and takes a reading through backupTo and restore.
 */
package app.course;

import static app.course.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

import app.chip.LogEntry;
import app.util.Migration;

@RunWith(RobolectricTestRunner.class)
public class ScanDatabaseTest {
    /** A database file as an older version of the app left it: the write log and the first steps. */
    private static SQLiteDatabase oldDb(File file, int steps) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The write log is created by hand and the version set to 1, so that the chosen steps run
        // from there.
        db.execSQL("create table writeLog (num int not null, chipId blob, written datetime default CURRENT_TIMESTAMP)");
        db.setVersion(1);
        Migration[] migrations = {new ScanDatabase.TeamsTableStep(), new ScanDatabase.RecordsTableStep(), new CourseStorage.SchemaCreator(),
                new ScanDatabase.AddCourseStep(), new ScanDatabase.AddTeamCoursecodeStep(), new ScanDatabase.AddMassStartStep()};
        // A steps value of 3 runs only the teams, records and course-schema steps, while 6 runs
        // all six.
        for (int i = 0; i < steps; i++) migrations[i].migrate(db);
        return db;
    }

    @Test
    public void oldDatabasesAreMigratedToVersionNine() throws Exception {
        Context context = openDb();
        ScanDatabase db = ScanDatabase.getInstance();
        // openDb has already opened the database, so it is at the current version before any
        // restore.
        assertEquals(9, db.getDatabase().getVersion());

        // Version 4: teams without a course code, records of the first schema.
        File v4 = new File(context.getCacheDir(), "v4.sqlite");
        SQLiteDatabase old = oldDb(v4, 3);
        old.execSQL("insert into teams (chipNum, name) values (?, ?)", new Object[]{12, "Anna"});
        old.execSQL("insert into records (scantime, team, system, state, marks) values (?, ?, ?, ?, ?)",
                new Object[]{1000, "Anna", "SfrChipState", new byte[24], new byte[0]});
        old.close();
        assertTrue(db.restore(new FileInputStream(v4)));
        assertEquals(9, db.getDatabase().getVersion());
        Team.loadFromDb();
        assertEquals("Anna", ((Team) Team.teams.get(0)).getFullName());
        RecordList.load();
        // The record's label comes from its team column, "Anna".
        assertEquals("Anna", RecordList.get(0).getLabel());
        Course2.addCourse(new Course2("New"));
        // This course is gone after the next restore, since getByIndex(0) then returns the
        // restored "Old".
        Course2.getByIndex(0).createBlock("b", 0).setMaxCp("3");

        // Version 8 kept 0 for no maximum where 9 keeps -1.
        File v8 = new File(context.getCacheDir(), "v8.sqlite");
        old = oldDb(v8, 6);
        // The alter would fail if the six steps had already added max_cp, so the blocks table
        // reaches here without it.
        old.execSQL("alter table blocks ADD COLUMN max_cp integer");
        old.execSQL("insert into distance (id, code, caption) values (?, ?, ?)", new Object[]{1, "0", "Old"});
        // Block 0 stores 0 and block 1 stores 4. After restore they must read -1 and 4.
        old.execSQL("insert into blocks (dist, sort, type, max_cp) values (1, 0, 1, ?), (1, 1, 1, ?)", new Object[]{0, 4});
        old.setVersion(8);
        old.close();
        assertTrue(db.restore(new FileInputStream(v8)));
        assertEquals(9, db.getDatabase().getVersion());
        Course2.loadAll();
        assertEquals("Old", Course2.getByIndex(0).getCaption());
        assertEquals(-1, Course2.getByIndex(0).getBlock(0).maxCp);
        assertEquals(4, Course2.getByIndex(0).getBlock(1).maxCp);
    }

    @Test
    public void keepsTheWriteLogAndRestoresABackup() throws Exception {
        Context context = openDb();
        ScanDatabase db = ScanDatabase.getInstance();
        // The log is emptied first because openDb leaves it alone and the counts below must be
        // exact.
        db.getDatabase().delete("writeLog", null, null);
        int now = (int) (System.currentTimeMillis() / 1000);
        // The three entries are two hours, one minute and thirty seconds old.
        db.saveLogEntry(1, new byte[]{1}, now - 7200);
        db.saveLogEntry(2, new byte[]{2}, now - 60);
        db.saveLogEntry(3, new byte[]{3}, now - 30);
        // Within the last hour, getLogs returns the two newer entries, newest first. Index 0 has
        // count 3, index 1 has time now - 60, and a second argument of 1 caps the result at one
        // entry.
        LogEntry[] hour = db.getLogs(3600, -1);
        assertEquals(2, hour.length);
        assertEquals(3, hour[0].count);
        assertEquals(now - 60, hour[1].time);
        assertEquals(1, db.getLogs(3600, 1).length);

        RecordList.add(0, reading(3, 31, 1));
        File backup = new File(context.getCacheDir(), "backup.sqlite");
        db.backupTo(backup);
        RecordList.clear(true);
        // After the list is cleared, the reading can only come back from the backup.
        assertTrue(db.restore(new FileInputStream(backup)));
        RecordList.load();
        assertEquals(3, RecordList.get(0).getChipNumber());
        // The backup carries the write log too, and all three entries fall within three hours,
        // since 7200 s is less than 10800 s.
        assertEquals(3, db.getLogs(3 * 3600, -1).length);
    }
}
