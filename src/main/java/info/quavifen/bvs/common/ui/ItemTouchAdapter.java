package info.quavifen.bvs.common.ui;

/**
 * Implemented by list adapters whose rows are moved by drag and drop or removed by a swipe.
 * Called by ItemTouchHelperCallback.
 */
public interface ItemTouchAdapter {

    /**
     * A dragged row has passed another row: move the item and notify the move.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * A row has been swiped away: remove (or mark) the item and notify it.
     */
    void onItemDismiss(int position);
}
