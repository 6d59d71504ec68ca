/*
 * Runs a tablet reader screen built from three side-by-side frames: a left frame for module lists,
 * modules and index documents, a section-list frame, and a right frame for the open document. Each
 * side keeps a navigation stack of entries and a parallel list of fragments. pushNavigationEntry
 * sends an entry to the left or right side by its type. Back buttons pop both the stack and the
 * list. setFrameDimensions turns the two frame states into pixel widths and visibility.
 * updateButtons refreshes toolbars after a short delay, once fragment transactions have settled.
 * onCreate must build both stacks before any push or layout call, since nearly every method reads
 * them.
 */
package pelsaTra.vReader.Activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.iOnMoveSidesListener;
import pelsaTra.vReader.controls.viewControllers.CustomRelativeLayout;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2PreviousBookFragment;
import pelsaTra.vReader.fragments.VR2TabletSectionListFragment;

public class vReaderTabletSeparateSectionsActivity extends vReaderActivity {
    private ImageView sectionBackButton;
    private ImageView indexesButton;
    private ImageView leftBackButton;
    private ImageView topBackButton;

    private ImageView libraryButton;
    private ImageView bookmarkButton;
    private ImageView indexButton;
    private ImageView shareButton;
    /**
     * notesButton, clearButton and shareButton are assigned in both initToolbar and
     * initRightBottomBar; onCreate calls initRightBottomBar later, so its results are the ones
     * left in these fields.
     */
    private ImageView notesButton;
    private ImageView clearButton;
    private FMSTextView titleTextView;

    /**
     * The four layouts are found once in onCreate; setFrameDimensions later replaces the layout
     * params of the left, section and right frames.
     */
    protected RelativeLayout allLayout;
    protected RelativeLayout leftFrame;
    protected RelativeLayout sectionFrame;
    protected RelativeLayout rightFrame;

    /**
     * Left entries are those isLeftEntry accepts; every other entry goes on the right stack, which
     * mainNavigationStack reports, so onBackPressed and navigateToTop work on the document side.
     */
    private VR2NavigationStack leftNavigationStack;
    private VR2NavigationStack rightNavigationStack;

    /**
     * Kept index for index with the navigation stacks. Transactions use replace without
     * addToBackStack, so these lists are the only record of earlier fragments to pop back to.
     */
    private ArrayList<BaseFragment> leftFragmentStack;
    private ArrayList<BaseFragment> rightFragmentStack;

    private boolean slideAnimationEnable = true;
    /**
     * Recomputed for the current orientation in onCreate and in every
     * updateShowHideIndexButtonForConfig call; hideListFragment does nothing while it is false.
     */
    private boolean canHideLeftFrame = true;

    /**
     * frameSplitUp gives a frame the fixed column width computed in setFrameDimensions,
     * frameFullscreen gives it the whole display width, and frameHide gives it zero width and
     * GONE.
     */
    public enum FrameState {
        frameFullscreen,
        frameSplitUp,
        frameHide
    }

    /**
     * Both start null. When setFrameDimensions receives a null new state together with a null or
     * hidden current state, it falls through to the hide branch.
     */
    private FrameState leftFrameState;
    private FrameState sectionFrameState;

    private boolean isHomePage = false;
    /**
     * Set once the activity has finished from onBackPressed, so any later back press returns at
     * once instead of releasing the database again.
     */
    private boolean isFinishing = false;

    protected CustomRelativeLayout leftFrameRelativeLayout;
    /**
     * The right custom layout reports gestures to sideListener, which can bring the section list
     * back.
     */
    protected CustomRelativeLayout rightFrameRelativeLayout;

    /**
     * Tapping it calls updateFrameStates, which toggles the side frames;
     * updateShowHideIndexButtonForConfig swaps its drawable to match.
     */
    private ImageView showHideIndexTextView;
    private ImageView libraryButtonForListView;
    /**
     * Assigned by both initLeftBottomBar and initSectionBottomBar; the section bar is set up last
     * in onCreate, so its button is the one this field keeps.
     */
    private ImageView bookmarkButtonForListView;

    @Override
    public VR2NavigationStack mainNavigationStack()
    {
        // Returning the right stack means a single open document counts as the top level for
        // onBackPressed and navigateToTop.
        return rightNavigationStack;
    }

    //******************************
    //Pop fragment functions
    //******************************

    private void popFragment(BaseFragment fragment, boolean wantsAnimation, int frameId)
    {
        // Shared by both pop paths. Only the animation order differs from pushFragment: the pop
        // animations come first, so the screen slides the other way.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (wantsAnimation)
        {
            transaction.setCustomAnimations(R.anim.vreader_pop_enter,
                                            R.anim.vreader_pop_exit,
                                            R.anim.vreader_enter,
                                            R.anim.vreader_exit);
        }

        // replace drops whatever fragment holds the frame. The class name is used as the tag, so
        // two fragments of the same class get the same tag.
        transaction.replace(frameId, fragment, fragment.getClass()
                             .getName());

        transaction.commit();
    }

