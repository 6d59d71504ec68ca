package com.zalnolin.jreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Small PDFs for the tests: pages of 200x300 pt, each with a block over its middle in {@link #colour} of its index. */
public final class TestPdf {
    private TestPdf() {
    }

    public static byte[] pages(int count) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < count; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    int c = colour(i);
                    content.setNonStrokingColor((c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f);
                    content.addRect(40, 60, 120, 180);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The colour of the block on the given page. */
    public static int colour(int page) {
        return 0xFF000000 | (60 * (page + 1)) << 16 | 0x80;
    }

    /** Whether the two colours differ by at most 24 in each channel (thumbnails are low-quality JPEGs). */
    public static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 24) {
                return false;
            }
        }
        return true;
    }

    /** The colour at the centre of the view as it draws itself, or 0 before it is laid out. */
    public static int centreColour(View view) {
        return colourAt(view, 0.5f, 0.5f);
    }

    /** The colour at the given fractions of the view's width and height as it draws itself, or 0 before it is laid out. */
    public static int colourAt(View view, float x, float y) {
        if (view == null || view.getWidth() == 0) {
            return 0;
        }
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel((int) (view.getWidth() * x), (int) (view.getHeight() * y));
    }
}
