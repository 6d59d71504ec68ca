package com.zalnolin.mobl.graggableGridView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Shows the adapter's pages side by side, one page of rowCount() x columnCount() item views on
 * screen at a time. A horizontal swipe changes page, snapping to the nearest one; a tap goes to the
 * click listener with the item view. A long press on an item turns on edit mode (delete icons on
 * deletable items) and picks the item up: dropping it on another cell of the page swaps the two,
 * and holding it at the left or right edge moves it to the previous or next page. After every
 * reorder or delete the order is saved as "grid_items" (a JSON array of component identifiers) in
 * the Brand_Name preferences, where BakerComponentsGridAdapter reads it back.
 */
public class PagedDragDropGrid extends ViewGroup {

    private static final String GRID_ITEMS_KEY = "grid_items";
    // An item held at an edge moves at most one page per this many milliseconds.
    private static final long EDGE_MOVE_INTERVAL = 1000;
    private static final int SNAP_DURATION = 300;

    private PagedDragDropGridAdapter adapter;
    // Item views by page and position, in the adapter's order (the child order may differ).
    private final List<List<View>> pageViews = new ArrayList<List<View>>();
    private OnPageChangedListener pageChangedListener;
    private OnClickListener clickListener;
    private OnItemActionListener actionListener;

    private int gridWidth;
    private int gridHeight;
    private int currentPage;
    private boolean editMode;

    private ValueAnimator snapAnimator;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean longPressed;
    private View touchedView;
    private View draggedView;
    private float grabX;
    private float grabY;
    private long lastEdgeMove;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    public PagedDragDropGrid(Context context) {
        this(context, null);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        currentPage = 0;
        editMode = false;
        stopSnap();
        scrollTo(0, 0);
        notifyDataSetChanged();
    }

    public PagedDragDropGridAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds every item view again from the adapter.
     */
    public void notifyDataSetChanged() {
        pageViews.clear();
        syncViews();
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
        requestLayout();
    }

