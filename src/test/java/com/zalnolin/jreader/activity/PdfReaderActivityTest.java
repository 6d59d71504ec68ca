/*
 * Opens PdfReaderActivity on a three-page PDF from TestPdf, written under jreaer_cache/documents
 * in the app cache, and takes the ReaderView as the first child of the content view's first child.
 * One test swipes from 80% to 20% of the width, then checks the page index, the page label and the
 * drawn pixels. The other opens the thumbnail strip, waits for each thumbnail to be drawn and
 * saved as a JPEG, and then taps the third one. Pixel checks use TestPdf.near, because colours
 * pass through rendering and JPEG compression.
 */
package com.zalnolin.jreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.TestPdf;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.jreader.views.TwoWayView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.zalnorix.dynamed.AppRun;

/**
 * The PDF viewer's job, with the PDF renderer's stand-in in stubs/ drawing the pages from the file.
 * Native graphics, so a page view's pixels can be read back after it draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderActivityTest {

    private PdfReaderActivity reader;
    private ReaderView pages;

    /** Opens a three-page document the way JReaderSimpleListActivity opens a downloaded one. */
    @Before
    public void openDocument() throws Exception {
        AppRun.device();
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the activity starts, because the thumbnail workers are the next users of
        // the image decoder.
        primeImageDecoder(app.getCacheDir());
        // The base name 1234 also names the folder that holds this document's previewcache, as the
        // thumbnail test shows.
        File pdf = new File(app.getCacheDir(), "jreaer_cache/documents/1234.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), TestPdf.pages(3));
        // The file is passed as a plain path Uri with ACTION_VIEW, along with the name extra and
        // the isLandscapeTwoPage flag.
        Intent intent = new Intent(app, PdfReaderActivity.class)
                .putExtra("name", "Guide").putExtra("isLandscapeTwoPage", true)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(pdf.getAbsolutePath()));
        reader = (PdfReaderActivity) AppRun.start(intent);
        // Depends on the activity's view tree: the ReaderView is the first child of the first
        // child of the content view.
        pages = (ReaderView) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aSwipeMovesToTheNextPageOnWhitePaperAndUpdatesTheLabel() {
        // Waits until a page view is selected, meaning the first page is up before the swipe
        // starts.
        AppRun.await(() -> pages.getSelectedView());
        int y = pages.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t and move left across 60% of the width in 120 ms,
        // which the ReaderView takes as a move to the next page.
        touch(pages, t, 0, MotionEvent.ACTION_DOWN, pages.getWidth() * 0.8f, y);
        touch(pages, t, 50, MotionEvent.ACTION_MOVE, pages.getWidth() * 0.5f, y);
        touch(pages, t, 100, MotionEvent.ACTION_MOVE, pages.getWidth() * 0.2f, y);
        touch(pages, t, 120, MotionEvent.ACTION_UP, pages.getWidth() * 0.2f, y);

        // Index 1 is the second page; the label counts from one and pads to three digits, giving
        // "002".
        assertEquals(1, pages.getDisplayedViewIndex());
        AppRun.await(() -> "002".equals(text(R.id.TextViewMessage)));
        AppRun.await(() -> TestPdf.near(TestPdf.colour(1), TestPdf.centreColour(pages.getSelectedView())));
        // The block covers 40 to 160 of the page's 200 pt width; 10% of the width lies left of it,
        // so on a page fitted to the view that pixel is paper and must be pure white.
        assertEquals(0xFFFFFFFF, TestPdf.colourAt(pages.getSelectedView(), 0.1f, 0.5f));
    }

    @Test
    public void tappingAThumbnailJumpsToThatPage() {
        AppRun.await(() -> pages.getSelectedView());
        reader.findViewById(R.id.ImageButton01_thumbnails).performClick();
        ViewGroup holder = reader.findViewById(R.id.PreviewBarHolder);
        TwoWayView strip = (TwoWayView) holder.getChildAt(0);
        // Waits until the strip has three children and the third has been laid out with a width,
        // so its bounds can be tapped.
        View third = AppRun.await(() -> strip.getChildCount() == 3 && strip.getChildAt(2).getWidth() > 0 ? strip.getChildAt(2) : null);
        File previews = new File(reader.getCacheDir(), "jreaer_cache/documents/1234/previewcache");
        for (int i = 0; i < 3; i++) {
            View thumbnail = strip.getChildAt(i).findViewById(R.id.PreviewPageImageView);
            // A final copy of i, which the await lambda needs.
            int page = i;
            AppRun.await(() -> TestPdf.near(TestPdf.colour(page), TestPdf.centreColour(thumbnail)));
            // Each thumbnail is also saved as <index>.jpg in the document's previewcache.
            assertTrue(new File(previews, i + ".jpg").length() > 0);
        }
        // The centre of the third child in the strip's own coordinates, since the events below go
        // to the strip.
        float x = (third.getLeft() + third.getRight()) / 2f;
        float y = (third.getTop() + third.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        touch(strip, t, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(strip, t, 50, MotionEvent.ACTION_UP, x, y);

        assertEquals(2, pages.getDisplayedViewIndex());
        AppRun.await(() -> "003".equals(text(R.id.TextViewMessage)));
    }

    /**
     * Host set-up: the host's native image decoder sets itself up on first use, and when several
     * thumbnail workers are the first to use it at once the JVM can hang. One use here comes first.
     */
    private static void primeImageDecoder(File dir) throws Exception {
        File jpeg = new File(dir, "prime.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 1x1 JPEG is written and then decoded once, so the decoder sets itself up here on a
            // single thread before any thumbnail worker uses it.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 20, out);
        }
        try (FileInputStream in = new FileInputStream(jpeg)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
    }

    private String text(int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /** Sends one event of a gesture that started at down, after the given milliseconds. */
    private static void touch(View view, long down, long after, int action, float x, float y) {
        // Event time is down plus after, with no meta state; recycle returns the event once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
