/*
 * Builds four readings on one course and checks RecordList across a save and reload, its six sort
 * orders, ranking by points and by time, CSV and HTML export, and a Bundle round trip through a
 * Parcel. add inserts each reading at index 0 of the shared static list. labels and ranks read
 * that list in its current order, so each assertion depends on the sort that ran before it.
 */
package app.course;

import static app.course.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jallatec.tit.sfrreader.ReportFormatter;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private static ReadingSession add(Course2 course, String label, int chip, int readMinutesAgo, int... codeMinutes) {
        ReadingSession r = reading(chip, codeMinutes).setLabel(label).setCourseId(course.getDbId());
        // The read time is rounded down to a whole second, then set readMinutesAgo minutes back.
        // Cat, read 10 minutes ago, is the newest reading and Bee, read 40 minutes ago, the
        // oldest.
        r.startTime.setTimeInMillis(System.currentTimeMillis() / 1000 * 1000 - readMinutesAgo * 60000L);
        RecordList.add(0, r);
        return r;
    }

    private static String labels() {
        StringBuilder s = new StringBuilder();
        for (ReadingSession r : RecordList.records) s.append(r.getLabel()).append(' ');
        return s.toString().trim();
    }

    private static String ranks(Course2 course, boolean rogaine) {
        RecordList.assignRanks(course.getDbId(), rogaine);
        StringBuilder s = new StringBuilder();
        for (ReadingSession r : RecordList.records) s.append(RecordList.rankOf(r, rogaine)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void readingsAreSavedReloadedSortedRankedAndExported() {
        Context context = openDb();
        Course2 course = new Course2("Sprint");
        Course2.addCourse(course);
        Course block = course.createBlock("any", 0);
        block.addControlRange(0, 31, 0, 2);
        block.addControlRange(2, 43, 0, 1);
        block.addControlRange(3, 54, 0, 1);
        block.controls.get(0).penalty = 2;
        // With a minimum of two controls, Dog's single punch falls short, as the NECP check after
        // the restore shows.
        block.setMinCp("2");
        add(course, "Ant", 4, 30, 43, 0, 54, 15);  // 9 points, 15 minutes
        add(course, "Bee", 3, 40, 31, 0, 32, 10);  // 6 points, 10 minutes, penalty 2
        add(course, "Cat", 2, 10, 32, 1, 43, 11);  // 7 points, 10 minutes
        add(course, "Dog", 1, 20, 54, 5);  // one control: not enough

        RecordList.clear(false);
        // All four readings come back here, so clear(false) leaves the saved readings in the
        // database.
        RecordList.load();
        // orders[0] only fills index 0, so that each expected order sits at its own sort number.
        String[] orders = {"", "Cat Dog Ant Bee", "Ant Bee Cat Dog", "Dog Cat Bee Ant", "Dog Bee Cat Ant", "Cat Bee Ant Dog", "Dog Bee Ant Cat"};
        for (int order = 1; order <= 6; order++) {
            RecordList.sort(order, false);
            assertEquals("order " + order, orders[order], labels());
        }

        // Sort 2 sets the list to Ant Bee Cat Dog, and each rank below lines up with that order.
        // By points the ranks are Ant 1, Bee 3, Cat 2, Dog 4, and by time Ant 2, Bee 3, Cat 1, Dog
        // 4.
        RecordList.sort(2, false);
        assertEquals("by points", "1 3 2 4", ranks(course, true));
        assertEquals("by time", "2 3 1 4", ranks(course, false));

        String csv = RecordList.exportAll(new ReportFormatter(context), false, false, 2, "Title", "", "");
        // The first row is Ant's, and its second field shows the session bytes the reading was
        // built with, 4 and 7, in hex.
        assertTrue(csv, csv.startsWith(ReportFormatter.getCsvHeader() + "\nsfr;04 07 ;4;\"Ant\";\"Sprint\";OK;"));
        assertEquals(csv, 2, csv.split("\nsfr;").length - 1);
        // The title comes last, after a blank line.
        assertTrue(csv, csv.endsWith("\n\nTitle"));
        String html = RecordList.exportHtml(new ReportFormatter(context), false, -1, "", false);
        // The HTML lists the readings in their rank by time (Cat, Ant, Bee, Dog) and not in the
        // list's current order.
        assertTrue(html, html.indexOf(">Cat") < html.indexOf(">Ant") && html.indexOf(">Ant") < html.indexOf(">Bee")
                && html.indexOf(">Bee") < html.indexOf(">Dog"));

        // The list outlives its activity in a parcel, the note with it.
        RecordList.get(3).setNote("lost");
        Bundle state = new Bundle();
        RecordList.saveState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding lets createFromParcel read from the start, so the list is rebuilt from the
        // parcelled copy rather than from the Bundle object.
        parcel.setDataPosition(0);
        RecordList.restoreState(Bundle.CREATOR.createFromParcel(parcel));
        assertEquals("lost", RecordList.get(3).getNote());
        // Index 3 is Dog, whose one control is below the minimum of two.
        assertEquals(Result.Status.NECP, RecordList.get(3).getResult());
        // The restored records follow their course's edits and its deletion.
        block.setMinCp("1");
        // Lowering the minimum to one makes Dog's single control enough.
        assertEquals(Result.Status.OK, RecordList.get(3).getResult());
        Course2.removeCourse(course);
        // Once its course is removed, the record no longer names any course.
        assertNull(RecordList.get(3).getCourseId());
    }
}
