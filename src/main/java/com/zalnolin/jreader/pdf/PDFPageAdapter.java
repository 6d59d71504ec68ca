/*
 * Supplies one PDFPageView per page of the render manager's document to a list-style view, reusing
 * recycled views when given. Page sizes are cached by position in one of two maps, chosen by
 * getDisplayPages. When a size is missing, the view is shown blank and a background task asks the
 * manager for the size. That task stores the size and fills the view only if the view still shows
 * that page. onDestroy cancels only the latest sizing task started.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalnolin.jreader.utils.SafeAsyncTask;

public class PDFPageAdapter extends BaseAdapter {
	private final Context context;
	private PDFRenderManager core;
	private final SparseArray<PointF> mPageSizesVertical;
	private final SparseArray<PointF> mPageSizesHorisontal;
	private SafeAsyncTask<Void, Void, PointF> sizingTask;

	private final static String TAG = "PDFPageAdapter";

	public PDFPageAdapter(Context context, PDFRenderManager core) {

		mPageSizesVertical = new SparseArray<PointF>();
		mPageSizesHorisontal = new SparseArray<PointF>();

		this.context = context;
		this.core = core;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCore(PDFRenderManager core) {
		this.core = core;
	}

	/**
	 * Returns the cached size of page 0, or null until page 0 has been sized for the one-page
	 * layout.
	 */
	public PointF getmPageSizesVertical() {
		return mPageSizesVertical.get(0);
	}

	public PointF mPageSizesHorisontal() {
		return mPageSizesHorisontal.get(0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PDFPageView pageView;
		if (convertView == null) {
			pageView = new PDFPageView(context, core, parent);
		} else {
			pageView = (PDFPageView) convertView;
		}
		// getDisplayPages picks the cache, so a size measured for one layout is not reused for the
		// other.
		PointF pageSize = core.getDisplayPages() == 1 ? mPageSizesVertical.get(position) : mPageSizesHorisontal
				.get(position);
		if (pageSize != null) {
			pageView.setPage(position, pageSize);
		} else {
			pageView.blank(position);
			// Captured for the background task. The view may be recycled for another position
			// before the size arrives.
			final PDFPageView capturedPageView = pageView;
			// The field keeps only the newest task, so a later getView replaces the reference that
			// onDestroy cancels.
			sizingTask = new SafeAsyncTask<Void, Void, PointF>() {
				@Override
				protected PointF doInBackground(Void... params) {
					return core.getPageSize(position);
				}

				@Override
				protected void onPostExecute(PointF result) {
					if (isCancelled()) {
						return;
					}
					if (core.getDisplayPages() == 1) {
						mPageSizesVertical.put(position, result);
					} else {
						mPageSizesHorisontal.put(position, result);
					}
					// Prevents a late result from resizing a view that now shows a different page.
					// The size is still cached for the next bind.
					if (capturedPageView.getPage() == position) {
						capturedPageView.setPage(position, result);
					}
				}
			};

			sizingTask.safeExecute();
		}

		return pageView;
	}

	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		if (sizingTask != null) {
			sizingTask.cancel(true);
		}
	}
}
