package org.zalvatec.absmodel.ui.control.wheelControl;

/**
 * Reports a tap on a wheel item with that item's index.
 */
public interface OnWheelClickedListener {

    /**
     * Callback method to be invoked when item clicked
     * 
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
