package ru.jallatec.tit.sfrreader;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectable list adapter.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter {
	/**
	 * Selected position
	 */
	protected int selectedPosition = RecyclerView.NO_POSITION;
	/**
	 * ID of the selected item
	 */
	protected Long selectedId;
	/**
	 * List holding only the placeholder item, used when there is nothing else to show.
	 */
	protected final ArrayList<Object> placeholderList = new ArrayList<Object>(1);
	/**
	 * Disable selection changes
	 */
	protected boolean freezeSelection;
	/**
	 * Current list
	 */
	protected List items;
	/**
	 * Set while a search or course filter narrows the list
	 */
	protected boolean filtered;
	/**
	 * Placeholder item
	 */
	protected final Object placeholder;
	/**
	 * The attached recycler view
	 */
	protected RecyclerView recyclerView;

	/**
	 * @param position item position
	 * @return item ID
	 */
	long getItemIdAt(int position) {
		// The placeholder list and any out-of-range position both yield NO_ID.
		return items == placeholderList || position < 0 || position >= items.size() ? RecyclerView.NO_ID
				: getItemId(items.get(position));
	}

	/**
	 * Returns index of the item by its identifier
	 *
	 * @param id desired ID
	 * @return position of the item
	 */
	int indexOfId(long id) {
		int position = 0;
		// A frozen adapter reports no position for any id.
		if (items == null || freezeSelection) return RecyclerView.NO_POSITION;
		for (Object item : items)
			if (getItemId(item) == id) return position;
			else position++;
		return RecyclerView.NO_POSITION;
	}

	/**
	 * Get position of the selected item.
	 *
	 * @return index of the selected item, {@link RecyclerView#NO_POSITION} for none
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Get ID of the selected item.
	 *
	 * @return ID of the selected item, null if none selected.
	 */
	public Long getSelectedId() {
		return selectedId;
	}

	/**
	 * Select or clear the specified item.
	 *
	 * @param item item to select (null for clearing selection)
	 * @return true if the selection changed
	 */
	boolean select(Object item) {
		if (items != null && item != null) {
			int position = 0;
			for (Object option : items) {
				// Matching is by identity, so an equal but distinct object is not found.
				if (option == item) {
					setSelectedPosition(position);
					if (recyclerView != null)
						recyclerView.scrollToPosition(position);
					onItemSelected(item);
					return true;
				}
				position++;
			}
			// An item not in the list clears the selection; a null item or list leaves it
			// unchanged.
			setSelectedPosition(RecyclerView.NO_POSITION);
		}
		return false;
	}

	/**
	 * Select the item at the specified position.
	 *
	 * @param position position of item to select
	 */
	public void setSelectedPosition(int position) {
		// A frozen adapter ignores every change, and the same position skips redundant
		// notifications.
		if (position == this.selectedPosition || freezeSelection) return;
		int previousPosition = selectedPosition;
		this.selectedPosition = position;
		// Both the old and the new row are notified so that both redraw.
		notifyItemChanged(previousPosition);
		notifyItemChanged(selectedPosition);
	}

	/**
	 * Get ID of an item
	 *
	 * @param item item
	 * @return ID of the item
	 */
	protected abstract long getItemId(Object item);

	@Override
	public int getItemCount() {
		// The constructor swaps a null or empty source for the placeholder list, so this is at
		// least 1 until items is reassigned.
		return items.size();
	}

	/**
	 * Fired when a item has been selected.
	 *
	 * @param item selected item
	 */
	public abstract void onItemSelected(Object item);

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = null;
		super.onDetachedFromRecyclerView(recyclerView);
	}

	/**
	 * <p>Constructor.</p>
	 */
	SelectableAdapter(List sourceList, Object placeholder, boolean freezeSelection, boolean filtered) {
		this.freezeSelection = freezeSelection;
		// A frozen adapter shows only the placeholder, whatever sourceList holds.
		this.items = freezeSelection || sourceList == null || sourceList.size() == 0 ? placeholderList : sourceList;
		this.filtered = filtered;
		this.placeholder = placeholder;
		// placeholderList is per instance, so it holds exactly this one placeholder.
		placeholderList.add(placeholder);
	}
}
