package info.quavifen.bvs.common.ui;

/**
 * Implemented by view holders that show when their row is picked up by a drag or swipe.
 */
public interface ItemTouchViewHolder {

    /**
     * The row has been picked up: highlight it.
     */
    void onItemSelected();

    /**
     * The row has been released: clear the highlight.
     */
    void onItemClear();
}
