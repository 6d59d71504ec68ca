/*
 * A vertical linear layout that inflates a child layout, treats its first child as a title, and
 * paints itself with a rounded-corner state background. The background and the title's text colors
 * are both built from styled attributes by setBackgroundColors. That method runs at construction,
 * in setEnable and in setFinishColorAsUsual. The isEnable flag is separate from the view's own
 * enabled state and only swaps which colors go to which states.
 */
package org.zalvatec.absmodel.ui.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zalvatec.abstractionmodule.R;

public class CustomCorneredLayout extends LinearLayout {
	/**
	 * Corner radii in pixels. The left value applies to the top-left and bottom-left corners, the
	 * right value to the top-right and bottom-right corners, matching the x,y pair order of
	 * setCornerRadii.
	 */
	private int valueLeftCorners = 0, valueRightCorners = 0;
	private int valueUsualColor, valueFinishColor, valuePressedColor;

	private int valueTextUsualColor;
	private int valueTextPressedColor;

	private boolean isEnable = true;
	private boolean isDrawableHaveStroke = true;

	protected TextView mTitleText;

	/**
	 * This array is recycled inside the constructor, so it must not be read afterwards.
	 */
	TypedArray a;

	public CustomCorneredLayout(Context context) {
		this(context, null);
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		setBackgroundColors();
	}

	public CustomCorneredLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// In edit mode nothing is inflated and no background is set.
		if (isInEditMode())
			return;

		a = context.obtainStyledAttributes(attributeSet,
				R.styleable.Options, 0, 0);

		String titleText = a.getString(R.styleable.Options_titleText);
		valueUsualColor = a.getColor(R.styleable.Options_valueUsualColor,
				Color.WHITE);
		// The finish color defaults to black and is used only by setFinishColorAsUsual.
		valueFinishColor = a.getColor(R.styleable.Options_valueFinishColor,
				Color.BLACK);
		valuePressedColor = a.getColor(R.styleable.Options_valuePressedColor,
				valueUsualColor);
		valueLeftCorners = a.getInteger(R.styleable.Options_valueLeftCorners,
				0);
		valueRightCorners = a.getInteger(R.styleable.Options_valueRightCorners,
				0);
		// The text colors default to the background's usual and pressed colors.
		valueTextUsualColor = a.getColor(
				R.styleable.Options_valueTextUsualColor, valueUsualColor);
		valueTextPressedColor = a.getColor(
				R.styleable.Options_valueTextPressedColor, valuePressedColor);
		titleText = a.getString(R.styleable.Options_titleText);

		isEnable = a.getBoolean(R.styleable.Options_enabled, true);

		a.recycle();

		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.controls_roundbg_options, this, true);

		// The inflated layout's first child must be a TextView, or this cast throws.
		mTitleText = (TextView) getChildAt(0);

		mTitleText.setText(titleText);
		mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		mTitleText.setTypeface(null, Typeface.BOLD);

		// A null or empty title is hidden with GONE so it takes no space. A later setTitleText
		// does not make it visible again.
		if (titleText == null || titleText.length() == 0)
			mTitleText.setVisibility(View.GONE);
		
		setBackgroundColors();
	}

	private void setBackgroundColors() {
		// setBackground only exists from API 16, so older versions use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < 16)
			setBackgroundDrawable(getDrawableForBackground());
		else
			super.setBackground(getDrawableForBackground());

		mTitleText.setTextColor(setDrawableForTextView());
	}

	private ColorStateList setDrawableForTextView() {
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_enabled }, // disabled
				new int[] { android.R.attr.state_focused }, // focused
				new int[] { android.R.attr.state_pressed },
				new int[] { -android.R.attr.state_pressed }, // not pressed
				new int[] {} // default
		};

		int[] colors;
		// When isEnable is true, disabled, focused and pressed text gets the usual text color,
		// while unpressed and default text gets the pressed text color. When isEnable is false,
		// the two colors are swapped.
		colors = (!isEnable) ? new int[] { valueTextPressedColor,
				valueTextPressedColor, valueTextPressedColor,
				valueTextUsualColor, valueTextUsualColor } : new int[] {
				valueTextUsualColor, valueTextUsualColor, valueTextUsualColor,
				valueTextPressedColor, valueTextPressedColor,
		};

		return new ColorStateList(states, colors);
	}

	/**
	 * Both drawables share the corner radii and an optional one-pixel stroke in the usual color.
	 * Their fills are opposite: the common drawable uses the pressed color when isEnable is true,
	 * and the finish drawable uses the usual color.
	 */
	private StateListDrawable getDrawableForBackground() {
		GradientDrawable commonDrawable = new GradientDrawable();
		commonDrawable.setCornerRadii(new float[] {
				valueLeftCorners, valueLeftCorners,
				valueRightCorners, valueRightCorners,
				valueRightCorners, valueRightCorners,
				valueLeftCorners, valueLeftCorners, });

		if (isDrawableHaveStroke)
			commonDrawable.setStroke(1, valueUsualColor);

		if (!isEnable)
			commonDrawable.setColor(valueUsualColor);
		else
			commonDrawable.setColor(valuePressedColor);

		GradientDrawable finishDrawable = new GradientDrawable();
		finishDrawable.setCornerRadii(new float[] {
				valueLeftCorners, valueLeftCorners, valueRightCorners,
				valueRightCorners, valueRightCorners, valueRightCorners,
				valueLeftCorners, valueLeftCorners, });

		if (isDrawableHaveStroke) {
			finishDrawable.setStroke(1, valueUsualColor);
		}

		if (!isEnable)
			finishDrawable.setColor(valuePressedColor);
		else
			finishDrawable.setColor(valueUsualColor);

		// Entries are matched in order, so a pressed, focused or view-disabled state shows the
		// common drawable. Every other state is unpressed and falls to the finish drawable.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, commonDrawable);
		states.addState(new int[] { android.R.attr.state_focused }, commonDrawable);
		
		states.addState(new int[] { -android.R.attr.state_enabled }, commonDrawable);
		states.addState(new int[] { -android.R.attr.state_pressed }, finishDrawable);
		
		return states;
	}

	public void setTitleText(String title) {
		mTitleText.setText(title);
	}

	/**
	 * This permanently replaces the usual color for the fill and stroke. The text colors were
	 * derived at construction and do not change.
	 */
	public void setFinishColorAsUsual() {
		valueUsualColor = valueFinishColor;
		setBackgroundColors();
	}

	/**
	 * The background is not rebuilt here. The new value takes effect at the next setEnable or
	 * setFinishColorAsUsual call.
	 */
	public void setDrawableHaveStroke(boolean isDrawableHaveStroke) {
		this.isDrawableHaveStroke = isDrawableHaveStroke;
	}
}
