package org.zalvatec.absmodel.ui.control.wheelControl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.zalvatec.absmodel.ui.control.wheelControl.adapters.WheelViewAdapter;

/**
 * Vertical wheel showing a few rows of its adapter's items with the current item in the middle
 * row. Dragging up or down moves the current item by one for each row height dragged. The
 * foreground drawable marks the middle row; the shadows fade the rows above and below it.
 */
public class WheelView extends LinearLayout {

    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    private float lastTouchY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        updateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index past either end of the items is taken as the first or the last item.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index != currentItem) {
            currentItem = index;
            updateItems();
        }
    }

    /**
     * Resource 0 removes the background.
     */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * Drawable drawn over the middle row to mark the current item.
     */
    public void setWheelForeground(int resource) {
        centerDrawable = getContext().getDrawable(resource);
        invalidate();
    }

    /**
     * Colours of the fade from each edge of the wheel to the middle row.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[] { start, middle, end };
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    /**
     * Binds one row per visible item, the current item in the middle. Rows before the first
     * item or after the last one are empty.
     */
    private void updateItems() {
        int first = currentItem - VISIBLE_ITEMS / 2;
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            int index = first + row;
            View old = row < getChildCount() ? getChildAt(row) : null;
            View item = index >= 0 && index < viewAdapter.getItemsCount()
                    ? viewAdapter.getItem(index, old, this)
                    : viewAdapter.getEmptyItem(old, this);
            if (item != old) {
                if (old != null) {
                    removeViewAt(row);
                }
                addView(item, row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // Keeps a scrolling parent from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int itemHeight = getChildAt(VISIBLE_ITEMS / 2).getHeight();
                if (itemHeight == 0) {
                    break;
                }
                int steps = (int) ((event.getY() - lastTouchY) / itemHeight);
                if (steps != 0) {
                    // Dragging down brings the earlier items to the middle.
                    setCurrentItem(currentItem - steps);
                    lastTouchY += steps * itemHeight;
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View center = getChildAt(VISIBLE_ITEMS / 2);
        if (center == null) {
            return;
        }
        if (topShadow != null) {
            topShadow.setBounds(0, 0, getWidth(), center.getTop());
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, center.getBottom(), getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, center.getTop(), getWidth(), center.getBottom());
            centerDrawable.draw(canvas);
        }
    }
}
