/*
 * Keeps a scrollable row of equal-width text tabs in step with a ViewPager. setViewPager rebuilds
 * the tabs from the adapter and registers InternalViewPagerListener on the pager. That listener
 * passes each scroll position and offset to SlidingTabStrip, which stores them and redraws the
 * indicator; it then scrolls this view to keep the tab in sight and forwards the event to the
 * listener from setOnPageChangeListener. The pager must have its adapter before setViewPager is
 * called, since the tab count and titles are read from it then and not again.
 */
package tv.wizzard.podcastapp.SlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tv.wizzard.podcastapp.R;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title, sharing the
 * width, with an indicator line under the selected tab that follows the pager while it scrolls.
 * Tapping a tab moves the pager to that page. Page changes are passed on to the listener set with
 * setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = "SlidingTabLayout";
    /**
     * Pixels kept to the left of a tab that is scrolled to; converted from dips once in the
     * constructor.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 12;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private final SlidingTabStrip mTabStrip;
    private final int mTitleOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width, so the tabs share it when they fit.
        setFillViewport(true);

        mTitleOffset = dipsToPixels(TITLE_OFFSET_DIPS);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Listener told about the pager's page changes after the tab strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter and starts following the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are dropped first so a second call does not append to the previous pager's
        // tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        int current = mViewPager.getCurrentItem();
        int padding = dipsToPixels(TAB_VIEW_PADDING_DIPS);

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setSelected(i == current);

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives each tab an equal share of the strip, which fills
            // the viewport; for example, three tabs on a 900 px strip get 300 px each.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Puts the indicator under the current tab at once, before any page event arrives.
        mTabStrip.onViewPagerPageChanged(current, 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab, moved on by positionOffset pixels, sits near the left edge; the first
     * tab stays flush with it.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // For example, tab 2 with a left edge at 400 px on a density 2.0 screen scrolls to 400
            // - 48 = 352, while tab 0 at offset 0 scrolls to 0.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private int dipsToPixels(int dips) {
        // Truncates toward zero: 3 dips at density 1.5 give 4 px, not 5.
        return (int) (dips * getResources().getDisplayMetrics().density);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE, so a selection before any scroll event is
         * handled as an idle jump.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Positions outside the tab range, such as a pager with more pages than tabs, skip the
            // indicator and scrolling but are still forwarded.
            if (position >= 0 && position < tabStripChildCount) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // Moves the scroll along with the drag: an offset of 0.25 on a 200 px tab adds 50
                // px.
                int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
                scrollToTab(position, extraOffset);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page set without scrolling (a tab tap or setCurrentItem) moves the indicator here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // The selected state is updated in every scroll state so the highlighted tab matches
            // the page, while the indicator and scroll are left to onPageScrolled during a drag or
            // settle.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected tab, slid toward the next tab by
     * the pager's scroll offset.
     */
    private class SlidingTabStrip extends LinearLayout {
        private final Paint mIndicatorPaint;
        private final int mIndicatorThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw when it has nothing of its own to draw; without this call
            // the indicator would never appear.
            setWillNotDraw(false);
            mIndicatorThickness = dipsToPixels(INDICATOR_THICKNESS_DIPS);
            mIndicatorPaint = new Paint();
            mIndicatorPaint.setColor(context.getResources().getColor(R.color.accent));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // Nothing is drawn when there are no tabs or the position falls outside them, for
            // example before setViewPager has built any tabs.
            if (mSelectedPosition < 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear interpolation toward the next tab: with the selected tab at 0..200, the
                // next at 200..400 and an offset of 0.25, the bar spans 50..250. The last tab has
                // no next one, so the indicator stays under it.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }

            int height = getHeight();
            // The bar covers the strip's bottom mIndicatorThickness pixels.
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }
    }
}
