/*
 * Gives the course tests a shared setup: an empty database and helpers that build readings and
 * courses. openDb resets the app's static lists and their tables under a demo licence, so no test
 * sees another's data. reading encodes each (code, minute) pair as an SFR record, puts the records
 * into header and body bytes, and parses them back the way a chip read does. block and course
 * assemble courses in memory only.
 */
package app.course;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.chip.Mark;
import app.sfr.chip.SfrChip;
import app.sfr.chip.SfrRecord;
import app.util.DbHelper;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

/** The app's database opened and emptied, SFR readings made of chip bytes, and course blocks. */
final class Fixtures {
    /**
     * Codes of the start and finish marks. reading gives START special handling only as the first
     * pair, and FINISH goes into the body like any other punch.
     */
    static final int START = 0xf1, FINISH = 0xf0;
    /** Punch times count in minutes from here, three hours ago. */
    static final GregorianCalendar BASE = new GregorianCalendar();
    static {
        BASE.add(Calendar.HOUR_OF_DAY, -3);
        // Zeroing the milliseconds keeps every punch time a whole number of minutes after BASE, so
        // elapsed times compare exactly, for example 20 * 60000L.
        BASE.set(Calendar.MILLISECOND, 0);
    }

    static Context openDb() {
        Context context = RuntimeEnvironment.getApplication();
        TeamsListActivity.license = License.createDemo();
        ScanDatabase.getInstance(); // loaded first, as BasePermActivity does
        DbHelper.init(context);
        Course2.clearAll();
        RecordList.clear(true);
        Team.clearTeams();
        Team.saveToDb();
        return context;
    }

    /** A read as ReadRecordsCommand makes it: (code, minute) pairs; a leading START is the header's start mark. */
    static ReadingSession reading(int chip, int... codeMinutes) {
        // Each pair takes one 4-byte record, so the body has length * 2 bytes for the pairs plus
        // one more 4-byte slot that stays zero. Header byte 15 carries the chip number.
        byte[] header = new byte[24], body = new byte[codeMinutes.length * 2 + 4];
        header[15] = (byte) chip;
        for (int i = 0, n = 0; i < codeMinutes.length; i += 2) {
            GregorianCalendar time = (GregorianCalendar) BASE.clone();
            time.add(Calendar.MINUTE, codeMinutes[i + 1]);
            byte[] record = SfrRecord.encodeRecord((byte) codeMinutes[i], time);
            // Only a START in the first pair goes to header bytes 20..23. Any later START and
            // every FINISH go into the body, and n counts only body slots.
            if (i == 0 && codeMinutes[0] == START) System.arraycopy(record, 0, header, 20, 4);
            else System.arraycopy(record, 0, body, 4 * n++, 4);
        }
        SfrChip state = new SfrChip(header);
        Mark[] marks = state.parseRecords(body);
        state.fixMarks(marks);
        return new ReadingSession(new byte[]{(byte) chip, 7}, state, marks);
    }

    /** Codes of a block; -1 is a start, -2 a finish. */
    static Course block(Course.CourseType type, int... codes) {
        Course block = new Course();
        block.type = type;
        // -1 becomes Control(0, 1) and -2 becomes Control(0, 2), while a positive code such as 31
        // becomes Control(31, 0).
        for (int code : codes) block.addControl(new Control(Math.max(code, 0), code < 0 ? -code : 0));
        return block;
    }

    static Course2 course(Course... blocks) {
        Course2 course = new Course2("C");
        for (Course block : blocks) course.addBlock(block);
        return course;
    }
}
