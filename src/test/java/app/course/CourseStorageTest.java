/*
 * Edits courses, blocks and controls through Course2 and Course, then reloads everything with
 * loadAll and checks that the edits come back.
 */
package app.course;

import static app.course.Fixtures.openDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseStorageTest {
    private static String codes(Course block) {
        StringBuilder s = new StringBuilder();
        for (Control c : block.controls) s.append(c.getType() == 0 ? "" + c.number : c.getType() == 1 ? "S" : "F").append(' ');
        return s.toString().trim();
    }

    @Test
    public void coursesBlocksAndCheckpointsComeBackAsEdited() {
        openDb();
        Course2 a = new Course2("A");
        Course2.addCourse(a);
        Course2 b = new Course2("B");
        Course2.addCourse(b);
        Course2 c = new Course2("C");
        Course2.addCourse(c);
        // "gone" is removed below and "two" ends up first, which is why block 0 of the reloaded
        // course is "second".
        Course one = a.createBlock("one", 0), two = a.createBlock("two", 9), gone = a.createBlock("gone", 0);
        one.addControlRange(0, 31, 0, 3);
        one.addControlRange(0, 0, 1, 1);
        one.moveControlDown(1, 1);
        one.moveControlUp(3, 2);
        one.removeControl(2);
        two.setType(Course.CourseType.MarkRoute);
        two.setMaxTime("90");
        two.setCaption("second");
        a.removeBlock(a.indexOfBlock(gone));
        a.moveBlockDown(0);
        b.setCaption("B2");
        // One block per CourseType, so the block at ordinal t must reload with type t.
        for (Course.CourseType t : Course.CourseType.values()) b.createBlock("", 9).setType(t);
        // Removing C leaves two courses for the count after the reload.
        Course2.removeCourse(c);
        // Checked before the reload, while a is still the live instance.
        assertSame(a, Course2.findByBlock(one));

        Course2.loadAll();
        assertEquals(2, Course2.count());
        Course2 a2 = Course2.getByIndex(0);
        assertEquals("B2", Course2.getByIndex(1).getCaption());
        for (Course.CourseType t : Course.CourseType.values()) assertEquals(t, Course2.getByIndex(1).getBlock(t.ordinal()).type);
        // After loadAll, the lookups by code and by db id return the reloaded instance a2, not a.
        assertSame(a2, Course2.findByCode(a.getCode()));
        assertSame(a2, Course2.findByDbId(a.getDbId()));
        assertEquals(2, a2.blocks.size());
        assertEquals("second", a2.getBlock(0).getCaption());
        assertEquals(Course.CourseType.MarkRoute, a2.getBlock(0).type);
        assertEquals("90", a2.getBlock(0).getMaxTimeText());
        assertEquals("S 33 31", codes(a2.getBlock(1)));
    }
}
