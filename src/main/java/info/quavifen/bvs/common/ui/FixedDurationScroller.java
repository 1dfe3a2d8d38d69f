/*
 * Makes every scroll started through either startScroll overload last the same fixed time,
 * whatever duration a caller passes or omits.
 */
package info.quavifen.bvs.common.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    /**
     * Duration in milliseconds; set to 600 in the constructor and never changed afterwards.
     */
    private int duration;

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.duration = 600;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) { super.startScroll(startX, startY, dx, dy, this.duration); }

}
