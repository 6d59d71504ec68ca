package com.zalnolin.mobl.graggableGridView;

import android.view.View;

import java.util.List;

/**
 * Supplies the pages of a PagedDragDropGrid and applies the grid's reorder and delete gestures to
 * them. Pages hold rowCount() x columnCount() items at most.
 */
public interface PagedDragDropGridAdapter {

    int pageCount();

    int rowCount();

    int columnCount();

    int itemCountInPage(int page);

    int getMAxItemsInPage();

    /**
     * The live pages, in display order.
     */
    List<Page> getPages();

    /**
     * The item view for a position of a page; its tag is the item's component.
     */
    View view(int page, int position);

    Page getPage(int index);

    void swapItems(int page, int itemFrom, int itemTo);

    void moveItemToPreviousPage(int page, int itemFrom);

    void moveItemToNextPage(int page, int itemFrom);

    void deleteItem(int page, int itemFrom);

    // Declared for the adapter's @Override; the grid deletes through the delete icons instead.
    int deleteDropZoneLocation();

    boolean showRemoveDropZone();
}
