/*
 * Draws one small circle per ViewPager page in a horizontal row, centred in the view. The circle
 * at the pager's current item is filled with the accent color and the others are stroked in gray.
 * setViewPager stores the pager and registers a listener so each page selection redraws. onDraw
 * reads the page count and current item from that pager on every pass, so the row follows the
 * adapter without any state of its own.
 */
package com.wl.usrapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.menu.MenuSettings;

/**
 * Row of dots under a ViewPager, one per page; the dot of the current page is filled.
 */
public class CirclePageIndicator extends View {

    /**
     * 4 dp in pixels, so at density 2 the radius is 8 px; spacing between centres is 3 × radius,
     * which leaves a one-radius gap between dots.
     */
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(MenuSettings.accentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Lays out and redraws at once so the dots for the new pager show without waiting for a
        // page change.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one dot diameter plus the stroke width plus a pixel of rounding slack, plus
        // vertical padding; width simply takes what the parent's spec allows.
        int height = (int) (radius * 2 + strokePaint.getStrokeWidth() + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Callers hand over the pager after setting its adapter.
        int count = viewPager == null ? 0 : viewPager.getAdapter().getCount();
        float spacing = radius * 3;
        // x is the first centre; at width 100, radius 4 and three pages, spacing is 12 and x =
        // (100 - 24) / 2 = 38, giving centres at 38, 50 and 62.
        float x = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }
}
