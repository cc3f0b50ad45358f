/*
 * Shows and edits one block of a course: its type, the mass start switch with date and time, a
 * summary line, and a reorderable checkpoint list. onCreate resolves the block from the arguments
 * and registers the fragment as its Observer. Each update() call then pushes the title to the host
 * activity, refreshes bindings, section visibility and the summary. CheckpointAdapter keeps an
 * array snapshot of the block's controls. Drags and context-menu moves change both the snapshot
 * and the model, while insertions and removals reload the snapshot after the model has changed.
 * Date and time dialogs report back through onDateSet and onTimeSet, which write the mass start
 * time into the block.
 */
package ru.jallatec.tit.sfrreader.course;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import app.log.Logger;
import app.course.Control;
import app.course.Course;
import app.course.Course.CourseType;
import app.course.Course2;
import app.dialog.CheckpointAddDialog;
import app.dialog.ConfirmDialog;
import app.dialog.DateTimeDialog;
import app.util.ClickPreventer;
import app.util.ItemTouchHelperCallback;
import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.databinding.BlockDetailBinding;

/**
 * Registers with the block as an Observer and with the date/time dialog as a listener. It also
 * lets the adapter start drags through the ItemTouchHelper.
 */
public class BlockDetailFragment extends Fragment implements ItemTouchHelperCallback.DragStarter, Observer, DateTimeDialog.Listener {
	/**
	 * The activity implements this interface to receive the block whenever it changes, so it can
	 * show the title.
	 */
	interface BlockDetailHost {
		void onBlockChanged(Course block);
	}

	private Course block;
	/**
	 * Null until onCreateView inflates the layout. Most helpers check it before touching views.
	 */
	BlockDetailBinding binding;
	/**
	 * Drops repeated taps on the mass start date and time buttons so that only one dialog opens.
	 */
	private final ClickPreventer clickGuard;
	/**
	 * Replaced each time the list gets a new adapter. The old helper is detached first so it does
	 * not keep driving the previous adapter.
	 */
	ItemTouchHelper itemTouchHelper = null;

	public BlockDetailFragment() {
		super();
		this.clickGuard = new ClickPreventer();
	}

