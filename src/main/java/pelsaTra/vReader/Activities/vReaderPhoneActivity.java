/*
 * Phone-layout reader screen that keeps a navigation stack of entries in step with a fragment back
 * stack shown in one frame. onCreate picks a layout by MOBL mode, builds the first stack entries
 * (jumping straight to a document when there is a single module, index, entry and target), replays
 * every stack entry as a fragment, then may push a document named by a "docref" extra. A back
 * press pops the stack and the back stack together, or at the root shows an exit dialog, defers to
 * the parent activity, or finishes and releases the database. Each fragment calls the matching
 * setupToolbarFor method to show or hide the toolbar buttons for its kind of content.
 */
package pelsaTra.vReader.Activities;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.IndexEntry;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.BookmarkFragment;
import pelsaTra.vReader.fragments.VR2PreviousBookFragment;

public class vReaderPhoneActivity extends vReaderActivity {

    private ImageView shareButton;
    private ImageView libraryButton;
    private ImageView indexButton;
    private ImageView indexesButton;
    private ImageView bookmarkButton;
    private ImageView notesButton;
    private ImageView clearButton;

    protected RelativeLayout allLayout;
    protected RelativeLayout mainFrame;
    /**
     * Read in onCreate from the pelsaTra_2 instance, before the layout and toolbar are set up. It
     * picks the layout, which toolbar buttons show, and what a back press does at the root.
     */
    private MOBL.MOBLMode moblMode;

    /**
     * Set once onBackPressed finishes the activity, so later back presses return at once and the
     * database release and destroyInstance run only one time.
     */
    private boolean isFinishing;
    /**
     * Obtained from VR2NavigationStack.stack in onCreate. Each push adds one entry here and one
     * fragment back-stack entry, so a pop on one side must be matched by a pop on the other.
     */
    private VR2NavigationStack navigationStack;

    /*************************************************************
     * Navigation Functions
     *************************************************************/

    @Override
    public VR2NavigationStack mainNavigationStack() {
        return navigationStack;
    }

