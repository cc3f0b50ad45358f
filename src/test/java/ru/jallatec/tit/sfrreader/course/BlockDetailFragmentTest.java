/*
 * Robolectric tests of the block editor shown beside the course list on a wide screen, and of
 * CheckpointAdapter's move rules on a block built without any UI. The helpers of
 * BlockDetailActivityTest and CourseListActivityTest drive the list and the editor here the same
 * way as in the narrow layout.
 */
package ru.jallatec.tit.sfrreader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.jallatec.tit.sfrreader.course.BlockDetailActivityTest.add;
import static ru.jallatec.tit.sfrreader.course.BlockDetailActivityTest.checkpoints;
import static ru.jallatec.tit.sfrreader.course.BlockDetailActivityTest.fragment;
import static ru.jallatec.tit.sfrreader.course.BlockDetailActivityTest.menu;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.context;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.list;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.row;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.rows;
import static ru.jallatec.tit.sfrreader.course.CourseListActivityTest.start;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.course.Course;
import app.course.Course2;
import app.course.ScanDatabase;
import app.util.DbHelper;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import ru.jallatec.tit.sfrreader.TeamsListActivityTest;

@RunWith(RobolectricTestRunner.class)
public class BlockDetailFragmentTest {
    /** A device with NFC switched on (no indefinite "no NFC" snackbar holds back the others), empty lists. */
    @Before
    public void reset() {
        new TeamsListActivityTest().reset();
        TeamsListActivity.license = License.createDemo();
    }

    /**
     * At 1000 dp wide a block tap loads BlockDetailFragment into the list's own
     * block_detail_container instead of starting another activity.
     */
    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void editsTheBlockBesideTheList() throws Exception {
        CourseListActivity a = list(start(true)).get();
        menu(a, R.id.menu_action_add_course);
        // The new course starts with one block; the context menu of row 1 adds a second.
        context(a, row(a, 1), R.id.menu_add_block);
        row(a, 1).performClick();
        BlockDetailFragment f = fragment(a, R.id.block_detail_container);
        // The mass start fields are shown for the first block; once the second block is opened
        // they are hidden.
        assertEquals(View.VISIBLE, f.binding.massStartGroup.getVisibility());
        f.binding.typeSpinner.setSelection(Course.CourseType.Direct.ordinal());
        menu(a, R.id.action_disable);
        add(a, "addOneCP", "77", null);
        assertEquals("Start,77,Finish,", checkpoints(fragment(a, R.id.block_detail_container), Course2.getByIndex(0).getBlock(0)));
        // The list row for Part 1 updates straight away to Direct with 3 CP, which counts the
        // start, 77 and the finish.
        assertEquals("[1]  / \nPart 1: Direct, 3 CP / \nPart 2: Choice, 0 CP / \n", rows(a));
        row(a, 2).performClick();
        // Tapping another block replaces the fragment, so it is looked up again.
        f = fragment(a, R.id.block_detail_container);
        assertEquals(View.GONE, f.binding.massStartGroup.getVisibility());
    }

    @Test
    public void checkpointMovesStopAtStartAndFinish() {
        // The same store setup as in CourseTextFormatterTest, done before Course2.clearAll and
        // before any block is created.
        ScanDatabase.getInstance();
        DbHelper.init(RuntimeEnvironment.getApplication());
        Course2.clearAll();
        Course2 course = new Course2("A");
        Course2.addCourse(course);
        Course block = course.createBlock("", 0);
        // Builds a start at 0, checkpoints 31, 32 and 33 at 1 to 3, and a finish at 4.
        block.addControlRange(0, 0, 1, 1);
        block.addControlRange(1, 31, 0, 3);
        block.addControlRange(4, 0, 2, 1);
        BlockDetailFragment.CheckpointAdapter adapter = new BlockDetailFragment.CheckpointAdapter(RuntimeEnvironment.getApplication(), block, null);
        // Moves of the start or the finish are refused.
        assertFalse(adapter.onItemMove(0, 2));
        assertFalse(adapter.onItemMove(4, 1));
        // A target past the end is held to 3, the last slot before the finish, and the selection
        // follows the moved checkpoint; a target of 0 is likewise held to 1, just after the start.
        assertTrue(adapter.onItemMove(1, 9));
        assertEquals(3, adapter.getSelectedIndex());
        assertEquals(31, block.getControl(3).number);
        assertTrue(adapter.onItemMove(3, 0));
        assertEquals(1, adapter.getSelectedIndex());
        assertEquals(31, block.getControl(1).number);
        // Position 1 can go down but not up past the start, and position 3 can go up but not down
        // past the finish.
        assertTrue(block.canMoveDown(1) && block.canMoveUp(3) && !block.canMoveDown(3) && !block.canMoveUp(1));
    }
}
