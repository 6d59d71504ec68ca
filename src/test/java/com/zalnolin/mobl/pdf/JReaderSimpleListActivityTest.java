package com.zalnolin.mobl.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnolin.jreader.activity.PdfReaderActivity;
import com.zalnolin.mobl.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zalnorix.dynamed.AppRun;

@RunWith(RobolectricTestRunner.class)
public class JReaderSimpleListActivityTest {

    private final byte[] pdf = tinyPdf();
    private HttpServer server;
    private Application app;

    @Before
    public void serveAndConnect() throws Exception {
        AppRun.device();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aUrlIsDownloadedIntoTheCacheAndOpenedInTheReader() throws Exception {
        String url = url("/doc.pdf");
        Activity activity = open(url);

        Intent viewer = AppRun.await(AppRun::nextStarted);
        File cached = cachedFile(url);
        assertArrayEquals(pdf, Files.readAllBytes(cached.toPath()));
        assertEquals(PdfReaderActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(cached.getAbsolutePath()), viewer.getData());
        assertEquals("Guide", viewer.getStringExtra("name"));
        assertTrue(viewer.getBooleanExtra("isLandscapeTwoPage", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndCloseFinishes() {
        String url = url("/missing.pdf");
        Activity activity = open(url);

        Dialog error = AppRun.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.dialog_Button_close) != null ? d : null;
        });
        assertEquals("Not Found", ((TextView) error.findViewById(R.id.dialog_error_msg)).getText().toString());
        assertFalse(cachedFile(url).exists());
        assertNull(AppRun.nextStarted());

        error.findViewById(R.id.dialog_Button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    private Activity open(String url) {
        return AppRun.start(new Intent(app, JReaderSimpleListActivity.class)
                .putExtra("url", url).putExtra("title", "Guide"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File cachedFile(String url) {
        return new File(app.getCacheDir(), "jreaer_cache/documents/" + url.hashCode() + ".pdf");
    }

    /** A one-page PDF with a correct cross-reference table. */
    private static byte[] tinyPdf() {
        String[] objects = {
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 72 72]>>",
        };
        StringBuilder body = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", body.length()));
            body.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = body.length();
        body.append(xref).append("trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return body.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
