package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A <code>SerializablePath</code> class is an extension of <code>Path
 * </code> specified to meet the needs of the serialization process. The main
 * reason to extend this class is that java.io.Serializable doesn't work with
 * Path class by itself. So SerializablePath class stores all "actions" on the
 * path object in the inner ArrayList. Thus to refill path object it is
 * necessary only to recall all "actions" from this ArrayList.
 * "Actions" actually are instances of <code>SerializablePath.
 * PathAction</code> class.
 * 
 * @see android.graphics.Path
 * 
 */
public class SerializablePath extends Path implements Serializable {

	private static final long serialVersionUID = -5974912367682897467L;
	/**
	 * This list is the only path state that is serialized. The native Path contents are rebuilt
	 * from it.
	 */
	private ArrayList<PathAction> actions = new ArrayList<PathAction>();

	/** {@inheritDoc} */
	public SerializablePath() {
		super();
	}

	/** {@inheritDoc} */
	public SerializablePath(SerializablePath path) {
		super(path);
		actions.clear();
		// Each action is copied, so shifting or scaling one path leaves the other's record alone.
		for (PathAction action : path.actions) {
			actions.add(action.getType() == PathAction.PathActionType.MOVE_TO
					? new ActionMove(action.getX(), action.getY()) : new ActionLine(action.getX(), action.getY()));
		}
	}

	/**
	 * Method is used in the process of deserialization of the whole object or
	 * it's part. When this method is called, standard deserialization routine is
	 * performed, and after that method "drawThisPath" is called to recall all
	 * actions in path, which were deserialized and saved in inner ArrayList.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		// calling standard deserialization routine
		in.defaultReadObject();
		// drawing path by actions in ArrayList
		drawThisPath();
	}

	/** {@inheritDoc} */
	@Override
	public void moveTo(float x, float y) {
		// Each move is recorded before it is applied, so the list matches the native path.
		actions.add(new ActionMove(x, y));
		super.moveTo(x, y);
	}

	/** {@inheritDoc} */
	@Override
	public void lineTo(float x, float y) {
		actions.add(new ActionLine(x, y));
		super.lineTo(x, y);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		for (PathAction pathAction : actions) {
			if (pathAction.getType().equals(PathAction.PathActionType.MOVE_TO)) {
				return pathAction.getX() + "";
			} else if (pathAction.getType().equals(PathAction.PathActionType.LINE_TO)) {
				return pathAction.getX() + "";
			}
		}
		return "";
	}

	/**
	 * Performs process of redrawing the path by actions, stored in ArrayList.
	 * Called in the process of de-serialization of the object that contains
	 * this path or it's part.
	 * 
	 */
	void drawThisPath() {
		for (PathAction pathAction : actions) {
			if (pathAction.getType().equals(PathAction.PathActionType.MOVE_TO)) {
				// Calls super directly. Going through the overrides would append every action to
				// the list a second time.
				super.moveTo(pathAction.getX(), pathAction.getY());
			} else if (pathAction.getType().equals(PathAction.PathActionType.LINE_TO)) {
				super.lineTo(pathAction.getX(), pathAction.getY());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void reset() {
		super.reset();
		// Clears both the native path and the list so they stay in step.
		actions.clear();
	}

	/**
	 * This method is used to change the size of the path depending on the scale
	 * of page.
	 * 
	 * @param factorX
	 *            horizontal scale factor
	 * @param factorY
	 *            vertical scale factor
	 */
	public void transformPerScale(float factorX, float factorY) {
		// Changes only the recorded coordinates. The native path keeps its shape until it is
		// rebuilt from the actions.
		for (PathAction pathAction : actions) {
			if (pathAction.getType().equals(PathAction.PathActionType.MOVE_TO)) {
				pathAction.setXY(pathAction.getX() * factorX, pathAction.getY()
						* factorY);
			} else if (pathAction.getType().equals(PathAction.PathActionType.LINE_TO)) {
				pathAction.setXY(pathAction.getX() * factorX, pathAction.getY()
						* factorY);
			}
		}
	}

	/**
	 * This method is used to change position of the path depending on the new
	 * position of the Drawing Element which contains this SerializablePath
	 * object.
	 * 
	 * @param deltaX
	 *            horizontal shift factor
	 * @param deltaY
	 *            vertical shift factor
	 */
	public void transformPerShift(int deltaX, int deltaY) {
		// Like transformPerScale, this shifts only the recorded actions.
		for (PathAction pathAction : actions) {
			if (pathAction.getType().equals(PathAction.PathActionType.MOVE_TO)) {
				pathAction
						.setXY(pathAction.getX() + deltaX, pathAction.getY()
								+ deltaY);
			} else if (pathAction.getType().equals(PathAction.PathActionType.LINE_TO)) {
				pathAction
						.setXY(pathAction.getX() + deltaX, pathAction.getY()
								+ deltaY);
			}
		}
	}

	/**
	 * PathAction
	 * 
	 * 
	 */
	public interface PathAction {

		/** Enum that represents Path with elements of <code>PathActionType</code> */
		public enum PathActionType {
			LINE_TO, MOVE_TO
		}

		/**
		 * 
		 * @return type of the Path action
		 */
		public PathActionType getType();

		/**
		 * 
		 * @return x axis coordinate of that action
		 */
		public float getX();

		/**
		 * 
		 * @return y axis coordinate of that action
		 */
		public float getY();

		/**
		 * Method is used to set new coordinates of the action
		 * 
		 * @param x
		 *            Float containing new x axis coordinate to set
		 * @param y
		 *            Float containing new y axis coordinate to set
		 */
		public void setXY(float x, float y);
	}

	/**
	 * ActionMove class implements methods of <code>PathAction</code> interface
	 * 
	 * @see PathAction
	 */
	public class ActionMove implements PathAction, Serializable {

		private static final long serialVersionUID = -7198142191254133295L;
		private float x, y;

		public ActionMove(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}

		@Override
		public PathActionType getType() {
			return PathActionType.MOVE_TO;
		}

		@Override
		public float getX() {
			return x;
		}

		@Override
		public float getY() {
			return y;
		}

		@Override
		public void setXY(float x, float y) {
			this.x = x;
			this.y = y;
		}

	}

	/**
	 * ActionLine class implements methods of <code>PathAction</code> interface
	 * 
	 * @see PathAction
	 */
	public class ActionLine implements PathAction, Serializable {

		private static final long serialVersionUID = 8307137961494172589L;
		private float x, y;

		public ActionLine(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}

		@Override
		public PathActionType getType() {
			return PathActionType.LINE_TO;
		}

		@Override
		public float getX() {
			return x;
		}

		@Override
		public float getY() {
			return y;
		}

		@Override
		public void setXY(float x, float y) {
			this.x = x;
			this.y = y;
		}

	}

}
