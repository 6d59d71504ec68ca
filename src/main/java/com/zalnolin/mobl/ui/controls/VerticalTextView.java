/*
 * Draws a TextView turned a quarter turn so its text runs vertically. It measures and lays itself
 * out with width and height swapped, then rotates the canvas in draw. A bottom vertical gravity at
 * construction selects the -90 degree turn, and any other gravity selects +90.
 */
package com.zalnolin.mobl.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    final boolean topDown;

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final int gravity = getGravity();
        // The flag is fixed here and only read in draw; in the bottom case the vertical gravity is
        // also reset to top.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures the text as if horizontal by swapping the specs, then swaps the results; text
        // measuring 200 by 40 reports 40 wide and 200 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Keeps the origin but swaps the extents, so a 40-wide, 200-high slot gives the text a
        // 200-wide, 40-high frame.
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }

    @Override
    public void draw(final Canvas canvas) {
        if (topDown) {
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        // The clip uses the swapped size in rotated coordinates, covering exactly the rotated text
        // area.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }
}
