/*
 * Base class for drawable figures, holding the state every figure shares: a creation-time id, a
 * deleted flag, an edit-mode flag and a gray outline paint. It also builds a dashed, rounded path
 * effect whose phase each figure advances per frame. All figure-specific methods default to doing
 * nothing, returning false, returning -1 or returning (0,0), so subclasses override only what they
 * support.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.zalnolin.jreader.editingTools.ICanvasCommand;
import com.zalnolin.jreader.editingTools.ITouchListener;

import java.io.Serializable;

public class DrawingObject implements ICanvasCommand, ITouchListener,
		Serializable {

	private static final long serialVersionUID = 0L;
	protected boolean editableFigureModeOn = false;
	protected long id = -1;
	protected boolean deleted = false;
	/**
	 * Transient, so the dash phase restarts at 0 after deserialization.
	 */
	protected transient float mPhase;// editing mode for all "drawing" figures
	protected static float addPart = 2f;// editing mode for all "drawing"
										// figures
	protected SerializablePaint editablePaint;
	/**
	 * One effect shared by all figures; each figure's draw rebuilds it from its own phase just
	 * before applying it.
	 */
	protected static ComposePathEffect editableModeEffect;

	protected static void makeEffects(float phase) {
		CornerPathEffect cornerPathEffect = new CornerPathEffect(15);
		DashPathEffect dashPathEffect = new DashPathEffect(
				new float[] { 10, 5, 10, 5 }, phase);
		editableModeEffect = new ComposePathEffect(cornerPathEffect,
				dashPathEffect);
	}

	public static void setAddPart(float scale) {
		// Cumulative: calling it twice with 2 makes the step four times larger.
		addPart = addPart * scale;
	}

	public static void setAddPart(int dx, int realScreenWidth) {

		if (dx <= realScreenWidth)
			addPart = 2f;
		else {
			// Float division: with dx greater than realScreenWidth, the step scales with the
			// width ratio.
			addPart = ((float) realScreenWidth / dx) * 2;
			// A realScreenWidth of 0 makes the ratio 0, and the 1.5 fallback applies.
			if (addPart == 0)
				addPart = 1.5f;
		}
		Log.v("Addpart = ", addPart + "");
	}

	public DrawingObject() {
		// Creation time in milliseconds; getCopy in subclasses keeps it so a copy has the same id.
		id = System.currentTimeMillis();
		editablePaint = new SerializablePaint();
		editablePaint.setColor(Color.GRAY);
		editablePaint.setAntiAlias(true);
		editablePaint.setStyle(Paint.Style.STROKE);
		editablePaint.setStrokeWidth(5);
		 

	}

	public DrawingObject getCopy(boolean b) {
		// The default returns this object itself, not a new one.
		return this;
	}

	public void draw(Canvas canvas, float currentScale) {

	}

	public void touchDown(float x, float y, int strokeWidth, int color) {

	}

	public void touchMove(float x, float y) {

	}

	public void touchUP(float x, float y) {

	}

	public void undo() {

	}

	public void transform(float scaleX, float scaleY) {
		// With a positive width this is true exactly when scaleY is below 1, so shrinking gives a
		// thinner outline of 3 and any other scale gives 5.
		if (editablePaint.getStrokeWidth() * scaleY < editablePaint
				.getStrokeWidth())
			editablePaint.setStrokeWidth(3);
		else
			editablePaint.setStrokeWidth(5);

	}

	public void resize(float scaleX, float scaleY) {
		if (editablePaint.getStrokeWidth() * scaleY < editablePaint
				.getStrokeWidth())
			editablePaint.setStrokeWidth(3);
		else
			editablePaint.setStrokeWidth(5);
	}

	public boolean isInsideFigure(int x, int y) {
		return false;
	}

	public void shiftPosition(int translX, int translY) {

	}

	public boolean isEditableModeOn() {
		return editableFigureModeOn;
	}

	public int getIdOfREsizableCircle(float x, float y) {
		return -1;
	}

	public void setEditableModeOn(boolean doDraw) {
		editableFigureModeOn = doDraw;
	}

	public void changeCoordinates(int sotred_id, float x, float y) {

	}

	public Point getDeletePopupCoordinates() {
		return new Point(0, 0);
	}

	public long getId() {
		return id;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
