/*
 * Models an arrow that is drawn by dragging from a start point to a tip. touchDown fixes the start
 * point, and each touchMove rebuilds the triangular head and moves the shaft's end to the middle
 * of the head's base. In edit mode, draw lazily creates two resize balls, with id 1 at the start
 * and id 2 at the tip. getIdOfREsizableCircle and changeCoordinates then use those ids to drag
 * either end. transform and shiftPosition scale or move every stored coordinate together so the
 * shaft, head and balls stay aligned.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;

public class DrawingArrow extends DrawingObject {
	public SerializablePaint paint;
	public SerializablePaintFill paint_triangle;
	public SerializablePath triangle_path;
	/**
	 * b_x/b_y is the fixed start point; currX/currY is the tip last passed to
	 * recalcArrowCoordinates, which draw reuses to rebuild the head.
	 */
	private float b_x, b_y, currX, currY;
	/**
	 * End of the drawn shaft: the midpoint of the head's base, so the line stops where the
	 * triangle begins.
	 */
	private float line_x, line_y;
	/**
	 * Tip of the arrow and centre of the end resize ball.
	 */
	private float point_x_2, point_y_2;
	int max_length = 50;
	/**
	 * Distance from the tip back to the head's base, and half the base width; touchDown recomputes
	 * it from the stroke width.
	 */
	int ARROWHEAD_LENGTH = 30;
	/**
	 * Transient, so after deserialization these are null until draw runs in edit mode.
	 */
	private transient ResizeBall startBall;
	private transient ResizeBall endBall;
	private static final long serialVersionUID = 1L;

	public DrawingArrow(int width, int color) {
		super();
		triangle_path = new SerializablePath();
		paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(color);
		this.paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		this.paint_triangle = new SerializablePaintFill(Paint.ANTI_ALIAS_FLAG);
		paint_triangle.setColor(color);
		paint_triangle.setStyle(Paint.Style.STROKE);
		paint_triangle.setStrokeWidth(3);
		paint_triangle.setStyle(Paint.Style.FILL);
	}

	public void draw(Canvas canvas, float currentScale) {
		// The shaft uses line_x/line_y from the previous recalculation, which is the same tip
		// because the head is rebuilt with currX/currY.
		canvas.drawLine(b_x, b_y, line_x, line_y, paint);
		recalcArrowCoordinates(currX, currY);
		canvas.drawPath(triangle_path, paint_triangle);
		if(editableFigureModeOn)
		{
			if(startBall==null || endBall==null)
			{
				// Ids 1 and 2 are what getIdOfREsizableCircle returns and changeCoordinates
				// matches on.
				startBall=new ResizeBall(b_x,b_y,1);
				endBall=new ResizeBall(point_x_2,point_y_2,2);
			}
			makeEffects(mPhase);
			// Advancing the dash phase on every frame makes the dashed outline appear to move.
			mPhase += addPart;
			editablePaint.setPathEffect(editableModeEffect);
			// Dividing by the zoom keeps the outline about 5 pixels wide on screen.
			editablePaint.setStrokeWidth(5/currentScale);
			Path p1 = new Path();
			p1.moveTo(b_x, b_y);
			p1.lineTo(point_x_2, point_y_2);
			canvas.drawPath(p1, editablePaint);
			startBall.draw(canvas, currentScale);
			endBall.draw(canvas, currentScale);
		}
	}

	public void touchDown(float x, float y, int strokeWidth, int color) {
		this.paint.setColor(color);
		// Integer arithmetic, e.g. strokeWidth 10 gives 10*50/35 = 14.
		ARROWHEAD_LENGTH = strokeWidth*max_length/35;
		this.paint.setStrokeWidth(strokeWidth);
		this.paint_triangle.setStrokeWidth(strokeWidth);
		paint_triangle.setStyle(Paint.Style.FILL);
		triangle_path.moveTo(x, y);
		b_x = x;
		b_y = y;
		currX = b_x;
		currY = b_y;
		line_x = b_x;
		line_y = b_y;
	}

	public void touchMove(float x, float y) {
		recalcArrowCoordinates(x, y);
	}

	private void recalcArrowCoordinates(float x, float y) {
		triangle_path.reset();
		currX = x;
		currY = y;
		float x1, y1;
		float x2, y2;
		float dx, dy;
		float length;

		float scale;

		// Vector along the arrow line
		dx = currX - b_x;
		dy = currY - b_y;
		length = (float) Math.sqrt(dx * dx + dy * dy);
		// For arrows shorter than the head, scale 1 puts the head's base at the start point; a
		// zero-length arrow gives length 0, scale 1 and every point equal to the start, with no
		// division.
		if (ARROWHEAD_LENGTH < length)
			scale = ARROWHEAD_LENGTH / length;
		else
			scale = 1.0f;
		// The base point is ARROWHEAD_LENGTH back from the tip, offset sideways by
		// ±scale*(dy,-dx); e.g. start (0,0), tip (100,0), head 10: scale 0.1 gives corners
		// (90,-10) and (90,10).
		x1 = b_x + (1 - scale) * dx + dy * scale;
		y1 = b_y + (1 - scale) * dy - dx * scale;

		x2 = b_x + (1 - scale) * dx - dy * scale;
		y2 = b_y + (1 - scale) * dy + dx * scale;

		point_x_2 = currX;
		point_y_2 = currY;

		triangle_path.moveTo(x1, y1);
		triangle_path.lineTo(point_x_2, point_y_2);
		triangle_path.lineTo(x2, y2);
		triangle_path.lineTo(x1, y1);

		// With the example above the shaft ends at (90,0).
		line_x = (x1 + x2) / 2;
		line_y = (y1 + y2) / 2;
	}

	@Override
	public String toString() {
		return "Figure:  Arrow " + b_x + "," + b_y;
	}

	public void transform(float scaleX, float scaleY) {
		super.transform(scaleX, scaleY);
		Matrix mapdMatrix;
		mapdMatrix = new Matrix();
		RectF rf = new RectF();
		triangle_path.computeBounds(rf, true);
		mapdMatrix.setScale(scaleX,scaleY);
		triangle_path.transform(mapdMatrix);
		triangle_path.transformPerScale(scaleX,scaleY);
		point_y_2 *=scaleY;
		point_x_2 *=scaleX;
		currX *=scaleX;
		currY *=scaleY;
		paint_triangle.setStrokeWidth(paint_triangle.getStrokeWidth()*scaleY);
		paint.setStrokeWidth(paint.getStrokeWidth()*scaleY);
		b_x *=scaleX;
		b_y *=scaleY;
		line_x *=scaleX;
		line_y *=scaleY;
		// Compound assignment on an int truncates, e.g. 15 scaled by 0.5 gives 7.
		ARROWHEAD_LENGTH *=scaleY;
		if (startBall!=null && endBall!=null)
		{
			startBall.setCenterX(b_x);
			startBall.setCenterY(b_y);
			endBall.setCenterX(point_x_2);
			endBall.setCenterY(point_y_2);
			startBall.transform(scaleY);
			endBall.transform(scaleY);
		}
		// Replaces the 3 or 5 width chosen by super.transform with one inversely proportional to
		// the vertical scale.
		editablePaint.setStrokeWidth(5/scaleY);
	}

	@Override
	public boolean isInsideFigure(int x, int y) {
		RectF rf = new RectF();
		triangle_path.computeBounds(rf, true);
		Region region = new Region();
		// Hit test on the filled head, clipped to the head's bounding box.
		region.setPath(triangle_path, new Region((int)rf.left,(int)rf.top,(int)rf.right,(int)rf.bottom));
		boolean inTria = region.contains(x, y);
		rf = new RectF();
		// The shaft is tested only against the axis-aligned box spanning its two ends.
		Path p = new Path();
		p.moveTo(b_x, b_y);
		p.lineTo(line_x, line_y);
		p.computeBounds(rf, true);
		boolean inLine = rf.contains(x, y);
		return inTria || inLine;
	}

	@Override
	public void shiftPosition(int translX, int translY) {
		Matrix mapdMatrix;
		mapdMatrix = new Matrix();
		RectF rf = new RectF();
		triangle_path.computeBounds(rf, true);
		mapdMatrix.setTranslate(translX,translY);
		triangle_path.transform(mapdMatrix);
		triangle_path.transformPerShift(translX,translY);
		point_y_2 +=translY;
		point_x_2 +=translX;
		b_x += translX;
		b_y += translY;
		line_x += translX;
		line_y += translY;
		currX += translX;
		currY += translY;
		if (startBall!=null && endBall!=null)
		{
			startBall.setCenterX(b_x);
			startBall.setCenterY(b_y);
			endBall.setCenterX(point_x_2);
			endBall.setCenterY(point_y_2);
		}
	}

	@Override
	public int getIdOfREsizableCircle(float x, float y) {
		if (startBall!=null && endBall!=null)
		{
			// Start is checked first, so where the balls overlap the start ball wins.
			if (startBall.contains(x, y))
				return startBall.getID();
			if (endBall.contains(x, y))
				return endBall.getID();
			else return -1;
		}
		return -1;
	}

	@Override
	public void changeCoordinates(int sotred_id, float x, float y) {
		// Until draw has created the balls in edit mode, this does nothing.
		if (startBall!=null && endBall!=null)
		{
			if(startBall.getID()==sotred_id)
			{
				b_x = x;
				b_y = y;
				startBall.setCenterX(b_x);
				startBall.setCenterY(b_y);
				// Keeps the old tip and rebuilds the head and shaft around the new start.
				recalcArrowCoordinates(currX, currY);
			}
			else if(endBall.getID()==sotred_id)
			{
				// recalcArrowCoordinates already sets point_x_2/point_y_2 to the new tip.
				recalcArrowCoordinates(x, y);
				point_x_2 =x;
				point_y_2 = y;
				endBall.setCenterX(point_x_2);
				endBall.setCenterY(point_y_2);
			} 
		}
	}

	@Override
	public Point getDeletePopupCoordinates() {
		// Midpoint between start and tip, truncated to whole pixels.
		return new Point((int)((b_x + point_x_2)/2),(int)((b_y + point_y_2)/2));
	}

	@Override
	public DrawingObject getCopy(boolean isDeleted) {
		DrawingArrow dO = new DrawingArrow((int)this.paint.getStrokeWidth(), this.paint.getColor());
		
		dO.id=id;
		dO.deleted=isDeleted;
		dO.b_x=b_x;
		dO.b_y=b_y;
		dO.currX=currX;
		dO.currY=currY;
		dO.editablePaint=editablePaint;
		dO.editableFigureModeOn=editableFigureModeOn;
		dO.line_x=line_x;
		dO.line_y=line_y;
		dO.max_length=max_length;
		dO.paint=new SerializablePaint(paint);
		dO.paint_triangle=new SerializablePaintFill(paint_triangle);
		dO.point_x_2=point_x_2;
		dO.point_y_2=point_y_2;
		// The copy shares this triangle path object and editablePaint; both paints are copied.
		dO.triangle_path=triangle_path;
		dO.ARROWHEAD_LENGTH=ARROWHEAD_LENGTH;
		return dO;
	}
}
