/*
 * Shows every course as a header row followed by its blocks in one RecyclerView list, and lets the
 * user add, import, rename, reorder and delete courses and blocks. The model lives in the static
 * Course2.courses list; buildItems flattens it into CourseItem rows, and CourseAdapter keeps those
 * rows, the selected position and, in two-pane layouts, the detail fragment in step with it.
 * Context-menu and options-menu commands act on the adapter's selected row, which a long click or
 * a tap sets first. Deletions go through ConfirmDialog and come back in onConfirmed with the row
 * position as the id. The selection survives pause and resume through shared preferences, because
 * refreshList always builds a new adapter whose selection starts at -1.
 */
package ru.jallatec.tit.sfrreader.course;

import app.log.Logger;

import app.course.Control;
import app.course.Course;
import app.course.Course2;
import app.course.CourseParseException;
import app.course.RecordList;
import app.course.ScanDatabase;
import app.course.base.BaseCourseActivity;
import app.dialog.ConfirmDialog;
import app.util.DbHelper;

import ocad.io.Source;

import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import ru.jallatec.tit.sfrreader.TeamsListActivity;

/**
 * An activity representing a list of courses and their blocks.
 * <p>
 * When a block detail container is present in the layout, the details of the
 * selected block are shown next to the list; otherwise touching a block
 * leads to a {@link BlockDetailActivity} representing the block details.
 */
public class CourseListActivity extends BaseCourseActivity implements BlockDetailFragment.BlockDetailHost {
    /**
     * True when the layout holds a block detail container, checked once in onCreate; the adapter
     * then shows details beside the list instead of opening BlockDetailActivity.
     */
    private boolean twoPane;

    /**
     * Creates a course with one block and two default controls, then inserts the header and block
     * rows together and selects the block row.
     */
    private void addCourse() {
        Course2 course = new Course2(newCourseName());
        Course2.addCourse(course);

        // add the two default controls
        Course block = course.createBlock("", -1);
        block.addControl(new Control(0, 1));
        block.addControl(new Control(0, 2));
        block.saveAndRefresh();

        CourseAdapter adapter = getListAdapter();
        if (adapter != null) {
            // When this is the first course, the adapter is showing its placeholder row, and
            // insertItems accepts only position 0 in that state. Otherwise the two rows go after
            // the last row; with 3 rows already present they land at 3 and 4.
            int pos = Course2.count() == 1 ? 0 : adapter.getItemCount();
            adapter.insertItems(pos, new CourseItem[]{new CourseItem(course), new CourseItem(course, block)});
            // Scrolls to the new block row, one below its header.
            scrollToPosition(pos + 1);
        }
        invalidateOptionsMenu();
    }

    /**
     * With useSelected the adapter's currently selected block is redrawn and the block argument is
     * ignored; selectBlock does nothing for null.
     */
    private void updateDetail(Course block, boolean useSelected) {
        CourseAdapter adapter = getListAdapter();
        if (adapter == null) {
            return;
        }
        adapter.selectBlock(useSelected ? adapter.getSelectedBlock() : block);
    }

    public static int maxCourseLength() {
        License l = TeamsListActivity.license;
        // No limit only for a valid, unexpired license that is either not a trial or an extended
        // trial; any other license allows 5 checkpoints.
        return (l.isValid() && !l.isExpired() && (!l.isTrial() || l.isExtended())) ? Integer.MAX_VALUE : 5;
    }

    /**
     * Counts up from the number of courses until it finds a caption not in use. With captions "1"
     * and "3" and two courses, "3" is taken, so the result is "4".
     */
    private String newCourseName() {
        HashSet<String> names = new HashSet<>();
        for (Course2 course : Course2.courses) {
            names.add(course.caption);
        }
        // start from number of courses
        int n = Course2.count();
        while (true) {
            n++;
            String name = Integer.toString(n);
            if (!names.contains(name))
                return name;
        }
    }

    /**
     * Can only hide an item, never show one. It returns the item, possibly null, so callers can
     * chain further settings.
     */
    private MenuItem setItemVisible(MenuItem mi, boolean visible) {
        if (mi != null && mi.isVisible() && !visible) {
            mi.setVisible(false);
        }
        return mi;
    }

    public static boolean isTooLong(Course2 c) {
        // A null course is never too long.
        return (c != null) && (c.countCheckpoints() > maxCourseLength());
    }

