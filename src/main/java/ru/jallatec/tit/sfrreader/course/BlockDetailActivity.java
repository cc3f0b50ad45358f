/*
 * Hosts the screen for one block of one course, picked by the "course_idx" and "block_idx" intent
 * extras. The activity resolves the block through Course2 and places a BlockDetailFragment for the
 * same indices. The fragment calls onBlockChanged to set the collapsing toolbar title. After rows
 * are inserted into the fragment's checkpoint list, the activity checks a moment later whether the
 * last new row is fully on screen and collapses the app bar if it is not. A right swipe and the Up
 * button both leave the screen, each with its own exit animation.
 */
package ru.jallatec.tit.sfrreader.course;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.course.Course;
import app.course.Course2;
import app.course.base.BaseCourseActivity;
import app.dialog.ConfirmDialog;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

public class BlockDetailActivity extends BaseCourseActivity implements BlockDetailFragment.BlockDetailHost {
	private int courseIdx;
	private int blockIdx;

	/**
	 * Collapses the app bar when the last inserted row, at adapter position start + count - 1, is
	 * not fully on screen. If that row has no view holder yet, nothing happens. For example,
	 * inserting 2 rows at 5 checks position 6.
	 */
	private void ensureItemVisible(int start, int count) {
		BlockDetailFragment fragment = getCourseFragment();
		if (fragment == null) return;
		if (fragment.binding == null) return;

		RecyclerView.ViewHolder holder = fragment.binding.checkpointList.findViewHolderForAdapterPosition(start + count - 1);
		Rect visRect = new Rect();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		AppBarLayout appBar = findViewById(R.id.appBar);
		if (appBar == null) return;
		if (holder != null) {
			/* item is not completely on screen */
			boolean isVisible = holder.itemView.getGlobalVisibleRect(visRect);
			// The app bar call happens only when the row is not visible at all, or its visible
			// rect is not fully inside the screen bounds (0..width-1, 0..height-1; a Rect's right and
			// bottom are exclusive). A fully shown row leaves the bar as it is.
			if (!isVisible || !(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels).contains(visRect))) {
				appBar.setExpanded(false, true);
			}
		}
	}

	/**
	 * The indices are re-read from the intent on every call, so a restored activity gets them back
	 * even though they are not saved in the bundle. Missing extras become -1.
	 */
	private void loadBlockFragment(boolean initial) {
		Intent intent = getIntent();
		courseIdx = intent.getIntExtra("course_idx", -1);
		blockIdx = intent.getIntExtra("block_idx", -1);
		BlockDetailFragment fragment = BlockDetailFragment.newInstance(courseIdx, blockIdx);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A first load adds the fragment; a reload after restore replaces whatever fragment the
		// manager already holds in the container.
		if (initial) ft.add(R.id.content_fragment, fragment);
		else ft.replace(R.id.content_fragment, fragment);
		ft.commit();
	}

	@Override
	protected void overrideTransitionOut() {
		overridePendingTransition(R.anim.stay_back, R.anim.slide_out_course_list);
	}

	@Override
	protected Course getCourseModel() {
		Course2 course = getCourseState();
		// Yields null when the course index does not resolve, for example -1 from a missing extra.
		return course == null ? null : course.getBlock(blockIdx);
	}

	@Override
	protected Course2 getCourseState() {
		return Course2.getByIndex(courseIdx);
	}

	@Override
	protected void onItemsInserted(int start, int count) {
		super.onItemsInserted(start, count);
		/* check later whether the last inserted item is fully on screen */
		BlockDetailFragment fragment = getCourseFragment();
		if (fragment == null) return;
		if (fragment.binding == null) return;
		// The 200 ms delay gives the RecyclerView time to lay out the new rows, so that
		// ensureItemVisible can find a view holder for the last one.
		new Handler(Looper.getMainLooper()).postDelayed(() -> ensureItemVisible(start, count), 200);
	}

	protected void playExitTransition() {
		overridePendingTransition(R.anim.stay_here, R.anim.pull_out_left);
	}

	@Override
	public void onBlockChanged(Course block) {
		CollapsingToolbarLayout appBar = findViewById(R.id.collapsingToolbarLayout);
		if (appBar == null) return;
		CourseTextFormatter labels = new CourseTextFormatter(this);
		String caption = block != null ? block.getCaption() : "";
		// The title is the block caption when it is non-empty, otherwise a number label from
		// CourseTextFormatter, and an empty string when there is no block.
		appBar.setTitle(block != null ? (caption != null && !"".equals(caption) ? caption : labels.numberLabel(Course2.findByBlock(block), block)) : "");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/* swipe-back gesture navigates up to the teams list */
		if (handleTouch(ev) && swipeListener.isSwipeRight() && !appState.preventRepeat("swipe back")) {
			NavUtils.navigateUpTo(this, new Intent(this, TeamsListActivity.class));
			playExitTransition();
			return true;
		}
		else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_detail);
		Toolbar toolbar = findViewById(R.id.activityToolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		// On a fresh start the app state is set up and the fragment is added here. On re-creation
		// this is skipped and onRestoreInstanceState reloads the fragment instead.
		if (savedInstanceState == null) {
			initAppState();
			loadBlockFragment(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeated clicks within the guard's window are swallowed and reported as handled, so they
		// trigger nothing.
		boolean isRecentClick = appState.preventRepeat(getClass().getName());
		if (isRecentClick) return true;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent intent = new Intent(this, CourseListActivity.class);
			NavUtils.navigateUpTo(this, intent);
			overrideTransitionOut();
			return true;
		}
		else if (id == R.id.action_remove_checkpoints_all) {
			Course course = getCourseModel();
			if (course != null) {
				// The removal is only requested here through a confirmation dialog with code 4 and
				// argument 0. Nothing is deleted in this method.
				new ConfirmDialog().newInstance(4,
						getString(R.string.cont_delete_all_checkpoints_from_block),
						R.string.remove, 0L
				).setPositiveButton(R.string.remove_confirm)
						.show(getSupportFragmentManager(), "remove all cp");
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is shared with other course screens, so the items that do not apply to a single
		// block are hidden.
		menu.findItem(R.id.action_insert_checkpoint).setVisible(false);
		menu.findItem(R.id.action_add_checkpoints_multiple).setVisible(false);
		menu.findItem(R.id.action_remove_block).setVisible(false);
		menu.setGroupVisible(R.id.course_list_group, false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the fragment with a fresh one for the same indices.
		if (savedInstanceState != null) loadBlockFragment(false);
	}
}
