/*
 * Models a freehand stroke built from touch events. Each move appends a quadratic curve toward the
 * midpoint of the last two touch points, followed by a straight segment to the newest point. In
 * edit mode, draw overlays the same path with the shared dashed outline. transform and
 * shiftPosition apply a matrix to the path and adjust the last touch point, which also places the
 * delete popup.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;

public class DrawingPath extends DrawingObject {

	public SerializablePaintSmooth paint;
	public SerializablePath path;
	private static final float TOUCH_TOLERANCE = 0;
	/**
	 * Last touch point from touchDown or touchMove; touchUP does not update it.
	 */
	private float mX, mY;
	private static final long serialVersionUID = 2L;

	public DrawingPath(int width, int color) {
		super();
		path = new SerializablePath();
		paint = new SerializablePaintSmooth();
		this.paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setPathEffect(new CornerPathEffect(15));
		this.paint.setStrokeWidth(width);
	}

	public void draw(Canvas canvas, float currentScale) {
		canvas.drawPath(path, paint);
		
		if(editableFigureModeOn)
		{
			makeEffects(mPhase);
			mPhase += addPart;
			editablePaint.setStrokeWidth(5/currentScale);
			editablePaint.setPathEffect(editableModeEffect);
			canvas.drawPath(path, editablePaint);
		}

	}

	public void touchDown(float x, float y, int strokeWidth, int color) {
		this.paint.setColor(color);
		// Example: strokeWidth 9 gives a 6-pixel line.
		this.paint.setStrokeWidth(strokeWidth/1.5f);
		path.moveTo(x, y);
		mX = x;
		mY = y;
	}

	public void touchUP(float x, float y) {
		path.lineTo(x, y);
	}

	public void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// With a tolerance of 0, this test passes for every move.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Example: previous (0,0) and new (10,0) add a curve with control (0,0) ending at
			// (5,0), then a line to (10,0); the next curve starts from that point.
			path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
		path.lineTo(mX, mY);
	}

	@Override
	public String toString() {

		return "Figure:  Path = " + path.toString() + " "
				+ paint.getStrokeWidth();
	}

	public void transform(float scaleX, float scaleY) {
		super.transform(scaleX, scaleY);
		Matrix mapdMatrix;
		mapdMatrix = new Matrix();
		RectF rf = new RectF();
		path.computeBounds(rf, true);
		mapdMatrix.setScale(scaleX,scaleY);
		path.transform(mapdMatrix);
		path.transformPerScale(scaleX, scaleY);
		// Stroke width follows only the vertical scale.
		paint.setStrokeWidth(paint.getStrokeWidth()*scaleY);
		// Keeps the dashed outline about 5 pixels wide on screen after zooming, overriding the 3
		// or 5 set by super.transform.
		editablePaint.setStrokeWidth(5/scaleY);
		mX *=scaleX;
		mY *=scaleY;
	}

	@Override
	public boolean isInsideFigure(int x, int y) {
		RectF rf = new RectF();
		path.computeBounds(rf, true);
		Region region = new Region();
		// Tests the path's filled area, clipped to its bounding box, so points on an open stroke
		// count only if they fall in the region the path encloses.
		region.setPath(path, new Region((int)rf.left,(int)rf.top,(int)rf.right,(int)rf.bottom));
		return region.contains(x, y);
	}

	@Override
	public void shiftPosition(int translX, int translY) {
		Matrix mapdMatrix;
		mapdMatrix = new Matrix();
		RectF rf = new RectF();
		path.computeBounds(rf, true);
		mapdMatrix.setTranslate(translX,translY);
		path.transform(mapdMatrix);
		path.transformPerShift(translX,translY);
		mX +=translX;
		mY +=translY;
	}

	@Override
	public Point getDeletePopupCoordinates() {
		// The popup appears at the last touch point, truncated to whole pixels.
		return new Point((int)mX,(int)mY);
	}

	@Override
	public DrawingObject getCopy(boolean b) {
		DrawingPath dO = new DrawingPath((int)paint.getStrokeWidth(), paint.getColor());
		// The copy keeps the original id and takes the deleted flag from the argument.
		dO.deleted=b;
		dO.id = id;
		dO.mX=this.mX;
		dO.mY=this.mY;
		dO.editablePaint=this.editablePaint;
		dO.editableFigureModeOn=this.editableFigureModeOn;
		dO.paint=new SerializablePaintSmooth(paint);
		// The copy shares editablePaint; paint and path are copied.
		dO.path=new SerializablePath(path);
		return dO;
	}
}
