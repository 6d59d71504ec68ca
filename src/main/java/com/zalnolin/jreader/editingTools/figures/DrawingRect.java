package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * class DrawingRect stands for rectangle that operates by using
 * process of drawing simple rectangles using the Canvas class for main
 * drawing of the figure and ResizeBall class for drawing interactive circles
 * for resizing procedure.
 * 
 */

public class DrawingRect extends DrawingObject {

	private static final long serialVersionUID = 3L;
	/**
	 * Transient, so it is null after deserialization; draw() rebuilds it from the serialized
	 * color.
	 */
	private transient ShapeDrawable rectangle;
	private SerializableRect rect;
	private float b_x;// beginning drawing coordinates
	private float b_y;
	private float currX = 1;// current drawing coordinates
	private float currY = 1;
	private float w = 70f;// default height and width
	private float h = 50f;
	private int color;

	/**
	 * The four corner handles are transient and created lazily in draw() when edit mode is on.
	 * Until then every method that uses them checks for null first.
	 */
	private transient ResizeBall leftTop;
	private transient ResizeBall leftBottom;
	private transient ResizeBall rightTop;
	private transient ResizeBall rightBottom;

	public DrawingRect(int color) {

		this.color = color;
		rect = new SerializableRect();
		rectangle = new ShapeDrawable(new RectShape());

		rectangle.getPaint().setColor(color);
		// Alpha is set after setColor because setColor also replaces the alpha channel with the
		// color's own. 127 draws the fill at about half opacity.
		rectangle.getPaint().setAlpha(127);
		rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		rectangle.getPaint().setStrokeWidth(3f);

		editablePaint.setStrokeWidth(3f);
	}

	/**
	 * draw method draws the rectangle by first determining how to draw it,
	 * according by user actions on the screen, and second by by painting it on
	 * the canvas
	 * 
	 * @param canvas
	 *            Canvas that draws our rectangle tools
	 * @param scale
	 *            current scale of PDFpage
	 */
	public void draw(Canvas canvas, float scale) {
		// Sorts the two corners into left<=right and top<=bottom, which setBounds and
		// Rect.contains expect. For example, b=(100,200) and curr=(150,50) give inverseX=true and
		// inverseY=false, so the rect is (100,50,150,200).
		boolean inverseX = (b_x - currX) < 0 ? true : false;
		boolean inverseY = (b_y - currY) < 0 ? true : false;

		if (!inverseX && !inverseY)
			rect.set((int) currX, (int) currY, (int) b_x, (int) b_y);
		else if (!inverseX)
			rect.set((int) currX, (int) b_y, (int) b_x, (int) currY);
		else if (!inverseY)
			rect.set((int) b_x, (int) currY, (int) currX, (int) b_y);
		else
			rect.set((int) b_x, (int) b_y, (int) currX, (int) currY);

		// the drawable is transient and has to be rebuilt after deserialization
		if (rectangle == null) {
			rectangle = new ShapeDrawable(new RectShape());
			rectangle.getPaint().setColor(color);
			rectangle.getPaint().setAlpha(127);
			rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
			rectangle.getPaint().setStrokeWidth(3f);
		}

		rectangle.setBounds(rect.getRect());
		rectangle.draw(canvas);

		if (editableFigureModeOn) {
			// Each handle sits on one corner: ID 1 at (b_x,b_y), 2 at (currX,b_y), 3 at
			// (currX,currY) and 4 at (b_x,currY). changeCoordinates depends on this layout.
			if (leftTop == null || leftBottom == null || rightTop == null
					|| rightBottom == null) {
				rightTop = new ResizeBall(b_x, b_y, 1);
				leftTop = new ResizeBall(currX, b_y, 2);
				leftBottom = new ResizeBall(currX, currY, 3);
				rightBottom = new ResizeBall(b_x, currY, 4);
			}

			// The phase changes on every draw, so the effect built from it differs from frame to
			// frame.
			makeEffects(mPhase);
			mPhase += addPart;

			editablePaint.setPathEffect(editableModeEffect);
			// Dividing by scale keeps the outline width the same on screen whatever the page
			// scale.
			editablePaint.setStrokeWidth(5f / scale);
			canvas.drawRect(rect.getRect(), editablePaint);

			leftTop.draw(canvas, scale);
			leftBottom.draw(canvas, scale);
			rightTop.draw(canvas, scale);
			rightBottom.draw(canvas, scale);
		}
	}

	@Override
	public boolean isInsideFigure(int x, int y) {
		// Uses the rect as draw() last sorted it. Rect.contains is false for an empty rect.
		return rect.contains(x, y);
	}

	/**
	 * defines creation of new DrawingRect figure. 
	 * It's also meant to initialize all the variables and
	 * initializes the DrawingRect when object is created. 
	 * finds current coordinates and sets up new rect where we're drawing
	 */
	@Override
	public void touchDown(float x, float y, int penSize, int delta) {
		// delta is used as the fill color here. Alpha is set again because setColor overwrote it.
		rectangle.getPaint().setColor(delta);
		rectangle.getPaint().setAlpha(127);
		rect = new SerializableRect((int) x, (int) y, (int) w, (int) h);
		b_x = x;
		b_y = y;
		currX = x;
		currY = y;
	}

