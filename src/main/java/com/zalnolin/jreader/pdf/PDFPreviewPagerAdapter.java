/*
 * Provides thumbnail items for a page strip: each item shows the page number and an image sized
 * from the page's aspect ratio. Thumbnails are first rendered synchronously to JPEG files in a
 * preview cache folder next to the document, then read back off the main thread by a
 * BitmapWorkerTask. Each ImageView holds an AsyncDrawable that points weakly at its task. This
 * lets a recycled view cancel a load for another position, and lets a finished task draw only into
 * a view still bound to it. currentlyViewing decides which item gets the highlight background.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.utils.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PDFPreviewPagerAdapter extends BaseAdapter {
	private final static String TAG = PDFPreviewPagerAdapter.class
			.getSimpleName();

	/**
	 * Caches the three child views of an inflated item so rebinding skips findViewById; it is
	 * stored as the item view's tag.
	 */
	static class ViewHolder {
		ImageView previewPageImageView = null;
		LinearLayout previewPageLinearLayout = null;
		TextView previewPageNumber = null;

		ViewHolder(View v) {
			previewPageImageView = (ImageView) v
					.findViewById(R.id.PreviewPageImageView);
			previewPageNumber = (TextView) v
					.findViewById(R.id.PreviewPageNumber);
			previewPageLinearLayout = (LinearLayout) v
					.findViewById(R.id.PreviewPageLinearLayout);
		}
	}

	/**
	 * Placeholder shown while a thumbnail loads. It also links the ImageView to the task filling
	 * it, and the weak reference does not keep that task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Returns true when a new load should start: either no task is attached, or the attached task
	 * was for another position and has just been cancelled. Returns false when the same position
	 * is already loading, so no duplicate task starts.
	 */
	public static boolean cancelPotentialWork(ViewHolder holder, int position) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(holder.previewPageImageView);

		if (bitmapWorkerTask != null) {
			if (bitmapWorkerTask.position != position) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for a null view or any drawable that is not an AsyncDrawable, for example once
	 * the loaded bitmap has replaced the placeholder.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ViewHolder> viewHolderReference;
		private int position;

		public BitmapWorkerTask(ViewHolder holder, int position) {
			viewHolderReference = new WeakReference<ViewHolder>(holder);
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// Reads the JPEG written by cacheFileThumbnails and also keeps the result in
			// mBitmapCache by position, under that map's lock.
			Bitmap cachedBitmap = getCachedBitmap(position);
			synchronized (mBitmapCache) {
				mBitmapCache.put(position, cachedBitmap);
			}
			return cachedBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is discarded so it cannot overwrite the view's newer
			// content.
			if (isCancelled()) {
				bitmap = null;
			}

			if (null != viewHolderReference && bitmap != null) {
				ViewHolder holder = viewHolderReference.get();
				// Only the task still attached to this view may fill it; a view reused for another
				// page carries another task.
				if (holder != null && this == getBitmapWorkerTask(holder.previewPageImageView)) {
					holder.previewPageImageView.setImageBitmap(bitmap);
					// The thumbnail of the page set through setCurrentlyViewing gets the selected
					// color; all others are cleared, since views are reused.
					if (currentlyViewing == position) {
						holder.previewPageLinearLayout
								.setBackgroundColor(mContext.getResources()
										.getColor(
												R.color.thumbnail_selected_background));
					} else {
						holder.previewPageLinearLayout
								.setBackgroundColor(Color.TRANSPARENT);
					}

				}
			}
		}
	}

	private Context mContext = null;
	private PDFRenderManager mCore = null;
	private String mPath = null;
	private final SparseArray<Bitmap> mBitmapCache = new SparseArray<Bitmap>();
	/**
	 * -1 matches no position, so nothing is highlighted until setCurrentlyViewing is called.
	 */
	private int currentlyViewing = -1;
	/**
	 * Stays null if decoding the placeholder ran out of memory.
	 */
	private Bitmap mLoadingBitmap = null;

	public PDFPreviewPagerAdapter(Context context, PDFRenderManager core) {
		mContext = context;
		mCore = core;
		// The cache folder is the document path with ".pdf" removed plus /previewcache/. For
		// example, /sdcard/book.pdf gives /sdcard/book/previewcache/.
		mPath = core.getFileName().replace(".pdf", "") + "/previewcache/";
		File file = new File(mPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			mLoadingBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.pdfreader_darkdenim3);
		} catch (OutOfMemoryError er) {
			er.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mCore.countPages();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View previewPager;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			previewPager = inflater.inflate(
					R.layout.jreader_preview_pager_item_layout, parent, false);
			ViewHolder holder = new ViewHolder(previewPager);
			previewPager.setTag(holder);
		} else {
			previewPager = convertView;
		}
		ViewHolder holder = (ViewHolder) previewPager.getTag();
		// Reset first because a reused view may still carry the highlight from another position.
		holder.previewPageLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		holder.previewPageNumber.setText(String.valueOf(position + 1));

		// The height is fixed at the page_preview_size dimension and the width follows the page
		// ratio. For a 612x792 page and size 200, rate is about 1.294 and x is 154.
		Point defaultSize = new Point();

		int size = mContext.getResources().getDimensionPixelSize(
				R.dimen.page_preview_size);
		PointF pageSize = mCore.getPageSize(position);
		float rate = pageSize.y / pageSize.x;
		int x = (int) (size / rate);
		defaultSize.x = x;
		defaultSize.y = size;

		// The else branch doubles the width for a two-page spread; with getDisplayPages returning
		// 1 only the first branch runs.
		if (mCore.getDisplayPages() == 1) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultSize.x, defaultSize.y);
			holder.previewPageImageView.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultSize.x * 2,
					defaultSize.y);
			holder.previewPageImageView.setLayoutParams(params);
		}

		// Runs synchronously inside getView before the task starts, so the task's file read finds
		// the JPEG already written.
		cacheFileThumbnails(position, defaultSize);
		drawPageImageView(holder, position);

		return previewPager;
	}

	public void setCurrentlyViewing(int currentlyViewing) {
		this.currentlyViewing = currentlyViewing;
	}

	public int getCurrentlyViewing() {
		return currentlyViewing;
	}

	public void updateViewing() {
		notifyDataSetChanged();
	}

	/**
	 * Does nothing if a readable file exists for the position. Otherwise it renders the page at
	 * thumbnail size into a new bitmap and writes it as JPEG at quality 20. If the file cannot be
	 * opened for writing, it is deleted.
	 */
	private void cacheFileThumbnails(int position, Point defaultSize) {
		String cacheFileName = mPath + position + ".jpg";
		File cacheFile = new File(cacheFileName);
		if (cacheFile.exists() && cacheFile.canRead()) {
			return;
		} else {
			Bitmap bm = Bitmap.createBitmap(defaultSize.x, defaultSize.y,
					Bitmap.Config.ARGB_8888);
			mCore.drawPage(position, bm, defaultSize.x, defaultSize.y);
			try {
				FileOutputStream out = new FileOutputStream(cacheFile);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 20, out);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				cacheFile.delete();
			}
		}
	}

	private void drawPageImageView(ViewHolder holder,
			final int position) {
		// The placeholder is set before execute so getBitmapWorkerTask can already find this task
		// from the view.
		if (cancelPotentialWork(holder, position)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(holder, position);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					mContext.getResources(), mLoadingBitmap, task);
			holder.previewPageImageView.setImageDrawable(asyncDrawable);

			task.execute();
		}
	}


	/**
	 * Decodes the cached JPEG. If the file is absent or unreadable, or decoding throws, it returns
	 * a white size x size square; the file is deleted only when an exception was thrown.
	 * decodeFile can also return null, which onPostExecute skips.
	 */
	private Bitmap getCachedBitmap(int position) {
		int size = mContext.getResources().getDimensionPixelSize(
				R.dimen.page_preview_size);
		String cacheFileName = mPath + position + ".jpg";
		File cacheFile = new File(cacheFileName);
		try {
			if (cacheFile.exists() && cacheFile.canRead()) {
				Log.d(TAG, "page " + position + " found in cache");
				return BitmapFactory.decodeFile(cacheFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cacheFile.delete();
		}
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas bmpCanvas = new Canvas(bmp);
		bmpCanvas.drawColor(Color.WHITE);
		bmpCanvas.drawBitmap(bmp, 0, 0, null);
		return bmp;
	}

	/**
	 * Clears the map without recycling its entries, then recycles the shared placeholder used by
	 * every AsyncDrawable.
	 */
	public void destroy() {
		if (null != mBitmapCache) {
			synchronized (mBitmapCache) {
				mBitmapCache.clear();
			}
		}

		mLoadingBitmap.recycle();
	}
}
