/*
 * Wraps Android's PdfRenderer over a read-only file descriptor and renders pages to ARGB bitmaps
 * for the adapters. PdfRenderer keeps at most one page open, so gotoPage closes mCurrentPage
 * before opening another, and getPageSize reuses the page when the index matches. The public
 * methods are synchronized so background tasks and the UI thread take turns. A PdfStateController
 * records busy, free and destroyed states, and draw calls return null once it is destroyed.
 * onDestroy marks the state destroyed and closes the renderer about a second later.
 */
package com.zalnolin.jreader.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PDFRenderManager {

	private final static String TAG = "PDFRenderManager";

	/**
	 * Callback given the page index whose render ran out of memory.
	 */
	public interface iCatchOutOfMemory {
		public void catchOutOfMemoryException(int page);
	}

	private PdfStateController mStateControl;
	private PdfRenderer mPdfRenderer = null;
	private PdfRenderer.Page mCurrentPage = null;
	private ParcelFileDescriptor mFileDescriptor = null;
	private String mFileName;
	private iCatchOutOfMemory catchOutOfMemoryListener;

	public PDFRenderManager(String fileName,
			iCatchOutOfMemory catchOutOfMemoryListener) throws Exception {
		mFileName = fileName;
		this.catchOutOfMemoryListener = catchOutOfMemoryListener;
		openRenderer(fileName);
		mStateControl = PdfStateController.createInstance();

	}

	/**
	 * Without a listener, out-of-memory during drawing is only logged.
	 */
	public PDFRenderManager(String fileName) throws Exception {
		mFileName = fileName;
		openRenderer(fileName);
		mStateControl = PdfStateController.createInstance();
	}

	/**
	 * Throws if the file does not exist. If PdfRenderer rejects the descriptor, for example
	 * because it is not a valid PDF, the descriptor is closed before the exception is rethrown.
	 */
	private void openRenderer(String fileName) throws Exception {
		File file = new File(fileName);
		if (!file.exists()) {
			throw new Exception("Failed to open " + fileName);
		}

		mFileDescriptor = ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			mPdfRenderer = new PdfRenderer(mFileDescriptor);
		} catch (Exception e) {
			mFileDescriptor.close();
			mFileDescriptor = null;
			throw e;
		}

	}
	public String getFileName() {
		return mFileName;
	}


	synchronized public int countPages() {
		return mPdfRenderer.getPageCount();
	}


	/**
	 * Returns (width, height) in PDF points. Asking for a page other than the open one closes the
	 * open page and opens the new one.
	 */
	synchronized public PointF getPageSize(int page) {
		if (mCurrentPage != null && mCurrentPage.getIndex() == page) {
			return new PointF(mCurrentPage.getWidth(),
					mCurrentPage.getHeight());
		}

		gotoPage(page);
		return new PointF(mCurrentPage.getWidth(), mCurrentPage.getHeight());
	}

	private synchronized void gotoPage(int page) {
		Log.v(TAG, "gotoPage State" + mStateControl.getState());
		if (mCurrentPage != null) {
			mCurrentPage.close();
			mCurrentPage = null;
		}
		mCurrentPage = mPdfRenderer.openPage(page);
	}


	/**
	 * Renders the whole page scaled to fill w x h. The state is busy during the render and set
	 * back to free both on success and on out-of-memory.
	 */
	synchronized public Bitmap drawPage(int page, int w, int h, int patchX,
			int patchY, int patchW, int patchH) {

		if (mStateControl.getState() == PdfStateController.STATE_DESTROYED) {
			return null;
		}

		// Indices at or past the page count give null instead of an exception from openPage.
		if (mPdfRenderer.getPageCount() <= page) {
			return null;
		}

		mStateControl.setState(PdfStateController.STATE_BUSY);
		gotoPage(page);
		Bitmap bmp = null;
		Canvas bmpCanvas = null;
		try {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmpCanvas = new Canvas(bmp);
			// render draws only page content and leaves the background as it was, so the white
			// fill keeps empty areas from being transparent.
			bmpCanvas.drawColor(Color.WHITE);
			mCurrentPage.render(bmp, null, null,
					PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			bmpCanvas.drawBitmap(bmp, 0, 0, null);

			mStateControl.setState(PdfStateController.STATE_FREE);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "draw page " + page + "failed", e);
			if (catchOutOfMemoryListener != null) {
				catchOutOfMemoryListener.catchOutOfMemoryException(page);
			}

			System.gc();

			if (bmpCanvas != null) {
				bmpCanvas.drawColor(Color.TRANSPARENT);
			}
			mStateControl.setState(PdfStateController.STATE_FREE);

			return null;
		}

		return bmp;
	}

	/**
	 * Same as the other drawPage that allocates its own bitmap, except mode is passed to render,
	 * such as RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT.
	 */
	synchronized public Bitmap drawPage(int mode, int page, int w, int h,
			int patchX, int patchY, int patchW, int patchH) {

		if (mStateControl.getState() == PdfStateController.STATE_DESTROYED) {
			return null;
		}

		if (mPdfRenderer.getPageCount() <= page) {
			return null;
		}

		mStateControl.setState(PdfStateController.STATE_BUSY);
		gotoPage(page);
		Bitmap bmp = null;
		Canvas bmpCanvas = null;
		try {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmpCanvas = new Canvas(bmp);
			bmpCanvas.drawColor(Color.WHITE);
			mCurrentPage.render(bmp, null, null, mode);
			bmpCanvas.drawBitmap(bmp, 0, 0, null);

			mStateControl.setState(PdfStateController.STATE_FREE);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "draw page " + page + "failed", e);
			if (catchOutOfMemoryListener != null) {
				catchOutOfMemoryListener.catchOutOfMemoryException(page);
			}

			System.gc();

			if (bmpCanvas != null) {
				bmpCanvas.drawColor(Color.TRANSPARENT);
			}
			mStateControl.setState(PdfStateController.STATE_FREE);

			return null;
		}

		return bmp;
	}

	/**
	 * Renders into the caller's bitmap, whose own dimensions set the output, and returns that same
	 * bitmap. It returns null when destroyed, when the page is out of range, or on out-of-memory.
	 */
	synchronized public Bitmap drawPage(int page, Bitmap bmp, int w, int h) {

		if (mStateControl.getState() == PdfStateController.STATE_DESTROYED) {
			return null;
		}

		if (mPdfRenderer.getPageCount() <= page) {
			return null;
		}

		mStateControl.setState(PdfStateController.STATE_BUSY);
		gotoPage(page);
		Canvas bmpCanvas = null;
		try {
			bmpCanvas = new Canvas(bmp);

			bmpCanvas.drawColor(Color.WHITE);
			mCurrentPage.render(bmp, null, null,
					PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			bmpCanvas.drawBitmap(bmp, 0, 0, null);
			mStateControl.setState(PdfStateController.STATE_FREE);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "draw page " + page + "failed", e);
			if (catchOutOfMemoryListener != null) {
				catchOutOfMemoryListener.catchOutOfMemoryException(page);
			}

			System.gc();

			if (bmpCanvas != null) {
				bmpCanvas.drawColor(Color.TRANSPARENT);
			}
			mStateControl.setState(PdfStateController.STATE_FREE);

			return null;
		}

		return bmp;
	}

	synchronized public Bitmap updatePage(BitmapHolder h, int page, int w,
			int h2, int patchX, int patchY, int patchW, int patchH) {
		if (mStateControl.getState() == PdfStateController.STATE_DESTROYED) {
			return null;
		}
		mStateControl.setState(PdfStateController.STATE_BUSY);
		mStateControl.setState(PdfStateController.STATE_FREE);
		return null;
	}

	/**
	 * Marking the state destroyed first makes later draw calls return null. Closing is deferred
	 * 1000 ms on a Handler bound to the calling thread's Looper, which that thread must have.
	 */
	synchronized public void onDestroy() {
		Log.v(TAG, "destroy pdf core, state " + mStateControl.getState());
		mStateControl.setState(PdfStateController.STATE_DESTROYED);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				System.gc();
				closeRenderer();
			}
		}, 1000);
	}

	/**
	 * Closes the open page before the renderer, then the descriptor; any exception is logged and
	 * swallowed.
	 */
	private void closeRenderer() {
		try {
			if (mCurrentPage != null) {
				mCurrentPage.close();
				mCurrentPage = null;
			}
			mPdfRenderer.close();
			mFileDescriptor.close();
		} catch (Exception e) {
			Log.v(TAG, "pdf core, destroy throw exception " + e.getMessage());
		}
	}

	/**
	 * Returns 1, so the adapters use the one-page size map and single-width thumbnails.
	 */
	public int getDisplayPages() {
		return 1;
	}

	public boolean needsPassword() {
		return false;
	}



}