	/**
	 * Catching last coordinate when we push up the finger defining the lower
	 * right angle of the rectangle.
	 */
	@Override
	public void touchUP(float x, float y) {
		currX = x;
		currY = y;
	}

	/**
	 * stores the current coordinates of the moving finger.
	 */
	@Override
	public void touchMove(float x, float y) {

		if (editableFigureModeOn) {
			
			currX = x;
			currY = y;

		} else {
			currX = x;
			currY = y;
		}
	}

	@Override
	public String toString() {
		return "Figure:  Rect" + b_x + ", " + b_y + ", " + currX + ", " + currY;
	}

	@Override
	public void transform(float factorX, float factorY) {

		b_x = b_x * factorX;
		b_y = b_y * factorY;

		currX = currX * factorX;
		currY = currY * factorY;
		editablePaint.setStrokeWidth(5f / currY);
		if (leftTop != null && leftBottom != null && rightTop != null
				&& rightBottom != null) {

			// Handles are put back on their corners before transform() changes their radius.
			rightTop.setCenterX(b_x);
			rightTop.setCenterY(b_y);
			leftTop.setCenterX(currX);
			leftTop.setCenterY(b_y);
			leftBottom.setCenterX(currX);
			leftBottom.setCenterY(currY);
			rightBottom.setCenterX(b_x);
			rightBottom.setCenterY(currY);

			leftTop.transform(factorY);
			leftBottom.transform(factorY);
			rightTop.transform(factorY);
			rightBottom.transform(factorY);
		}

	}

	@Override
	public void shiftPosition(int x, int y) {

		b_x += x;
		b_y += y;

		currX += x;
		currY += y;

		// The handles may not exist yet if edit mode has not been drawn. In that case only the
		// corner coordinates move.
		if (leftTop != null && leftBottom != null && rightTop != null
				&& rightBottom != null) {
			rightTop.setCenterX(b_x);
			rightTop.setCenterY(b_y);
			leftTop.setCenterX(currX);
			leftTop.setCenterY(b_y);
			leftBottom.setCenterX(currX);
			leftBottom.setCenterY(currY);
			rightBottom.setCenterX(b_x);
			rightBottom.setCenterY(currY);
		}

	}

	@Override
	public int getIdOfREsizableCircle(float x, float y) {

		if (leftTop == null || leftBottom == null || rightTop == null
				|| rightBottom == null) {
			return -1;
		}

		// The hit areas can overlap on a small rect, so the first match wins, in this order. The
		// result is -1 when nothing is hit or the handles do not exist.
		if (leftTop.contains(x, y))
			return leftTop.getID();
		else if (leftBottom.contains(x, y))
			return leftBottom.getID();
		else if (rightTop.contains(x, y))
			return rightTop.getID();
		else if (rightBottom.contains(x, y))
			return rightBottom.getID();
		else
			return -1;
	}

	@Override
	public void changeCoordinates(int circleId, float x, float y) {
		if (leftTop == null || leftBottom == null || rightTop == null
				|| rightBottom == null) {
			return;
		}
		// Dragging one corner moves that corner and the two handles that share its x or y. The
		// opposite corner stays fixed.
		if (rightTop.getID() == circleId) {

			b_x = x;
			b_y = y;

			rightTop.setCenterX(b_x);
			rightTop.setCenterY(b_y);
			leftTop.setCenterY(y);
			rightBottom.setCenterX(b_x);

		} else if (leftTop.getID() == circleId) {
			currX = x;
			b_y = y;
			leftTop.setCenterX(x);
			leftTop.setCenterY(b_y);
			rightTop.setCenterY(y);
			leftBottom.setCenterX(x);

		} else if (leftBottom.getID() == circleId) {
			currX = x;
			currY = y;
			leftBottom.setCenterX(x);
			leftBottom.setCenterY(currY);
			leftTop.setCenterX(x);
			rightBottom.setCenterY(y);

		} else if (rightBottom.getID() == circleId) {
			b_x = x;
			currY = y;
			rightBottom.setCenterX(x);
			rightBottom.setCenterY(y);
			rightTop.setCenterX(x);
			leftBottom.setCenterY(y);
		}
	}

	@Override
	public Point getDeletePopupCoordinates() {
		int left, top;

		// Midpoint of the two stored corners. For example, b=(100,200) and curr=(40,50) give
		// (70,125).
		left = (int) ((b_x + currX) / 2);
		top = (int) ((b_y + currY) / 2);

		return new Point(left, top);
	}

	@Override
	public DrawingObject getCopy(boolean deleted) {
		DrawingRect copy = new DrawingRect(this.color);

		copy.deleted = deleted;
		copy.id = this.id;
		copy.b_x = this.b_x;
		copy.b_y = this.b_y;
		copy.color = this.color;
		copy.currX = this.currX;
		copy.currY = this.currY;
		copy.editablePaint = this.editablePaint;
		copy.editableFigureModeOn = this.editableFigureModeOn;
		copy.h = this.h;
		copy.rect.set(this.rect.getRect().left, this.rect.getRect().top,
				this.rect.getRect().right, this.rect.getRect().bottom);
		copy.rectangle = this.rectangle;
		copy.w = this.w;

		return copy;
	}

}
