/*
 * Robolectric tests of the block editor on a narrow screen, where tapping a block in the course
 * list starts BlockDetailActivity. The static helpers here are shared with
 * BlockDetailFragmentTest: open walks from the main screen through the course list to the editor,
 * fragment, menu and add drive the editor, and checkpoints compares the shown rows with the
 * block's model. Each helper idles the main looper after acting, so posted work and fragment
 * transactions finish before the next assertion. Both editing tests end by clearing
 * Course2.courses and calling loadAll, so they pass only if every edit reached storage without an
 * explicit save.
 */
package ru.jallatec.tit.sfrreader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.confirm;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.context;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.dialog;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.list;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.row;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.start;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.GregorianCalendar;

import app.course.Control;
import app.course.Course;
import app.course.Course2;
import app.dialog.CheckpointAddDialog;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import ru.jallatec.tit.sfrreader.TeamsListActivityTest;

/**
 * At this width a block tap starts a separate activity, which open relies on when it reads the
 * started intent; the tall height leaves room for all the rows these tests look up by position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class BlockDetailActivityTest {
    /** A new course from the list's menu, then a tap on its block. */
    static BlockDetailActivity open() {
        // start(true) wipes the stores, so once the menu adds a course, row 0 is that course and
        // row 1 is its first block.
        CourseListActivity a = list(start(true)).get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_add_course));
        // Drops the intents started so far, so the next one read is the one the block tap starts.
        shadowOf(a).clearNextStartedActivities();
        row(a, 1).performClick();
        // setup takes the editor built from the tapped block's intent through create, start and
        // resume.
        return Robolectric.buildActivity(BlockDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static BlockDetailFragment fragment(FragmentActivity a, int container) {
        // Idling first lets pending fragment transactions commit; the cast fails if the container
        // holds another kind of fragment, and the result is null if it holds none.
        shadowOf(Looper.getMainLooper()).idle();
        return (BlockDetailFragment) a.getSupportFragmentManager().findFragmentById(container);
    }

    /** An options menu item, tapped as TeamsListActivityTest.waitOutRepeatGuard lets it through. */
    static void menu(FragmentActivity a, int item) throws InterruptedException {
        // Consecutive menu taps within one test depend on this wait before the item is sent.
        TeamsListActivityTest.waitOutRepeatGuard(a);
        a.onOptionsItemSelected(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the add-checkpoint dialog under the given tag and confirms it; a null number or count
     * leaves that field as the dialog set it, and number "40" with count "3" adds checkpoints 40,
     * 41 and 42.
     */
    static void add(FragmentActivity a, String tag, String number, String times) {
        AlertDialog d = dialog(a, tag);
        if (number != null) ((EditText) d.findViewById(R.id.value)).setText(number);
        if (times != null) ((EditText) d.findViewById(R.id.timesValue)).setText(times);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows shown, checked against the block's own list. */
    static String checkpoints(BlockDetailFragment f, Course block) {
        // Both strings end every entry with a comma, so an empty block gives "" and one holding
        // only start and finish gives "Start,Finish,"; a row that is not laid out has no view
        // holder, so this relies on every row being on screen.
        RecyclerView rv = f.binding.checkpointList;
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder(), model = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            shown.append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.label)).getText()).append(',');
        // Type 1 is written as Start and type 2 as Finish; any other control is written as its
        // number.
        for (Control c : block.controls)
            model.append(c.getType() == 1 ? "Start" : c.getType() == 2 ? "Finish" : c.number).append(',');
        assertEquals(model.toString(), shown.toString());
        return shown.toString();
    }

    /** Drags the row by its handle one row down, frame by frame. */
    static void drag(RecyclerView rv, int pos) {
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        // The touch goes down 4 px inside the left edge of the row's icon, at the row's vertical
        // middle, so the gesture starts on the handle.
        float x = item.findViewById(R.id.icon).getLeft() + 4, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events: down at i = 0, moves at 1 to 9, up at 10; each step adds an eighth of the
        // row height, so the finger ends 10/8 = 1.25 rows lower, past the next row but short of
        // the one after, which swaps the row with its neighbour below only.
        for (int i = 0; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x, y + item.getHeight() * i / 8f, 0));
            // 20 ms of looper time after each event lets the drag's scheduled work run between
            // events, as in a real gesture.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** A device with NFC switched on (no indefinite "no NFC" snackbar holds back the others), empty lists. */
    @Before
    public void reset() {
        new TeamsListActivityTest().reset();
        // Every test runs under the demo licence.
        TeamsListActivity.license = License.createDemo();
    }

    @Test
    public void editsTheBlockTypeRulesAndMassStart() {
        BlockDetailActivity b = open();
        BlockDetailFragment f = fragment(b, R.id.content_fragment);
        Course block = Course2.getByIndex(0).getBlock(0);
        CollapsingToolbarLayout bar = b.findViewById(R.id.collapsingToolbarLayout);
        // A new block is captioned "Part 1", and the toolbar starts expanded: taller than the
        // inner toolbar and filling the whole app bar.
        assertEquals("Part 1", bar.getTitle());
        assertTrue(bar.getHeight() > b.findViewById(R.id.activityToolbar).getHeight() && bar.getHeight() == b.findViewById(R.id.appBar).getHeight());
        // Picking Rogaine shows the rogaine fields and hides the choice fields.
        f.binding.typeSpinner.setSelection(Course.CourseType.Rogaine.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, f.binding.rogaineGroup.getVisibility());
        assertEquals(View.GONE, f.binding.choiceGroup.getVisibility());
        f.binding.captionEdit.setText("Hills");
        // The values set here come back after the reload as getMaxTimeText "90" and getMinCp 3.
        f.binding.baseLastEdit.setText("90");
        f.binding.nonDirectLastEdit.setText("3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hills", bar.getTitle());
        // The new block holds only a start and a finish, which the summary does not count, hence 0
        // of the 3 required.
        assertEquals("Only 0 of 3 checkpoints", f.binding.summaryText.getText().toString());

        // Switching mass start on opens the date picker; the time has its own button and picker.
        f.binding.massStartSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("mass date dlg")).getDialog();
        // DatePickerDialog and GregorianCalendar both count months from zero, so the arguments
        // here and in the final assertion describe the same day.
        date.updateDate(2024, 4, 18);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        f.binding.massTimeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("mass time dlg")).getDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, f.binding.massStartTimeGroup.getVisibility());
        // Compared with the model's own text instead of a fixed string, so the check does not
        // depend on how the time is formatted.
        assertEquals(block.getMassStartText(), f.binding.massStartText.getText().toString());

        // Emptying the in-memory list and reloading proves the caption, type, limits and mass
        // start were all written to storage.
        Course2.courses.clear();
        Course2.loadAll();
        block = Course2.getByIndex(0).getBlock(0);
        assertEquals("Hills Rogaine 90 3", block.getCaption() + " " + block.type + " " + block.getMaxTimeText() + " " + block.getMinCp());
        assertEquals(new GregorianCalendar(2024, 4, 18, 10, 30).getTimeInMillis(), (long) block.getMassStartMillis());
    }

    @Test
    public void editsCheckpointsWithTheListInStep() throws Exception {
        BlockDetailActivity b = open();
        BlockDetailFragment f = fragment(b, R.id.content_fragment);
        Course block = Course2.getByIndex(0).getBlock(0);
        // A new block holds just a start and a finish.
        assertEquals("Start,Finish,", checkpoints(f, block));
        menu(b, R.id.action_remove_checkpoints_all);
        // Removing all asks for confirmation under the tag "remove all cp", and it clears the
        // start and the finish as well.
        confirm(b, "remove all cp");
        assertEquals("", checkpoints(f, block));
        // Adding the finish before the start still yields Start ahead of Finish.
        menu(b, R.id.menu_add_end);
        menu(b, R.id.menu_add_start);
        assertEquals("Start,Finish,", checkpoints(f, block));
        // The single add keeps the dialog's defaults and gives checkpoint 31; the multiple add
        // gives 3 checkpoints numbered up from 40, placed after 31 and before Finish.
        menu(b, R.id.action_disable);
        add(b, "addOneCP", null, null);
        menu(b, R.id.action_enable);
        add(b, "addManyCP", "40", "3");
        assertEquals("Start,31,40,41,42,Finish,", checkpoints(f, block));
        // Drags 40, at position 2, one row down, swapping it with 41.
        drag(f.binding.checkpointList, 2);
        assertEquals("Start,31,41,40,42,Finish,", checkpoints(f, block));
        // Child 3 holds 40 after the drag, and moving it up restores the earlier order; child
        // indexes match adapter positions only while the list is unscrolled and fully laid out.
        context(b, f.binding.checkpointList.getChildAt(3), R.id.action_move_up);
        assertEquals("Start,31,40,41,42,Finish,", checkpoints(f, block));
        // Child 1 is checkpoint 31; its removal also waits for confirmation.
        context(b, f.binding.checkpointList.getChildAt(1), R.id.action_remove_checkpoint);
        confirm(b, "remove checkpoint");
        assertEquals("Start,40,41,42,Finish,", checkpoints(f, block));

        // The reloaded block is a new object, checked against the same fragment's rows.
        Course2.courses.clear();
        Course2.loadAll();
        assertEquals("Start,40,41,42,Finish,", checkpoints(f, Course2.getByIndex(0).getBlock(0)));
    }

    @Test
    public void addDialogKeepsItsMultipleModeSetBeforeItsPlace() {
        BlockDetailActivity b = open();
        // The dialog is built directly with multiple mode set before setTag; with only the count
        // filled in, three checkpoints from 40 land right after Start, which shows setTag kept the
        // multiple mode.
        new CheckpointAddDialog().setAddMultiple(true).setTag(40, 1).show(b.getSupportFragmentManager(), "many");
        add(b, "many", null, "3");
        assertEquals("Start,40,41,42,Finish,", checkpoints(fragment(b, R.id.content_fragment), Course2.getByIndex(0).getBlock(0)));
    }
}