    /**
     * Pushes a fragment on to the screen. Doesn't interact with the navigation stack at all.
     *
     * @param fragment        The fragment to push.
     * @param animatedInFront IGNORED
     */
    private void pushFragment(BaseFragment fragment, boolean animatedInFront) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The four animations cover the entering and leaving fragment on a push, then the same two
        // on a pop.
        ft.setCustomAnimations(R.anim.vreader_enter, R.anim.vreader_exit, R.anim.vreader_pop_enter,
                R.anim.vreader_pop_exit);
        // Replacing rather than adding keeps only the newest fragment attached in the frame. The
        // back-stack entry lets popBackStack bring back the fragment it replaced.
        ft.replace(R.id.vreader_left_frame, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pushes a fragment, repeating the current top entry on the navigation stack.
     */
    public void pushNavigationEntry(BaseFragment viewController, boolean animatedInFront) {
        // Repeating the top entry keeps the stack size equal to the fragment back-stack count, so
        // a later back press that pops one of each stays aligned.
        mainNavigationStack().push(mainNavigationStack().top());
        pushFragment(viewController, animatedInFront);
    }


    @Override
    public void pushNavigationEntry(NavigationEntry navigationEntry, boolean animatedInFront) {
        // The fragment is built from the entry before the entry is pushed. The fragment replay in
        // onCreate builds fragments the same way.
        BaseFragment viewController = fragmentForEntry(navigationEntry);

        mainNavigationStack().push(navigationEntry);
        pushFragment(viewController, animatedInFront);
    }

    /*************************************************************
     * Life Cycle
     *************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Check to make sure that vReader was started via the component.
        if (component == null) {
            // Without a component there is no database or stack to show, so the activity closes
            // before any layout is set.
            finish();
            return;
        }

        VR2Database vr2Database = component.database();
        navigationStack = VR2NavigationStack.stack(component);
        // Must be set before setContentView and initToolbar, because both branch on it.
        moblMode = pelsaTra_2.getInstance().component.getMoblMode();
        // Pick the layout for the current mode
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer) {
            setContentView(R.layout.vreader_rainier_phone_layout);
        } else {
            setContentView(R.layout.vreader_lancher_layout_phone);
        }

        allLayout = (RelativeLayout) findViewById(R.id.main_layoyt);
        mainFrame = (RelativeLayout) allLayout.findViewById(R.id.left_frame_layout);
        // initToolbar reads moblMode, so it can only run after the mode has been read above.
        initToolbar(allLayout.findViewById(R.id.main_layoyt).findViewById(R.id.vreader_bottom_bar));

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The refresh runs 500 ms after the back stack changes, so the fragment now in the
                // frame can reset its top and bottom buttons. The null check covers a callback
                // that fires after onBackPressed has called destroyInstance.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pelsaTra_2.getInstance() == null)
                            return;
                        BaseFragment fr = (BaseFragment) vReaderPhoneActivity.this.getSupportFragmentManager()
                                .findFragmentById(R.id.vreader_left_frame);
                        if (fr != null)
                            fr.initTopAndBottomButtons();
                    }
                }, 500);
            }
        });
        setUpLayoutAccordingToConfiguration(true);

        // With an empty title, setTitle shows just the book name. For example, with bookName_
        // "Atlas", the empty title differs from it but has length 0, so nothing is appended.
        setTitle("");
        String docref = null;
        String previousBookCreator = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("docref")) {
                docref = extras.getString("docref");
            }
            if (extras.containsKey("previousBookCreator")) {
                previousBookCreator = extras.getString("previousBookCreator");
            }
        }

        // If there is only one module and that module has only one index and that index points
        // to only one document, then we will jump right to that document.
        boolean indexLoaded = false;
        // Shortcut trace: with 1 module, 1 index, 1 entry and 1 target, a DocumentNavigationEntry
        // for that target is pushed and indexLoaded becomes true. A module with 0 indexes also
        // sets indexLoaded, but pushes nothing.
        ModuleList moduleList = new ModuleList(component);
        if (moduleList.size() == 1) {
            pelsaTra.iface.vReader.Module theModule = new pelsaTra.iface.vReader.Module(
                    moduleList.moduleIdForIndex(0), component);
            if (theModule.indexCount() == 0)
                indexLoaded = true;
            else if (theModule.indexCount() == 1) {
                Index theIndex = new Index(theModule.indexIdForIndex(0), component);
                if (theIndex.size() == 1) {
                    IndexEntry theIndexEntry = theIndex.entryForIndex(0);

                    if (theIndexEntry.targetCount() == 1) {
                        DocumentNavigationEntry theNavigationEntry = new DocumentNavigationEntry(
                                theIndexEntry.targetAtIndex(0));
                        // Entries already on the stack are kept. The document entry is only added
                        // when the stack starts out empty.
                        if (mainNavigationStack().size() == 0)
                            mainNavigationStack().push(theNavigationEntry);
                        indexLoaded = true;
                    }
                }
            }
        }
        // With no modules there is nothing to show, so the fallback push below is skipped.
        if (moduleList.size() == 0)
            indexLoaded = true;

        // This is reached only with 2 or more modules, or 1 module that has at least one index but
        // did not match the shortcut. In the single-module case, indexIdForIndex(0) therefore
        // exists.
        if (!indexLoaded && mainNavigationStack().size() == 0) {
            // Several modules get a module list entry, a single module gets a module entry
            if (moduleList.size() > 1) {
                // Create the list of modules
                ModuleListNavigationEntry theNavigationEntry = new ModuleListNavigationEntry();
                mainNavigationStack().push(theNavigationEntry);
            } else {
                // Create the module entry
                int theModuleId = moduleList.moduleIdForIndex(0);
                pelsaTra.iface.vReader.Module theModule = new pelsaTra.iface.vReader.Module(theModuleId,
                        component);
                int theIndexId = theModule.indexIdForIndex(0);

                ModuleNavigationEntry theNavigationEntry = new ModuleNavigationEntry(theModuleId, theIndexId);
                mainNavigationStack().push(theNavigationEntry);
            }
        }

        // Push the entries.
        for (int entryIndex = 0; entryIndex < mainNavigationStack().size(); entryIndex++) {
            NavigationEntry theNavigationEntry = mainNavigationStack().getNavigationEntryAtPosition(entryIndex);
            pushFragment(fragmentForEntry(theNavigationEntry), false);
        }

        // If we were passed a docref, then show that document
        if ((docref != null) && (docref.length() > 0)) {
            // If a previous book creator was passed, push its navigation entry first
            if ((previousBookCreator != null) && (previousBookCreator.length() > 0)) {
                // Pushed before the document, so backing out of the document returns to this book
                // entry.
                BookNavigationEntry theNavigationEntry = new BookNavigationEntry(previousBookCreator);
                pushNavigationEntry(theNavigationEntry);
            }

            DocumentId theDocumentId = null;
            // sqlEscapeString wraps docref in quotes and escapes it, so it is read as a single SQL
            // string literal.
            String theQuery = "SELECT document_id FROM document WHERE docref=" + DatabaseUtils.sqlEscapeString(docref)
                    + ";";
            Cursor theCursor = vr2Database.executeRequest(theQuery);
            if (theCursor != null) {
                // Only the first matching row is used. With no match, theDocumentId stays null and
                // nothing is pushed.
                if (theCursor.moveToFirst()) {
                    int theDocumentIdValue = theCursor.getInt(theCursor.getColumnIndex("document_id"));
                    theDocumentId = new DocumentId(theDocumentIdValue);
                }
                // The cursor is closed whether or not a row was found.
                theCursor.close();
            }
            if (theDocumentId != null) {
                NavigationEntry theEntry = entryForDocumentId(theDocumentId);
                pushNavigationEntry(theEntry);
            }
        }

        mainFrame.requestFocus();
    }

    private void initToolbar(View toolbar) {
        // In component mode inside a parent activity, the whole bottom toolbar is hidden.
        if (moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            Activity p = (Activity) toolbar.getContext();
            if (p.getParent() != null)
                toolbar.setVisibility(View.GONE);
        }

        libraryButton = initToolbarButton(toolbar, libraryButton, R.id.ImageButtonLibrary);
        // initToolbarButton can return null when a layout lacks that button, so listeners are only
        // attached after a null check.
        if (libraryButton != null)
            libraryButton.setOnClickListener(view -> exitComponent());

        bookmarkButton = initToolbarButton(toolbar, bookmarkButton, R.id.ImageButtonBookmarks);
        indexButton = initToolbarButton(toolbar, indexButton, R.id.ImageButtonIndex);
        if (indexButton != null)
            indexButton.setOnClickListener(view -> navigateToTop());
        indexesButton = initToolbarButton(toolbar, indexesButton, R.id.ImageButtonIndexes);
        notesButton = initToolbarButton(toolbar, notesButton, R.id.ImageButtonNotes);
        clearButton = initToolbarButton(toolbar, clearButton, R.id.ImageButtonClear);
        shareButton = initToolbarButton(toolbar, shareButton, R.id.ImageButtonShare);

        // Library is hidden in the Rainier container and component modes, where exitComponent
        // would otherwise be offered.
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer || moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            hideButton(libraryButton);
        }
        showButton(bookmarkButton);
        showButton(notesButton);
        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable()) {
            showButton(shareButton);
        } else {
            hideButton(shareButton);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Combining rules, for a book named "Atlas": title "Maps" gives "Atlas\nMaps"; title
        // "Atlas" gives "Atlas"; with no book name, the title is used as is; with a null title,
        // the book name alone is shown.
        String theTitleBarTitle = pelsaTra_2.getInstance().bookName_;
        if (title != null) {
            if ((theTitleBarTitle != null) && (theTitleBarTitle.equals(title.toString()) == false)) {
                if (title.length() > 0)
                    theTitleBarTitle += "\n" + title;
            } else {
                theTitleBarTitle = title.toString();
            }
        }

        // hide the parent's title bar
        if (moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            // In component mode the parent's own title bar is hidden when a parent exists, so only
            // this title bar shows.
            Activity p = this.getParent();
            if (p != null)
                AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().hideTitleBar(p);
        }

        ((FMSTextView) findViewById(R.id.TextView01_TitleBar)).setText(theTitleBarTitle);
    }

    @Override
    public void setLeftFrameTitle(String subText) {
        String theSubText;

        // A subtitle equal to the book name is blanked so it does not repeat the title.
        if (subText.equals(pelsaTra_2.getInstance().bookName_))
            theSubText = "";
        else
            theSubText = subText;

        ((FMSTextView) findViewById(R.id.TextView01_SubTitle)).setText(theSubText);
    }

    @Override
    public void setRightFrameTitle(String subText) {
        // Do the same thing as setLeftFrameTitle
        setLeftFrameTitle(subText);
    }

    @Override
    public void onBackPressed() {
        if (isFinishing)
            return;

        // Standalone mode at the root (one or zero back-stack entries) asks to exit through the
        // "exitDlg" dialog instead of leaving.
        if (moblMode == MOBL.MOBLMode.MOBLModeStandalone && getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startDialog(this, "exitDlg", "",
                    "", "");
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            // An embedded component at its root passes the back press up to its parent activity.
            if (moblMode == MOBL.MOBLMode.MOBLModeComponent && this.getParent() != null) {
                this.getParent().onBackPressed();
            } else {
                // isFinishing is set straight after finish so repeated presses do nothing. The
                // database is released and the shared instance destroyed only on this path.
                finish();
                isFinishing = true;
                if(component != null && component.database() != null)
                    component.database().release();
                pelsaTra_2.destroyInstance();
            }
        } else {

            // The root entry is never popped here; a stack of 1 leaves the stack untouched and
            // pops only the fragment.
            if (mainNavigationStack().size() > 1) {
                mainNavigationStack().pop();

                // When the entry now on top is a book and the frame holds a
                // VR2PreviousBookFragment, that fragment handles the move back through
                // popPreviousBook, and the back stack is not popped here.
                if (mainNavigationStack().top() instanceof BookNavigationEntry) {
                    BaseFragment previousFragment = getPreviousFragment();
                    if ((previousFragment != null) && (previousFragment instanceof VR2PreviousBookFragment)) {
                        ((VR2PreviousBookFragment) previousFragment).popPreviousBook(this);
                        return;
                    }
                }
            }
            getSupportFragmentManager().popBackStack();

        }

    }

    /**
     * Returns the fragment currently in the left frame, but only when the back stack holds more
     * than one entry. Otherwise it returns null.
     */
    private BaseFragment getPreviousFragment() {
        BaseFragment f = null;
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (fm.getFragments() != null && count > 1)
            f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame);
        return f;
    }

