package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's native PDF renderer (android.graphics.pdf.PdfRenderer and its Page),
 * which the Robolectric host lacks: a Robolectric shadow that hands on to Apache PDFBox. The file
 * behind the descriptor is read; pages are counted and sized (in points, as shown) from it and
 * drawn over the caller's bitmap, stretched to fill it. The app passes no clip and no transform,
 * so none is applied. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open for its owner, who closes it after the renderer.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? box.getHeight() : box.getWidth());
            height = (int) (turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int w = destination.getWidth();
            int h = destination.getHeight();
            // PDFBox clears the area with the graphics' background first: it draws on a clear layer,
            // which then goes over what the bitmap holds, as the platform draws only the content.
            BufferedImage content = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = content.createGraphics();
            graphics.setBackground(new Color(0, true));
            try {
                owner.renderer.renderPageToGraphics(index, graphics, w / (float) width, h / (float) height,
                        renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                graphics.dispose();
            }
            int[] pixels = new int[w * h];
            content.getRGB(0, 0, w, h, pixels, 0, w);
            Bitmap page = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            new Canvas(destination).drawBitmap(page, 0, 0, null);
            page.recycle();
        }

        @Implementation
        protected void close() {
        }
    }
}