	public static BlockDetailFragment newInstance(int courseIdx, int blockIdx) {
		Bundle args = new Bundle();
		args.putInt("course_idx", courseIdx);
		args.putInt("block_idx", blockIdx);
		BlockDetailFragment fragment = new BlockDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns null while the fragment is detached or has no view, so callers fall back or return
	 * early.
	 */
	private CheckpointAdapter getAdapter() {
		if (getContext() == null) return null;
		if (binding == null) return null;
		return (CheckpointAdapter) binding.checkpointList.getAdapter();
	}

	/**
	 * Turns a requested insert index into a valid one. Out-of-range values go to the end. Index 0
	 * moves past a leading type 1 control, and an index just after a type 2 control moves before
	 * it. For example, with 5 controls, -1 becomes 5, and if control 4 is type 2 the result is 4.
	 * A block with no controls always yields 0.
	 */
	private int adjustInsertPosition(int position) {
		if (block.controls != null) {
			int cpCount = block.controls.size();
			if (cpCount != 0) {
				if (position < 0 || position > cpCount) position = cpCount;
				if (position == 0 && block.getControl(position).getType() == 1) position+= 1;
				if (position > 0 && block.getControl(position-1).getType() == 2) position-= 1;
				return position;
			}
		}
		return 0;
	}

	private void onMassStartToggled(CompoundButton button, boolean isChecked) {
		if (block == null) return;
		setMassStart(isChecked);
		// Turning the switch on while no start time exists opens the date dialog straight away,
		// through the same guarded click path as the button.
		if (isChecked && block.getMassStartMillis() == null) {
			if (binding != null) {
				binding.massDateButton.performClick();
			}
		}
	}

	private void onMassDateClicked(View button) {
		if (block == null) return;
		if (clickGuard.preventRepeat("massstart date btn")) return;
		Long millis = block.getMassStartMillis();
		if (millis == null) {
			// With no stored time, the date dialog starts at the current moment.
			millis = System.currentTimeMillis();
		}
		new DateTimeDialog().withMillis(millis).withTarget(this).show(getParentFragmentManager(), "mass date dlg");
	}

	private void onMassTimeClicked(View button) {
		if (block == null) return;
		if (clickGuard.preventRepeat("massstart time btn")) return;
		Long millis = block.getMassStartMillis();
		Calendar calendar = null;
		if (millis != null) {
			calendar = new GregorianCalendar();
			calendar.setTimeInMillis(millis);
		}
		// Without a stored time, the time dialog starts at 09:00.
		new DateTimeDialog().withTime(true, calendar != null ? calendar.get(Calendar.HOUR_OF_DAY) : 9, calendar != null ? calendar.get(Calendar.MINUTE) : 0).withTarget(this).show(getParentFragmentManager(), "mass time dlg");
	}

	/**
	 * Only type 0 controls count. For example, numbers 31 and 45 give 46, while a block with none,
	 * or only lower numbers, gives 31.
	 */
	private int nextSequenceNumber() {
		/* one above the highest checkpoint number in current block, at least 30 */
		int number = 30;
		if (block.controls != null) {
			for (Control cp : block.controls) {
				if (cp.getType() == 0) number = Math.max(number, cp.number);
			}
		}
		return number+1;
	}

	/**
	 * The model is updated first, then the sections are shown or hidden to match the new type.
	 */
	private void applyBlockType(CourseType type) {
		block.setType(type);
		updateFormVisibility(type, block.isMassStartActive());
	}

	private void setMassStart(boolean enable) {
		block.setMassStartEnabled(enable);
		updateFormVisibility(block.type, enable);
	}

	private static void setVisible(View view, boolean isVisible) {
		if (view != null) view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a new adapter from the current block state. The touch helper is detached first and
	 * then recreated around the new adapter.
	 */
	private void refreshCheckpointList() {
		Context context = getContext();
		if (context == null) return;
		if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
		if (binding == null) return;

		CheckpointAdapter adapter = new CheckpointAdapter(context, block, this);
		binding.checkpointList.setAdapter(adapter);
		itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(adapter));
		itemTouchHelper.attachToRecyclerView(binding.checkpointList);
	}

	/**
	 * The Rogaine section shows only for Rogaine, the non-direct section for any type except
	 * Direct, and the choice section for Choice and Choice1. The mass start time section needs
	 * both block support and the switch to be on.
	 */
	private void updateFormVisibility(CourseType type, boolean massStartOn) {
		if (binding == null) return;
		setVisible(binding.rogaineGroup, type == CourseType.Rogaine);
		setVisible(binding.nonDirectGroup, type != CourseType.Direct);
		setVisible(binding.choiceGroup, type == CourseType.Choice || type == CourseType.Choice1);
		setVisible(binding.massStartGroup, block != null && block.isMassStartSupported());
		setVisible(binding.massStartTimeGroup, block != null && block.isMassStartSupported() && massStartOn);

		/* IME actions: Next only while more fields follow for this block type */
		binding.baseLastEdit.setImeOptions(type != CourseType.Direct ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		binding.nonDirectLastEdit.setImeOptions(type == CourseType.Choice
								|| type == CourseType.Choice1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * The summary comes from CourseTextFormatter.buildItemNotes for this block.
	 */
	private void updateSummary() {
		Context context = getContext();
		if (context == null) return;
		if (block == null || binding == null) return;

		CourseTextFormatter labels = new CourseTextFormatter(context);
		String text = labels.buildItemNotes(null, block, true);
		boolean visible = !TextUtils.isEmpty(text);
		// The text is replaced only when it is non-empty, so a row being hidden keeps its old text
		// during the animation.
		if (visible) {
			binding.summaryText.setText(text);
		}

		/* empty or undefined summary must be hidden */
		BasePermActivity.animateVisibility(binding.summaryText, visible);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		Context context = getContext();
		CheckpointAdapter adapter = getAdapter();
		if (adapter == null) return super.onContextItemSelected(item);
		// Every action works on the row last selected in the adapter. The index is -1 when nothing
		// is selected.
		int selectedIndex = adapter.getSelectedIndex();

		if (id == R.id.action_add_checkpoint) {
			/* adds one checkpoint after the selected one */
			showAddDialog(false, selectedIndex+1);
			return true;
		}
		else if (id == R.id.action_add_checkpoints) {
			/* adds several checkpoints after the selected one */
			showAddDialog(true, selectedIndex+1);
			return true;
		}
		else if (id == R.id.action_move_up) {
			if (block == null) return true;

			// The adapter may refuse the move, for example when the model finds no target, and the
			// list still scrolls toward the requested row.
			adapter.onItemMove(selectedIndex, selectedIndex-1);
			binding.checkpointList.smoothScrollToPosition(selectedIndex-1);
			return true;
		}
		else if (id == R.id.action_move_down) {
			if (block == null) return true;

			adapter.onItemMove(selectedIndex, selectedIndex+1);
			binding.checkpointList.smoothScrollToPosition(selectedIndex+1);
			return true;
		}
		else if (id == R.id.action_remove_checkpoint) {
			if (block == null || context == null) return true;

			ChoiceLabelFormatter labels = new ChoiceLabelFormatter(context);
			CharSequence caption = labels.prefixedLabel(block.getControl(selectedIndex));
			// The removal is only requested through a confirmation dialog with code 3, carrying
			// the selected index. Nothing is deleted here.
			new ConfirmDialog().newInstance(3,
					getString(R.string.cont_delete_checkpoint, caption),
					R.string.remove, selectedIndex
			).setPositiveButton(R.string.remove_confirm)
					.show(getParentFragmentManager(), "remove checkpoint");
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Both indices must be present. If either one is missing, or the course or block lookup
		// fails, block stays null and every handler returns early.
		if (args != null && args.containsKey("course_idx") && args.containsKey("block_idx")) {
			Course2 course = Course2.getByIndex(getArguments().getInt("course_idx", -1));
			block = course != null ? course.getBlock(getArguments().getInt("block_idx", -1)) : null;
		}
		if (block != null) block.addObserver(this);
		// At this point there is no binding yet, so this call mostly sends the block to the host
		// for its title.
		update(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		// Without an activity no view is made, and the error is logged.
		if (activity == null) {
			Logger.error("null activity in BlockDetailFragment::onCreateView");
			return null;
		}
		update(null, null);

		binding = DataBindingUtil.inflate(
				inflater, R.layout.block_detail, container, false);
		binding.setBlock(block);
		// The whole content area is hidden when no block resolved.
		setVisible(binding.contentView, block != null);
		ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter
				.createFromResource(activity,
						R.array.course_block_types,
						R.layout.spinner_item_checked);
		adapterSpinner.setDropDownViewResource(R.layout.spinner_item_dropdown_1);
		binding.typeSpinner.setAdapter(adapterSpinner);
		binding.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (block == null) return;
				// Relies on the order of R.array.course_block_types matching the order of the
				// CourseType constants.
				applyBlockType(CourseType.values()[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (block != null) {
			// Setting the spinner to the current type makes its listener fire later with the same
			// type, which writes it back to the block.
			binding.typeSpinner.setSelection(block.type.ordinal());
			updateFormVisibility(block.type, block.isMassStartActive());
			refreshCheckpointList();
			updateSummary();
		}

		// The listeners are attached after the views are filled with the block's state.
		binding.massStartSwitch.setOnCheckedChangeListener((button, isChecked) -> onMassStartToggled(button, isChecked));
		binding.massDateButton.setOnClickListener(button -> onMassDateClicked(button));
		binding.massTimeButton.setOnClickListener(button -> onMassTimeClicked(button));

		return binding.getRoot();
	}

	@Override
	public void onDestroy() {
		// Undoes the addObserver from onCreate, so a released fragment stops receiving block updates.
		if (block != null) block.deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onTimeSet(boolean isStart, int hourOfDay, int minute) {
		// Blocks without mass start support ignore dialog results.
		if (block == null || !block.isMassStartSupported()) return;
		Long millis = block.getMassStartMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		if (millis != null) {
			/* must keep date if already set */
			calendar.setTimeInMillis(millis);
		}
		// Seconds and milliseconds are cleared so that the stored start falls exactly on the
		// minute. With no stored value, the date is today.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		block.setMassStartTime(calendar);
	}

	@Override
	public void startDrag(RecyclerView.ViewHolder holder) {
		if (itemTouchHelper != null) itemTouchHelper.startDrag(holder);
	}

	/**
	 * Shows a snapshot array of the block's controls instead of reading block.controls directly.
	 * The snapshot is changed by swaps during moves and is reloaded after insertions or removals,
	 * so it must be kept in step with the model through these calls. selectedIndex is -1 when no
	 * row is selected.
	 */
	public static class CheckpointAdapter extends RecyclerView.Adapter implements ItemTouchHelperCallback.ItemTouchAdapter {
		/**
		 * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
		 */
		class CheckpointViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
			Control cp;
			final TextView titleView;
			ChoiceLabelFormatter labels;
			ImageView dragHandle;

			public void bind(Control checkpoint) {
				this.cp = checkpoint;
				this.titleView.setText(labels.typeLabel(checkpoint));
			}

			CheckpointViewHolder(View itemView) {
				super(itemView);
				// Get the widgets reference from XML layout
				titleView = itemView.findViewById(R.id.label);
				labels = new ChoiceLabelFormatter(itemView.getContext());
				dragHandle = itemView.findViewById(R.id.icon);
				itemView.setOnCreateContextMenuListener(this);
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				MenuInflater inflater = new MenuInflater(v.getContext());
				inflater.inflate(R.menu.controls_popup, menu);

				// The index comes from the model through indexOfControl, not from the adapter
				// position. The block then decides whether the move items are shown.
				int selectedIndex = CheckpointAdapter.this.block.indexOfControl(cp);
				menu.findItem(R.id.action_move_up).setVisible(CheckpointAdapter.this.block.canMoveUp(selectedIndex));
				menu.findItem(R.id.action_move_down).setVisible(CheckpointAdapter.this.block.canMoveDown(selectedIndex));
				menu.findItem(R.id.action_edit_checkpoint).setVisible(false);
			}
		}

		/**
		 * Guards replacing the snapshot array and swapping its entries.
		 */
		private final Object lock = new Object();
		Context context;
		Course block;
		private Control[] checkpoints;
		private int selectedIndex = -1;
		ItemTouchHelperCallback.DragStarter listener;
		private final View.OnClickListener clickListener = view -> onItemClick(view);

		CheckpointAdapter(Context context, Course block, ItemTouchHelperCallback.DragStarter listener) {
			this.context = context;
			this.block = block;
			loadCheckpoints();
			this.listener = listener;
		}

		private void loadCheckpoints() {
			synchronized (lock) {
				// A null control list becomes an empty array, so getItemCount returns 0.
				this.checkpoints = block.controls == null /* block may have no controls at all */
						? new Control[]{} : block.controls.toArray(new Control[]{});
			}
		}

		private void onItemClick(View view) {
			CourseListActivity.ItemTag tag = (CourseListActivity.ItemTag) view.getTag();
			select(tag.position);
		}

		/** touching the drag handle selects the item and starts dragging it */
		private boolean onItemTouch(CheckpointViewHolder holder, View view, MotionEvent event) {
			// Only the first touch-down acts. The new row is marked selected on its view directly,
			// without a rebind that could disturb the drag that starts here.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setSelected(holder.getAdapterPosition(), false);
				holder.itemView.setSelected(true);
				listener.startDrag(holder);
				return true;
			}
			return false;
		}

		/** selects the long-clicked item; returns false so the context menu still opens */
		private boolean onItemLongClick(CheckpointViewHolder holder, View view) {
			// Like a drag start, the old row is refreshed and the new row is marked on its view
			// without a rebind.
			setSelected(holder.getAdapterPosition(), false);
			/** mark the item view as selected */
			holder.itemView.setSelected(true);
			return false;
		}

		@Override
		public void onItemDismiss(int position) {
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			// The block picks the real target, which may be nearer than requested. For example,
			// dragging from 2 toward 4 with target 4 swaps (2,3) and then (3,4), so the item
			// bubbles into place before the model gets the same move. Returning false when the
			// target equals the start leaves everything unchanged.
			int nextPosition;
			if (fromPosition < toPosition) {
				nextPosition = block.findMoveDownTarget(fromPosition, toPosition-fromPosition);
				if (nextPosition == fromPosition) return false;
				for (int i = fromPosition; i < nextPosition; i++) {
					swapItems(i, i+1);
				}
				block.moveControlDown(fromPosition, nextPosition-fromPosition);
			} else {
				nextPosition = block.findMoveUpTarget(fromPosition, fromPosition-toPosition);
				if (nextPosition == fromPosition) return false;
				for (int i = fromPosition; i > nextPosition; i--) {
					swapItems(i, i-1);
				}
				block.moveControlUp(fromPosition, fromPosition-nextPosition);
			}
			// The selection follows the moved item.
			selectedIndex = nextPosition;
			notifyItemMoved(fromPosition, nextPosition);
			return true;
		}

		private void swapItems(int posFrom, int posTo) {
			synchronized (lock) {
				Control place = checkpoints[posFrom];
				checkpoints[posFrom] = checkpoints[posTo];
				checkpoints[posTo] = place;
			}
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void removeCheckpoint(int index) {
			// A selection at or after the removal point would shift, so it is cleared. For example,
			// removing at 2 with 3 selected deselects 3.
			if (index <= selectedIndex) setSelected(-1, true);
			loadCheckpoints();
			notifyItemRemoved(index);
		}

		public void insertCheckpoints(int start, int count) {
			// A selection at or after the insertion point would shift, so it is cleared, as on
			// removal.
			if (start <= selectedIndex) setSelected(-1, true);
			loadCheckpoints();
			notifyItemRangeInserted(start, count);
		}

		public void bindCheckpoint(CheckpointViewHolder holder, int position) {
			Control checkpoint = checkpoints[position];
			holder.bind(checkpoint);

			holder.itemView.setSelected(selectedIndex == position);
			/** drag handle only for regular checkpoints, and only if there is more than one item */
			holder.dragHandle.setVisibility((checkpoint.getType() != 0 || checkpoints.length <= 1) ? View.INVISIBLE : View.VISIBLE);

			// The listeners are set again on every bind because holders are recycled for other
			// rows.
			holder.dragHandle.setOnTouchListener((view, event) -> onItemTouch(holder, view, event));
			holder.itemView.setOnLongClickListener((view) -> onItemLongClick(holder, view));
		}

		@Override
		public CheckpointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflate the layout, initialize the holder
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.checkpoint_item, parent, false);
			return new CheckpointViewHolder(view);
		}

		public void select(int index) {
			setSelected(index, true);
		}

		/**
		 * Picking the already selected index does nothing. The previous row is always refreshed,
		 * but the new one only when notify is true. Callers that pass false mark the view
		 * themselves.
		 */
		public void setSelected(int index, boolean notify) {
			if (index == selectedIndex) return;
			/** deselect previously selected one */
			notifyItemChanged(selectedIndex);
			/** select current item */
			selectedIndex = index;
			if (notify) notifyItemChanged(selectedIndex);
		}

		@Override
		public int getItemCount() {
			return checkpoints.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			this.bindCheckpoint((CheckpointViewHolder) holder, position);
		}
	}

	public void selectCheckpoint(int selectedIndex) {
		CheckpointAdapter adapter = getAdapter();
		if (adapter == null) return;
		adapter.select(selectedIndex);
		binding.checkpointList.smoothScrollToPosition(selectedIndex);
	}

	/**
	 * The summary is refreshed first. With no adapter or a negative index, the whole list is
	 * rebuilt instead of a single row being removed.
	 */
	public void removeCheckpointAt(int selectedIndex) {
		updateSummary();
		CheckpointAdapter adapter = getAdapter();
		if (adapter == null || selectedIndex < 0) {
			refreshCheckpointList();
			return;
		}
		adapter.removeCheckpoint(selectedIndex);
	}

	/**
	 * Same fallback as for removal: without an adapter, or with a negative index or count, the
	 * list is rebuilt from the block.
	 */
	public void insertCheckpoints(int selectedIndex, int checkpointCount) {
		updateSummary();
		CheckpointAdapter adapter = getAdapter();
		if (adapter == null || selectedIndex < 0 || checkpointCount < 0) {
			refreshCheckpointList();
			return;
		}
		adapter.insertCheckpoints(selectedIndex, checkpointCount);
	}

	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
		if (block == null || !block.isMassStartSupported()) return;
		/* retrieve existing time from model */
		Long millis = block.getMassStartMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		if (millis != null) {
			/* keep time if already set */
			calendar.setTimeInMillis(millis);
		}
		calendar.set(Calendar.YEAR, year);
		// The month is zero-based, as Calendar requires.
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// A date picked with no stored time gets 09:00:00.000. An existing time of day is kept.
		if (millis == null) {
			/* if was not set, set 09:00 */
			calendar.set(Calendar.HOUR_OF_DAY, 9);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		block.setMassStartTime(calendar);
	}

	public void showAddDialog(boolean multiple, int at) {
		if (block == null) return;
		// The dialog gets the next suggested number and the insert index already passed through
		// adjustInsertPosition.
		CheckpointAddDialog dialog = new CheckpointAddDialog()
				.setTag(nextSequenceNumber(), adjustInsertPosition(at))
				.setAddMultiple(multiple);
		dialog.show(getParentFragmentManager(), multiple ? "addManyCP" : "addOneCP");
	}

	public void reloadCheckpoints() {
		refreshCheckpointList();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (block == null) return;
		FragmentActivity activity = getActivity();
		if (activity instanceof BlockDetailFragment.BlockDetailHost) {
			BlockDetailHost host = (BlockDetailHost) activity;
			host.onBlockChanged(block);
		}
		if (binding != null) binding.executePendingBindings();
		updateFormVisibility(block.type, block.isMassStartActive());
		updateSummary();
	}
}
