/*
 * Scores one reading against a two-block course stored in the database. It then scores the same
 * reading with no course, and another reading against a six-control course under the demo licence.
 */
package app.course;

import static app.course.Fixtures.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingSessionTest {
    @Test
    public void scoresAReadingAgainstItsTwoBlockCourse() {
        openDb();
        Course2 course = new Course2("Two");
        Course2.addCourse(course);
        Course first = course.createBlock("in order", 0), second = course.createBlock("any order", 1);
        first.setType(Course.CourseType.Direct);
        first.addControlRange(0, 0, 1, 1);
        first.addControlRange(1, 31, 0, 2);
        second.addControlRange(0, 41, 0, 2);
        second.addControlRange(2, 0, 2, 1);
        // Chip 5 starts at minute 0 and finishes at minute 20, with punches 31, 32, 42, 41 and 77
        // between them.
        ReadingSession r = reading(5, START, 0, 31, 4, 32, 9, 42, 12, 41, 15, 77, 16, FINISH, 20)
                .setCourseId(course.getDbId());

        assertEquals(Result.Status.OK, r.getResult());
        // The four punches that count are 31, 32, 42 and 41. Punch 77 does not count.
        assertEquals(4, r.getCompletedCount());
        // The time runs from the start at minute 0 to the finish at minute 20.
        assertEquals(20 * 60000L, r.getElapsedTime());
        assertEquals(PunchResult.PunchStatus.NotInCourse, r.getFilteredMarks()[5].status);

        // Without a course every punch counts, and each code's tens are its points.
        r.setCourseId(null);
        // Five punches count: 31, 32, 42, 41 and 77. The start and the finish are not counted.
        assertEquals(5, r.getCompletedCount());
        assertEquals(3 + 3 + 4 + 4 + 7, r.getBonusPoints());
        // The time runs to the finish, not to a punch after it.
        assertEquals(20 * 60000L, reading(5, START, 0, 31, 4, FINISH, 20, 32, 25).getElapsedTime());

        // Under the demo licence a course is scored on its first five controls only.
        Course2 six = course(block(Course.CourseType.Direct, 31, 32, 33, 34, 35, 36));
        // Neither this reading nor this block has a start or a finish, so only the six controls
        // are in play.
        assertEquals(5, reading(5, 31, 1, 32, 2, 33, 3, 34, 4, 35, 5, 36, 6).buildReport(six).getCheckedCount());
    }
}
