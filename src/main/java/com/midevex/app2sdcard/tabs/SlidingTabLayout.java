/*
 * Builds one text tab per page of a ViewPager's adapter and draws a coloured bar under the tab
 * strip. setViewPager creates the tabs and wires each tab's click to the pager. It also registers
 * a scroll listener that stores the page index and scroll fraction, and onDraw reads those two
 * fields to place the bar. setDistributeEvenly must be called before setViewPager, because layout
 * params are chosen when the tabs are added. No bar is drawn until a TabColorizer is set.
 */
package com.midevex.app2sdcard.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevex.app2sdcard.utils.AppUtils;

/**
 * A strip of one tab per page of a ViewPager. Tapping a tab shows its page, and a line under the
 * tabs follows the page as the user swipes.
 */
public class SlidingTabLayout extends LinearLayout {

    /**
     * Reused on every draw; only its colour changes from frame to frame.
     */
    private final Paint indicatorPaint = new Paint();
    private TabColorizer tabColorizer;
    /**
     * Read only while setViewPager adds tabs, so changing it afterwards leaves existing tabs as
     * they are.
     */
    private boolean distributeEvenly;
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this call the indicator would never
        // appear.
        setWillNotDraw(false);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        // Clears tabs from any earlier pager so that child index keeps matching page index, which
        // onDraw relies on.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = AppUtils.convertToPx(12, getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);

            // Copied into a final local so each click listener keeps its own page index rather
            // than the loop variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Even distribution gives each tab zero width and weight 1, so the tabs split the
            // strip equally; otherwise each tab is as wide as its text plus padding.
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the viewport and positionOffset the fraction
                // scrolled toward the next page, from 0 up to but not including 1.
                selectedPosition = position;
                selectionOffset = positionOffset;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(selectedPosition);
        if (tab == null || tabColorizer == null)
            return;

        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(selectedPosition + 1);
        // Moves both edges the same fraction of the way to the next tab. For example, tab 0 at
        // 0–100, tab 1 at 100–250 and an offset of 0.5 give a bar from 50 to 175. On the last tab
        // there is no next child, so the bar stays put.
        if (next != null && selectionOffset > 0) {
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        // The colour follows selectedPosition only, so it switches at page boundaries rather than
        // blending between tabs.
        indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
        // The bar is 3 dp tall and sits flush with the bottom edge of the strip.
        canvas.drawRect(left, getHeight() - AppUtils.convertToPx(3, getContext()), right, getHeight(), indicatorPaint);
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }
}
