/*
 * A wheel adapter over the inclusive integer range from minValue to maxValue, where item index i
 * shows minValue + i. Each label gets an optional pluralized unit word, or a format string that
 * replaces the whole label.
 */
package org.zalvatec.absmodel.ui.control.wheelControl.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	
	/**
	 * Only the default maximum is public, and the default range is 0 to 9.
	 */
	public static final int DEFAULT_MAX_VALUE = 9;
	
	private static final int DEFAULT_MIN_VALUE = 0;
	
	private int minValue;
	private int maxValue;
	private String format;
	private String descriptionValue;
	
	public NumericWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null, null);
	}
	
	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, String descriptionValue) {
		super(context);
        
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.descriptionValue = descriptionValue;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indexes outside the range return null.
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            String text = Integer.toString(value);
            // The unit word gets an "s" unless the value is 1. For example, with the unit
            // "minute", index 1 shows "1 minute" and index 2 shows "2 minutes".
            if (descriptionValue != null) {
            		text += " " + descriptionValue;
            		if (value != 1)
            			text += "s";
            }
            // A format string is applied to the value alone, so the unit word is dropped.
            return format != null ? 
            		String.format(format, value) : text;
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive, so 0 to 9 gives 10. A maxValue below minValue gives zero or a
        // negative count.
        return maxValue - minValue + 1;
    }
}
