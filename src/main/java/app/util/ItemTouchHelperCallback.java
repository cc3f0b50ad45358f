/*
 * Connects a RecyclerView drag helper to an adapter. Only vertical moves are allowed and swipes
 * are off. Each move is passed to the adapter with the two adapter positions, and the adapter's
 * result tells the helper whether the move happened. Since long-press drag is off, a drag begins
 * only when code calls the helper's startDrag, which the DragStarter interface lets a row's handle
 * do.
 */
package app.util;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags list items up and down; drags start from a handle (DragStarter), not on long press.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    public interface DragStarter {
        void startDrag(RecyclerView.ViewHolder holder);
    }

    public interface ItemTouchAdapter {
        /** @return whether the item moved */
        boolean onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    private final ItemTouchAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags of 0 mean the user cannot trigger onSwiped by swiping.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