    @Override
    public void goHome() {

    }

    @Override
    public void navigateToTop() {
        // Each pass removes one stack entry and one back-stack entry, so a stack of 4 takes 3
        // passes and leaves the root. popBackStack only queues each pop, and the pops run after
        // this loop.
        while (mainNavigationStack().size() > 1) {
            mainNavigationStack().pop();

            getSupportFragmentManager().popBackStack();
        }
    }

    /*************************************************************
     * Toolbar
     *************************************************************/

    @Override
    public void setupToolbarForRichtextDocumentFragment(DocumentId documentId) {
        setupToolbarForDocumentFragment(documentId);
        // Rich text has nothing to clear, so the clear button is hidden after the shared document
        // setup.
        hideButton(clearButton);
    }

    @Override
    public void setupToolbarForCalculatorDocumentFragment(DocumentId documentId) {
        setupToolbarForDocumentFragment(documentId);

        // Calculator documents are the only document kind that shows the clear button.
        showButton(clearButton);
    }

    @Override
    public void setupToolbarForImageDocumentFragment(DocumentId documentId) {
        setupToolbarForDocumentFragment(documentId);
        hideButton(clearButton);
    }

    /**
     * Shared toolbar setup for document fragments; callers then decide on the clear button.
     */
    private void setupToolbarForDocumentFragment(DocumentId documentId) {

        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer || moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(indexesButton);

        if (pelsaTra_2.getInstance().hideIndexButton()) {
            hideButton(indexButton);
        } else {
            showButton(indexButton);
            // When the stack holds only a document entry (the single-document shortcut from
            // onCreate), navigateToTop has nowhere to go, so the index button is hidden.
            if (mainNavigationStack().size() == 1 && mainNavigationStack().top() instanceof DocumentNavigationEntry)
                hideButton(indexButton);
        }
        if (pelsaTra_2.getInstance().disableBookmarks()) {
            hideButton(bookmarkButton);
        } else {
            showButton(bookmarkButton);
        }

        if (pelsaTra_2.getInstance().hideNotesButton())
            hideButton(notesButton);
        else {
            showButton(notesButton);
            // The notes icon shows whether this document already has note text.
            if (!NoteDatabase.getNote(documentId).equals(""))
                notesButton.setImageResource(R.drawable.notes_full);
            else
                notesButton.setImageResource(R.drawable.notes);
        }

        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable()) {
            showButton(shareButton);
        } else {
            hideButton(shareButton);
        }

