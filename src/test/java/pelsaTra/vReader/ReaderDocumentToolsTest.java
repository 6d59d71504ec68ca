package pelsaTra.vReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSToolbarButton;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.fragments.BookmarkFragment;

/** The tools of an open topic in the reader: find in topic, notes, the bookmarks list and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderDocumentToolsTest.FindingWebView.class)
public class ReaderDocumentToolsTest {

    /**
     * The host's web views neither render nor search: this one records the find calls and lets
     * the test report the result the page would give.
     */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        String found;
        List<Boolean> steps = new ArrayList<Boolean>();
        WebView.FindListener listener;

        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }

        @Implementation
        protected void findNext(boolean forward) {
            steps.add(forward);
        }

        @Implementation
        protected void setFindListener(WebView.FindListener findListener) {
            listener = findListener;
        }
    }

    /**
     * The word typed in the sections screen's search field is searched in the topic on return:
     * the bottom bar shows it with the match count, the arrows step through the matches and Done
     * closes the bar.
     */
    @Test
    public void findInTopicCountsTheMatchesAndStepsThroughThem() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Heparin");

        reader.sectionsButton().performClick();
        EditText field = AppRun.await(() -> reader.findViewById(R.id.EditText01_Sections));
        field.setText("platelet");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The topic shows its search a second after it is back on screen.
        View bar = AppRun.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View b = reader.findViewById(R.id.bottom_bar_search_layout);
            return b != null && b.getVisibility() == View.VISIBLE ? b : null;
        });
        FindingWebView page = Shadow.extract(reader.findViewById(R.id.Webview01_Document));

        assertEquals("Heparin", text(reader, R.id.TextView01_SubTitle));
        assertEquals("platelet", text(bar, R.id.bottom_bar_search_find_in_topic));
        assertEquals("platelet", page.found);

        page.listener.onFindResultReceived(0, 2, true);
        assertEquals("1 of 2 Matches", text(bar, R.id.bottom_bar_search_matches));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.bottom_bar_search_button_right).getVisibility());

        bar.findViewById(R.id.bottom_bar_search_button_right).performClick();
        bar.findViewById(R.id.bottom_bar_search_button_left).performClick();
        assertEquals(List.of(true, false), page.steps);

        bar.findViewById(R.id.bottom_bar_search_button_done).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A note written on a topic is stored in the book's notes file; an empty note removes it. */
    @Test
    public void noteWrittenOnATopicIsStoredAndAnEmptyNoteRemovesIt() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Aspirin");
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), Books.DYNAMED + ".1000001.notes");

        Dialog dialog = writeNote(reader, "", "Give with food");
        assertFalse(dialog.isShowing());
        assertEquals("Give with food", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
        assertTrue(shows(reader.notesButton(), R.drawable.notes_full));

        writeNote(reader, "Give with food", " ");
        assertEquals(0, notes.length());
        assertTrue(shows(reader.notesButton(), R.drawable.notes));
    }

    /** The index's bookmarks button lists the stored bookmark; tapping it opens that topic. */
    @Test
    public void bookmarksListOpensTheBookmarkedTopic() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Heparin");
        reader.bookmarkButton().performClick();
        reader.onBackPressed();
        AppRun.await(() -> reader.findViewById(R.id.Webview01_Document) == null);

        ImageView open = reader.openBookmarksButton();
        assertTrue(open.isShown() && open.isEnabled());
        open.performClick();
        ListView list = AppRun.await(() -> reader.findViewById(R.id.ListViewBookmarks));

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.LayoutNoBookmarks).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Heparin", text(list.getAdapter().getView(0, null, list), R.id.Text));

        shadowOf(list).performItemClick(0);
        String html = AppRun.await(() -> loaded(reader));
        assertTrue(html, html.contains(Books.HEPARIN_HTML));
        assertEquals("Heparin", text(reader, R.id.TextView01_SubTitle));
    }

    /** The bookmarks list, made anew as the system restores a fragment, still lists the bookmark. */
    @Test
    public void bookmarksListRestoredByTheSystemListsTheBookmark() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Heparin");
        reader.bookmarkButton().performClick();

        Fragment restored = Fragment.instantiate(reader, BookmarkFragment.class.getName());
        reader.getSupportFragmentManager().beginTransaction().replace(R.id.vreader_left_frame, restored).commitNow();

        ListView list = restored.getView().findViewById(R.id.ListViewBookmarks);
        assertEquals("Heparin", text(list.getAdapter().getView(0, null, list), R.id.Text));
    }

    /** Share offers Print, Email and Cancel; Email sends the topic, zipped, through a chooser. */
    @Test
    public void emailFromTheShareChooserSendsTheTopicAsAZip() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Aspirin");
        // The button ignores taps within a second of the last one, timed from the device's boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        reader.shareButton().performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Print", "Email", "Cancel"), List.of(text(sheet, R.id.button_0),
                text(sheet, R.id.button_1), text(sheet, R.id.button_2)));
        sheet.findViewById(R.id.button_1).performClick();

        Intent chooser = AppRun.await(AppRun::nextStarted);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DynaMed, Aspirin", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://zalnorix.dynamed.activity.fileprovider/shareable/Aspirin.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shareable/Aspirin.zip");
        try (ZipFile file = new ZipFile(zip)) {
            String html = new String(file.getInputStream(file.getEntry("/Aspirin/Aspirin.html")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains(Books.ASPIRIN_HTML));
        }
    }

    /** Opens the notes dialog, checks the text it shows, replaces it and taps OK. */
    private static Dialog writeNote(vReaderPhoneActivity reader, String shown, String note) {
        reader.notesButton().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.EditTextNote);
        assertEquals(shown, input.getText().toString());
        input.setText(note);
        dialog.findViewById(R.id.ButtonNoteCustomDialogOk).performClick();
        return dialog;
    }

    /** Whether the toolbar button shows the drawable, as a toolbar button showing it looks. */
    private static boolean shows(ImageView button, int drawable) {
        FMSToolbarButton expected = new FMSToolbarButton(button.getContext());
        expected.setImageResource(drawable);
        return ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap()
                .sameAs(((BitmapDrawable) expected.getDrawable().getCurrent()).getBitmap());
    }

    /** Installs the book and starts the launcher: the reader it shows in tab 0. */
    private static vReaderPhoneActivity openBook() throws Exception {
        Books.installDynaMed();
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        LancherTabActivity launcher = (LancherTabActivity) AppRun.start(
                new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class));
        return AppRun.await(() -> (vReaderPhoneActivity) launcher.getLocalActivityManager().getActivity("0"));
    }

    /** Taps the index row and waits for the document view to load the topic. */
    private static void openTopic(Activity reader, String title) {
        ListView index = AppRun.await(() -> {
            ListView l = reader.findViewById(R.id.ListView01_Module);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            if (title.equals(text(index.getAdapter().getView(i, null, index), R.id.TextView01))) {
                shadowOf(index).performItemClick(i);
            }
        }
        AppRun.await(() -> loaded(reader));
    }

    /** The HTML the document view has loaded, or null. */
    private static String loaded(Activity reader) {
        WebView page = reader.findViewById(R.id.Webview01_Document);
        return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                ? shadowOf(page).getLastLoadDataWithBaseURL().data : null;
    }

    /** The text of the view with that id in an activity, a dialog or a view. */
    private static String text(Object holder, int id) {
        View view = holder instanceof Activity ? ((Activity) holder).findViewById(id)
                : holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
