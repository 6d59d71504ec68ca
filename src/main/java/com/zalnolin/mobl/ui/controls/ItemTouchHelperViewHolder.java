/*
 * Callbacks that let a list item change its look while it is dragged.
 */
package com.zalnolin.mobl.ui.controls;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
