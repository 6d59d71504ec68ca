package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.jreader.utils.SafeAsyncTask;

/**
 * One page of the document. The page is rendered off the UI thread at the size that fits it into
 * the parent view, and the bitmap is stretched over whatever size the parent lays this view out
 * at, so zooming does not render again. Until the bitmap arrives a light grey placeholder is shown.
 */
public class PDFPageView extends View {
    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;

    private final PDFRenderManager mCore;
    private final ViewGroup mParent;
    private final BitmapHolder mBitmap = new BitmapHolder();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDst = new Rect();
    private int mPage = -1;
    private PointF mSize;
    // The bitmap size asked for last; a new render starts only when the fitted size changes.
    private int mRenderWidth;
    private int mRenderHeight;
    private SafeAsyncTask<Void, Void, Bitmap> mDrawTask;

    public PDFPageView(Context context, PDFRenderManager core, ViewGroup parent) {
        super(context);
        mCore = core;
        mParent = parent;
    }

    /**
     * Shows the page whose size in points is given. The same page with the same size keeps its
     * bitmap.
     */
    public void setPage(int page, PointF size) {
        if (page == mPage && mSize != null && mSize.equals(size.x, size.y)) {
            return;
        }
        cancelDraw();
        if (page != mPage) {
            mBitmap.setBm(null);
        }
        mPage = page;
        mSize = size;
        mRenderWidth = 0;
        mRenderHeight = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Shows the placeholder for a page whose size is not known yet.
     */
    public void blank(int page) {
        cancelDraw();
        mBitmap.setBm(null);
        mPage = page;
        mSize = null;
        mRenderWidth = 0;
        mRenderHeight = 0;
        requestLayout();
        invalidate();
    }

    public int getPage() {
        return mPage;
    }

    /**
     * Asked without limits, the view reports the page size in points (the parent's size while the
     * page size is unknown); otherwise it takes the size it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = mSize != null ? (int) mSize.x : mParent.getWidth();
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = mSize != null ? (int) mSize.y : mParent.getHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        startDraw();
    }

    /**
     * Renders the page fitted into the parent. For a 612x792 page in a 1080x1776 parent the bitmap
     * is 1080x1398.
     */
    private void startDraw() {
        if (mSize == null || mParent.getWidth() == 0 || mParent.getHeight() == 0) {
            return;
        }
        float fit = Math.min(mParent.getWidth() / mSize.x, mParent.getHeight() / mSize.y);
        final int width = Math.max(1, Math.round(mSize.x * fit));
        final int height = Math.max(1, Math.round(mSize.y * fit));
        if (width == mRenderWidth && height == mRenderHeight) {
            return;
        }
        cancelDraw();
        mRenderWidth = width;
        mRenderHeight = height;
        final int page = mPage;
        mDrawTask = new SafeAsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return mCore.drawPage(page, width, height, 0, 0, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Null after the renderer was destroyed or ran out of memory: the placeholder stays.
                if (isCancelled() || bitmap == null) {
                    return;
                }
                if (page != mPage) {
                    bitmap.recycle();
                    return;
                }
                mBitmap.setBm(bitmap);
                invalidate();
            }
        };
        mDrawTask.safeExecute();
    }

    private void cancelDraw() {
        if (mDrawTask != null) {
            mDrawTask.cancel(false);
            mDrawTask = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = mBitmap.getBm();
        if (bitmap == null || bitmap.isRecycled()) {
            canvas.drawColor(PLACEHOLDER_COLOR);
            return;
        }
        mDst.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bitmap, null, mDst, mPaint);
    }
}
