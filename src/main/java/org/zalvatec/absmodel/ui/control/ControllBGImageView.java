/*
 * An image view that stretches its drawable through an image matrix so it spans the display width
 * and at least the view's height. Each frame change, and each invalidate, recomputes the matrix
 * from the drawable's intrinsic size.
 */
package org.zalvatec.absmodel.ui.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class ControllBGImageView extends ImageView {

	public ControllBGImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setup();
	}

	public ControllBGImageView(Context context) {
		super(context);
		setup();
	}

	public ControllBGImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		setup();
	}

	private void setup() {
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Re-running setFrame with the current bounds rebuilds the matrix, so a newly set drawable
		// is scaled without waiting for a layout pass.
		setFrame(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// The context must be an Activity, or the cast throws. Without a drawable the frame is
		// set unscaled.
		if (getDrawable() == null)
			return super.setFrame(l, t, r, b);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// The width comes from the display, not from r - l, so the image is sized as if the view
		// spans the whole screen.
		float width = displayMetrics.widthPixels;
		float height = b - t;

		float intrinsicWidth = getDrawable().getIntrinsicWidth();
		float intrinsicHeight = getDrawable().getIntrinsicHeight();

		float widthScale = width / intrinsicWidth;
		float heightScale = height / intrinsicHeight;

		// Example: display 1080, drawable 540x300, view height 800. The width scale is 2, which
		// gives 600 < 800, so the vertical scale becomes 800/300 ≈ 2.67 and the image is stretched
		// unevenly.
		float scale = widthScale;

		// vertical scale grows to fill the height when the width-scaled image is too short
		if (scale * intrinsicHeight < height)
			scale = heightScale;

		Matrix matrix = getImageMatrix();
		// The horizontal scale is always the width scale. The pivot at 0,0 keeps the image
		// anchored at the top-left corner.
		matrix.setScale(widthScale, scale, 0, 0);
		setImageMatrix(matrix);

		return super.setFrame(l, t, r, b);
	}
}
