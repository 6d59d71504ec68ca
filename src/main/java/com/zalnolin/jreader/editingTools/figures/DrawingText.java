/*
 * Draws a single line of text whose baseline starts at (b_x, b_y), using its own paint for color
 * and size. In edit mode, draw adds a dashed box around the text and one resize ball at the middle
 * of its bottom edge. Dragging that ball goes through changeCoordinates, which turns vertical
 * movement into a change of font size. transform and shiftPosition move the baseline, edittextYtop
 * and the ball together, so the box, ball and any text-entry box stay aligned. The ball is
 * transient and is only created lazily in draw, so every other method checks it for null first.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/**
 * @param value
 *            most recent String value from user input.
 * @param b_x
 *            Beginning drawing point of X coordinate.
 * @param b_y
 *            Beginning drawing point of Y coordinate.
 * 
 */

public class DrawingText extends DrawingObject {

	private static final long serialVersionUID = 4L;
	private float b_x;// current drawing point coordinates
	private float b_y;
	public SerializablePaint paint;
	/**
	 * Starts empty so drawing and measuring work before any text is entered; an empty value gives
	 * a zero-width box.
	 */
	private String value = "";

	/**
	 * Not copied by getCopy and not serialized; it is rebuilt the next time draw runs in edit
	 * mode.
	 */
	private transient ResizeBall centerBottom; // used for changing size of text
												// drawn on the screen
	private float edittextYtop;

	public DrawingText(int textSize, int color) {

		paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		
	}

	/**
	 * 
	 * draw method draws the current stroke. If the object is selected by the
	 * user it will be surrounded by a dotted red square.
	 */

	public void draw(Canvas canvas, float scale) {

		canvas.drawText(value, b_x, b_y, paint);

		if (editableFigureModeOn) {

			makeEffects(mPhase);
			mPhase += addPart;
			editablePaint.setPathEffect(editableModeEffect);
			editablePaint.setStrokeWidth(5f / scale);

			Rect r = new Rect();
			// Only the first value.length() characters are measured, so the width is that of value
			// alone and the appended characters fall outside the range.
			paint.getTextBounds(value + "==", 0, value.length(), r);

			// ascent is negative, so the box runs from above the baseline to below it; for
			// example, b_y=100, ascent=-20 and descent=5 give top 80 and bottom 105.
			Rect r2 = new Rect((int) b_x, (int) (b_y + paint.ascent()),
					(int) (b_x + r.width()), (int) (b_y + paint.descent()));

			// resize ball sits in the middle of the bottom edge of the text
			if (centerBottom == null) {
				centerBottom = new ResizeBall(
						(b_x + b_x + r.width()) / 2, r2.bottom, 1);
			}

			canvas.drawRect(r2, editablePaint);
			centerBottom.draw(canvas, scale);

		}

	}

	@Override
	public void touchDown(float x, float y, int penSize, int delta) {
		// The int named delta is used as the color and penSize as the text size.
		paint.setColor(delta);
		paint.setTextSize(penSize);

		b_y = y;
		b_x = x;

		// Clears the text and, if a ball already exists, moves it back to the left edge.
		setValue("");
	}

	/**
	 * Gets the value.
	 * 
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            The value to set
	 */
	public void setValue(String value) {
		this.value = value;
		if (centerBottom != null) {
			Rect r = new Rect();
			paint.getTextBounds(value + "==", 0, value.length(), r);
			// Only the x position changes here, because the font size and therefore the bottom
			// edge stay the same.
			centerBottom.setCenterX((b_x + b_x + r.width()) / 2);
		}
	}

	@Override
	public void undo() {
	}

	@Override
	public String toString() {
		return "Figure:  Text " + this.id + " coord= " + b_x + "," + b_y
				+ ",size=" + paint.getTextSize() + "val=" + value;
	}

	@Override
	public void transform(float factorX, float factorY) {
		// Font size follows only the vertical factor, so a horizontal factor moves the text but
		// does not stretch it; size 20 with factorY 2 becomes 40.
		paint.setTextSize(paint.getTextSize() * factorY);

		b_x = b_x * factorX;
		b_y = b_y * factorY;

		edittextYtop *= factorY;

		if (centerBottom != null) {
			Rect r = new Rect();
			paint.getTextBounds(value + "==", 0, value.length(), r);

			Rect r2 = new Rect((int) b_x, (int) (b_y + paint.ascent()),
					(int) (b_x + r.width()), (int) (b_y + paint.descent()));
			centerBottom.setCenterX((b_x + b_x + r.width()) / 2);
			centerBottom.setCenterY(r2.bottom);
		}
		editablePaint.setStrokeWidth(5f / factorY);

	}

