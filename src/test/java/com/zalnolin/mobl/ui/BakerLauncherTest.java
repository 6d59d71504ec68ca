/*
 * Tests the generic tab launcher's library and search tabs through the shared helper that idles
 * Robolectric's main looper until a condition holds. The launcher is set up with the delegate
 * config and a not-first start, then each test opens a tab's child activity by its id in the
 * launcher's local activity manager. The sponsor server starts once in the class setup and stops
 * once at the end, so both tests share it. Intents the app starts are popped one at a time, and
 * the test creates the activity it expects itself, because Robolectric does not launch them.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.activity.BaseActivityStack;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.activity.SearchActivity;
import com.zalnolin.mobl.ui.activity.SearchResultActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.Books;

import stubs.sponsor.SponsorStandInServer;

/**
 * The generic MOBL target's tab launcher (DelegatLauncherConfig): tab 0 is the library, tab 1 the
 * search stack, where SearchActivity and SearchResultActivity run as children of the stack. The
 * sponsor service's stand-in serves the banner in src/test/resources/sponsor; it runs before the
 * app starts, as the app asks it for a newer banner than the one it ships once, at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class BakerLauncherTest {

    /**
     * Runs before any test, so the server is already answering when each launcher start asks for a
     * newer banner.
     */
    @BeforeClass
    public static void startSponsorService() throws Exception {
        // Finds the directory to serve by resolving the bundled sponsor.json on the test classpath
        // and taking its parent folder.
        SponsorStandInServer.start(new File(BakerLauncherTest.class.getResource("/sponsor/sponsor.json").toURI()).getParentFile());
    }

    @AfterClass
    public static void stopSponsorService() {
        SponsorStandInServer.stop();
    }

    @Test
    public void libraryShowsItsHeaderBackgroundAndTheSponsorBannerWhoseTapOpensItsUrl() {
        // The local activity manager keys each tab's child activity by its tab index as a string,
        // so "0" is the library tab.
        Activity library = startLauncher().getLocalActivityManager().getActivity("0");
        assertSame(LibraryActivity.class, library.getClass());

        ImageView header = library.findViewById(R.id.HeaderImage);
        // The header image is not there until a bitmap is set, so centreColour returns null until
        // then and await keeps idling the looper.
        assertEquals(0xFFDCE8F5, AppRun.await(() -> centreColour(header)).intValue());
        View banner = library.findViewById(R.id.sponsor_banner_container);
        // The banner the app ships is grey; the stand-in's is amber.
        AppRun.await(() -> banner.getVisibility() == View.VISIBLE
                && Integer.valueOf(0xFFFFE082).equals(centreColour(banner.findViewById(R.id.sponsor_banner_image))));

        // getLatestDialog gives the dialog shown most recently, which is the one the banner tap
        // opened.
        banner.performClick();
        Dialog sponsor = ShadowDialog.getLatestDialog();
        ImageView learnMore = sponsor.findViewById(R.id.imageView);
        assertEquals(0xFF2E7D32, centreColour(learnMore).intValue());
        learnMore.performClick();

        // Each intent that does not name the web activity is popped and dropped, so polling goes
        // on until the web activity's intent arrives.
        Intent page = AppRun.await(() -> {
            Intent next = AppRun.nextStarted();
            return next == null || WebComponentActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // The web activity takes the page to show from the urlToShow extra.
        assertEquals("https://sponsor.example/", page.getStringExtra("urlToShow"));
    }

    @Test
    public void searchActivityFindsATermInTheBookAndSearchResultActivityOpensTheResult() throws Exception {
        // The book is installed first so the search has content to match.
        Books.installDynaMed();
        LancherTabActivity launcher = startLauncher();
        // Tapping tab 1 makes the launcher create the search stack, which is then fetched under
        // the id "1".
        launcher.getTabWidget().getChildTabViewAt(1).performClick();
        BaseActivityStack stack = (BaseActivityStack) launcher.getLocalActivityManager().getActivity("1");
        // The id given to push is the key used on the next line to fetch the child from the
        // stack's own activity manager.
        stack.push("search", new Intent(stack, SearchActivity.class));
        SearchActivity search = (SearchActivity) stack.getLocalActivityManager().getActivity("search");
        // Idles the looper for at least 200 ms so the search activity finishes starting before the
        // query is typed.
        AppRun.settle(200);

        EditText field = search.findViewById(R.id.EditTextClerableSearch);
        field.setText("heparin");
        // Sends the keyboard's search action, which submits the query as a user's search key press
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("DynaMed (1)"), rows(search.getListView(), R.id.text));
        shadowOf(search.getListView()).performItemClick(0);

        // The result list is read from the stack's current child, because the item tap pushes
        // results onto the stack and does not start a separate activity.
        SearchResultActivity results = (SearchResultActivity) stack.getLocalActivityManager().getCurrentActivity();
        assertEquals(List.of("Heparin"), rows(results.getListView(), R.id.textSerchRezalt));
        shadowOf(results.getListView()).performItemClick(0);

        Intent open = AppRun.await(() -> {
            Intent next = AppRun.nextStarted();
            return next == null || vReaderPhoneActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // The reader is created from the intent the app started, since Robolectric only records
        // started activities.
        Activity reader = AppRun.start(open);
        // Waits until the reader's WebView exists and has been given content through
        // loadDataWithBaseURL, then returns that content.
        String page = AppRun.await(() -> {
            WebView document = reader.findViewById(org.zalvatec.component.vreader.R.id.Webview01_Document);
            return document != null && shadowOf(document).getLastLoadDataWithBaseURL() != null
                    ? shadowOf(document).getLastLoadDataWithBaseURL().data : null;
        });
        // The page is passed as the assertion message, so a failure prints what the reader
        // actually loaded.
        assertTrue(page, page.contains(Books.HEPARIN_HTML));
    }

    /** The texts of the list's rows once it shows some. */
    private static List<String> rows(ListView list, int textId) {
        // Waits until the adapter has rows and the list has laid out children, so the list has
        // finished filling.
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        List<String> rows = new ArrayList<String>();
        // Each row is built fresh through getView with no recycled view, so rows beyond the
        // visible children are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** The launcher's normal start (not the first, no update asked for), opening tab 0. */
    private static LancherTabActivity startLauncher() {
        // Mounts shared storage, because the app expects it to be mounted at start.
        AppRun.device();
        // Installs the generic delegate config on the shared factory before the launcher is built,
        // because that config decides which tabs the launcher creates.
        BaseTargetFactory.getInstance().setDelegatLauncherConfig(new DelegatLauncherConfig());
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        return (LancherTabActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class));
    }

    /** The colour at the centre of the image the view shows, or null while it shows none. */
    private static Integer centreColour(ImageView view) {
        // Covers both no drawable and a non-bitmap drawable, so callers polling with await keep
        // waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Integer division picks the middle pixel, for example (50, 20) for a 100 by 40 bitmap and
        // also for a 101 by 41 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
