/*
 * Contract that the drag helper calls to report item moves, dismissals and the end of a drag.
 */
package com.zalnolin.mobl.ui.controls;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onLongClickPressed(RecyclerView.ViewHolder holder);
}
