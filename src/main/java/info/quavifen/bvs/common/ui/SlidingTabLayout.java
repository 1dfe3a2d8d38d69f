/*
 * Keeps a strip of tab titles in step with a ViewPager. setViewPager builds one TextView per
 * adapter page inside a TabStrip and adds a PageListener. From then on, the pager's scroll
 * callbacks move both the strip's indicator and this view's horizontal scroll, while a tap on a
 * tab calls setCurrentItem. The number of tabs is fixed when setViewPager runs, and every lookup
 * by position is checked against the strip's current child count.
 */
package info.quavifen.bvs.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.quavifen.bvs.R;

/**
 * Scrollable strip of tabs over a ViewPager: one tab per page, titled by the adapter's
 * getPageTitle. A tap on a tab selects its page, and an indicator under the tabs follows the
 * pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * These sizes are in dp or sp; the dp values are multiplied by the display density where they
     * are used.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final int titleOffset;
    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when its tabs are narrower than the view
        setFillViewport(true);
        // Dips times density gives pixels; for example, 24 dp at density 2.0 is 48 px.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the tabs from the pager's adapter. The page listener is added, so listeners the
     * caller registered on the pager stay in place.
     */
    public void setViewPager(ViewPager pager) {
        // Clearing first means a null pager leaves an empty strip with no listener added.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            // Copied into a final local, because the anonymous listener can only capture an
            // effectively final value and i keeps changing.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 on every tab, together with setFillViewport, shares any spare width equally
            // when the tabs are narrower than the view.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks and underlines the pager's current page at once, before any scroll callback
        // arrives.
        selectTab(viewPager.getCurrentItem());
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brings the current page's tab into view when the view is shown; with an empty strip,
        // scrollToTab does nothing.
        if (viewPager != null)
            scrollToTab(viewPager.getCurrentItem(), 0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setSelected(i == position);
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabCount = tabStrip.getChildCount();
        // Out-of-range indexes are ignored, so a pager position without a tab never throws here.
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount)
            return;
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // positionOffset is in pixels here: the part of the tab's width already scrolled past.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The first tab at rest scrolls to 0 with no margin. For example, tab 2 with its left edge
        // at 300 px and a titleOffset of 48 px scrolls to 252.
        if (tabIndex > 0 || positionOffset > 0) {
            // Keep a part of the previous tab in view
            targetScrollX -= titleOffset;
        }
        // HorizontalScrollView.scrollTo clamps to the child's bounds, so a negative or too-large
        // target ends at the nearest edge.
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state reported by the pager; onPageSelected reads it to tell a selection
         * made by scrolling from one made without a scroll.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if (tabCount == 0 || position < 0 || position >= tabCount)
                return;
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // For example, a tab 200 px wide at an offset of 0.25 gives 50 px, so the strip
            // follows the finger smoothly instead of jumping one page at a time.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator
            // and the scroll; doing it here too would snap them to the new page before the
            // animation ends.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Selected without a scroll (e.g. a tab tap or setCurrentItem without animation)
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs in every case, so the selected state of the tab views always follows the
            // selected page.
            selectTab(position);
        }
    }

    /**
     * Row of tab views that draws the selection indicator under the current tab, moved towards
     * the next tab by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        /**
         * Index of the tab the indicator starts from, and the fraction from 0 to 1 of the way
         * towards the next tab, as last reported by the pager.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; clearing this flag lets the indicator be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            indicatorPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // selectedPosition can outlive a rebuild with fewer tabs, so it is checked against the
            // current children.
            if (childCount == 0 || selectedPosition >= childCount)
                return;
            View selectedTitle = getChildAt(selectedPosition);
            float left = selectedTitle.getLeft();
            float right = selectedTitle.getRight();
            // Linear interpolation between the two tabs: at offset 0.5, from a tab spanning 0 to
            // 100 towards one spanning 100 to 250, the indicator spans 50 to 175.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right;
            }
            // A bar indicatorThickness pixels high along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
