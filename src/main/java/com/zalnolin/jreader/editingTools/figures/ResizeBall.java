package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * ResizeBall class is responsible for drawing interactive circles for resizing
 * purposes.
 */

public class ResizeBall {

	float centerX;
	float centerY;
	int id;
	private Paint mPaint;
	private Paint mPaintOut;
	private int radious = 16;

	public ResizeBall(float x, float y, int id) {

		this.id = id;
		centerX = x;
		centerY = y;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL);

		mPaintOut = new Paint();
		mPaintOut.setAntiAlias(true);
		mPaintOut.setColor(Color.WHITE);
		mPaintOut.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public float getX() {
		return centerX;
	}

	public float getY() {
		return centerY;
	}

	public void setCenterX(float x) {
		this.centerX = x;
	}

	public void setCenterY(float y) {
		this.centerY = y;
	}

	public int getID() {
		return id;
	}

	public int getRadius() {
		return radious;
	}

	/**
	 * draws outer and inner circles.
	 */

	public void draw(Canvas canvas, float scale) {
		// The outer white circle with its shadow, then the red circle 3 units smaller on top.
		// Every size is divided by scale so the ball stays the same size on screen.
		mPaintOut.setShadowLayer(4f / scale, 0f, 2f / scale, Color.BLACK);
		canvas.drawCircle(centerX, centerY, radious / scale, mPaintOut);
		canvas.drawCircle(centerX, centerY, (radious - 3) / scale, mPaint);

	}

	/**
	 * returns true if action was inside this ball, pass in coordinates within
	 * the pages space.
	 * 
	 * @param x
	 *            the x coord to test for.
	 * @param y
	 *            the y coord to test for.
	 * @return true if the coordinate was inside the ball, false if not.
	 */
	public boolean contains(float x, float y) {

		// Square hit area with a 10-unit margin around the radius. At radius 16 it is 52 by 52,
		// centered on the ball.
		Rect area = new Rect((int) (centerX - radious - 10f),
				(int) (centerY - radious - 10F),
				(int) (centerX + radious + 10f),
				(int) (centerY + radious + 10F));

		return area.contains((int) x, (int) y);
	}

	/**
	 * changes values of resize ball
	 * 
	 * @param factor
	 *            scale factor
	 */
	public void transform(float factor) {

		// maintaining the size of circle
		if (radious * factor < radious) {
			// The radius is chosen, not multiplied, so repeated calls never compound. For example,
			// factor 0.5 gives 8<16, so the radius becomes 13. Any factor of 1 or more gives 16.
			radious = 13;
		} else {
			radious = 16;
		}
	}

}
