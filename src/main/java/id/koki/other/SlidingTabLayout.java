package id.koki.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one title per page (from the adapter's getPageTitle), a coloured
 * line under the current tab that follows the pager while it is swiped, and a tap on a tab turns
 * to its page. It scrolls sideways when the tabs do not fit, unless they share the width evenly.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the line under the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int TITLE_OFFSET_DIPS = 24;

    private final TabStrip tabStrip;
    private final int titleOffset;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the bar even when the tabs are narrower than it.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setTabColorizer(tabColorizer);
    }

    /**
     * Builds one tab per page of the pager's current adapter. Hosts call this again after giving
     * the pager a new adapter; the tabs are then rebuilt.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));

            LinearLayout.LayoutParams params;
            if (distributeEvenly) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView, params);
        }
        tabStrip.onPagerPageChanged(viewPager.getCurrentItem(), 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Keeps the current tab in view, a little in from the left edge when it is not the first.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View selectedTab = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedTab.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            tabStrip.onPagerPageChanged(position, positionOffset);
            View selectedTab = tabStrip.getChildAt(position);
            int extraOffset = selectedTab != null ? (int) (positionOffset * selectedTab.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A swipe has already moved the line through onPageScrolled; a jump (tab tap or
            // setCurrentItem without smooth scroll) has not.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPagerPageChanged(position, 0);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /**
     * The row of tabs; draws a thin line along its bottom and the coloured line under the current
     * tab, part way to the next one while the pager is between pages.
     */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int BORDER_THICKNESS_DIPS = 1;
        private static final int BORDER_COLOR = 0x26000000;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

        private final int indicatorThickness;
        private final int borderThickness;
        private final Paint indicatorPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private TabColorizer tabColorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
            borderThickness = (int) (BORDER_THICKNESS_DIPS * density);
            borderPaint.setColor(BORDER_COLOR);
        }

        void setTabColorizer(TabColorizer tabColorizer) {
            this.tabColorizer = tabColorizer;
            invalidate();
        }

        void onPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();

            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTab = getChildAt(selectedPosition);
                int left = selectedTab.getLeft();
                int right = selectedTab.getRight();
                int color = indicatorColor(selectedPosition);

                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    View nextTab = getChildAt(selectedPosition + 1);
                    color = blendColors(indicatorColor(selectedPosition + 1), color, selectionOffset);
                    left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
                }

                indicatorPaint.setColor(color);
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }

            canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
        }

        /**
         * ratio 1 gives color1, 0 gives color2.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            int a = (int) (((color1 >>> 24) & 0xFF) * ratio + ((color2 >>> 24) & 0xFF) * inverse);
            int r = (int) (((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverse);
            int g = (int) (((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverse);
            int b = (int) ((color1 & 0xFF) * ratio + (color2 & 0xFF) * inverse);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
