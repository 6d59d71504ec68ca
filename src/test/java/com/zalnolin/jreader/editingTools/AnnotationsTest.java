package com.zalnolin.jreader.editingTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.TestPdf;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Page annotations through their own API (no screen of the app hosts them yet): a page's drawing
 * surface with the editing toolbar wired as its owner would wire it. Native graphics, so the
 * surface's pixels can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest {

    private Activity activity;
    private RelativeLayout overlay;
    private EditToolBarManager editing;
    private DrawingSurface surface;

    /** Page 0's surface over the page, in editing mode. */
    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        overlay = new RelativeLayout(activity);
        surface = page(0);
        root.addView(surface, 400, 600);
        root.addView(overlay);
        root.addView(toolbarViews(activity));
        activity.setContentView(root);
        editing = EditToolBarManager.getInstanse(activity);
        editing.createToolbar(new Owner());
        editing.changeEditingMode();
    }

    /** The toolbar and the pages' histories are shared by the whole app; each test starts afresh. */
    @After
    public void closeDocument() {
        editing.destroy();
        CommandManagersHistory.destroy();
    }

    @Test
    public void aStrokeIsMovedUndoneRedoneSavedReloadedAtTwiceTheSizeAndMerged() throws Exception {
        stroke(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 200, 100,
                MotionEvent.ACTION_MOVE, 200, 200, MotionEvent.ACTION_UP, 200, 200);
        assertTrue(inked(surface, 200, 150));
        // Dragging from inside the stroke's outline moves it 200 down.
        stroke(MotionEvent.ACTION_DOWN, 180, 130, MotionEvent.ACTION_MOVE, 180, 230,
                MotionEvent.ACTION_MOVE, 180, 330, MotionEvent.ACTION_UP, 180, 330);
        assertTrue(inked(surface, 200, 350) && !inked(surface, 200, 150));
        activity.findViewById(R.id.undo).performClick();
        assertTrue(inked(surface, 200, 150) && !inked(surface, 200, 350));
        activity.findViewById(R.id.redo).performClick();
        assertTrue(inked(surface, 200, 350) && !inked(surface, 200, 150));
        // Undone again; closing the panel saves the page.
        activity.findViewById(R.id.undo).performClick();
        activity.findViewById(R.id.close).performClick();
        assertFalse(editing.isPdfEditingModeOn());

        DrawingSurface larger = new DrawingSurface(activity, 0, new Point(800, 1200), new PointF(200, 300), overlay);
        larger.loadHistory(0, 800, 1200);
        assertTrue(inked(larger, 400, 300) && !inked(larger, 400, 700));

        File pdf = new File(activity.getCacheDir(), "two.pdf");
        Files.write(pdf.toPath(), TestPdf.pages(2));
        assertTrue(editing.mergeAnnotationsToPdf(new PDFRenderManager(pdf.getAbsolutePath()), new PointF()));
        try (PDDocument merged = Loader.loadPDF(new File(editing.getMergedPdfPath()))) {
            assertEquals(2, merged.getNumberOfPages());
            BufferedImage first = new PDFRenderer(merged).renderImage(0);
            assertEquals(Color.GREEN, 0xFF000000 | first.getRGB(200, 150));
            assertEquals(Color.WHITE, 0xFF000000 | first.getRGB(10, 10));
        }
    }

    @Test
    public void afterAPinchOutMidStrokeTheNextStrokeIsInkedUnderTheFinger() {
        stroke(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 150, 100);
        // The owner's scale detector: the pinch starts, zooms out to half size and ends.
        surface.setPinchModeOff(true);
        surface.setScaleDetector(0.5f);
        surface.setPinchModeOff(false);
        stroke(MotionEvent.ACTION_UP, 150, 100);

        stroke(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 200, 100,
                MotionEvent.ACTION_MOVE, 200, 200, MotionEvent.ACTION_UP, 200, 200);
        assertTrue(inked(surface, 200, 150));
    }

    @Test
    public void openingAPageBesideAFartherOneKeepsTheFartherOnesStrokes() {
        surface = page(2);
        stroke(MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 200, 100,
                MotionEvent.ACTION_MOVE, 200, 200, MotionEvent.ACTION_UP, 200, 200);

        assertFalse(inked(page(1), 200, 150));
        assertTrue(inked(surface, 200, 150));
    }

    /** A page's surface with that page's history loaded, as the reader makes one per page shown. */
    private DrawingSurface page(int number) {
        DrawingSurface page = new DrawingSurface(activity, number, new Point(400, 600), new PointF(200, 300), overlay);
        page.loadHistory(number, 400, 600);
        return page;
    }

    /** The editing panel's views, with the ids the toolbar looks up; no layout of the app holds them yet. */
    private static View toolbarViews(Activity activity) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setId(R.id.pdfEditingView);
        LinearLayout tools = new LinearLayout(activity);
        tools.setId(R.id.toolsbar);
        panel.addView(tools);
        int[] ids = {R.id.arrow, R.id.brush, R.id.rectangle, R.id.text, R.id.undo, R.id.redo, R.id.close};
        for (int i = 0; i < ids.length; i++) {
            ImageView button = new ImageView(activity);
            button.setId(ids[i]);
            button.setTag(String.valueOf(i));
            (i < 4 ? tools : panel).addView(button);
        }
        return panel;
    }

    /** The surface's owner: the toolbar's buttons act on the surface. */
    private class Owner implements EditToolBarController.OnCloseEditMode {
        public void onRedoBtnClick() {
            surface.redo();
        }

        public void onUndoBtnClick() {
            surface.undo();
        }

        public void onRefreshBtnState() {
        }

        public void onSaveAnotation() {
            surface.saveAnnotationsDrawings();
        }

        public void onDrawingChange(int type, boolean draw) {
            surface.setCurrentdrawingObject(type, false);
        }

        public void onSizeChanged(int size) {
            surface.setSize(size);
        }

        public void onChangeColor(int color) {
            surface.setColor(color);
        }
    }

    /** One gesture on the surface: pairs of action, x, y. */
    private void stroke(int... steps) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i += 3) {
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, steps[i], steps[i + 1], steps[i + 2], 0);
            surface.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Whether the surface paints the given point (the stroke, or its outline while it is selected). */
    private static boolean inked(DrawingSurface view, int x, int y) {
        Bitmap shot = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y) != Color.TRANSPARENT;
    }
}
