/*
 * Builds single-block courses and punch readings with Fixtures and checks the Result that
 * buildReport makes. The tests cover time limits, the choice maximum, penalty and bonus points,
 * rogaine scoring, and parcel round trips.
 */
package app.course;

import static app.course.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    @Test
    public void timeLimitAndMaximumControls() {
        Course direct = block(Course.CourseType.Direct, -1, 31, 32, -2); // 60 minutes by default
        // The finish at 61 is past the 60-minute default, so the status is TIME_LIMIT.
        assertEquals(Result.Status.TIME_LIMIT, reading(1, START, 0, 31, 5, 32, 10, FINISH, 61).buildReport(course(direct)).getStatus());

        Course choice = block(Course.CourseType.Choice, -1, 31, 32, 33, -2);
        // With three choice controls punched and a maximum of two, two count and 33 is marked
        // Extra.
        choice.maxCp = 2;
        Result r = reading(1, START, 0, 31, 5, 32, 6, 33, 7, FINISH, 20).buildReport(course(choice));
        assertEquals(Result.Status.OK, r.getStatus());
        assertEquals(2, r.getCheckedCount());
        StringBuilder statuses = new StringBuilder();
        for (PunchResult p : r.punches) statuses.append(p.status).append(' ');
        assertEquals("Ok Ok Ok Extra Ok ", statuses.toString());
    }

    @Test
    public void penaltiesBonusesAndRogainePoints() {
        Course direct = block(Course.CourseType.Direct, 31, 32, 33);
        direct.controls.get(0).penalty = 3;
        direct.controls.get(1).bonus = 1;
        // A penalty of 3 less a bonus of 1 gives 2 penalty points.
        assertEquals(2, reading(1, 31, 5, 32, 10, 33, 15).buildReport(course(direct)).getPenaltyPoints());

        // 60 minutes, 30 more of grace at a point a minute; a code's tens are its points.
        Course2 rogaine = course(block(Course.CourseType.Rogaine, -1, 31, 42, 53, -2));
        // 53 and 31 give 5 and 3 points, 8 in all, with the finish at 60.
        Result inTime = reading(1, START, 0, 53, 5, 31, 10, FINISH, 60).buildReport(rogaine);
        assertEquals(Result.Status.OK, inTime.getStatus());
        assertEquals(8, inTime.getBonusPoints());
        // Finishing 2 minutes late, the bonus points drop from 8 to 6 and 2 penalty points appear.
        Result late = reading(1, START, 0, 53, 5, 31, 10, FINISH, 62).buildReport(rogaine);
        assertEquals(6, late.getBonusPoints());
        assertEquals(2, late.getPenaltyPoints());
        // 91 is past 60 minutes plus 30 minutes of grace, so the run is over the limit.
        assertEquals(Result.Status.TIME_LIMIT, reading(1, START, 0, 53, 5, FINISH, 91).buildReport(rogaine).getStatus());
    }

    private static <T> T parcelled(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewinds, so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void unsavedBlocksAndTeamsKeepTheirTypeAndNoIdThroughAParcel() {
        for (Course.CourseType type : Course.CourseType.values()) {
            Course back = parcelled(block(type, 31), Course.CREATOR);
            assertEquals(type, back.type);
            assertNull(back.getId());
        }
        // A Team not yet stored has no db id, and still has none after the parcel.
        assertNull(parcelled(new Team(7, "Anna"), Team.CREATOR).getDbId());
    }
}
