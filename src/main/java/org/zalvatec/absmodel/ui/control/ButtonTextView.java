/*
 * A text view whose text color follows its state, built from two styled color attributes. The
 * colors are read once in the constructor and rebuilt into a state list there and again on every
 * setEnabled call, so the mapping always matches the current enabled flag.
 */
package org.zalvatec.absmodel.ui.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import org.zalvatec.abstractionmodule.R;

public class ButtonTextView extends TextView {
	private int valueUsualColor, valuePressedColor;

	public ButtonTextView(Context context) {
		this(context, null);
	}
	
	public ButtonTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// In the layout editor the attributes are not read and no state list is set, so default
		// text colors stay.
		if (isInEditMode())
			return;
		
		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.Options, 0, 0);
		
		valueUsualColor = a.getColor(R.styleable.Options_valueUsualColor,
				Color.WHITE);
		// The pressed color falls back to the usual color, so leaving it out gives one color in
		// every state.
		valuePressedColor = a.getColor(
				R.styleable.Options_valuePressedColor, valueUsualColor);
		
		a.recycle();
		
		setBackgroundColors();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setBackgroundColors();
	}
	
	private void setBackgroundColors() {
		super.setTextColor(setDrawableForTextView());
	}
	
	private ColorStateList setDrawableForTextView() {
		int[][] states = new int[][] {
		        new int[] { -android.R.attr.state_enabled }, // disabled
		        new int[] { android.R.attr.state_focused }, // focused
		        new int[] { android.R.attr.state_pressed },
		        new int[] { -android.R.attr.state_pressed }, // not pressed
		        new int[] { } // default
		};
		
		int[] colors;
		// A color state list takes the first matching row. When enabled, focused or pressed text
		// gets the pressed color and other states the usual one. When disabled, the first row
		// matches and the usual color is shown.
		colors = (isEnabled()) ? new int[] { valuePressedColor, valuePressedColor, valuePressedColor, valueUsualColor, valueUsualColor }
				: new int[] { valueUsualColor, valueUsualColor, valueUsualColor, valuePressedColor, valuePressedColor };
		
		return new ColorStateList(states, colors);
	}
}
