/*
 * An image view that scales its drawable uniformly to the frame width, anchored top-left, and
 * writes the matching width and height into its layout params. For example, a 720-pixel frame and
 * a 360x200 drawable give a scale of 2 and a height param of 400. Changing the params does not
 * request a new layout by itself.
 */
package org.zalvatec.absmodel.ui.control;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ControllHeadImageView extends ImageView {

	public ControllHeadImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setup();
	}

	public ControllHeadImageView(Context context) {
		super(context);
		setup();
	}

	public ControllHeadImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		setup();
	}

	private void setup() {
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		float width = r - l;

		if (getDrawable() == null) {
			return super.setFrame(l, t, r, b);
		}
		float intrinsicWidth = getDrawable().getIntrinsicWidth();
		float intrinsicHeight = getDrawable().getIntrinsicHeight();

		float widthScale = width / intrinsicWidth;
		float scale = widthScale;

		Matrix matrix = getImageMatrix();
		matrix.setScale(scale, scale, 0, 0);
		setImageMatrix(matrix);

		// Without layout params only the matrix changes.
		if (getLayoutParams() != null) {
			getLayoutParams().width = (int) width;
			getLayoutParams().height = (int) (scale * intrinsicHeight);
		}

		return super.setFrame(l, t, r, b);
	}
}
