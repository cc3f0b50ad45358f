/*
 * Robolectric tests of the texts CourseTextFormatter builds: buildWarnings for a whole course and
 * buildItemNotes for a single block. Each test starts with an empty store, and the course helper
 * saves each course it builds, so name clashes are judged against the other stored courses.
 */
package ru.jallatec.tit.sfrreader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.course.Course;
import app.course.Course2;
import app.course.ScanDatabase;
import app.util.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class CourseTextFormatterTest {
    private final CourseTextFormatter f = new CourseTextFormatter(RuntimeEnvironment.getApplication());

    @Before
    public void emptyStore() {
        ScanDatabase.getInstance();
        DbHelper.init(RuntimeEnvironment.getApplication());
        Course2.clearAll();
    }

    /** A stored course whose blocks hold the given controls (-1 start, -2 finish). */
    static Course2 course(String caption, Course.CourseType type, int[]... blocks) {
        Course2 c = new Course2(caption);
        Course2.addCourse(c);
        for (int[] controls : blocks) {
            Course b = c.createBlock("", -1);
            b.setType(type);
            // Each control is appended at the end: -1 becomes a start (type 1) and -2 a finish
            // (type 2), both numbered 0, and any other value becomes a checkpoint of that number.
            for (int n : controls) b.addControlRange(b.controls == null ? 0 : b.controls.size(), Math.max(n, 0), n == -1 ? 1 : n == -2 ? 2 : 0, 1);
        }
        return c;
    }

    @Test
    public void courseWarnings() {
        Course2 loop = course("Loop", Course.CourseType.Choice, new int[]{-1, 31, 32, 33}, new int[]{34, 35, 36, -2});
        loop.getBlock(1).setType(Course.CourseType.Rogaine);
        Course2 same = course("Loop", Course.CourseType.Direct, new int[]{-1, -2});
        Course2 similar = course(" LOOP ", Course.CourseType.Direct);
        Course2 unnamed = course("", Course.CourseType.Direct, new int[]{});
        // Loop has 6 numbered checkpoints: against 5 it gets the licence line, with true that line
        // becomes the extended licence one, and against 6 the line is gone; the Rogaine block
        // beside a Choice block and the other course also named "Loop" add their lines in a fixed
        // order.
        assertEquals("More than 5 checkpoints need a full licence\nRogaine parts can't be mixed with other types\n"
                + "Another course has the same name", f.buildWarnings(loop, 5, false));
        assertEquals("Without an extended licence only the first course is used\nRogaine parts can't be mixed with other types\n"
                + "Another course has the same name", f.buildWarnings(loop, 5, true));
        assertEquals("Rogaine parts can't be mixed with other types\nAnother course has the same name", f.buildWarnings(loop, 6, false));
        // A course of Direct blocks only gets no mixing line, and -1 gives no licence line.
        assertEquals("Another course has the same name", f.buildWarnings(same, -1, false));
        // " LOOP " differs from "Loop" only in case and spaces, yet it gets no similar-name
        // warning until it has a block.
        assertNull(f.buildWarnings(similar, 5, false));
        // An empty name gets its own warning.
        assertEquals("The course has no name", f.buildWarnings(unnamed, 5, false));
        similar.createBlock("", 0);
        assertEquals("Another course has a similar name", f.buildWarnings(similar, 5, false));
    }

    @Test
    public void blockSummaries() {
        // Each block repeats one checkpoint between a start and a finish.
        Course2 c = course("A", Course.CourseType.Choice, new int[]{-1, 31, 31, -2}, new int[]{-1, 33, 33, -2});
        Course first = c.getBlock(0), second = c.getBlock(1);
        first.setMinCp("4");
        first.setMaxCp("2");
        second.setType(Course.CourseType.Direct);
        // With the course given, the part-order rules apply and report a finish in the first of
        // two parts; 2 numbered checkpoints fall short of the minimum of 4, and the maximum of 2
        // is below it.
        assertEquals("Checkpoint 31 is repeated\nA finish is only allowed in the last part\n"
                + "2 checkpoints, at least 4 needed\nThe maximum is below the minimum of 4", f.buildItemNotes(c, first, false));
        // Without a course and with true, the part-order line is gone and the count reads "Only 2
        // of 4".
        assertEquals("Checkpoint 31 is repeated\nOnly 2 of 4 checkpoints\nThe maximum is below the minimum of 4",
                f.buildItemNotes(null, first, true));
        // The second block, now Direct, is flagged only for its start; its repeated 33 gets no
        // note.
        assertEquals("A start is only allowed in the first part", f.buildItemNotes(c, second, false));
        second.setMassStartEnabled(true);
        // A mass start on a block that begins with a start needs no note.
        assertNull(f.buildItemNotes(null, second, true));
        // An empty minimum drops both minimum lines; removing the start then makes the mass start
        // ask for one.
        first.setMinCp("");
        first.setMassStartEnabled(true);
        assertEquals("Checkpoint 31 is repeated", f.buildItemNotes(null, first, true));
        first.removeControl(0);
        assertEquals("Checkpoint 31 is repeated\nA mass start needs a start checkpoint first", f.buildItemNotes(null, first, true));
    }
}
