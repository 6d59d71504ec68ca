package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SerializableRect class was designed to become a serializable version of
 * Android's <code>Rect</code> instance.
 * 
 * 
 */

public class SerializableRect implements Serializable {

	private static final long serialVersionUID = -597497L;
	/**
	 * Rect is not Serializable, so writeObject and readObject store it by hand as four ints.
	 */
	private Rect mRect;

	/**
	 * Creates new empty rect
	 */
	public SerializableRect() {
		mRect = new Rect();
	}

	/**
	 * Creates android.graphics.Rect instance with given parameters.
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public SerializableRect(int left, int top, int right, int bottom) {
		mRect = new Rect(left, top, right, bottom);
	}

	/**
	 * 
	 * @return android.graphics.Rect instance that stored in this
	 *         SerializableRect instance
	 */
	public Rect getRect() {
		return mRect;
	}

	/**
	 * This method is used when object needs to be serialized.
	 * 
	 * @param out
	 *            ObjectOutputStream is a stream to which serialized data is
	 *            written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {

		int left = mRect.left, top = mRect.top, right = mRect.right, bottom = mRect.bottom;

		// The write order is left, top, right, bottom. readObject must read in exactly this order.
		out.writeInt(left);
		out.writeInt(top);
		out.writeInt(right);
		out.writeInt(bottom);

	}

	/**
	 * This method is used when object needs to be de-serialized.
	 * 
	 * @param in
	 *            ObjectInputStream is a stream which provides all serialized
	 *            data that needs to be bound to this object.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		int left = in.readInt();
		int top = in.readInt();
		int right = in.readInt();
		int bottom = in.readInt();

		// A fresh Rect is made because mRect is not restored by default deserialization.
		mRect = new Rect(left, top, right, bottom);
	}

	/**
	 * Set the rectangle to the specified coordinates.
	 */
	public void set(int left, int top, int right, int bottom) {
		mRect.set(left, top, right, bottom);
	}

	/**
	 * Check if rectangle contains point with given coordinated
	 * 
	 * @return true if rectangle contains point
	 */
	public boolean contains(int x, int y) {
		return mRect.contains(x, y);
	}

}