    /**
     * Called only from the left back button, and only when the left navigation stack holds more
     * than one entry, so a fragment below the top is expected.
     */
    private void popLeftFragment(boolean wantsAnimation)
    {
        try
        {
            int currentIndex = leftFragmentStack.size() - 1;
            // After removing the top at index n-1, index n-2 is the new top; for example, with
            // three fragments, index 2 is removed and index 1 is shown.
            leftFragmentStack.remove(currentIndex);
            BaseFragment fragmentToPopTo = leftFragmentStack.get(currentIndex - 1);

            popFragment(fragmentToPopTo, wantsAnimation, R.id.vreader_left_frame);
            updateButtons();
        } catch (Exception e)
        {
        }
    }

    /**
     * The caller has already popped the right navigation stack; this keeps the fragment list in
     * step and then decides what the three frames show.
     */
    private void popRightFragment(boolean wantsAnimation)
    {
        int currentIndex = rightFragmentStack.size() - 1;
        // The post-decrement leaves currentIndex pointing at the new top, for example 1 after
        // removing index 2 from a list of three.
        rightFragmentStack.remove(currentIndex--);

        // No document remains, so the section list goes away and the left list takes the full
        // width.
        if (rightFragmentStack.size() == 0)
        {
            hideSectionListFragment();
            showListFragment(FrameState.frameFullscreen);
            return;
        }

        BaseFragment fragmentToPopTo = rightFragmentStack.get(currentIndex);
        // A previous-book placeholder is removed as well and not shown. popPreviousBook takes
        // over, so no transaction or button refresh happens here.
        if (fragmentToPopTo instanceof VR2PreviousBookFragment)
        {
            rightFragmentStack.remove(currentIndex);
            ((VR2PreviousBookFragment) fragmentToPopTo).popPreviousBook(this);
            return;
        }

        popFragment(fragmentToPopTo, wantsAnimation, R.id.vreader_right_frame);

        // A document with more than one section gets its section list rebuilt; any other fragment
        // leaves the section frame hidden.
        if (needsSectionList(fragmentToPopTo))
        {
            pushSectionListFragment(fragmentToPopTo, wantsAnimation);
        }
        else
        {
            hideSectionListFragment();
        }

        updateButtons();
    }

    //******************************
    //Push Fragment Functions
    //******************************

    private void pushFragment(BaseFragment fragment, boolean wantsAnimation, int frameId)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (wantsAnimation)
        {
            // Forward animations: enter and exit play on push, and the pop pair plays if the
            // transaction is ever reversed.
            transaction.setCustomAnimations(R.anim.vreader_enter,
                                            R.anim.vreader_exit,
                                            R.anim.vreader_pop_enter,
                                            R.anim.vreader_pop_exit);
        }

        transaction.replace(frameId, fragment, fragment.getClass()
                             .getName());

