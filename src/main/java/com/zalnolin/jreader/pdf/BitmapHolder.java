/*
 * Holds one Bitmap behind a lock. Replacing it with a different, unrecycled bitmap recycles the
 * old one, while drop only forgets it.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;

public class BitmapHolder {
	private Bitmap bm = null;

	public BitmapHolder() {
	}

	public synchronized void drop() {
		bm = null;
	}

	public synchronized Bitmap getBm() {
		return bm;
	}

	public synchronized void setBm(Bitmap bm) {
		if (this.bm != null && this.bm != bm && !this.bm.isRecycled()) {
			this.bm.recycle();
			this.bm = null;
		}
		this.bm = bm;
	}
}
