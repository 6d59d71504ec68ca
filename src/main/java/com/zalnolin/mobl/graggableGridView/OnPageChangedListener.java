/*
 * Callback telling a listener which page a PagedDragDropGrid now shows.
 */
package com.zalnolin.mobl.graggableGridView;

public interface OnPageChangedListener {
    void onPageChanged(PagedDragDropGrid layout, int page);
}
