/*
 * The contract between a wheel and its data: an item count, item views that may reuse a
 * convertView, an empty filler view, and observer registration for data changes.
 */
package org.zalvatec.absmodel.ui.control.wheelControl.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel Adapter Interface
 */
public interface WheelViewAdapter {
    View getItem(int index, View convertView, ViewGroup parent);
    
    int getItemsCount();
    
    void registerDataSetObserver(DataSetObserver observer);
    
    void unregisterDataSetObserver(DataSetObserver observer);
    
    View getEmptyItem(View convertView, ViewGroup parent);
}
