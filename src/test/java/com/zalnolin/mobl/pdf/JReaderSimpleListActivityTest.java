/*
 * Tests JReaderSimpleListActivity against a local HttpServer that serves a two-page test PDF, in
 * two modes: a single url download, and a library read from library.plist and per-issue plists. A
 * url download is expected to land in the app's cache under a name built from the url's hash,
 * finish the list activity and start PdfReaderActivity. A short or failed response must show the
 * error dialog, cache nothing and start nothing. Started intents are read through AppRun and
 * started by hand, dialogs are found through ShadowDialog, and every wait goes through
 * AppRun.await.
 */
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
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnolin.jreader.TestPdf;
import com.zalnolin.jreader.activity.PdfReaderActivity;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.mobl.R;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zalnorix.dynamed.AppRun;
import org.zalnorix.dynamed.lancher.activity.LoginActivity;

/** PDF links and the issue library: download into the cache, then the viewer. Native graphics, so pages can be read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JReaderSimpleListActivityTest {

    private byte[] pdf;
    private HttpServer server;
    private Application app;

    @Before
    public void serveAndConnect() throws Exception {
        AppRun.device();
        app = RuntimeEnvironment.getApplication();
        // TestPdf.pages(2) builds a two-page document; these bytes are served and later compared
        // with what was saved.
        pdf = TestPdf.pages(2);
        // Port 0 lets the system pick a free port on the loopback address; url() reads the chosen
        // port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Three paths serve the PDF. Any other path, such as /missing.pdf, gets a 404, and -1
            // tells HttpServer there is no body.
            if (path.equals("/guide.pdf") || path.equals("/dropped.pdf") || path.equals("/lib/a1/document.pdf")) {
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                exchange.sendResponseHeaders(200, pdf.length);
                OutputStream out = exchange.getResponseBody();
                // The dropped download stops half-way: the connection closes short of its length.
                out.write(pdf, 0, path.equals("/dropped.pdf") ? pdf.length / 2 : pdf.length);
                out.flush();
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // A connected wifi network is set as active, so the app finds the device online before any
        // download.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aPdfLinkOnTheLoginPageOpensTheViewerWithThePageDrawnFromTheFile() throws Exception {
        LoginActivity login = (LoginActivity) AppRun.start(new Intent(app, LoginActivity.class));
        // The login page's WebView is the first child of its content view.
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        String url = url("/guide.pdf");
        // Calls the WebView client directly, as if the page had followed the PDF link; this makes
        // the app start JReaderSimpleListActivity with the url.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);

        Intent download = AppRun.await(AppRun::nextStarted);
        assertEquals(JReaderSimpleListActivity.class.getName(), download.getComponent().getClassName());
        // Starting the list activity runs the download. Its next started intent is the viewer, and
        // the cached file must hold exactly the served bytes.
        Activity list = AppRun.start(download);
        Intent viewer = AppRun.await(AppRun::nextStarted);
        assertArrayEquals(pdf, Files.readAllBytes(cachedFile(url).toPath()));
        // The list finishes once it has handed the file to the viewer.
        assertTrue(list.isFinishing());

        PdfReaderActivity reader = (PdfReaderActivity) AppRun.start(viewer);
        // The viewer's title bar carries over the login page's title.
        assertEquals(login.getTitle().toString(), text(reader, com.zalnolin.jreader.R.id.TextView01_TitleBar));
        AppRun.await(() -> "001".equals(text(reader, com.zalnolin.jreader.R.id.TextViewMessage)));
        ReaderView pages = (ReaderView) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The centre pixel of the selected page must come near the first page's colour, which
        // needs the native graphics mode to draw the page.
        AppRun.await(() -> TestPdf.near(TestPdf.colour(0), TestPdf.centreColour(pages.getSelectedView())));
    }

    @Test
    public void aDroppedDownloadShowsTheErrorAndLeavesNothingCached() {
        String url = url("/dropped.pdf");
        // /dropped.pdf sends only half the bytes it declares.
        open(url);

        Dialog error = errorDialog();
        assertEquals(app.getString(com.zalnolin.jreader.R.string.jreader_error_some_problem),
                ((TextView) error.findViewById(R.id.dialog_error_msg)).getText().toString());
        // A short body must leave no partial file in the cache, and no viewer is started.
        assertFalse(cachedFile(url).exists());
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndCloseFinishes() {
        String url = url("/missing.pdf");
        Activity activity = open(url);

        Dialog error = errorDialog();
        // The message is the HTTP reason phrase of the 404 response.
        assertEquals("Not Found", ((TextView) error.findViewById(R.id.dialog_error_msg)).getText().toString());
        assertFalse(cachedFile(url).exists());
        assertNull(AppRun.nextStarted());

        // Close on the error dialog finishes the activity.
        error.findViewById(R.id.dialog_Button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLibraryFromLibraryPlistListsItsIssuesAndDownloadsOneOnConfirm() throws Exception {
        // The library folder holds library.plist with a title, libraryType and download base url,
        // and a documents folder with one issue's plist and cover, both named after the issue's
        // uniqueid a1.
        File library = new File(app.getFilesDir(), "journal");
        File documents = new File(library, "documents");
        documents.mkdirs();
        Files.writeString(new File(library, "library.plist").toPath(), plist("<key>title</key><string>Journal</string>"
                + "<key>libraryType</key><integer>1</integer><key>downloadBaseURL</key><string>" + url("/lib/") + "</string>"));
        Files.writeString(new File(documents, "a1.plist").toPath(), plist("<key>uniqueid</key><string>a1</string>"
                + "<key>title</key><string>First issue</string><key>blurb</key><string>Cases</string>"
                + "<key>date</key><date>2024-03-01T00:00:00Z</date><key>downloadSize</key><real>2048</real>"));
        try (FileOutputStream cover = new FileOutputStream(new File(documents, "a1.png"))) {
            // A 4x4 bitmap saved as PNG gives the row a cover to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        }
        // The componentPath extra points the activity at the library folder instead of a single
        // url.
        Activity activity = AppRun.start(new Intent(app, JReaderSimpleListActivity.class)
                .putExtra("constants.componentPath", library.getAbsolutePath()));

        ListView list = activity.findViewById(R.id.list);
        // The adapter is set asynchronously; the rows are counted only after it appears.
        AppRun.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Journal", activity.getTitle().toString());
        // Builds the first row straight from the adapter to check its title and cover without
        // laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("First issue", text(row, com.zalnolin.jreader.R.id.TextViewTitle));
        assertTrue(((ImageView) row.findViewById(com.zalnolin.jreader.R.id.cover)).getDrawable() != null);

        // Tapping the row opens a confirm dialog, told apart from other dialogs by its yes button.
        // Its message ends with the issue's size: the plist's downloadSize of 2048 shows as 2.00
        // MB.
        list.performItemClick(row, 0, 0);
        Dialog confirm = AppRun.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(com.zalnolin.jreader.R.id.dialog_Button_yes) != null ? d : null;
        });
        assertTrue(text(confirm.getWindow().getDecorView(), com.zalnolin.jreader.R.id.dialog_error_msg).endsWith(" 2.00 MB."));
        confirm.findViewById(com.zalnolin.jreader.R.id.dialog_Button_yes).performClick();

        // After yes, the issue is saved as a1.pdf next to its plist. The viewer gets that path as
        // its data and the issue's title as its name extra.
        Intent viewer = AppRun.await(AppRun::nextStarted);
        File issue = new File(documents, "a1.pdf");
        assertEquals(Uri.parse(issue.getAbsolutePath()), viewer.getData());
        assertEquals("First issue", viewer.getStringExtra("name"));
        assertArrayEquals(pdf, Files.readAllBytes(issue.toPath()));
        // The viewer must stay open on the saved file.
        assertFalse(AppRun.start(viewer).isFinishing());
    }

    private Activity open(String url) {
        return AppRun.start(new Intent(app, JReaderSimpleListActivity.class)
                .putExtra("url", url).putExtra("title", "Guide"));
    }

    /**
     * Error dialogs are told apart from other dialogs by their close button.
     */
    private static Dialog errorDialog() {
        return AppRun.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.dialog_Button_close) != null ? d : null;
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File cachedFile(String url) {
        // Downloads are cached under the url's hashCode, so each url maps to one fixed file name
        // in the cache folder.
        return new File(app.getCacheDir(), "jreaer_cache/documents/" + url.hashCode() + ".pdf");
    }

    private static String plist(String entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + entries + "</dict></plist>";
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
