/*
 * Checks the status that buildReport gives a reading against courses built in memory. A Direct
 * block needs its controls in order between start and finish. Choice, Choice1 and MarkRoute blocks
 * accept their controls in any order once minCp of them are taken, and they list the skipped ones
 * in warnings.
 */
package app.course;

import static app.course.Fixtures.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RunnerMatcherTest {
    @Test
    public void aDirectBlockGivesEachStatus() {
        // The block reads as a start, controls 31, 32 and 33, then a finish.
        Course2 c = course(block(Course.CourseType.Direct, -1, 31, 32, 33, -2));
        assertEquals(Result.Status.OK, reading(1, START, 0, 31, 5, 32, 10, 33, 15, FINISH, 20).buildReport(c).getStatus());

        Result missed = reading(1, START, 0, 31, 5, 33, 15, FINISH, 20).buildReport(c);
        assertEquals(Result.Status.DSQ, missed.getStatus());
        // The warning names 32, the control that was missed.
        assertEquals(Arrays.asList(32), missed.warnings);

        Result swapped = reading(1, START, 0, 32, 5, 31, 10, 33, 15, FINISH, 20).buildReport(c);
        assertEquals(Result.Status.DSQ, swapped.getStatus());
        // Punching 32 before 31 marks one punch OutOfOrder and disqualifies the run.
        assertEquals(PunchResult.PunchStatus.OutOfOrder, swapped.punches.get(1).status);

        // Without a FINISH pair the run is DNF.
        assertEquals(Result.Status.DNF, reading(1, START, 0, 31, 5, 32, 10, 33, 15).buildReport(c).getStatus());
        // Without a leading START the header has no start mark, and the run is DNS.
        assertEquals(Result.Status.DNS, reading(1, 31, 5, 32, 10, 33, 15, FINISH, 20).buildReport(c).getStatus());
    }

    @Test
    public void choiceBlocksTakeControlsInAnyOrderUpToTheirMinimum() {
        for (Course.CourseType type : new Course.CourseType[]{Course.CourseType.Choice, Course.CourseType.Choice1, Course.CourseType.MarkRoute}) {
            Course block = block(type, -1, 31, 32, 33, 34, -2);
            // Three of the four controls are needed.
            block.minCp = 3;
            Result taken = reading(1, START, 0, 34, 5, 31, 10, 33, 12, FINISH, 20).buildReport(course(block));
            assertEquals(type.name(), Result.Status.OK, taken.getStatus());
            assertEquals(3, taken.getCheckedCount());
            // 32, the one control not taken, still shows in warnings even though the status is OK.
            assertEquals(Arrays.asList(32), taken.warnings);
            // Two controls out of the three needed gives NECP.
            assertEquals(Result.Status.NECP, reading(1, START, 0, 34, 5, 31, 10, FINISH, 20).buildReport(course(block)).getStatus());
        }
        // Controls skipped in a choice block don't disqualify the in-order block after it.
        Course2 twoBlocks = course(block(Course.CourseType.Choice, -1, 31, 32), block(Course.CourseType.Direct, 41, 42, -2));
        // 32 is never punched, and 41 and 42 then come in order after the choice block.
        assertEquals(Result.Status.OK, reading(1, START, 0, 31, 5, 41, 10, 42, 15, FINISH, 20).buildReport(twoBlocks).getStatus());
    }
}
