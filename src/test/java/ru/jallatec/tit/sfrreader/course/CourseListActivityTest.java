/*
 * Robolectric tests of the course list: editing courses and blocks, importing a course file, and
 * the demo licence limits. Its static helpers are shared with the block tests: start launches the
 * main screen, list opens the course list through its menu, row, rows and text read the list,
 * context, dialog and confirm drive menus and dialogs, and snackbar reads the current snackbar.
 * The helpers idle the main looper before reading, so adapter updates and dialog fragments are in
 * place. rows turns the whole list into one string, so each test can assert the entire screen at
 * once.
 */
package ru.jallatec.tit.sfrreader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R.id;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import app.chip.Mark;
import app.course.Course2;
import app.course.ReadingSession;
import app.course.RecordList;
import pelsavia.duino.DuinoChipState;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import ru.jallatec.tit.sfrreader.TeamsListActivityTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CourseListActivityTest {
    /** Starts the app; wipe empties the course store first. */
    static TeamsListActivity start(boolean wipe) {
        // The stores are wiped after setup, so anything the main screen loaded is cleared too;
        // passing false keeps storage so that a reload can be checked.
        TeamsListActivity main = Robolectric.buildActivity(TeamsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        if (wipe) Course2.clearAll();
        return main;
    }

    /** The course list as the main screen's menu opens it. */
    static ActivityController<CourseListActivity> list(TeamsListActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_course_list));
        // The menu tap only records the intent; the list activity is built from it here.
        ActivityController<CourseListActivity> c = Robolectric.buildActivity(CourseListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static View row(CourseListActivity a, int pos) {
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which makes
        // this line throw.
        return ((RecyclerView) a.findViewById(R.id.block_list)).findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View v, int viewId) {
        TextView t = v.findViewById(viewId);
        // A missing or hidden view reads as "", so hidden notes drop out of rows.
        return t == null || t.getVisibility() != View.VISIBLE ? "" : t.getText().toString();
    }

    /** One line per row: "[name] readings / warnings" for a course, "block / notes" for a block. */
    static String rows(CourseListActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.block_list)).getAdapter().getItemCount(); i++) {
            View r = row(a, i);
            EditText name = r.findViewById(R.id.course_name_edit);
            // The add row ends its line without " / "; a course row shows its name in brackets and
            // its readings count, a block row shows its content, and both add their notes with
            // line breaks turned into ';' so each row stays on one line.
            if (r.findViewById(R.id.add_course) != null) sb.append("add course, add from file");
            else sb.append(name != null ? "[" + name.getText() + "] " + text(r, R.id.scans_count) : text(r, R.id.content))
                    .append(" / ").append(text(r, R.id.time_details).replace('\n', ';'));
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Long press on a row, then the context menu's item. */
    static void context(FragmentActivity a, View row, int item) {
        // The long press picks the row; the item then goes through onMenuItemSelected with
        // FEATURE_CONTEXT_MENU, which Activity passes on to onContextItemSelected.
        row.performLongClick();
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
    }

    static AlertDialog dialog(FragmentActivity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no dialog fragment has the tag.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void confirm(FragmentActivity a, String tag) {
        dialog(a, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads Material's snackbar text view from anywhere in the window, or "" if none is shown.
        return text(a.getWindow().getDecorView(), id.snackbar_text);
    }

    /** A device with NFC switched on (no indefinite "no NFC" snackbar holds back the others), empty lists. */
    @Before
    public void reset() {
        new TeamsListActivityTest().reset();
        TeamsListActivity.license = License.createDemo();
    }

    @Test
    public void editsCoursesAndBlocksAndKeepsThemOverARestart() {
        ActivityController<CourseListActivity> c = list(start(true));
        CourseListActivity a = c.get();
        // An empty list shows only the add row.
        assertEquals("add course, add from file\n", rows(a));
        // The add row creates a course with one block, so row 0 is the course and row 1 is its
        // block.
        row(a, 0).findViewById(R.id.add_course).performClick();
        ((EditText) row(a, 0).findViewById(R.id.course_name_edit)).setText("Loop");
        // Adds a second block, then moves it up and back down; the two moves cancel out and leave
        // the block with start and finish (2 CP) first.
        context(a, row(a, 1), R.id.menu_add_block);
        context(a, row(a, 2), R.id.menu_move_up);
        context(a, row(a, 1), R.id.menu_move_down);
        // A second course named "loop" differs only in case, which brings the similar-name warning
        // to both courses.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_add_course));
        ((EditText) row(a, 3).findViewById(R.id.course_name_edit)).setText("loop");
        // A reading tied to the second course's database id shows as "1 reading" on that course's
        // row.
        RecordList.records.add(new ReadingSession(1, null, new DuinoChipState(new byte[16]), new Mark[0],
                new GregorianCalendar(), "", Course2.courses.get(1).getDbId(), ""));
        // The reading count appears once the list is paused and resumed.
        c.pause().resume();
        // Under the demo licence the second course also warns that only the first course is used.
        assertEquals("[Loop]  / Another course has a similar name\n"
                + "Part 1: Choice, 2 CP / \n"
                + "Part 2: Choice, 0 CP / \n"
                + "[loop] 1 reading / Without an extended licence only the first course is used;Another course has a similar name\n"
                + "Part 1: Choice, 2 CP / \n", rows(a));
        // Deleting a block asks for confirmation; row 1 still shows the first block afterwards.
        context(a, row(a, 2), R.id.menu_delete_block);
        confirm(a, "remove block");
        String kept = rows(a);
        assertEquals("Part 1: Choice, 2 CP / ", kept.split("\n")[1]);

        // Emptying the memory and starting without a wipe reloads everything from storage, and the
        // result must match the list as it was.
        Course2.courses.clear();
        a = list(start(false)).get();
        assertEquals(kept, rows(a));
        // Deleting the first course removes its block too, and the remaining course loses both
        // warnings because it is now first and has no name clash.
        context(a, row(a, 0), R.id.menu_delete_course);
        confirm(a, "remove course");
        assertEquals("[loop] 1 reading / \nPart 1: Choice, 2 CP / \n", rows(a));
        // Clear all asks for confirmation and leaves only the add row.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_clear_all));
        confirm(a, "remove all courses");
        assertEquals("add course, add from file\n", rows(a));
        row(a, 0).findViewById(R.id.add_course).performClick();
        RecyclerView.Adapter<?> shown = ((RecyclerView) a.findViewById(R.id.block_list)).getAdapter();
        int[] told = {shown.getItemCount()}; // the rows the list was told of, as RecyclerView counts them
        // Counts the rows inserted and removed as they are notified, starting from the 2 rows of
        // the new course and its block; ending at 1, the add row, shows the notifications matched
        // what the list displays.
        shown.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });
        context(a, row(a, 0), R.id.menu_delete_course);
        confirm(a, "remove course");
        assertEquals("add course, add from file\n", rows(a));
        assertEquals(1, told[0]);
        // Storage is empty as well.
        Course2.loadAll();
        assertEquals(0, Course2.count());
    }

    @Test
    public void importsACourseFileAndShowsTheErrorOfABadOne() throws Exception {
        CourseListActivity a = list(start(true)).get();
        // The course file is written into the app's files dir and handed back as a file Uri.
        File f = new File(a.getFilesDir(), "courses.txt");
        // The first content holds two valid courses; the second fails on "X" in its third column.
        for (String content : new String[]{"A\t3.2\tS-31-32-F\nB\t2\tS-33-F\n", "C\t1\tS-31-X-32-F\n"}) {
            Files.write(f.toPath(), content.getBytes());
            BlockDetailActivityTest.menu(a, R.id.menu_action_add_block);
            // The add-block item starts a chooser with request code 1 wrapping an
            // ACTION_GET_CONTENT intent; the file is then returned to the activity as the picked
            // result.
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            Intent chooser = pick.intent;
            assertEquals(1, pick.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast comes from the first file; the second reports its error in a snackbar naming
        // the column and the line, and adds no course.
        assertEquals("2 courses added", ShadowToast.getTextOfLatestToast());
        assertEquals("Column 3: \"X\" is not a checkpoint number\nLine 1: C\t1\tS-31-X-32-F", snackbar(a));
        // Imported blocks are Direct, and "S-31-32-F" counts as 4 CP because the start and the
        // finish are included; the second course gets the extended licence warning.
        assertEquals("[A]  / \nPart 1: Direct, 4 CP / \n"
                + "[B]  / Without an extended licence only the first course is used\nPart 1: Direct, 3 CP / \n", rows(a));
    }

    @Test
    public void demoLicenceKeepsTheCourseLimitsWithTheirMessage() {
        TeamsListActivity main = start(true);
        Course2 a = new Course2("A");
        Course2.addCourse(a);
        // Six checkpoints, 31 to 36, one more than the 5 the demo licence allows.
        a.createBlock("", 0).addControlRange(0, 31, 0, 6);
        ActivityController<CourseListActivity> c = list(main);
        CourseListActivity l = c.get();
        // The snackbar text is passed as the message, so a failure shows what was actually
        // displayed.
        assertTrue(snackbar(l), snackbar(l).contains("A course of more than 5 checkpoints needs a licence"));
        assertEquals("[A]  / More than 5 checkpoints need a full licence\nPart 1: Choice, 6 CP / \n", rows(l));
        // checkCourse refuses the course while it has 6 checkpoints and accepts it once one is
        // removed, leaving 5.
        assertFalse(CourseListActivity.checkCourse(l, l.getWindow().getDecorView(), a));
        shadowOf(Looper.getMainLooper()).idle();
        a.getBlock(0).removeControl(0);
        assertTrue(CourseListActivity.checkCourse(l, l.getWindow().getDecorView(), a));
        Course2 b = new Course2("B");
        Course2.addCourse(b);
        // A second stored course, shown in a fresh list after the old one is destroyed, breaks the
        // one-course limit, so checkCourse refuses it too.
        b.createBlock("", 0).addControlRange(0, 40, 0, 6);
        c.destroy();
        l = list(start(false)).get();
        assertTrue(snackbar(l), snackbar(l).contains("More than one course needs a licence"));
        assertFalse(CourseListActivity.checkCourse(l, l.getWindow().getDecorView(), b));
    }
}
