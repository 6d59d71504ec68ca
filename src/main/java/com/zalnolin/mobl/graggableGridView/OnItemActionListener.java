/*
 * Callbacks for a touch on the grid and for a request to delete the item at a page and position.
 */
package com.zalnolin.mobl.graggableGridView;

import android.view.View;

public interface OnItemActionListener {
    void onTouch();

    void onItemClickToDelete(View v, int page, int position);
}