        // The open-bookmarks button only belongs on the module screen, so it is hidden on
        // documents.
        hideButton(openBookmarksButton());
        updateTopBackButton();
    }

    @Override
    public void setupToolbarForIndexDocumentFragment(DocumentId documentId) {
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer || moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        // Index documents keep only library and the index button's existing state; every other
        // button is hidden.
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
        hideButton(openBookmarksButton());
        updateTopBackButton();
    }

    @Override
    public void setupToolbarForModuleFragment() {
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer || moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);

        // Outside the Rainier container the open-bookmarks button is shown, but enabled only when
        // at least one bookmark is saved for this component's identifier.
        if (moblMode != MOBL.MOBLMode.MOBLModeRainierContainer) {
            ArrayList<MOBLBookmark> bookmarks = MOBLBookmark
                    .getBookmarksForComponentId(pelsaTra_2.getInstance().component.identifier(), MOBLBookmark.SORT_AZ);
            if (bookmarks != null && bookmarks.size() > 0) {
                openBookmarksButton().setEnabled(true);
            } else {
                openBookmarksButton().setEnabled(false);
            }

            showButton(openBookmarksButton());
        } else {
            hideButton(openBookmarksButton());
        }
        updateTopBackButton();
    }

    @Override
    public void setupToolbarForModuleListFragment() {
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer || moblMode == MOBL.MOBLMode.MOBLModeComponent) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        // Unlike the module screen, the module list also hides the index button, since it is the
        // root of navigation.
        hideButton(indexButton);
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
        hideButton(openBookmarksButton());
        updateTopBackButton();
    }

    @Override
    public void setupToolbarForBookmarkFragment() {
        // The bookmark fragment hides both toolbars entirely.
        hideToolbar(bottomToolbar());
        hideToolbar(topToolbar());
    }

    public void updateTopBackButton() {
        // Only the Rainier container layout has this back button. It shows once the stack has 2 or
        // more entries, and its listener is set again on each call.
        if (moblMode == MOBL.MOBLMode.MOBLModeRainierContainer) {
            ImageView btnBack = (ImageView) findViewById(R.id.ImageButtonBack);
            btnBack.setOnClickListener(view -> onBackPressed());
            btnBack.setVisibility(navigationStack.size() >= 2 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public ImageView indexButton() {
        return indexButton;
    }

    @Override
    public ImageView indexesButton() {
        return indexesButton;
    }

    @Override
    public ImageView bookmarkButton() {
        return bookmarkButton;
    }

    @Override
    public ImageView openBookmarksButton() {
        // Looked up on each call instead of kept in a field; each call also sets a fresh listener
        // that opens bookmarks.
        ImageView openBookmarksButton = (ImageView) findViewById(R.id.ImageButtonPhoneOpenBookmarks);
        openBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBookmarks();
            }
        });
        return openBookmarksButton;
    }

    @Override
    public ImageView notesButton() {
        return notesButton;
    }

    @Override
    public ImageView shareButton() {
        return shareButton;
    }

    @Override
    public ImageView clearButton() {
        return clearButton;
    }

    @Override
    public ImageView sectionsButton() {
        // Looked up on each call; this button has no field.
        return (ImageView) findViewById(R.id.ImageButtonPhoneSections);
    }

    @Override
    public View bottomToolbar() {
        return allLayout.findViewById(R.id.vreader_bottom_bar);
    }

    @Override
    public View topToolbar() {
        return allLayout.findViewById(R.id.LayoutPhoneTitle);
    }

    @Override
    public void openBookmarks() {
        BookmarkFragment bookmarkFragment = BookmarkFragment.newInstance(component);

        // Uses the push that repeats the top entry, so the stack stays aligned with the extra
        // back-stack fragment.
        pushNavigationEntry(bookmarkFragment, false);
    }
}
