/*
 * Runs the app from its launch intent through every activity it starts by itself. It then draws
 * the last activity's window into a PNG, with any showing dialog centred over a dimmed screen, and
 * prints the file's path and the visible texts. The helper collect walks the view tree depth
 * first. It adds each visible text view's text and the plain text of each web view's last loaded
 * HTML. The two servers from the stubs packages are started before the app runs and stopped after
 * the file is written.
 */
package org.zalnorix.dynamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.catalog.CatalogStandInServer;
import stubs.sponsor.SponsorStandInServer;

/**
 * The app's start (README): Robolectric creates the manifest's application; this starts the
 * launcher activity as Android does, starts each activity the app opens in turn until it waits
 * for the user, and shows that screen as target/start.png and the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CatalogStandInServer.start();
        SponsorStandInServer.start(new File(Start.class.getResource("/sponsor/sponsor.json").toURI()).getParentFile());
        AppRun.device();
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = AppRun.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppRun.settle(2000);
        // The loop stops once nextStarted gives null, when the current activity has started
        // nothing more, so activity is left holding the screen that waits for the user.
        for (Intent next = AppRun.nextStarted(); next != null; next = AppRun.nextStarted()) {
            activity = AppRun.start(next);
            AppRun.settle(2000);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        StringBuilder texts = new StringBuilder(activity.getClass().getName()).append('\n');
        collect(screen, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dim is drawn before the translate, so it covers the whole screen. The translate
            // then centres the dialog: a 1080-wide screen and a 900-wide dialog put it at x = 90.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            texts.append("dialog:\n");
            collect(window, texts);
        }
        // The path is relative to the working directory, so the target folder must exist there for
        // the stream to open.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\n" + png.getAbsolutePath() + "\n" + texts);
        CatalogStandInServer.stop();
        SponsorStandInServer.stop();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is dropped together with all its children, so texts of views not
        // on screen are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing. Each line is indented two spaces, so a dialog's texts read
        // under its "dialog:" line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            // The text comes from the Robolectric shadow, which records the last
            // loadDataWithBaseURL call. Html.fromHtml then drops the tags and trim removes edge
            // whitespace.
            ShadowWebView web = (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(view);
            if (web.getLastLoadDataWithBaseURL() != null) {
                texts.append("  ").append(Html.fromHtml(web.getLastLoadDataWithBaseURL().data, 0).toString().trim()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so each group's texts come out in the order the
            // group holds its views.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