	public float getStartX() {
		return b_x;
	}

	public float getStartY() {
		return b_y;
	}

	public float getCurrentSize() {
		return paint.getTextSize();
	}

	public Paint getPaint() {
		return paint;
	}

	public void setDrawingYCoordinate(float b_y) {
		this.b_y = b_y;
	}

	/**
	 * remembering the y coordinate of the top of edittext box.
	 * 
	 * @param edittexxtYtop
	 */
	public void setEditTexxtYCoordinate(float edittexxtYtop) {
		this.edittextYtop = edittexxtYtop;
	}

	public float getEditTexxtYTop() {
		return edittextYtop;
	}

	@Override
	public boolean isInsideFigure(int x, int y) {

		Rect r = new Rect();
		paint.getTextBounds(value, 0, value.length(), r);

		Rect r2 = new Rect((int) b_x, (int) (b_y + paint.ascent()),
				(int) (b_x + r.width()), (int) (b_y + paint.descent()));

		return r2.contains(x, y);
	}

	@Override
	public void shiftPosition(int x, int y) {

		b_x += x;
		b_y += y;

		// Moves the remembered text-entry top by the same amount as the text, so it stays in line
		// with it.
		edittextYtop += y;

		Rect r = new Rect();
		paint.getTextBounds(value, 0, value.length(), r);

		if (centerBottom != null) {

			Rect r2 = new Rect((int) b_x, (int) (b_y + paint.ascent()),
					(int) (b_x + r.width()), (int) (b_y + paint.descent()));
			centerBottom.setCenterX((b_x + b_x + r.width()) / 2);
			centerBottom.setCenterY(r2.bottom);
		}

	}

	@Override
	public int getIdOfREsizableCircle(float x, float y) {

		if (centerBottom != null && centerBottom.contains(x, y)) {
			return centerBottom.getID();
		} else {
			return -1;
		}
	}

	/**
	 * change size of font when user resize text and recalculate positions
	 */
	@Override
	public void changeCoordinates(int circleId, float x, float y) {
		// circleId is ignored because there is only one ball. The drag distance from the baseline
		// is added to both size and baseline: with b_y=100 and size 30, dragging to y=110 gives
		// size 40 and b_y 110.
		float deltaY = y - b_y;
		paint.setTextSize(paint.getTextSize() + deltaY);
		b_y += deltaY;

		Rect r2 = new Rect();
		paint.getTextBounds(value + "==", 0, value.length(), r2);
		Rect tempText = new Rect((int) b_x, (int) (b_y + paint.ascent()),
				(int) (b_x + r2.width()), (int) (b_y + paint.descent()));

		if (centerBottom != null) {
			centerBottom.setCenterX((b_x + b_x + r2.width()) / 2);
			centerBottom.setCenterY(tempText.bottom);
		}
		r2 = new Rect();
		paint.getTextBounds(value, 0, value.length(), r2);
		tempText = new Rect((int) b_x, (int) (b_y + paint.ascent()),
				(int) (b_x + r2.width()), (int) (b_y + paint.descent()));

		Log.v("r2 top = ", "" + tempText.top);

		// Recomputed from the new size so the text-entry box can be placed over the resized text.
		edittextYtop = tempText.top;

	}

	@Override
	public Point getDeletePopupCoordinates() {
		int left, top;

		Rect r2 = new Rect();
		paint.getTextBounds(value, 0, value.length(), r2);
		Rect tempText = new Rect((int) b_x, (int) (b_y + paint.ascent()),
				(int) (b_x + r2.width()), (int) (b_y + paint.descent()));

		// The popup sits at the text's top-left corner, not at its center.
		left = tempText.left;
		top = tempText.top;

		return new Point(left, top);
	}

	@Override
	public DrawingObject getCopy(boolean deleted) {

		DrawingText copy = new DrawingText((int) this.paint.getTextSize(),
				this.paint.getColor());

		copy.deleted = deleted;
		copy.id = this.id;
		copy.b_x = this.b_x;
		copy.b_y = this.b_y;
		copy.paint = new SerializablePaint(this.paint);
		copy.editablePaint = this.editablePaint;
		copy.editableFigureModeOn = this.editableFigureModeOn;
		copy.value = this.value;
		copy.edittextYtop = this.edittextYtop;

		return copy;
	}

	public int getTextColor() {
		return this.paint.getColor();
	}
	
	public float getTextSize() {
		return this.paint.getTextSize();
	}
}