    private void pickBlocksFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        intent = Intent.createChooser(intent, null);
        // Request code 1 is the case that onActivityResult handles as a picked course file.
        startActivityForResult(intent, 1);
    }

    private void loadFromFile(Source src) {
        try {
            // The course count before and after the import gives the number of courses added for
            // the plural toast. With 2 before and 5 after, it reports 3.
            int n0 = Course2.count();
            Course2.importFile(this, src);
            int n = Course2.count() - n0;
            Toast.makeText(this, getResources().getQuantityString(R.plurals.summary_add_course, n, n), Toast.LENGTH_SHORT).show();
        } catch (CourseParseException e) {
            showSnackbar(getSnackbarView(), e.formatMessage(this), e,
                    String.format("load from ocad at line %d\n%s", e.position, e.line));
            // On any parse or read error a snackbar is shown and the list is left as it was.
            return;
        } catch (XmlPullParserException e) {
            showSnackbar(getSnackbarView(), e.getMessage(), e, "load from iof");
            return;
        } catch (IOException e) {
            showSnackbar(getSnackbarView(), e.getMessage(), e, "load from iof");
            return;
        }
        refreshList();
        invalidateOptionsMenu();
    }

    private void scrollToPosition(int pos) {
        RecyclerView listView = findViewById(R.id.block_list);
        if (listView == null) {
            return;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        // Out-of-range positions are ignored, including the -1 that stands for no selection.
        if (adapter != null && pos >= 0 && pos < adapter.getItemCount()) {
            listView.smoothScrollToPosition(pos);
        }
    }

    private void setAdapterFor(RecyclerView recyclerView) {
        List<CourseItem> items = buildItems(Course2.courses);
        // Each call builds a fresh adapter, so the selection starts at -1 again and callers that
        // want to keep it must set it afterwards.
        recyclerView.setAdapter(new CourseAdapter(this, items, twoPane));
    }

    private void refreshList() {
        View listView = findViewById(R.id.block_list);
        if (listView != null) {
            setAdapterFor((RecyclerView) listView);
        }
    }

    /**
     * Returns true without any check when neither limit is hit. Otherwise the result of
     * TeamsListActivity.verifyLicense is returned, with the many-courses message taking
     * precedence, and a sound is played when that check fails.
     */
    private static boolean checkLimit(BasePermActivity ctx, View view, boolean hasManyCourses, boolean isTooLong) {
        if (!hasManyCourses && !isTooLong) {
            return true;
        }
        final String message = hasManyCourses ? ctx.getString(R.string.hasManyCourses) :
                ctx.getString(R.string.tooLong, 5);
        boolean loaded = TeamsListActivity.verifyLicense(ctx, view, message, hasManyCourses);
        if (!loaded) {
            ctx.playLoadedSound();
        }
        return loaded;
    }

    public static boolean checkCourse(BasePermActivity ctx, View view, Course2 course) {
        if (course == null) {
            return true;
        }
        // Any course other than the first in the global list counts as an extra course, and so
        // does any course when the list is empty.
        boolean hasManyCourses = (Course2.count() <= 0) || (course != Course2.courses.get(0));
        boolean isTooLong = course.countCheckpoints() > 5;
        return checkLimit(ctx, view, hasManyCourses, isTooLong);
    }

    /**
     * Only the first course with more than 5 checkpoints matters, so the scan stops there. The
     * result of the license check is not used.
     */
    private void checkAll() {
        boolean isTooLong = false;
        for (Course2 c : (ArrayList<Course2>) Course2.courses) {
            isTooLong = c.countCheckpoints() > 5;
            if (isTooLong)
                break;
        }
        checkLimit(this, getSnackbarView(), Course2.count() > 1, isTooLong);
    }

    /**
     * The selected block, or null when there is no adapter or the selection is a header or out of
     * range.
     */
    @Override
    protected Course getCourseModel() {
        CourseAdapter adapter = getListAdapter();
        return adapter != null ? adapter.getSelectedBlock() : null;
    }

    @Override
    protected Course2 getCourseState() {
        CourseAdapter adapter = getListAdapter();
        return adapter != null ? adapter.getSelectedCourse() : null;
    }

    /**
     * These three list-change callbacks are forwarded to the base class only in two-pane mode,
     * where the selected block row is then redrawn; in single-pane mode they do nothing.
     */
    @Override
    protected void onItemsRemoved(int pos, int count) {
        if (twoPane) {
            super.onItemsRemoved(pos, count);
            updateDetail(null, true);
        }
    }

    @Override
    protected void onItemsInserted(int pos, int count) {
        if (twoPane) {
            super.onItemsInserted(pos, count);
            updateDetail(null, true);
        }
    }

    @Override
    protected void onItemsReset(int count) {
        if (twoPane) {
            super.onItemsReset(count);
            updateDetail(null, true);
        }
    }

    CourseAdapter getListAdapter() {
        RecyclerView rv = findViewById(R.id.block_list);
        return rv != null ? (CourseAdapter) rv.getAdapter() : null;
    }

    /**
     * Flattens the courses into rows, each header followed by its blocks in order. Course A with
     * two blocks and course B with none give A, A/0, A/1, B.
     */
    List buildItems(final List list) {
        List<CourseItem> items = new ArrayList<>();
        for (Course2 course : (List<Course2>) list) {
            items.add(new CourseItem(course));
            if (course.blocks != null) {
                for (Course block : course.blocks) {
                    items.add(new CourseItem(course, block));
                }
            }
        }
        return items;
    }

    /**
     * One list row: a course header when isBlock is false, otherwise one block of that course. The
     * course is set in both cases.
     */
    private static class CourseItem {
        Course2 course;
        Course block = null;
        private final boolean isBlock;

        CourseItem(Course2 course) {
            isBlock = false;
            this.course = course;
        }

        /**
         * Only block rows that are not the last block of their course can move down; blocks are
         * compared by identity, not by equality.
         */
        boolean canMoveDown() {
            ArrayList<Course> blocks = course.blocks;
            return isBlock && blocks != null && blocks.size() > 0 && blocks.get(blocks.size() - 1) != block;
        }

        /**
         * Only block rows that are not the first block of their course can move up.
         */
        boolean canMoveUp() {
            ArrayList<Course> blocks = course.blocks;
            return isBlock && blocks != null && blocks.size() > 0 && blocks.get(0) != block;
        }

        boolean isBlock() {
            return isBlock;
        }

        CourseItem(Course2 course, Course block) {
            isBlock = true;
            this.course = course;
            this.block = block;
        }
    }

    @Override
    public void onConfirmed(int command, long id) {
        CourseAdapter adapter = getListAdapter();
        if (adapter == null) {
            super.onConfirmed(command, id);
            return;
        }
        // The id is the row position passed to ConfirmDialog when the dialog was built. The model
        // lookup uses it, and the row removal uses the current selection.
        int itemIdx = (int) id;
        int posSelected = adapter.getSelectedPosition();
        Course2 course;
        switch (command) {
            // Command 2 deletes one block: the model block goes first, then its row.
            case 2:
                course = adapter.courseAt(itemIdx);
                if (course == null)
                    return;
                course.removeBlock(adapter.blockIndexAt(itemIdx));
                adapter.removeItemAt(posSelected);
                // Clamping keeps the scroll target valid when the last row was removed.
                scrollToPosition(Math.min(posSelected, adapter.getItemCount() - 1));
                break;
            // Command 1 deletes a whole course; removeItemAt also drops the course's block rows.
            case 1:
                course = adapter.courseAt(itemIdx);
                if (course == null)
                    return;
                Course2.removeCourse(course);
                adapter.removeItemAt(posSelected);
                scrollToPosition(Math.min(posSelected, adapter.getItemCount() - 1));
                invalidateOptionsMenu();
                break;
            // Command 5 clears every course and rebuilds the list, which then shows the
            // placeholder row. Other commands, such as 4, are left to the base class.
            case 5:
                Course2.clearAll();
                refreshList();
                invalidateOptionsMenu();
                break;
        }
        super.onConfirmed(command, id);
    }

    @Override
    protected View getSnackbarView() {
        return findViewById(R.id.course_list);
    }

    /**
     * Set as the row view's tag on every bind so the click listener, the text watcher and the
     * context menus can find the row's item and its bound position.
     */
    class ItemTag {
        CourseItem item;
        int position;

        ItemTag(CourseItem i, int p) {
            item = i;
            position = p;
        }
    }

    /**
     * The empty bind and setListeners defaults suit the placeholder row, which wires its own
     * buttons in its constructor.
     */
    private abstract class ItemHolder extends RecyclerView.ViewHolder {
        public void bind(CourseItem item, int position) {
        }

        public void setListeners(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        }

        ItemHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Holds the flattened rows and the selected position. In emptyMode the list holds only the
     * placeholder item, so the user still has add and import buttons when there are no courses.
     */
    public class CourseAdapter extends RecyclerView.Adapter {

        private final CourseItem emptyItem;
        private boolean emptyMode;
        /**
         * When the activity passes a non-empty list, this is that same list, not a copy.
         */
        private final List items;

        /**
         * Selects the row and shows its detail before the context menu opens, since the menu
         * commands act on the selection. Returning false lets the view go on to show its context
         * menu.
         */
        private boolean onItemLongClick(ItemHolder holder, View v) {
            setSelectedPosition(holder.getAdapterPosition());
            updateDetailAt(holder.getAdapterPosition());
            return false;
        }

        /**
         * Swaps only the row list; the caller changes the model and notifies the RecyclerView.
         */
        private void swapItems(int posFrom, int posTo) {
            if (posFrom == posTo) {
                return;
            }
            CourseItem itemFrom = (CourseItem) items.get(posFrom);
            items.set(posFrom, items.get(posTo));
            items.set(posTo, itemFrom);
        }

        Course getSelectedBlock() {
            if (selectedPosition >= 0 && selectedPosition < items.size()) {
                CourseItem cic = (CourseItem) items.get(selectedPosition);
                return cic.isBlock() ? cic.block : null;
            }
            return null;
        }

        int getSelectedBlockIndex() {
            return blockIndexAt(selectedPosition);
        }

        /**
         * The block's index within its own course, or -1 for a header row or a position outside
         * the list.
         */
        int blockIndexAt(int position) {
            if (position >= 0 && position < items.size()) {
                CourseItem cic = (CourseItem) items.get(position);
                return cic.isBlock() ? cic.course.indexOfBlock(cic.block) : -1;
            }
            return -1;
        }

        Course2 getSelectedCourse() {
            return courseAt(selectedPosition);
        }

        Course2 courseAt(int position) {
            return (position >= 0 && position < items.size()) ? ((CourseItem) items.get(position)).course : null;
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Only redraws the last row that holds this block; the selected position does not change.
         */
        public void selectBlock(Course b) {
            if (b == null) {
                return;
            }
            for (int p = items.size() - 1; p >= 0; p--) {
                CourseItem item = (CourseItem) items.get(p);
                if (item != null && item.isBlock && item.block == b) {
                    notifyItemChanged(p);

                    break;
                }
            }
        }

        /**
         * Has no effect on the placeholder row or on a position outside the list.
         */
        public void removeItemAt(int position) {
            if (items == null || position < 0 || position >= items.size() || emptyMode) {
                return;
            }
            int itemCount = 1;
            CourseItem cic = (CourseItem) items.get(position);
            // A header takes its block rows with it: a course with 3 blocks removes 4 rows
            // starting at the header.
            if (!cic.isBlock && cic.course != null && cic.course.blocks != null) {
                itemCount += cic.course.blocks.size();
            }
            notifyItemRangeRemoved(position, itemCount);
            for (int n = itemCount - 1; n >= 0; n--) {
                items.remove(position);
            }

            // Once the last row is gone, the placeholder row comes back and nothing stays
            // selected.
            emptyMode = items.size() == 0;
            if (emptyMode) {
                items.add(emptyItem);
                notifyItemInserted(0);
                setSelectedPosition(-1);
            } else {
                // Keeps the selection on the row that moved into the removed position, or on the
                // new last row when the tail was removed.
                int pos = Math.min(position, getItemCount() - 1);
                if (selectedPosition != pos) {
                    setSelectedPosition(pos);
                } else {
                    notifyItemChanged(pos);
                }
                // A removed course refreshes every row; a removed block only the run of
                // block rows from pos up to the next course header.
                if (!cic.isBlock()) {
                    notifyItemRangeChanged(0, getItemCount());
                } else {
                    int lastPos = pos;
                    // do the same for following blocks
                    while (lastPos < items.size() && ((CourseItem) items.get(lastPos)).isBlock) {
                        lastPos++;
                    }
                    notifyItemRangeChanged(pos, lastPos - pos);
                }
                updateDetailAt(pos);
            }
        }

        /**
         * Inserts rows and selects the last inserted one. Inserting 2 rows at position 3 makes row
         * 4 selected.
         */
        public void insertItems(int position, CourseItem[] cic) {
            if (cic == null || cic.length == 0 || position < 0 || position > items.size()) {
                return;
            }
            // In emptyMode only an insert at the top is accepted, and the placeholder is removed
            // before the new rows go in.
            if (emptyMode && position > 0) {
                return;
            }
            if (emptyMode && items.size() > 0) {
                items.remove(0);
                notifyItemRemoved(0);
                emptyMode = false;
            }
            int pos = position;
            for (CourseItem item : cic) {
                items.add(pos, item);
                pos++;
            }
            // The old row is deselected and redrawn before the new selection is set directly, so
            // unlike setSelectedPosition this path does not refresh the options menu.
            if (selectedPosition >= 0) {
                int prevSelected = selectedPosition;
                selectedPosition = -1;
                notifyItemChanged(prevSelected);
            }

            pos = position + cic.length;
            selectedPosition = pos - 1;
            notifyItemRangeInserted(position, cic.length);
            updateDetailAt(selectedPosition);
            // do the same for following blocks
            while (pos < items.size() && ((CourseItem) items.get(pos)).isBlock) {
                pos++;
            }
            // Counts the block rows that follow the inserted ones up to the next course header;
            // only those are refreshed.
            int nMoved = pos - position - cic.length;
            if (nMoved > 0) {
                notifyItemRangeChanged(position + cic.length, nMoved);
            }
        }

        public void bindItem(ItemHolder h, final int position) {
            h.bind((CourseItem) items.get(position), position);
            // The placeholder row is never drawn as selected.
            h.itemView.setSelected(!emptyMode && selectedPosition == position);
            // The long-click lambda captures the holder, so it reads the holder's current adapter
            // position rather than the position given here.
            h.setListeners(clickListener, view -> onItemLongClick(h, view));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is a layout resource id from getItemViewType and is inflated directly;
            // any layout other than the placeholder and header layouts gets a BlockHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return viewType == R.layout.course_list_content_add ? new AddItemHolder(view) :
                    viewType == R.layout.course_list_content_course ? new CourseHolder(view) :
                            new BlockHolder(view);
        }

        private final CourseListActivity activity;
        private int selectedPosition = -1;
        private final boolean detailPane;
        private final boolean showNumbers;
        private final boolean showLimit;

        /**
         * Redraws both the old and the new row. In the detail pane the options menu is refreshed
         * too, since its items depend on whether a block is selected.
         */
        public CourseAdapter setSelectedPosition(int p) {
            if (p == selectedPosition) {
                return this;
            }
            int prevSelected = selectedPosition;
            selectedPosition = p;
            notifyItemChanged(prevSelected);
            notifyItemChanged(selectedPosition);
            if (detailPane) {
                CourseListActivity.this.invalidateOptionsMenu();
            }
            return this;
        }

        CourseAdapter updateDetailAt(int p) {
            if (detailPane) {
                // The course index refers to the global course list. A header row passes block
                // index -1.
                showDetailFragment(Course2.courses.indexOf(courseAt(p)), blockIndexAt(p));
            }
            return this;
        }

        void showDetailFragment(int courseIndex, int blockIndex) {
            // Replaces the current fragment in the detail container, so only one detail view is
            // shown at a time.
            BlockDetailFragment fragment = BlockDetailFragment.newInstance(courseIndex, blockIndex);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.block_detail_container, fragment)
                    .commit();
        }

        private final View.OnClickListener clickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the position from the last bind, and that row becomes the
                        // selection.
                        ItemTag tag = (ItemTag) view.getTag();
                        setSelectedPosition(tag.position);

                        int courseIndex = Course2.courses.indexOf(tag.item.course);
                        int blockIndex = tag.item.course.blocks.indexOf(tag.item.block);
                        if (detailPane) {
                            showDetailFragment(courseIndex, blockIndex);
                        } else {
                            if (tag.item.isBlock()) {
                                Context context = view.getContext();
                                Intent intent = new Intent(context, BlockDetailActivity.class)
                                        .putExtra("course_idx", courseIndex)
                                        .putExtra("block_idx", blockIndex);
                                context.startActivity(intent);
                                CourseListActivity.this.overridePendingTransition(2132082689, 2132082690);
                            }
                        }
                    }
                };

        /**
         * Moves a block one step at a time, changing the course's block order and the row list
         * together, and stops at the edge of its own course. Moving the second of three blocks
         * down by one moves model index 1 down and swaps rows, leaving the block at the next row,
         * which becomes selected. Header rows cannot be moved.
         */
        public boolean moveItem(int posFrom, int posTo) {
            CourseItem cic = (CourseItem) items.get(posFrom);
            int pos = posFrom;
            if (posFrom < posTo) {
                if (!cic.canMoveDown()) {
                    return false;
                }
                while (pos < posTo) {
                    // Each pass reads the row at the current position, which is the block being
                    // moved, since it was swapped there on the previous pass.
                    cic = (CourseItem) items.get(pos);
                    if (!cic.canMoveDown()) {
                        break;
                    }
                    cic.course.moveBlockDown(blockIndexAt(pos));
                    swapItems(pos, pos + 1);
                    pos++;
                }
            } else {
                if (!cic.canMoveUp()) {
                    return false;
                }
                while (pos > posTo) {
                    cic = (CourseItem) items.get(pos);
                    if (!cic.canMoveUp()) {
                        break;
                    }
                    cic.course.moveBlockUp(blockIndexAt(pos));
                    swapItems(pos - 1, pos);
                    pos--;
                }
            }
            // The course is marked changed once, after all steps, and the move is reported from
            // posFrom to posTo even when the loop stopped early.
            cic.course.markChanged();
            notifyItemMoved(posFrom, posTo);
            setSelectedPosition(pos);
            return true;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // In emptyMode the only row is the placeholder, whatever the position.
            if (emptyMode) {
                return R.layout.course_list_content_add;
            }
            CourseItem cic = (CourseItem) items.get(position);
            return cic.isBlock() ? R.layout.course_list_content : R.layout.course_list_content_course;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        CourseAdapter(CourseListActivity activity, List items, boolean detailPane) {
            this.activity = activity;
            this.detailPane = detailPane;
            // The placeholder wraps a course with an empty caption so it has the same shape as a
            // real header row.
            this.emptyItem = new CourseItem(new Course2(""));
            this.emptyMode = items == null || items.size() == 0;
            this.items = emptyMode ? new ArrayList(Collections.singletonList(emptyItem)) : items;
            License l = TeamsListActivity.license;
            // Warnings use these license flags: showLimit passes 5 as the checkpoint limit to
            // buildWarnings, and showNumbers is passed for every header except the first row.
            this.showNumbers = l.isExpired() || !l.isValid() || !l.isExtended();
            this.showLimit = l.isExpired() || !l.isValid() || l.isTrial();
        }

        /**
         * The placeholder row: one button adds an empty course, the other starts the course-file
         * picker.
         */
        private class AddItemHolder extends ItemHolder {

            private void onAddCourseClick(View view) {
                addCourse();
            }

            private void onAddBlockClick(View view) {
                pickBlocksFile();
            }

            AddItemHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.add_course).setOnClickListener(view -> onAddCourseClick(view));
                itemView.findViewById(R.id.add_block).setOnClickListener(view -> onAddBlockClick(view));
            }
        }

        /**
         * Header row with an editable caption, the scan count and warnings. The caption is written
         * to the model as the user types.
         */
        class CourseHolder extends ItemHolder implements View.OnCreateContextMenuListener {
            CourseTextFormatter formatter;
            final TextView titleView;
            final EditText nameEdit;
            final TextView countView;
            final TextView timeView;

            final CourseAdapter outerAdapter() {
                return CourseAdapter.this;
            }

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    View container = itemView;
                    if (container != null) {
                        Object tag = container.getTag();
                        if (tag instanceof ItemTag) {
                            ItemTag tag1 = (ItemTag) tag;
                            tag1.item.course.setCaption(nameEdit.getText().toString());
                            String txt = formatter.buildWarnings(tag1.item.course, outerAdapter().showLimit ? 5 : -1,
                                    outerAdapter().showNumbers && tag1.position > 0);
                            BasePermActivity.animateVisibility(timeView, txt != null);
                            if (txt != null) {
                                timeView.setText(txt);
                            }
                            // The edited row itself is left out of both ranges refreshed.
                            if (tag1.position > 0) {
                                CourseAdapter.this.notifyItemRangeChanged(0, tag1.position);
                            }
                            int itemCount = getItemCount();
                            if (tag1.position < itemCount - 1) {
                                CourseAdapter.this.notifyItemRangeChanged(tag1.position + 1, itemCount - tag1.position - 1);
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            @Override
            public void bind(CourseItem item, int position) {
                // The watcher is detached while the caption is set, so filling a reused row does
                // not write one course's caption into another.
                nameEdit.removeTextChangedListener(watcher);
                nameEdit.setText(item.course.caption);
                nameEdit.addTextChangedListener(watcher);

                // Counts scan records stored for this course's database id; the count line is
                // hidden when there are none.
                int recCount = RecordList.countFor(item.course.getDbId());
                countView.setVisibility(recCount > 0 ? View.VISIBLE : View.GONE);
                countView.setText(getBaseContext().getResources().getQuantityString(R.plurals.scans_count, recCount, recCount));

                String txt = formatter.buildWarnings(item.course, showLimit ? 5 : -1,
                        showNumbers && position > 0);
                timeView.setVisibility(txt == null ? View.GONE : View.VISIBLE);
                if (txt != null) {
                    timeView.setText(txt);
                }
                itemView.setTag(new ItemTag(item, position));
            }

            @Override
            public void setListeners(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(longClickListener);
                // The caption field gets the long-click listener too, so a long press on the text
                // also selects the row and opens the context menu.
                nameEdit.setOnLongClickListener(longClickListener);
            }

            CourseHolder(View itemView) {
                super(itemView);
                formatter = new CourseTextFormatter(itemView.getContext());
                titleView = itemView.findViewById(R.id.course_name);
                nameEdit = itemView.findViewById(R.id.course_name_edit);
                countView = itemView.findViewById(R.id.scans_count);
                timeView = itemView.findViewById(R.id.time_details);
                nameEdit.addTextChangedListener(watcher);
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Both holders inflate the same menu and toggle items: headers show course
                // deletion, blocks show block deletion. Move up and move down follow canMoveUp and
                // canMoveDown, which are always false for a header.
                MenuInflater inflater = new MenuInflater(view.getContext());
                ItemTag tag = (ItemTag) itemView.getTag();
                inflater.inflate(R.menu.context_menu_, menu);
                // hide block specific commands
                menu.findItem(R.id.menu_delete_block).setVisible(false);
                menu.findItem(R.id.menu_delete_course).setVisible(true);
                menu.findItem(R.id.menu_move_up).setVisible(tag.item.canMoveUp());
                menu.findItem(R.id.menu_move_down).setVisible(tag.item.canMoveDown());
            }
        }

        /**
         * Block row showing the block's description and optional notes from CourseTextFormatter.
         */
        class BlockHolder extends ItemHolder implements View.OnCreateContextMenuListener {
            CourseTextFormatter formatter;
            final TextView nameView;
            final TextView timeView;

            @Override
            public void bind(CourseItem item, int position) {
                String name = formatter.describe(item.course, item.block);
                nameView.setText(name);

                String txt = formatter.buildItemNotes(item.course, item.block, false);
                timeView.setVisibility(txt == null ? View.GONE : View.VISIBLE);
                if (txt != null) {
                    timeView.setText(txt);
                }
                itemView.setTag(new ItemTag(item, position));
            }

            @Override
            public void setListeners(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(longClickListener);
            }

            BlockHolder(View itemView) {
                super(itemView);
                formatter = new CourseTextFormatter(itemView.getContext());
                nameView = itemView.findViewById(R.id.content);
                timeView = itemView.findViewById(R.id.time_details);
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = new MenuInflater(view.getContext());
                ItemTag tag = (ItemTag) itemView.getTag();
                inflater.inflate(R.menu.context_menu_, menu);
                // hide course specific commands
                menu.findItem(R.id.menu_delete_block).setVisible(true);
                menu.findItem(R.id.menu_delete_course).setVisible(false);
                menu.findItem(R.id.menu_move_up).setVisible(tag.item.canMoveUp());
                menu.findItem(R.id.menu_move_down).setVisible(tag.item.canMoveDown());
            }
        }
    }

    /**
     * Called by the detail fragment after it edits a block, so that block's row is redrawn with
     * its new text.
     */
    @Override
    public void onBlockChanged(Course block) {
        updateDetail(block, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A right swipe goes back to the teams list; preventRepeat keeps one gesture from
        // navigating twice.
        if (handleTouch(ev) && swipeListener.isSwipeRight() && !appState.preventRepeat("swipe back")) {
            NavUtils.navigateUpTo(CourseListActivity.this,
                    new Intent(CourseListActivity.this, TeamsListActivity.class));
            overrideTransitionOut();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK)
                    return;
                // Turns the picked content URI into a Source; null is logged and reported as an
                // unexpected error.
                Source src = TeamsListActivity.getFileSource(this, data.getData());
                if (src == null) {
                    Logger.log("null provider in CourseListActivity::PickTeamsFile, data: %s", data.getData().toString());
                    showErrorWithSound(R.string.unexpectedError, true);
                    return;
                }
                // The database helper is set up before the import and the scan database is closed
                // after it.
                DbHelper.init(this);
                loadFromFile(src);
                ScanDatabase.getInstance().close();
                refreshList();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        CourseAdapter adapter = getListAdapter();
        if (adapter == null) {
            return super.onContextItemSelected(item);
        }
        // Context commands act on the row selected by the long click that opened the menu.
        int pos = adapter.getSelectedPosition();
        Course2 course = adapter.getSelectedCourse();
        if (itemId == R.id.menu_add_block) {
            if (course != null) {
                // The new block goes right after the selected block in the model and in the rows.
                // On a header, the selected block index is -1, so the block becomes index 0 at the
                // row just below the header.
                Course block = course.createBlock("", adapter.getSelectedBlockIndex() + 1);
                adapter.insertItems(pos + 1, new CourseItem[]{new CourseItem(course, block)});
                scrollToPosition(pos + 1);
            }
            return true;
        }
        if (itemId == R.id.menu_delete_block) {
            CourseTextFormatter ctf = new CourseTextFormatter(this);
            String message = getString(R.string.course_remove_block, ctf.describeItem(course, adapter.getSelectedBlock()));
            // Deletion waits for confirmation; command 2 and the row position come back in
            // onConfirmed.
            new ConfirmDialog().newInstance(2,
                            message, R.string.confirm_title, pos)
                    .setPositiveButton(R.string.delete)
                    .show(getSupportFragmentManager(), "remove block");
            return true;
        }
        if (itemId == R.id.menu_delete_course) {
            new ConfirmDialog().newInstance(1,
                            getString(R.string.course_remove_course, course.caption), R.string.confirm_title, pos)
                    .setPositiveButton(R.string.delete)
                    .show(getSupportFragmentManager(), "remove course");
            return true;
        }
        if (itemId == R.id.menu_move_up) {
            // The scroll target does not depend on whether the move happened.
            adapter.moveItem(pos, pos - 1);
            scrollToPosition(pos - 1);
            return true;
        }
        if (itemId == R.id.menu_move_down) {
            adapter.moveItem(pos, pos + 1);
            scrollToPosition(pos + 1);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_block_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The detail container exists only in layouts meant for two panes.
        twoPane = findViewById(R.id.block_detail_container) != null;

        // On a fresh start the app state is set up; after recreation the courses are restored from
        // the saved bundle instead.
        if (savedState == null) {
            initAppState();
        } else {
            Course2.restoreFromBundle(savedState);
        }

        // Runs the license limits check over all loaded courses each time the activity is created.
        checkAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeated taps on any option in quick succession are swallowed here.
        if (appState.preventRepeat(this.getClass().getName())) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            NavUtils.navigateUpFromSameTask(this);
            overrideTransitionOut();
            return true;
        }
        if (id == R.id.menu_action_add_course) {
            addCourse();
            return true;
        }
        if (id == R.id.menu_action_add_block) {
            pickBlocksFile();
            return true;
        }
        if (id == R.id.menu_action_clear) {
            // Clearing checkpoints needs a selected block; command 4 goes through onConfirmed to
            // the base class.
            if (getCourseModel() != null) {
                new ConfirmDialog().newInstance(4,
                                getString(R.string.course_remove_all_cp), R.string.confirm_title, 0)
                        .setPositiveButton(R.string.delete)
                        .show(getSupportFragmentManager(), "remove all cp");
            }
            return true;
        }
        if (id == R.id.menu_action_clear_all) {
            new ConfirmDialog().newInstance(5,
                            getString(R.string.course_remove_all_courses), R.string.confirm_title, 0)
                    .setPositiveButton(R.string.delete)
                    .show(getSupportFragmentManager(), "remove all courses");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        CourseAdapter adapter = getListAdapter();
        if (adapter != null) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Saves the selection so onResume can restore it on the adapter that refreshList
            // rebuilds.
            prefs.edit().putInt("cla_selection_pos", adapter.getSelectedPosition()).apply();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The block-specific items stay visible only in two-pane mode with a block selected;
        // setItemVisible can only hide them, never show them.
        boolean visible = twoPane && getCourseModel() != null;
        setItemVisible(menu.findItem(2131296355), visible)
                .setIcon(null)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        setItemVisible(menu.findItem(2131296358), visible);
        setItemVisible(menu.findItem(2131296360), visible);
        setItemVisible(menu.findItem(2131296356), visible);
        setItemVisible(menu.findItem(R.id.menu_action_clear), visible)
                .setTitle(R.string.clear_cp);
        // Unlike the other items, this one is shown or hidden directly, depending on whether any
        // course exists.
        menu.findItem(R.id.menu_action_clear_all).setVisible(Course2.hasCourses());
        // the list clears a block's checkpoints through menu_action_clear
        setItemVisible(menu.findItem(R.id.action_remove_checkpoints_all), false);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // Rebuilds the rows from the restored model.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt first, and the saved selection is applied to the new adapter
        // afterwards. A saved -1 leaves nothing selected, and scrollToPosition ignores it.
        refreshList();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int posSelected = prefs.getInt("cla_selection_pos", -1);
        CourseAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.setSelectedPosition(posSelected)
                    .updateDetailAt(posSelected)
                    .notifyItemChanged(posSelected);
            scrollToPosition(posSelected);
        }
    }
}