        transaction.commit();
    }

    private void pushLeftFragment(BaseFragment fragment, boolean wantsAnimation)
    {
        // The fragment is added to the list before the transaction, so updateButtons and later
        // pops see it on top.
        leftFragmentStack.add(fragment);
        pushFragment(fragment, wantsAnimation, R.id.vreader_left_frame);
        updateButtons();
    }

    private void pushRightFragment(BaseFragment fragment, boolean wantsAnimation)
    {
        // The fragment must be on the list before pushSectionListFragment runs, because
        // showSectionListFragment checks the top of this list.
        rightFragmentStack.add(fragment);
        pushFragment(fragment, wantsAnimation, R.id.vreader_right_frame);
       
        if (needsSectionList(fragment))
        {
            pushSectionListFragment(fragment, wantsAnimation);
        }
        else
        {
            // A fragment without sections shows the left list as a side column next to it. The
            // section frame is then hidden, which leaves the left state as it is.
            showListFragment(FrameState.frameSplitUp);
            hideSectionListFragment();
        }

        updateButtons();
    }

    @Override
    public void pushNavigationEntry(NavigationEntry navigationEntry, boolean wantsAnimation)
    {
        // The fragment comes from fragmentForEntry. The navigation stack and the fragment list are
        // both pushed, so they stay the same length.
        BaseFragment fragment = fragmentForEntry(navigationEntry);
        if (isLeftEntry(navigationEntry))
        {
            leftNavigationStack.push(navigationEntry);
            pushLeftFragment(fragment, wantsAnimation);
        }
        else
        {
            rightNavigationStack.push(navigationEntry);
            pushRightFragment(fragment, wantsAnimation);
        }
    }

    //******************************
    //Push Section List Fragment
    //******************************
    private void pushSectionListFragment(BaseFragment fragment, boolean wantsAnimation)
    {
        // Both callers first check needsSectionList, which only passes RichtextDocumentFragment
        // instances, so this cast holds.
        RichtextDocumentFragment documentFragment = ((RichtextDocumentFragment) fragment);

        VR2TabletSectionListFragment sectionListFragment = VR2TabletSectionListFragment.newInstance(documentFragment.document(), component);
        // The document fragment becomes the list's delegate, so the list reports back to the
        // fragment that owns the document.
        sectionListFragment.setDelegate(documentFragment);

        pushFragment(sectionListFragment, wantsAnimation, R.id.vreader_section_frame);
        // This only has an effect while the section frame is GONE. If so, the left and section
        // frames both switch to split.
        showSectionListFragment(FrameState.frameSplitUp);
        setSectionFrameTitle("Sections");
    }

    //******************************
    //Helper functions
    //******************************
    private boolean isLeftEntry(NavigationEntry navigationEntry)
    {
        // Module lists, modules and index documents go to the left column; any other entry type
        // goes to the right.
        return navigationEntry instanceof ModuleListNavigationEntry || navigationEntry instanceof ModuleNavigationEntry || navigationEntry instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle extras;
        DocumentId documentId;
        String docRef = null;
        String previousBookCreator = null;
        int moduleId;
        int indexId;
        boolean singleModuleWithSingleIndexAndSingleDocument;

        super.onCreate(savedInstanceState);

        // component is read by almost every later step, so the activity closes before building
        // anything when it is missing.
        if (component == null)
        {
            finish();
            return;
        }

        final VR2Database database = component.database();

        // The left stack is fetched under its own name so that it stays apart from the default
        // stack used for documents. Either stack may already hold entries; the loops below replay
        // them.
        leftNavigationStack = VR2NavigationStack.stack(component, "indexStack");
        rightNavigationStack = VR2NavigationStack.stack(component);

        leftFragmentStack = new ArrayList<BaseFragment>();
        rightFragmentStack = new ArrayList<BaseFragment>();

        setContentView(R.layout.vreader_tablet_separate_section_layout);

        allLayout = (RelativeLayout) findViewById(R.id.main_layoyt);
        leftFrame = (RelativeLayout) allLayout.findViewById(R.id.left_frame_layout);
        leftFrameRelativeLayout=(CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_left_frame);
        // This looks up main_layoyt inside allLayout, which already has that id; findViewById
        // matches the view itself first, so mainView is allLayout.
        View mainView = allLayout.findViewById(R.id.main_layoyt);
        // These calls set the button fields. Their order matters, because later calls overwrite
        // fields that an earlier call also set.
        initToolbar(mainView.findViewById(R.id.LayoutTabTitle));
        initLeftBottomBar(mainView.findViewById(R.id.vreader_bottom_bar_left));
        initRightBottomBar(mainView.findViewById(R.id.vreader_bottom_bar_right));
        initSectionBottomBar(mainView.findViewById(R.id.vreader_bottom_bar_section));
        rightFrame = (RelativeLayout) allLayout.findViewById(R.id.right_frame_layout);
        rightFrameRelativeLayout=(CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_right_frame);
        sectionFrame = (RelativeLayout) allLayout.findViewById(R.id.section_frame_layout);

        slideAnimationEnable = (boolean) component.isVReaderAnimationEnable();

        // Whether the left frame may be hidden depends on orientation and is read from component
        // settings.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            canHideLeftFrame = component.isVReaderLFCanHideInLandscape();
        } else {
            canHideLeftFrame = component.isVReaderLFCanHideInPortrait();
        }

        topBackButton = (ImageView) allLayout.findViewById(R.id.ImageButtonBack);
        if (topBackButton != null)
            topBackButton.setOnClickListener(v -> onBackPressed());

        leftBackButton = (ImageView) allLayout.findViewById(R.id.left_frame_back);
        if (leftBackButton != null)
            leftBackButton.setOnClickListener(v -> {
                // The root entry is never popped, so the left column always keeps its first list.
                if (leftNavigationStack.size() > 1)
                {
                    leftNavigationStack.pop();
                    popLeftFragment(slideAnimationEnable);
                }
            });

        sectionBackButton = (ImageView) allLayout.findViewById(R.id.section_frame_back);
        if (sectionBackButton != null)
            sectionBackButton.setOnClickListener(v -> hideSectionListFragment());

        indexesButton = (ImageView) allLayout.findViewById(R.id.left_frame_indexes);

        showHideIndexTextView = (ImageView) allLayout.findViewById(R.id.right_frame_show_hide_index);
        if (showHideIndexTextView != null)
            showHideIndexTextView.setOnClickListener(v -> updateFrameStates());

        // Called here so the frames have a size before any fragment is pushed, and again at the
        // end of onCreate once the stacks are filled.
        setUpLayoutAccordingToConfiguration(true);
        setTitle("");

        extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("docref"))
                docRef = extras.getString("docref");
            if (extras.containsKey("previousBookCreator"))
                previousBookCreator = extras.getString("previousBookCreator");
        }

        ModuleList moduleList;
        moduleList = new ModuleList(component);

        // Example: one module with no indexes gives true. One module with one index holding a
        // single entry with one target also gives true. One module with two indexes keeps the
        // false from the indexCount()==0 test. No modules at all is forced to true below.
        singleModuleWithSingleIndexAndSingleDocument = false;
        if (moduleList.size() == 1)
        {
            pelsaTra.iface.vReader.Module module = new pelsaTra.iface.vReader.Module(moduleList.moduleIdForIndex(0), component);
            singleModuleWithSingleIndexAndSingleDocument = module.indexCount() == 0;
            if (module.indexCount() == 1)
            {
                Index index = new Index(module.indexIdForIndex(0), component);
                singleModuleWithSingleIndexAndSingleDocument = index.size() == 1 && index.entryForIndex(0).targetCount() == 1;
            }
        }
        singleModuleWithSingleIndexAndSingleDocument = moduleList.size() == 0 || singleModuleWithSingleIndexAndSingleDocument;

        // When there is real navigation and nothing was restored, a root is seeded: the module
        // list for several modules, or the single module with its first index.
        if (!singleModuleWithSingleIndexAndSingleDocument && leftNavigationStack.size() == 0)
        {
            if (moduleList.size() > 1)
            {
                leftNavigationStack.push(new ModuleListNavigationEntry());
            }
            else
            {
                moduleId = moduleList.moduleIdForIndex(0);
                indexId = new pelsaTra.iface.vReader.Module(moduleId, component).indexIdForIndex(0);
                leftNavigationStack.push(new ModuleNavigationEntry(moduleId, indexId));
            }
        }

        // Opening from another book keeps only the root of the left stack, dropping deeper index
        // navigation.
        if (previousBookCreator != null && previousBookCreator.length() > 0)
        {
            while (leftNavigationStack.size() > 1)
                leftNavigationStack.pop();
        }

        // The entries are replayed into fragments without animation. pushLeftFragment touches only
        // the fragment list, so the navigation stack is not pushed twice.
        for (int i = 0; i < leftNavigationStack.size(); i++)
        {
            pushLeftFragment(fragmentForEntry(leftNavigationStack.getNavigationEntryAtPosition(i)), false);
        }

        // Each replayed right entry also runs the section-list and left-frame logic in
        // pushRightFragment, so the last entry decides the final layout.
        for (int i = 0; i < rightNavigationStack.size(); i++)
        {
            pushRightFragment(fragmentForEntry(rightNavigationStack.getNavigationEntryAtPosition(i)), false);
        }

        //show homepage if needed
        if (rightNavigationStack.size() == 0)
        {
            String homePage = component.getiPadHomepage();
            if (homePage != null && homePage.length() > 0)
            {
                //get document
                Cursor cursor = database.executeRequest("SELECT document_id FROM document WHERE docref='" + homePage.replace("'", "''") + "';");
                DocumentId documentHomePageId = null;

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        int document_id = cursor.getInt(cursor.getColumnIndex("document_id"));
                        documentHomePageId = new DocumentId(document_id);
                    }
                    cursor.close();
                }

                // Only ids whose type is dtDocument are opened as a rich text homepage; any other
                // type is ignored.
                if (documentHomePageId != null && documentHomePageId.GetType() == DocumentId.DocumentType.dtDocument)
                {
                    pushNavigationEntry(new DocumentNavigationEntry.RichtextDocumentNavigationEntry(documentHomePageId, ""));
                }
            }
        }

        if (docRef != null && docRef.length() > 0)
        {
            if (previousBookCreator != null && previousBookCreator.length() > 0)
            {
                // The book entry is not a left entry, so it goes on the right stack beneath the
                // document pushed next.
                pushNavigationEntry(new BookNavigationEntry(previousBookCreator));
            }

            Cursor cursor = database.executeRequest("SELECT document_id FROM document WHERE docref='" + docRef.replace("'", "''") + "';");

            documentId = null;
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int document_id = cursor.getInt(cursor.getColumnIndex("document_id"));
                    documentId = new DocumentId(document_id);
                }

                cursor.close();
            }

            if (documentId != null)
            {
                pushNavigationEntry(entryForDocumentId(documentId));
            }
        }
        // A second layout pass after all pushes: split if the right stack now holds anything,
        // otherwise full-width left.
        setUpLayoutAccordingToConfiguration(true);
    }

    //******************************
    //Fragment Change Listener
    //******************************

    private boolean needsSectionList(BaseFragment fragment)
    {
        // A document with a single canonical section counts the same as a non-document, so neither
        // gets a section frame.
        return fragment instanceof RichtextDocumentFragment && ((RichtextDocumentFragment) fragment).document()
                                                                                                    .getCanonicalSectionList_()
                                                                                                    .size() > 1;
    }

    private void updateButtons()
    {
        // The work is delayed 250 ms because commit runs asynchronously; by then findFragmentById
        // returns the fragments just placed. Each call posts its own runnable, so quick calls run
        // several refreshes.
        new Handler().postDelayed(() ->
                                  {
                                      BaseFragment leftFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame);
                                      BaseFragment rightFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);

                                      if (leftFragment != null)
                                      {
                                          leftFragment.initTopAndBottomButtons();
                                      }

                                      // Left back appears only when there is something to pop back
                                      // to, matching the size check in its listener.
                                      if (leftNavigationStack.size() <= 1)
                                      {
                                          leftBackButton.setVisibility(View.GONE);
                                      }
                                      else
                                      {
                                          leftBackButton.setVisibility(View.VISIBLE);
                                      }

                                      if (rightFragment != null)
                                      {
                                          rightFragment.initTopAndBottomButtons();
                                          if (needsSectionList(rightFragment))
                                          {
                                              setSectionFrameTitle("Sections");
                                          }
                                      }
                                      else
                                      {
                                          setRightFrameTitle("");
                                      }

                                      // The top back button stays visible for a single document,
                                      // since onBackPressed can still pop it or show the exit
                                      // dialog.
                                      if (rightNavigationStack.size() >= 1)
                                      {
                                          topBackButton.setVisibility(View.VISIBLE);
                                      }
                                      else
                                      {
                                          topBackButton.setVisibility(View.GONE);
                                      }

                                      updateShowHideIndexButtonForConfig(getResources().getConfiguration());
                                      // An empty mode makes notifyChangesInLayout show the left
                                      // list full width in portrait when the right frame has no
                                      // fragment.
                                      notifyChangesInLayout("");

                                      // Focus returns to the left frame title after every refresh.
                                      findViewById(R.id.left_frame_title).requestFocus();
                                  }, 250);
    }

    //******************************
    //Toolbar functions
    //******************************
    private void initToolbar(View topToolbar)
    {
        titleTextView = (FMSTextView) topToolbar.findViewById(R.id.TextView01_TitleBar);
        // The title bar shows the book title from component once; later title changes go to the
        // frame title views.
        VR2Book book = new VR2Book(component);
        titleTextView.setText(book.title());

        notesButton = initToolbarButton(topToolbar,notesButton,R.id.ImageButtonNotes);
        clearButton = initToolbarButton(topToolbar,clearButton,R.id.ImageButtonClear);
        shareButton = initToolbarButton(topToolbar,shareButton,R.id.ImageButtonShare);
    }

    private void initSectionBottomBar(View bottomToolbar)
    {
        bookmarkButtonForListView = initToolbarButton(bottomToolbar,bookmarkButtonForListView,R.id.ImageButtonBookmarks);
        // The section bar's bookmark button is hidden right after lookup and keeps the field, as
        // initSectionBottomBar runs last.
        hideButton(bookmarkButtonForListView);

    }
    private void initLeftBottomBar(View bottomToolbar)
    {
        libraryButtonForListView = initToolbarButton(bottomToolbar,libraryButtonForListView,R.id.ImageButtonLibrary);
        if (libraryButtonForListView != null)
            libraryButtonForListView.setOnClickListener(v -> exitComponent());

        bookmarkButtonForListView = initToolbarButton(bottomToolbar,bookmarkButtonForListView,R.id.ImageButtonBookmarks);
        hideButton(bookmarkButtonForListView);

    }
    private void initRightBottomBar(View bottomToolbar)
    {
        libraryButton = initToolbarButton(bottomToolbar,libraryButton,R.id.ImageButtonLibrary);
        if (libraryButton != null)
            libraryButton.setOnClickListener(v -> exitComponent());

        bookmarkButton = initToolbarButton(bottomToolbar,bookmarkButton,R.id.ImageButtonBookmarks);
        notesButton = initToolbarButton(bottomToolbar,notesButton,R.id.ImageButtonNotes);
        clearButton = initToolbarButton(bottomToolbar,clearButton,R.id.ImageButtonClear);
        shareButton = initToolbarButton(bottomToolbar,shareButton,R.id.ImageButtonShare);

        showButton(notesButton);

        // Whether to share is decided by the singleton's setting, both here and again each time a
        // document toolbar is set up.
        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable())
            showButton(shareButton);
        else
            hideButton(shareButton);
    }

    @Override
    public void setLeftFrameTitle(String title)
    {
        FMSTextView sectionListTitle = (FMSTextView)findViewById(R.id.left_frame_title);
        // Each frame title setter looks its view up on every call instead of caching it.
        sectionListTitle.setText(title);
    }

    @Override
    public void setRightFrameTitle(String title)
    {
        FMSTextView sectionListTitle = (FMSTextView)findViewById(R.id.right_frame_title);
        sectionListTitle.setText(title);
    }

    @Override
    public View topToolbar()
    {
        // Null here because this layout uses the separate frame bars set up in onCreate.
        return null;
    }
    @Override
    public View bottomToolbar()
    {
        return null;
    }

    public void setSectionFrameTitle(String title)
    {
        FMSTextView sectionListTitle = (FMSTextView)findViewById(R.id.section_frame_title);
        sectionListTitle.setText(title);
    }

    @Override
    public void onBackPressed()
    {
        if (isFinishing)
            return;

        // In standalone mode with one document left, an exit dialog replaces popping, so the last
        // document is never popped here.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeStandalone && mainNavigationStack().size() == 1) {
            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startDialog(this, "exitDlg", "", "", "");
        } else if (rightNavigationStack.size() >= 1)
        {
            // The navigation entry is popped before the fragment, so popRightFragment and the
            // delayed updateButtons see the new size.
            rightNavigationStack.pop();
            popRightFragment(slideAnimationEnable);
        }
        else
        {
            // Reached only when the right stack is empty. The database and the singleton are
            // released before finish, and isFinishing blocks any repeat.
            component.database().release();
            pelsaTra_2.destroyInstance();
            finish();
            isFinishing = true;
        }
    }

    //******************************
    //Layout Functions
    //******************************

    void setFrameDimensions(FrameState leftFrameNewState, FrameState sectionFrameNewState)
    {
        // The column width is a fixed share of the display width: in portrait, 1536 px gives
        // 1536*320/768 = 640; in landscape, 2048 px gives 2048*320/1024 = 640.
        int LEFT_FRAME_WIDTH;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                          .getMetrics(metrics);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            LEFT_FRAME_WIDTH = (int) (metrics.widthPixels * 320.0F / 768.0F);
        }
        else
        {
            LEFT_FRAME_WIDTH = (int) (metrics.widthPixels * 320.0F / 1024.0F);
        }

        //Update left frame states
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // A null new state keeps the current state: split or fullscreen are redrawn, anything else
        // ends up hidden.
        if (leftFrameNewState == FrameState.frameSplitUp
            || (leftFrameNewState == null && leftFrameState == FrameState.frameSplitUp))
        {
            layoutParams.width = LEFT_FRAME_WIDTH;
            leftFrame.setVisibility(View.VISIBLE);
            leftFrame.bringToFront();

            if (leftFrameNewState != null) leftFrameState = leftFrameNewState;
        }
        else if (leftFrameNewState == FrameState.frameFullscreen
                 || (leftFrameNewState == null && leftFrameState == FrameState.frameFullscreen))
        {
            layoutParams.width = metrics.widthPixels;
            leftFrame.setVisibility(View.VISIBLE);
            leftFrame.bringToFront();

            if (leftFrameNewState != null) leftFrameState = leftFrameNewState;
        }
        else
        {
            layoutParams.width = 0;
            leftFrame.setVisibility(View.GONE);
            // The hide branch always stores frameHide, whatever was passed, so a null state with
            // no current state becomes hidden.
            leftFrameState = FrameState.frameHide;
        }

        leftFrame.setLayoutParams(layoutParams);
        // This is the same params object just set, so zeroing its bottom margin changes the live
        // layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftFrame.getLayoutParams();
        params.bottomMargin = 0;

        //Update section list frame states
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (sectionFrameNewState == FrameState.frameSplitUp
            || (sectionFrameNewState == null && sectionFrameState == FrameState.frameSplitUp))
        {
            // The section frame uses the same width and left alignment as the left frame, so it
            // lies over it. It is brought to front after the left frame, so it stays on top.
            layoutParams.width = LEFT_FRAME_WIDTH;
            sectionFrame.setVisibility(View.VISIBLE);
            sectionFrame.bringToFront();

            if (sectionFrameNewState != null) sectionFrameState = sectionFrameNewState;
        }
        else if (sectionFrameNewState == FrameState.frameFullscreen
                 || (sectionFrameNewState == null && sectionFrameState == FrameState.frameFullscreen))
        {
            layoutParams.width = metrics.widthPixels;
            sectionFrame.setVisibility(View.VISIBLE);
            sectionFrame.bringToFront();

            if (sectionFrameNewState != null) sectionFrameState = sectionFrameNewState;
        }
        else
        {
            layoutParams.width = 0;
            sectionFrame.setVisibility(View.GONE);
            sectionFrameState = FrameState.frameHide;
        }

        sectionFrame.setLayoutParams(layoutParams);
        params = (RelativeLayout.LayoutParams) sectionFrame.getLayoutParams();
        params.bottomMargin = 0;

        //Update right frame states
        RelativeLayout.LayoutParams rightFrameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                             RelativeLayout.LayoutParams.MATCH_PARENT);

        // The right width depends only on the left state. For example, a 1536 px display with a
        // 640 px split column gives 896. A fullscreen left frame leaves the right frame 0 wide,
        // and a hidden one gives it the whole width.
        if (leftFrameState == FrameState.frameSplitUp)
        {
            rightFrameLayoutParams.width = metrics.widthPixels - LEFT_FRAME_WIDTH;
        }
        else
        {
            if (leftFrameState == FrameState.frameFullscreen)
            {
                rightFrameLayoutParams.width = 0;
            }
            else
            {
                rightFrameLayoutParams.width = metrics.widthPixels;
            }
        }

        rightFrameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightFrame.setLayoutParams(rightFrameLayoutParams);
    }

    @Override
    public void setUpLayoutAccordingToConfiguration(boolean selectFirst)
    {
        // With no document the left list fills the screen; otherwise it becomes a side column. The
        // section state is kept.
        if (rightNavigationStack.size() == 0)
        {
            setFrameDimensions(FrameState.frameFullscreen, null);
        }
        else
        {
            setFrameDimensions(FrameState.frameSplitUp, null);
        }

        leftFrame.requestFocus();

        // In component mode, both list and document bottom bars are removed.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeComponent)
        {
            leftFrame.findViewById(R.id.vreader_bottom_bar_left).setVisibility(View.GONE);
            rightFrame.findViewById(R.id.vreader_bottom_bar_right).setVisibility(View.GONE);
        }

        rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
        updateButtons();
    }

    @Override
    public void notifyChangesInLayout(String mode)
    {
        // Only portrait reacts. An empty mode restores the full-width list when no document is
        // shown, Module or Index modes leave the frames alone, and any other mode hides the list
        // if hiding is allowed.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (mode.length() == 0)
            {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
                if (fragment == null)
                    showListFragment(FrameState.frameFullscreen);
            }
            else if (mode.contains("Module") || mode.contains("Index"))
            {
            }
            else
            {
                hideListFragment();
            }
        }

        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
    }

    @Override
    public void setUpLayoutToSingleFrame()
    {
        // The left and section frames are hidden and the right frame takes its parent's full size.
        // Gestures are detached, so a tap cannot reopen the section list.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                          .getMetrics(metrics);

        leftFrame.setVisibility(View.GONE);
        sectionFrame.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightFrame.setLayoutParams(layoutParams);
        rightFrameRelativeLayout.setOnMoveSidesListener(null);
    }

    @Override
    public void navigateToTop() {
        // Each back press pops one right entry; in standalone mode the loop stops at one entry,
        // where onBackPressed would show the dialog.
        while (mainNavigationStack().size() > 1) {
            onBackPressed();
        }
    }

    //******************************
    //Toolbar buttons functions
    //******************************
    private void setUpIndexButton()
    {
        if (component.hideIndexButton())
        {
            hideButton(indexButton);
        }
        else
        {
            showButton(indexButton);
            VR2NavigationStack stack = mainNavigationStack();
            // A single document as the only right entry hides the index button even when it is
            // otherwise enabled.
            if (stack.size() == 1 && stack.top() instanceof DocumentNavigationEntry)
            {
                hideButton(indexButton);
            }
        }
    }

    private void setupToolbarForDocumentFragment(DocumentId documentId)
    {
        // In this container mode both library buttons are hidden; otherwise only the document-side
        // library button is shown.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
        {
            hideButton(libraryButtonForListView);
            hideButton(libraryButton);
        } else
        {
            showButton(libraryButton);
        }

        setUpIndexButton();

        if (component.disableBookmarks())
        {
            hideButton(bookmarkButton);
        } else
        {
            showButton(bookmarkButton);
        }

        if (component.hideNotesButton())
        {
            hideButton(notesButton);
        } else
        {
            showButton(notesButton);

            // Any non-empty note for this document switches to the filled notes icon.
            if (!NoteDatabase.getNote(documentId)
                             .equals(""))
            {
                notesButton.setImageResource(R.drawable.notes_full);
            } else
            {
                notesButton.setImageResource(R.drawable.notes);
            }
        }

        if (pelsaTra_2.getInstance().isVReaderShareButtonEnable())
            showButton(shareButton);
        else
            hideButton(shareButton);
    }

    @Override
    public void setupToolbarForRichtextDocumentFragment(DocumentId documentId)
    {
        setupToolbarForDocumentFragment(documentId);
        // Rich text and image documents hide the clear button; only calculator documents show it.
        hideButton(clearButton);
    }

    @Override
    public void setupToolbarForCalculatorDocumentFragment(DocumentId documentId)
    {
        setupToolbarForDocumentFragment(documentId);
        showButton(clearButton);
    }

    @Override
    public void setupToolbarForImageDocumentFragment(DocumentId documentId)
    {
        setupToolbarForDocumentFragment(documentId);
        hideButton(clearButton);
    }

    @Override
    public void setupToolbarForIndexDocumentFragment(DocumentId documentId)
    {
        // Index documents keep navigation buttons only; all document actions are hidden.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
        {
            hideButton(libraryButton);
        } else
        {
            showButton(libraryButton);
        }

        setUpIndexButton();

        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    @Override
    public void setupToolbarForModuleFragment()
    {
        // Modules and module lists show only the library button, and that only outside container
        // mode.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
        {
            hideButton(libraryButton);
        } else
        {
            showButton(libraryButton);
        }

        hideButton(indexButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    @Override
    public void setupToolbarForModuleListFragment()
    {
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
        {
            hideButton(libraryButton);
        }
        else
        {
            showButton(libraryButton);
        }

        hideButton(indexButton);
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    @Override
    public void setupToolbarForBookmarkFragment()
    {

    }

    @Override
    public void goHome()
    {

    }

    @Override
    public void openBookmarks()
    {

    }

    @Override
    public ImageView openBookmarksButton()
    {
        return null;
    }

    @Override
    public ImageView indexButton()
    {
        // The index button field is read here and by setUpIndexButton, but none of the init
        // methods here assign it.
        return indexButton;
    }

    @Override
    public ImageView sectionsButton()
    {
        return null;
    }

    @Override
    public ImageView indexesButton()
    {
        return indexesButton;
    }

    @Override
    public ImageView bookmarkButton()
    {
        return bookmarkButton;
    }

    @Override
    public ImageView notesButton()
    {
        return notesButton;
    }

    @Override
    public ImageView shareButton()
    {
        return shareButton;
    }

    @Override
    public ImageView clearButton()
    {
        return clearButton;
    }

    public void showListFragment(FrameState frameNewState)
    {
        // Acts only when the frame is hidden or the requested state differs; for example, split to
        // fullscreen redraws, split to split does nothing. The section state is left as it is.
        if (leftFrame.getVisibility() == View.GONE || !frameNewState.equals(leftFrameState))
        {
            if (slideAnimationEnable)
            {
                leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
            }

            setFrameDimensions(frameNewState, null);
            updateButtons();
        }
    }

    public void hideListFragment()
    {
        // Does nothing if the frame is already hidden or the current orientation forbids hiding.
        if (leftFrame.getVisibility() == View.VISIBLE && canHideLeftFrame)
        {
            if (slideAnimationEnable)
            {
                leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
            }

            setFrameDimensions(FrameState.frameHide, null);
            updateButtons();
        }
    }

    public void showSectionListFragment(FrameState frameNewState)
    {
        // With no document, there is no section list to show.
        int documentTopMostIndex = rightFragmentStack.size() - 1;
        if (documentTopMostIndex < 0) return;

        BaseFragment documentFragment = rightFragmentStack.get(documentTopMostIndex);

        if (sectionFrame.getVisibility() == View.GONE
            && needsSectionList(documentFragment))
        {
            if (slideAnimationEnable)
            {
                sectionFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
            }

            // Both the left and section frames take the same state, so the section list lies over
            // the left column at the same width.
            setFrameDimensions(frameNewState, frameNewState);
            updateButtons();
        }
    }

    public void hideSectionListFragment()
    {
        if (sectionFrame.getVisibility() == View.VISIBLE)
        {
            if (slideAnimationEnable)
            {
                sectionFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
            }

            // A null left state keeps the left frame as it is while only the section frame is
            // hidden.
            setFrameDimensions(null, FrameState.frameHide);
            updateButtons();
        }
    }

    private void updateFrameStates()
    {
        // Acts as a toggle: if either side frame shows, both are hidden; otherwise they are shown,
        // full width with no document, split beside one.
        if (leftFrame.getVisibility() == View.VISIBLE
            || sectionFrame.getVisibility() == View.VISIBLE)
        {
            hideSectionListFragment();
            hideListFragment();
        }
        else
        {
            if (rightFragmentStack.size() == 0)
            {
                showListFragment(FrameState.frameFullscreen);
            }
            else
            {
                showListFragment(FrameState.frameSplitUp);
                showSectionListFragment(FrameState.frameSplitUp);
            }
        }
    }

    void updateShowHideIndexButtonForConfig(Configuration configuration)
    {

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            canHideLeftFrame = component.isVReaderLFCanHideInLandscape();
        } else {
            canHideLeftFrame = component.isVReaderLFCanHideInPortrait();
        }

        if (canHideLeftFrame)
        {
            showHideIndexTextView.setVisibility(View.VISIBLE);

            if (leftFrame.getVisibility() == View.VISIBLE
                || sectionFrame.getVisibility() == View.VISIBLE)
            {
                // Expand means a side frame is showing, collapse means both are hidden; the button
                // is removed when hiding is not allowed.
                showHideIndexTextView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.vreader_expand));
            }
            else
            {
                showHideIndexTextView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.vreader_collapse));
            }
        }
        else
        {
            showHideIndexTextView.setVisibility(View.GONE);
        }

        // The listener is attached again here because setUpLayoutToSingleFrame may have removed
        // it.
        rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the hide rule and the toggle button are refreshed on rotation; frame widths are not
        // recomputed here.
        updateShowHideIndexButtonForConfig(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // MOBL Move Sides Stuff
    iOnMoveSidesListener sideListener=new iOnMoveSidesListener() {
        @Override
        public void onRightMovement() {

        }

        @Override
        public void onLeftMovement() {

        }

        @Override
        public void onSingleTap() {
            // A tap or scroll on the document brings the section list back, but only while the
            // left column is split beside the document.
            if (leftFrameState == FrameState.frameSplitUp) {
                showSectionListFragment(FrameState.frameSplitUp);

            }
        }

        @Override
        public void onScroll() {
            if (leftFrameState == FrameState.frameSplitUp) {
                showSectionListFragment(FrameState.frameSplitUp);

            }
        }

    };

}
