package com.zalnolin.jreader.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A scrolling strip of its adapter's views, laid end to end horizontally or vertically. Only the
 * views on screen exist; views that scroll off are handed back to the adapter for reuse. A tap on
 * a view is reported as an item click with the adapter's item id. While a finger is on the strip
 * the timers listener is told to stop its timers, and told to run them again when it lifts.
 */
public class TwoWayView extends AdapterView<ListAdapter> implements GestureDetector.OnGestureListener {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Told false while the user touches the strip and true when the touch ends.
     */
    public interface iSetRunTimers {
        void setTimerState(boolean isActive);
    }

    private ListAdapter mAdapter;
    private Orientation mOrientation = Orientation.HORIZONTAL;
    private iSetRunTimers mTimersListener;
    // Adapter position of the first child.
    private int mFirstPosition;
    // Position and offset asked for by setSelectionFromOffset, applied at the next layout.
    private int mSyncPosition = -1;
    private int mSyncOffset;
    private boolean mDataChanged;
    private final ArrayList<View> mRecycled = new ArrayList<View>();
    private final GestureDetector mGestureDetector;
    private final Scroller mScroller;
    private int mLastFlingPosition;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int position = isHorizontal() ? mScroller.getCurrX() : mScroller.getCurrY();
                boolean atEnd = scrollListBy(position - mLastFlingPosition);
                mLastFlingPosition = position;
                if (atEnd) {
                    mScroller.forceFinished(true);
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    public TwoWayView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        mDataChanged = true;
        requestLayout();
    }

    public void setTimersListener(iSetRunTimers listener) {
        mTimersListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        removeAllViewsInLayout();
        mRecycled.clear();
        mFirstPosition = 0;
        mSyncPosition = -1;
        mDataChanged = true;
        requestLayout();
    }

    /**
     * The strip has no selection.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        setSelectionFromOffset(position, 0);
    }

    /**
     * Scrolls so that the view at position starts offset pixels from the strip's start, as far as
     * the ends of the list allow.
     */
    public void setSelectionFromOffset(int position, int offset) {
        mScroller.forceFinished(true);
        int index = position - mFirstPosition;
        if (!mDataChanged && index >= 0 && index < getChildCount()) {
            // Already on screen: move the views without binding them again.
            offsetChildren(offset - startOf(getChildAt(index)));
            fillGaps();
            clampToEnds();
            return;
        }
        mSyncPosition = position;
        mSyncOffset = offset;
        requestLayout();
    }

    private boolean isHorizontal() {
        return mOrientation == Orientation.HORIZONTAL;
    }

    private int startOf(View child) {
        return isHorizontal() ? child.getLeft() : child.getTop();
    }

    private int endOf(View child) {
        return isHorizontal() ? child.getRight() : child.getBottom();
    }

    private int length() {
        return isHorizontal() ? getWidth() : getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * After a data change or a requested position the views are bound again; otherwise the
     * existing ones are only measured and placed end to end again from the first one's start.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged || mSyncPosition >= 0 || getChildCount() == 0) {
            int position = mSyncPosition >= 0 ? mSyncPosition : mFirstPosition;
            int start = mSyncPosition >= 0 ? mSyncOffset : (getChildCount() > 0 ? startOf(getChildAt(0)) : 0);
            mDataChanged = false;
            mSyncPosition = -1;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                recycle(i);
            }
            int count = mAdapter.getCount();
            if (count == 0) {
                return;
            }
            mFirstPosition = Math.min(Math.max(position, 0), count - 1);
            addChild(mFirstPosition, start, true);
        } else {
            int start = startOf(getChildAt(0));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureItem(child);
                layoutItem(child, start);
                start += isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
            }
        }
        fillGaps();
        clampToEnds();
    }

    /**
     * Moves the content by distance pixels towards the start (a positive distance shows later
     * items). Returns true when an end of the list stopped it.
     */
    private boolean scrollListBy(int distance) {
        if (mAdapter == null || getChildCount() == 0 || distance == 0) {
            return false;
        }
        offsetChildren(-distance);
        fillGaps();
        return clampToEnds();
    }

    private void offsetChildren(int delta) {
        for (int i = 0; i < getChildCount(); i++) {
            if (isHorizontal()) {
                getChildAt(i).offsetLeftAndRight(delta);
            } else {
                getChildAt(i).offsetTopAndBottom(delta);
            }
        }
        invalidate();
    }

    /**
     * Recycles the views that left the strip and adds views where it shows a gap. At least one
     * view is kept, to measure the rest from.
     */
    private void fillGaps() {
        while (getChildCount() > 1 && endOf(getChildAt(0)) <= 0) {
            recycle(0);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && startOf(getChildAt(getChildCount() - 1)) >= length()) {
            recycle(getChildCount() - 1);
        }
        int count = mAdapter.getCount();
        View last = getChildAt(getChildCount() - 1);
        while (endOf(last) < length() && mFirstPosition + getChildCount() < count) {
            last = addChild(mFirstPosition + getChildCount(), endOf(last), true);
        }
        View first = getChildAt(0);
        while (startOf(first) > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            first = addChild(mFirstPosition, startOf(first), false);
        }
    }

    /**
     * Keeps the last item from leaving a gap at the end and the first item from leaving one at the
     * start; a list shorter than the strip starts at the start. Returns true if it moved anything.
     */
    private boolean clampToEnds() {
        boolean clamped = false;
        View last = getChildAt(getChildCount() - 1);
        if (mFirstPosition + getChildCount() == mAdapter.getCount() && endOf(last) < length()) {
            offsetChildren(length() - endOf(last));
            fillGaps();
            clamped = true;
        }
        View first = getChildAt(0);
        if (mFirstPosition == 0 && startOf(first) > 0) {
            offsetChildren(-startOf(first));
            fillGaps();
            clamped = true;
        }
        return clamped;
    }

    /**
     * Binds the view for position and places it with its start (after is true) or its end at edge.
     */
    private View addChild(int position, int edge, boolean after) {
        View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
        View child = mAdapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        addViewInLayout(child, after ? -1 : 0, params, true);
        measureItem(child);
        int size = isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
        layoutItem(child, after ? edge : edge - size);
        return child;
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        mRecycled.add(child);
    }

    /**
     * Along the strip an item takes its own size; across it, it follows its layout params within
     * the strip's thickness.
     */
    private void measureItem(View child) {
        LayoutParams params = child.getLayoutParams();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (isHorizontal()) {
            int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height);
            int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : unspecified;
            child.measure(widthSpec, heightSpec);
        } else {
            int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0, params.width);
            int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : unspecified;
            child.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Places a measured item at start along the strip, centred across it.
     */
    private void layoutItem(View child, int start) {
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        if (isHorizontal()) {
            int top = (getHeight() - height) / 2;
            child.layout(start, top, start + width, top + height);
        } else {
            int left = (getWidth() - width) / 2;
            child.layout(left, start, left + width, start + height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mScroller.forceFinished(true);
            if (mTimersListener != null) {
                mTimersListener.setTimerState(false);
            }
        }
        mGestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mTimersListener != null) {
            mTimersListener.setTimerState(true);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap on an item reports it with its position and the adapter's item id.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                    && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                int position = mFirstPosition + i;
                performItemClick(child, position, mAdapter.getItemId(position));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollListBy(Math.round(isHorizontal() ? distanceX : distanceY));
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Keeps scrolling after the finger leaves, slowing down, until an end of the list.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastFlingPosition = 0;
        mScroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postOnAnimation(mFlingRunnable);
        return true;
    }
}
