/*
 * Base for screens that edit one block's controls. Menu actions and dialog callbacks change the
 * Course model from getCourseModel, then tell the BlockDetailFragment to insert, remove or reload
 * rows and select one. The fragment is looked up in either of two containers. getCourseState
 * supplies the whole multi-block course, so onPrepareOptionsMenu offers adding a start control
 * only on the first block and an end control only on the last.
 */
package app.course.base;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.course.Control;
import app.course.Course;
import app.course.Course2;
import app.dialog.CheckpointAddDialog;
import app.util.SwipeActivity;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.course.BlockDetailFragment;

@SuppressWarnings("WeakerAccess")
public abstract class BaseCourseActivity extends SwipeActivity implements CheckpointAddDialog.Listener {
    private void showAddDialog(boolean multiple) {
        BlockDetailFragment fragment = getCourseFragment();
        // Both menu actions open the same dialog and differ only in the multiple flag; -1 is
        // passed as the position.
        if (fragment != null) fragment.showAddDialog(multiple, -1);
    }

    protected void overrideTransitionOut() {
        overridePendingTransition(R.anim.open_right, R.anim.open_left);
    }

    protected BlockDetailFragment getCourseFragment() {
        // BlockDetailActivity holds it in content_fragment, the two-pane list in block_detail_container
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        return (BlockDetailFragment) (fragment != null ? fragment : getSupportFragmentManager().findFragmentById(R.id.block_detail_container));
    }

    /**
     * Selects min(position, oldSize-1). For example, position 5 with oldSize 3 selects index 2.
     * An oldSize of 0 gives -1, so nothing is selected.
     */
    protected void onItemsRemoved(int position, int oldSize) {
        BlockDetailFragment fragment = getCourseFragment();
        if (fragment == null) return;
        // The row is removed before the selection is chosen.
        fragment.removeCheckpointAt(position);
        int index;
        if ((index = Math.min(position, oldSize-1)) >= 0)
            fragment.selectCheckpoint(index);
    }

    /**
     * The selected index is the last inserted one. For example, position 0 with itemCount 1 gives
     * index 0.
     */
    protected void onItemsInserted(int position, int itemCount) {
        BlockDetailFragment fragment = getCourseFragment();
        if (fragment == null) return;
        // The fragment inserts rows first, so the selected index exists.
        fragment.insertCheckpoints(position, itemCount);
        int index;
        if ((index = position + itemCount - 1) >= 0)
            fragment.selectCheckpoint(index);
    }

    /**
     * Pass -1 to reload without selecting anything.
     */
    protected void onItemsReset(int newLastPosition) {
        BlockDetailFragment fragment = getCourseFragment();
        if (fragment == null) return;
        fragment.reloadCheckpoints();
        if (newLastPosition >= 0)
            fragment.selectCheckpoint(newLastPosition);
    }

    protected abstract Course getCourseModel();

    protected abstract Course2 getCourseState();

    @Override
    public void onCheckpointEdited(int position, int oldCode, boolean add, int code, int newMinutes, boolean newCountable) {
        Course course = getCourseModel();
        if (course == null) return;
        // Saves only when the position holds an existing control. The other arguments are not used
        // here.
        if (course.getControl(position) != null) course.saveAndRefresh();
    }

    @Override
    public void onCheckpointAdded(int position, int number, int count) {
        Course course = getCourseModel();
        if (course != null) {
            // Adds count controls of type 0 from number at position, then selects the last
            // inserted row.
            course.addControlRange(position, number, 0, count);
            onItemsInserted(position, count);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after the back navigation.
        overrideTransitionOut();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_block, menu);
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for repeated taps caught by preventRepeat.
        if (appState.preventRepeat("BaseCourseActivity")) return false;
        Course course = getCourseModel();
        int id = item.getItemId();
        if (id == R.id.action_disable) {
            showAddDialog(false);
            return true;
        }
        if (id == R.id.action_enable) {
            showAddDialog(true);
            return true;
        }
        if (id == R.id.menu_add_start) {
            if (course != null) {
                // Inserts one type 1 control at the front, the type that hides this item in
                // onPrepareOptionsMenu.
                course.addControlRange(0, 0, 1, 1);
                onItemsInserted(0, 1);
            }
            return true;
        } else if (id == R.id.menu_add_end) {
            if (course != null) {
                ArrayList<Control> controls = course.controls;
                // Appends one type 2 control, then selects the new last row from the updated list
                // size.
                course.addControlRange(controls != null ? controls.size() : 0, 0, 2, 1);
                onItemsInserted(course.controls.size()-1, 1);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Course2 course2 = getCourseState();
        Course course = getCourseModel();
        // Returns false when either model is missing.
        if (course2 == null || course == null) return false;
        int index = course2.indexOfBlock(course);
        ArrayList<Control> controls = course.controls;
        boolean empty = controls == null || controls.size() == 0;
        // For example, on block 0 with a first control of type 1, the item is hidden.
        menu.findItem(R.id.menu_add_start).setVisible(index == 0 &&
                (empty || controls.get(0).getType() != 1));
        // For example, with 3 blocks it shows only at index 2, and only when the last control is
        // not type 2.
        menu.findItem(R.id.menu_add_end).setVisible(
                course2.blocks != null && index == course2.blocks.size()-1 &&
                        (empty || controls.get(controls.size()-1).getType() != 2));
        menu.findItem(R.id.action_remove_checkpoints_all).setVisible(!empty);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfirmed(int type, long value) {
        // The value carries a control position, narrowed to int.
        int pos = (int) value;
        Course course = getCourseModel();
        switch (type) {
            // Type 4 clears every control; -1 reloads without a selection.
            case 4:
                if (course != null) {
                    course.clearControls();
                    onItemsReset(-1);
                }
                break;
            // Type 3 removes one control and passes the size after removal. For example, removing
            // position 2 of 3 gives size 2, so index 1 is selected.
            case 3:
                if (course != null) {
                    course.removeControl(pos);
                    onItemsRemoved(pos, course.controls.size());
                }
                break;
        }
    }
}