    public void setGridHeight(int gridHeight) {
        this.gridHeight = gridHeight;
        requestLayout();
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * The listener gets the tapped item view (its tag is the component), or the grid itself for a
     * tap on empty space in edit mode.
     */
    public void setClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    public int currentPage() {
        return currentPage;
    }

    /**
     * The page nearest the scroll position; it differs from currentPage() only while a swipe or a
     * snap is under way.
     */
    public int gridCurrentPage() {
        return gridWidth > 0 ? (getScrollX() + gridWidth / 2) / gridWidth : 0;
    }

    /**
     * Position of the component in the current page, or -1.
     */
    public int positionForTag(MOBLComponent component) {
        if (adapter == null || currentPage >= adapter.pageCount())
            return -1;
        return adapter.getPage(currentPage).getItems().indexOf(component);
    }

    /**
     * Called by an item's delete icon; the action listener decides whether to delete.
     */
    public void onItemClickToDelete(View view, int page, int position) {
        if (actionListener != null)
            actionListener.onItemClickToDelete(view, page, position);
    }

    public void deleteView(int page, int index) {
        adapter.deleteItem(page, index);
        saveItemsOrder();
        syncViews();
    }

    public void hideDeleteIcons() {
        editMode = false;
        showDeleteIcons();
    }

    /**
     * Leaves edit mode. Returns false when it was not on, so Back is not consumed.
     */
    public boolean onEditModeTurnedOn() {
        if (!editMode)
            return false;
        hideDeleteIcons();
        return true;
    }

    /**
     * Rebuilds the per-page view lists from the adapter, keeping the views of components already
     * shown, and keeps the current page within range.
     */
    private void syncViews() {
        Map<Object, View> shown = new IdentityHashMap<Object, View>();
        for (List<View> views : pageViews)
            for (View view : views)
                shown.put(view.getTag(), view);
        pageViews.clear();
        removeAllViews();
        int pageCount = adapter != null ? adapter.pageCount() : 0;
        for (int page = 0; page < pageCount; page++) {
            List<View> views = new ArrayList<View>();
            for (int position = 0; position < adapter.itemCountInPage(page); position++) {
                View view = shown.get(adapter.getPage(page).getItem(position));
                if (view == null)
                    view = adapter.view(page, position);
                views.add(view);
                addView(view);
            }
            pageViews.add(views);
        }
        // A rebuild during a gesture (a new adapter, a delete) can take the held view away.
        if (touchedView != null && touchedView.getParent() != this)
            touchedView = null;
        if (draggedView != null && draggedView.getParent() != this)
            draggedView = null;
        if (draggedView != null)
            bringChildToFront(draggedView);
        showDeleteIcons();
        int page = Math.max(0, Math.min(currentPage, pageCount - 1));
        if (page != currentPage) {
            currentPage = page;
            if (pageChangedListener != null)
                pageChangedListener.onPageChanged(this, page);
        }
    }

    private void showDeleteIcons() {
        for (List<View> views : pageViews) {
            for (View view : views) {
                View deleteIcon = view.findViewById(R.id.image_delete);
                if (deleteIcon != null) {
                    boolean deletable = view.getTag() instanceof MOBLComponent && ((MOBLComponent) view.getTag()).isDeletable();
                    deleteIcon.setVisibility(editMode && deletable ? VISIBLE : INVISIBLE);
                }
            }
        }
    }

    private void saveItemsOrder() {
        JSONArray order = new JSONArray();
        for (Page page : adapter.getPages())
            for (MOBLComponent component : page.getItems())
                order.put(component.identifier());
        getContext().getApplicationContext()
                .getSharedPreferences(getResources().getString(R.string.Brand_Name), Context.MODE_PRIVATE)
                .edit().putString(GRID_ITEMS_KEY, order.toString()).apply();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gridWidth = w;
        gridHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null || adapter.columnCount() <= 0 || adapter.rowCount() <= 0)
            return;
        int columns = adapter.columnCount();
        int cellWidth = gridWidth / columns;
        int cellHeight = gridHeight / adapter.rowCount();
        for (int page = 0; page < pageViews.size(); page++) {
            List<View> views = pageViews.get(page);
            for (int position = 0; position < views.size(); position++) {
                View view = views.get(position);
                int left = page * gridWidth + (position % columns) * cellWidth;
                int top = (position / columns) * cellHeight;
                view.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
                view.layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
        if (!snapping() && !swiping)
            scrollTo(currentPage * gridWidth, 0);
    }

    private void snapToPage(int page) {
        page = Math.max(0, Math.min(page, pageViews.size() - 1));
        stopSnap();
        snapAnimator = ValueAnimator.ofInt(getScrollX(), page * gridWidth);
        snapAnimator.setDuration(SNAP_DURATION);
        snapAnimator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        snapAnimator.start();
        if (page != currentPage) {
            currentPage = page;
            if (pageChangedListener != null)
                pageChangedListener.onPageChanged(this, page);
        }
    }

    private boolean snapping() {
        return snapAnimator != null && snapAnimator.isRunning();
    }

    private void stopSnap() {
        if (snapAnimator != null)
            snapAnimator.cancel();
    }

    /**
     * Sees every event first, so that taps on the delete icons reach them while a swipe or a drag
     * that starts over one still moves the grid.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                return draggedView != null || Math.abs(event.getX() - downX) > touchSlop;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    dragTo(x, y);
                } else if (swiping || Math.abs(x - downX) > touchSlop) {
                    swiping = true;
                    removeCallbacks(longPress);
                    int maxScroll = Math.max(0, (pageViews.size() - 1) * gridWidth);
                    int scroll = currentPage * gridWidth - (int) (x - downX);
                    scrollTo(Math.max(0, Math.min(scroll, maxScroll)), 0);
                } else if (Math.abs(y - downY) > touchSlop) {
                    removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (draggedView != null) {
                    drop(x, y);
                } else if (swiping) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float distance = x - downX;
                    int page = currentPage;
                    if (distance < -gridWidth / 4 || (distance < 0 && velocity < -minFlingVelocity))
                        page++;
                    else if (distance > gridWidth / 4 || (distance > 0 && velocity > minFlingVelocity))
                        page--;
                    snapToPage(page);
                } else if (!longPressed && clickListener != null && (touchedView != null || editMode)) {
                    clickListener.onClick(touchedView != null ? touchedView : this);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (draggedView != null)
                    drop(-1, -1);
                snapToPage(currentPage);
                endTouch();
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        swiping = false;
        longPressed = false;
        if (snapping()) {
            stopSnap();
            scrollTo(currentPage * gridWidth, 0);
        }
        touchedView = itemAt(downX, downY);
        removeCallbacks(longPress);
        if (touchedView != null)
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        if (actionListener != null)
            actionListener.onTouch();
    }

    private void endTouch() {
        swiping = false;
        touchedView = null;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private View itemAt(float x, float y) {
        if (currentPage >= pageViews.size())
            return null;
        float contentX = x + getScrollX();
        for (View view : pageViews.get(currentPage))
            if (contentX >= view.getLeft() && contentX < view.getRight() && y >= view.getTop() && y < view.getBottom())
                return view;
        return null;
    }

    /**
     * Position of the cell under the point on the current page, or -1 outside the grid.
     */
    private int cellAt(float x, float y) {
        int columns = adapter.columnCount();
        int rows = adapter.rowCount();
        if (x < 0 || y < 0 || gridWidth <= 0 || gridHeight <= 0)
            return -1;
        int column = (int) (x * columns / gridWidth);
        int row = (int) (y * rows / gridHeight);
        if (column >= columns || row >= rows)
            return -1;
        return row * columns + column;
    }

    private void onLongPress() {
        if (touchedView == null)
            return;
        longPressed = true;
        if (!editMode) {
            editMode = true;
            showDeleteIcons();
        }
        if (ConfigFactory.getInstance(getContext()).disableComponentReordering())
            return;
        draggedView = touchedView;
        grabX = downX + getScrollX() - draggedView.getLeft();
        grabY = downY - draggedView.getTop();
        draggedView.setScaleX(1.2f);
        draggedView.setScaleY(1.2f);
        bringChildToFront(draggedView);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void dragTo(float x, float y) {
        draggedView.setTranslationX(x + getScrollX() - grabX - draggedView.getLeft());
        draggedView.setTranslationY(y - grabY - draggedView.getTop());

        int edge = gridWidth / 10;
        long now = SystemClock.uptimeMillis();
        if (now - lastEdgeMove < EDGE_MOVE_INTERVAL)
            return;
        int page = currentPage;
        int position = pageViews.get(page).indexOf(draggedView);
        if (x < edge && page > 0) {
            lastEdgeMove = now;
            // Emptying the last page removes it, and syncViews then already steps back one page.
            adapter.moveItemToPreviousPage(page, position);
            saveItemsOrder();
            syncViews();
            snapToPage(page - 1);
        } else if (x > gridWidth - edge && page < pageViews.size() - 1) {
            lastEdgeMove = now;
            adapter.moveItemToNextPage(page, position);
            saveItemsOrder();
            syncViews();
            snapToPage(page + 1);
        }
    }

    /**
     * Puts the dragged item down, swapping it with the item under (x, y) on the current page.
     */
    private void drop(float x, float y) {
        View view = draggedView;
        draggedView = null;
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
        List<View> views = pageViews.get(currentPage);
        int from = views.indexOf(view);
        int to = cellAt(x, y);
        if (to >= 0 && to < views.size() && to != from) {
            adapter.swapItems(currentPage, from, to);
            saveItemsOrder();
            syncViews();
        }
    }
}
