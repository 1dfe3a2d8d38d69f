/*
 * Turns ItemTouchHelper gestures into calls on an ItemTouchAdapter: a drag over a row of the same
 * view type becomes onItemMove, and a finished swipe becomes onItemDismiss. Holders that implement
 * ItemTouchViewHolder are told when their row is picked up and when it is released. During a swipe
 * only the row's foreground view is drawn offset. clearView resets that foreground's translation,
 * so a recycled row shows it in place again.
 */
package info.quavifen.bvs.common.ui;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import info.quavifen.bvs.R;

/**
 * The one ItemTouchHelper callback of all lists. Every row can be dragged up and down; only a row
 * with a frameLayoutItemForeground can be swiped, and then only that foreground slides, uncovering
 * the "delete" label behind it.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Null when the holder is null or its row has no foreground view; callers then deny the swipe
     * or fall back to the default handling of the whole row.
     */
    private static View getForeground(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null)
            return null;
        return viewHolder.itemView.findViewById(R.id.frameLayoutItemForeground);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Button, warning and preference rows have no foreground and cannot be swiped away
        int swipeFlags = getForeground(viewHolder) != null ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types are never swapped, so an item cannot be dragged in among
        // another kind of row; returning false leaves both rows where they are.
        if (source.getItemViewType() != target.getItemViewType())
            return false;
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Both drag and swipe states trigger the highlight; on idle nothing is called here, and
        // the instanceof test also rejects a null holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The default clearView resets only the whole item view, so the foreground that
        // onChildDraw moved is reset separately below.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
        View foreground = getForeground(viewHolder);
        if (foreground != null)
            getDefaultUIUtil().clearView(foreground);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foreground = getForeground(viewHolder);
        // Drags fall through to the default drawing, which translates the whole row by dX and dY.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && foreground != null) {
            // Only the foreground slides; the row itself stays in place
            getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
