/*
 * Exercises the book reader under Robolectric. Each test installs a book through Books and starts
 * either the tab launcher, whose tab 0 holds the reader, or the component loader from a bare
 * activity. It then drives the reader through its index list, document web view and calculator
 * form. The helpers share one pattern: they find views by id, read what a web view's shadow last
 * loaded and hand AppRun.await a lambda that gives null until that view or value exists.
 * openTopic, tapLink, loaded, text and startLauncher are package-visible and are also called from
 * BookLinksTest.
 */
package pelsaTra.vReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.controls.viewControllers.DocumentWEbViewClient;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
    /** The shortcut test component (src/test/resources/components/WebLinkShortcut.component) to the DynaMed book. */
    private static final String SHORTCUT = "D9067E18-272E-4091-AFF2-FFC6C2A6B8AF";

    @Test
    public void dynaMedTabLaunchesTheInstalledBookAndShowsItsIndex() throws Exception {
        Books.installDynaMed();
        LancherTabActivity launcher = startLauncher().get();

        vReaderPhoneActivity reader = AppRun.await(() -> (vReaderPhoneActivity) launcher.getLocalActivityManager().getActivity("0"));

        // The reader runs embedded in the launcher: its parent is the launcher and its decor view
        // is the first child of the tab content, not a window of its own.
        assertSame(launcher, reader.getParent());
        assertEquals(0, launcher.getTabHost().getCurrentTab());
        assertSame(reader.getWindow().getDecorView(),
                ((ViewGroup) launcher.findViewById(android.R.id.tabcontent)).getChildAt(0));
        // The launcher names the book through the componentId extra, which must equal the
        // identifier written into the book's Info.plist.
        assertEquals(Books.DYNAMED, reader.getIntent().getStringExtra("componentId"));
        assertEquals(Books.TITLE, text(reader, R.id.TextView01_TitleBar));
        assertEquals(Books.INDEX, text(reader, R.id.TextView01_SubTitle));
        // The expected rows are alphabetical, although Books inserts the Heparin entry before the
        // dose calculator's.
        assertEquals(List.of("Aspirin", "Dose calculator", "Heparin"), rows(reader));
    }

    @Test
    public void openingATopicShowsItsHtmlInTheDocumentView() throws Exception {
        vReaderPhoneActivity reader = openBook();

        String page = openTopic(reader, "Aspirin");

        assertTrue(page, page.contains(Books.ASPIRIN_HTML));
        assertEquals(Books.TITLE, text(reader, R.id.TextView01_TitleBar));
        assertEquals("Aspirin", text(reader, R.id.TextView01_SubTitle));
    }

    /** The shortcut test component (an indirect component) opens the book through the book's own class. */
    @Test
    public void shortcutOpensTheBookAtItsDocument() throws Exception {
        AppRun.install("WebLinkShortcut.component");
        Books.installDynaMed();
        AppRun.device();
        // A plain FMSActivity is set up only to give launchComponent an activity. The reader is
        // the intent the loader started, which AppRun.start then runs.
        Activity home = Robolectric.buildActivity(FMSActivity.class).setup().get();
        MOBLComponent shortcut = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(SHORTCUT);

        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(shortcut, new MOBLComponentLaunchMethodNormal(), home);
        vReaderPhoneActivity reader = (vReaderPhoneActivity) AppRun.start(AppRun.await(AppRun::nextStarted));

        assertEquals(Books.TITLE, text(reader, R.id.TextView01_TitleBar));
        assertTrue(openTopic(reader, "Heparin").contains(Books.HEPARIN_HTML));
    }

    /** A "docid#anchor" link opens that document and, once its page has loaded, goes to the anchor. */
    @Test
    public void anchorLinkOpensItsDocumentAtTheAnchor() throws Exception {
        vReaderPhoneActivity reader = openBook();
        // "#counts" matches SEE_ALSO_HTML's href "16777218#counts". 16777218 is 0x01000002,
        // HEPARIN's packed id, so the link targets Heparin's document.
        tapLink(reader, openTopic(reader, "Aspirin"), "#counts");

        // The lambda gives null until the document view holds Heparin's HTML, because right after
        // the tap it still shows Aspirin's.
        WebView page = AppRun.await(() -> loaded(reader) != null && loaded(reader).contains(Books.HEPARIN_HTML)
                ? (WebView) reader.findViewById(R.id.Webview01_Document) : null);
        assertEquals("Heparin", text(reader, R.id.TextView01_SubTitle));
        // Robolectric's web view does not run the client's load callbacks itself, so
        // onPageFinished is called by hand with the reader's base URL. The anchor jump is only
        // checked after this call.
        shadowOf(page).getWebViewClient().onPageFinished(page, DocumentWEbViewClient.WEB_DOCUMENT_BASE_URL);

        // The anchor reaches the page as a javascript: URL calling GoToAnc with the anchor name,
        // the last URL the view was asked to load.
        assertEquals("javascript:GoToAnc('counts');", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void bookmarkToggledInTheReaderIsStoredAndRemoved() throws Exception {
        vReaderPhoneActivity reader = openBook();
        openTopic(reader, "Heparin");

        // The same button adds the bookmark here and removes it on the second click.
        reader.bookmarkButton().performClick();
        List<MOBLBookmark> bookmarks = MOBLBookmark.getBookmarksForComponentId(Books.DYNAMED, MOBLBookmark.SORT_AZ);
        assertEquals(1, bookmarks.size());
        assertEquals("Heparin", bookmarks.get(0).title());
        // The location keeps the document's docref, "heparin" as Books writes it, not its title or
        // packed id.
        assertEquals("heparin", bookmarks.get(0).location.get("docRef"));

        reader.bookmarkButton().performClick();
        assertTrue(MOBLBookmark.getBookmarksForComponentId(Books.DYNAMED, MOBLBookmark.SORT_AZ).isEmpty());
    }

    @Test
    public void searchFindsTheTopicsThatHoldTheWords() throws Exception {
        Books.installDynaMed();

        // Books maps "platelet" to both documents and "aspirin" only to Aspirin. All mode keeps
        // documents holding every word, so the two-word search gives Aspirin alone, despite the
        // comma and the capital P.
        assertEquals(List.of("Aspirin", "Heparin"), search("platelet", MOBLSearchTerm.SearchType.SearchTypeAll));
        assertEquals(List.of("Aspirin"), search("Platelet, aspirin", MOBLSearchTerm.SearchType.SearchTypeAll));
    }

    /** A word the book's concordance lacks is skipped in Any mode and leaves nothing in All mode. */
    @Test
    public void aWordMissingFromTheConcordanceIsSkippedOrEmptiesTheSearch() throws Exception {
        Books.installDynaMed();

        // "warfarin" has no concordance_wordmap row. Any mode searches "heparin" alone; All mode
        // needs every word, so nothing is found.
        assertEquals(List.of("Heparin"), search("heparin warfarin", MOBLSearchTerm.SearchType.SearchTypeAny));
        assertEquals(List.of(), search("heparin warfarin", MOBLSearchTerm.SearchType.SearchTypeAll));
    }

    @Test
    public void doseCalculatorShowsTheDoseOnceBothValuesAreEntered() throws Exception {
        vReaderPhoneActivity reader = openBook();
        clickRow(reader, "Dose calculator");
        List<EditText> inputs = formViews(reader, EditText.class);
        List<WebView> outputs = formViews(reader, WebView.class);
        assertEquals("Dose calculator", text(reader, R.id.TextView01_SubTitle));
        // Books' form page holds two edit boxes, one output box and nothing else, so the type
        // filter yields exactly these counts.
        assertEquals(2, inputs.size());
        assertEquals(1, outputs.size());
        WebView output = outputs.get(0);

        enter(inputs.get(0), "20");
        // After only the first value, the output has loaded nothing; the function is run only once
        // both boxes hold a value.
        assertNull(shadowOf(output).getLastLoadDataWithBaseURL());
        enter(inputs.get(1), "15");

        // 20 kg x 15 mg/kg = 300. 300 lies in the band rounded to steps of 10 and is already on a
        // step, so it shows unchanged.
        assertTrue(shadowOf(output).getLastLoadDataWithBaseURL().data.contains("<body id='thedocumentbody'>300</body>"));
    }

    /** 4.5 kg at 5 mg/kg is 22.5 mg: the dose's rounding takes an exact half to the even step. */
    @Test
    public void doseCalculatorRoundsAnExactHalfToTheEvenStep() throws Exception {
        // 22.5 lies in the band rounded to steps of 1, halfway between 22 and 23. Half to even
        // gives 22, where rounding half up would give 23.
        assertEquals("22", dose(openBook(), "4.5", "5"));
    }

    /** A calculator page longer than 32 KB still finds the controls it keeps past its first 32 KB. */
    @Test
    public void doseCalculatorWithALongNoteStillShowsTheDose() throws Exception {
        Books.installDynaMedWithLongDoseNote();

        // showBook starts the launcher without installing again, so the reader opens the book with
        // the long note that installDynaMedWithLongDoseNote put in.
        assertEquals("300", dose(showBook(), "20", "15"));
    }

    /** A book whose one module has no index shows nothing to go back through: Back leaves it. */
    @Test
    public void backLeavesABookWhoseModuleHasNoIndex() throws Exception {
        Books.installDynaMedWithoutIndexes();
        AppRun.device();
        Activity home = Robolectric.buildActivity(FMSActivity.class).setup().get();
        MOBLComponent book = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(Books.DYNAMED);
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(book, new MOBLComponentLaunchMethodNormal(), home);
        vReaderPhoneActivity reader = (vReaderPhoneActivity) AppRun.start(AppRun.await(AppRun::nextStarted));

        reader.onBackPressed();

        assertTrue(reader.isFinishing());
    }

    /** The references icon above a calculator's form opens the topic it names, and a topic's the calculator. */
    @Test
    public void referencesIconsOfACalculatorAndOfATopicOpenTheDocumentsTheyName() throws Exception {
        Books.installDynaMedWithReferences();
        vReaderPhoneActivity reader = showBook();
        clickRow(reader, "Dose calculator");
        // The form's first child is the references icon Books adds for the calculator, whose
        // target_id is Aspirin's id.
        ViewGroup form = AppRun.await(() -> reader.findViewById(R.id.AbsoluteLayout01_CalculatorDocument));
        ((ImageView) form.getChildAt(0)).performClick();
        assertTrue(AppRun.await(() -> loaded(reader)).contains(Books.ASPIRIN_HTML));

        // Two getParent calls climb from the document web view to the page layout whose first
        // child is Aspirin's references icon.
        ViewGroup page = (ViewGroup) reader.findViewById(R.id.Webview01_Document).getParent().getParent();
        ((ImageView) page.getChildAt(0)).performClick();
        // The test passes once the calculator form is found again after the icon's click.
        AppRun.await(() -> reader.findViewById(R.id.AbsoluteLayout01_CalculatorDocument));
    }

    /** Installs the book and starts the launcher: the reader it shows in tab 0. */
    private static vReaderPhoneActivity openBook() throws Exception {
        Books.installDynaMed();
        return showBook();
    }

    /** Starts the launcher on the installed book: the reader it shows in tab 0. */
    private static vReaderPhoneActivity showBook() {
        LancherTabActivity launcher = startLauncher().get();
        return AppRun.await(() -> (vReaderPhoneActivity) launcher.getLocalActivityManager().getActivity("0"));
    }

    /** Taps the index row and gives the HTML the document view loads. */
    static String openTopic(Activity reader, String title) {
        clickRow(reader, title);
        // The lambda gives null until the document view exists and its shadow has recorded loaded
        // data, so the HTML returned is from after the click.
        return AppRun.await(() -> {
            WebView page = reader.findViewById(R.id.Webview01_Document);
            return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                    ? shadowOf(page).getLastLoadDataWithBaseURL().data : null;
        });
    }

    private static void clickRow(Activity reader, String title) {
        // The row number is the title's position among the adapter's rows, so the title must match
        // a row's text exactly.
        int row = rows(reader).indexOf(title);
        shadowOf((ListView) reader.findViewById(R.id.ListView01_Module)).performItemClick(row);
    }

    /** The views of the type on the open calculator's form, in their order. */
    private static <T extends View> List<T> formViews(Activity reader, Class<T> type) {
        ViewGroup form = AppRun.await(() -> reader.findViewById(R.id.AbsoluteLayout01_CalculatorDocument));
        List<T> views = new ArrayList<T>();
        // Only direct children are scanned, in child order, which follows the form page's
        // controls: the weight box comes first, then dose per kg.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (type.isInstance(form.getChildAt(i))) {
                views.add(type.cast(form.getChildAt(i)));
            }
        }
        return views;
    }

    /** Opens the dose calculator, enters the weight and the dose per kg: the dose its output shows. */
    private static String dose(Activity reader, String weight, String perKg) {
        clickRow(reader, "Dose calculator");
        List<EditText> inputs = formViews(reader, EditText.class);
        enter(inputs.get(0), weight);
        enter(inputs.get(1), perKg);
        // The output is read right after Done on the second box, so the dose must already be
        // loaded by the time onEditorAction returns.
        String page = shadowOf(formViews(reader, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        // The reluctant (.*?) stops at the first </body>, so only the body text is taken, e.g.
        // "300".
        Matcher body = Pattern.compile("<body id='thedocumentbody'>(.*?)</body>").matcher(page);
        assertTrue(page, body.find());
        return body.group(1);
    }

    /** Types the value and presses Done. */
    private static void enter(EditText input, String value) {
        input.setText(value);
        // onEditorAction with IME_ACTION_DONE acts as the user pressing Done after typing, which
        // is what the form reacts to.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Runs the search through the search manager, as the search screen does, and gives the titles found. */
    private static List<String> search(String words, MOBLSearchTerm.SearchType type) {
        SearchManager manager = SearchManager.getInstance();
        manager.startSearchTask(new MOBLSearchTerm(words, type, MOBLSearchTerm.SearchStrategy.SearchStrategyDefault));
        // The lambda is false until the manager reports SearchCompleate, so results are read only
        // after the search task has finished.
        AppRun.await(() -> manager.getSearchingState() == SearchManager.SearchingState.SearchCompleate);
        List<String> titles = new ArrayList<String>();
        for (MOBLSearchResult result : manager.getSearchResultItems()) {
            // Every result must point to the very component object the component manager holds for
            // the DynaMed book.
            assertSame(BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(Books.DYNAMED), result.component());
            titles.add(result.text());
        }
        return titles;
    }

    /** The launcher's normal start (not the first, no update asked for), opening tab 0. */
    static ActivityController<LancherTabActivity> startLauncher() {
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        return Robolectric.buildActivity(LancherTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class)).setup();
    }

    /** Taps the page's link whose address ends in the text, as the page's web view reports a tap. */
    static void tapLink(Activity reader, String html, String end) {
        // The href must end with the given text and hold no double quote. Pattern.quote keeps "#"
        // or ":" literal, and group 1 is the whole address, e.g. "16777218#counts" for "#counts".
        Matcher link = Pattern.compile("href=\"([^\"]*" + Pattern.quote(end) + ")\"").matcher(html);
        assertTrue(html, link.find());
        WebView page = reader.findViewById(R.id.Webview01_Document);
        // The tap goes straight to the client's shouldOverrideUrlLoading, the call a WebView makes
        // when a link on its page is followed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
    }

    /** The HTML the document view has loaded, or null. */
    static String loaded(Activity reader) {
        WebView page = reader.findViewById(R.id.Webview01_Document);
        return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                ? shadowOf(page).getLastLoadDataWithBaseURL().data : null;
    }

    /** The rows of the index list once the index has loaded. */
    private static List<String> rows(Activity reader) {
        ListView list = AppRun.await(() -> {
            ListView l = reader.findViewById(R.id.ListView01_Module);
            // A list with an adapter but no rows counts as not yet loaded, so the lambda gives
            // null until the index has entries.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built by the adapter with no recycled view, and the title is read
            // from its TextView01 child.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.TextView01)).getText().toString());
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView in the activity's views; a missing id gives null and the
        // getText call throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
