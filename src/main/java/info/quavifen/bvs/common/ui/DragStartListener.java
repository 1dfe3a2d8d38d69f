package info.quavifen.bvs.common.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a drag handle start the drag of its row at once, without a long press.
 */
public interface DragStartListener {

    /**
     * viewHolder is the row whose drag handle was touched.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
