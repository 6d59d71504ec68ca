/*
 * Runs a two-pane tablet reader. The left frame shows the module list, a module, an index
 * document, or a document's section list, and the right frame shows documents or a blank screen.
 * Each side pairs a VR2NavigationStack of entries with an ArrayList of the fragments built for
 * them. pushNavigationEntry sends each entry to one side through isLeftEntry, and the push and pop
 * helpers replace that frame's fragment and then call updateButtons, which refreshes back buttons
 * and toolbars 250 ms later. onCreate rebuilds fragments for entries already in the stacks, picks
 * the first left entry and the home page, then opens any docref given in the intent.
 */
package pelsaTra.vReader.Activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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
import pelsaTra.iface.vReader.Module;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleListNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2TabletBlankScreenNavigationEntry;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.iOnMoveSidesListener;
import pelsaTra.vReader.controls.viewControllers.CustomRelativeLayout;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2TabletBlankFragment;
import pelsaTra.vReader.fragments.VR2TabletSectionListFragment;

public class vReaderTabletActivity extends vReaderActivity {

	protected RelativeLayout allLayout;

    protected RelativeLayout leftFrame;

    protected RelativeLayout rightFrame;

    protected CustomRelativeLayout rightFrameRelativeLayout;

    private boolean isFinishing = false;

    private boolean isHomePage = false;

    /**
     * Can hold more fragments than leftNavigationStack has entries, because pushRightFragment adds
     * a section list fragment here without pushing a navigation entry.
     */
    private ArrayList<BaseFragment> leftFragmentStack;

    private ArrayList<BaseFragment> rightFragmentStack;

    /**
     * Fetched with the "indexStack" key. The right stack is fetched without a key and serves as
     * the main stack.
     */
    private VR2NavigationStack leftNavigationStack;

    private VR2NavigationStack rightNavigationStack;

    private ImageView leftBackButton;

    private ImageView rightBackButton;

    private ImageView indexButton;

    private ImageView indexesButton;

    private FMSTextView showHideIndexTextView;

    private ImageView notesButton;

    private ImageView clearButton;

    private ImageView shareButton;

    private ImageView bookmarkButton;

    private ImageView libraryButtonForListView;

    private ImageView bookmarkButtonForListView;

    private ImageView libraryButton;

    private FMSTextView titleTextView;

    // ///////////////////////////////////////////////////////////////////////////
    // Fragment navigation stack management
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public VR2NavigationStack mainNavigationStack() {
        // The right stack's size drives onBackPressed's exit checks, navigateToTop's loop and
        // setUpIndexButton.
        return rightNavigationStack;
    }

    /**
     * The animation pairs are the reverse of pushFragment's, so the fragment being shown slides
     * back in. replace() leaves frag as the only fragment in frame_id, tagged with its class name.
     */
    private void popFragment(BaseFragment frag, boolean with_animaton, int frame_id) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (with_animaton){
            transaction.setCustomAnimations(R.anim.vreader_pop_enter, R.anim.vreader_pop_exit,
                    R.anim.vreader_enter, R.anim.vreader_exit);
        }
        transaction.replace(frame_id, frag, frag.getClass().getName());
        transaction.commit();
    }

    private void popLeftFragment(boolean with_animation){
        try{
            // count is the index of the top fragment. With two fragments, count is 1: index 1 is
            // removed and index 0 is shown. With an empty list, remove(-1) throws and the catch
            // below swallows it.
            int count = leftFragmentStack.size() - 1;

            BaseFragment frag_to_remove = leftFragmentStack.remove(count);

            // The only fragment was removed, so there is nothing to show underneath. The frame is
            // emptied instead of replaced.
            if (count == 0){
                getSupportFragmentManager().beginTransaction().remove(frag_to_remove).commit();
                updateButtons();
                return;
            }

            BaseFragment frag_to_show = leftFragmentStack.get(count - 1);

            popFragment(frag_to_show, with_animation, R.id.vreader_left_frame);

            updateButtons();
        }catch (Exception e){
            // nothing left to pop
        }
    }

    private void popRightFragment(boolean with_animation){
        // There is no guard here, so the list must hold at least two fragments or remove/get
        // throws. Both callers first check rightNavigationStack.size() > 1, and right entries and
        // fragments are always pushed together.
        int count = rightFragmentStack.size() - 1;

        BaseFragment frag_to_remove = rightFragmentStack.remove(count);

        // Opening this document also pushed a section list on the left, so that list is popped
        // together with it.
        if (needsSectionList(frag_to_remove)){
            popLeftFragment(with_animation);
        }

        BaseFragment frag_to_show = rightFragmentStack.get(count - 1);

        popFragment(frag_to_show, with_animation, R.id.vreader_right_frame);

        updateButtons();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Pushing fragments
    // ///////////////////////////////////////////////////////////////////////////
    private void pushFragment(BaseFragment frag, boolean with_animation, int container_id) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (with_animation){
            transaction.setCustomAnimations(R.anim.vreader_enter, R.anim.vreader_exit,
                    R.anim.vreader_pop_enter, R.anim.vreader_pop_exit);
        }
        transaction.replace(container_id, frag, frag.getClass().getName());
        transaction.commit();
    }

    private void pushLeftFragment(BaseFragment frag, boolean with_animation){
        // Adds only the fragment. Callers push the matching navigation entry themselves when one
        // is needed, as pushNavigationEntry does, or already have it, as onCreate's rebuild loop
        // does.
        leftFragmentStack.add(frag);

        pushFragment(frag, with_animation, R.id.vreader_left_frame);

        updateButtons();
    }

    private void pushRightFragment(BaseFragment frag, boolean with_animation){
        rightFragmentStack.add(frag);
        pushFragment(frag, with_animation, R.id.vreader_right_frame);

        // A multi-section rich text document also gets a section list in the left frame. The list
        // uses the document fragment as its delegate and is pushed without animation and without a
        // navigation entry.
        if (needsSectionList(frag)){
            // The cast holds because needsSectionList has already checked that frag is a
            // RichtextDocumentFragment.
            VR2TabletSectionListFragment sections_frag = VR2TabletSectionListFragment.newInstance(
                    ((RichtextDocumentFragment) frag).document(), component);

            sections_frag.setDelegate((RichtextDocumentFragment) frag);

            pushLeftFragment(sections_frag, false);

            setLeftFrameTitle("Sections");
        }

        updateButtons();
    }

    @Override
    public void pushNavigationEntry(NavigationEntry entry, boolean with_animation) {
        // The entry is pushed onto its navigation stack and its fragment onto the matching
        // fragment list, which keeps both stacks the same height on each side.
        BaseFragment frag = fragmentForEntry(entry);

        if (isLeftEntry(entry)){
            leftNavigationStack.push(entry);
            pushLeftFragment(frag, with_animation);
        }else{
            rightNavigationStack.push(entry);
            pushRightFragment(frag, with_animation);
        }

    }

    /**
     * Module lists, modules and index documents go to the left frame. Every other entry, including
     * rich text documents, BookNavigationEntry and the blank screen, goes to the right.
     */
    private boolean isLeftEntry(NavigationEntry entry){
        return entry instanceof ModuleListNavigationEntry
            || entry instanceof ModuleNavigationEntry
            || entry instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry;
    }
    // ///////////////////////////////////////////////////////////////////////////
    // Creation and setup
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a component there is no database or navigation data, so the activity closes at
        // once.
        if (component == null){
            finish();
            return;
        }

        VR2Database database = component.database();

        leftNavigationStack = VR2NavigationStack.stack(component, "indexStack");
        rightNavigationStack = VR2NavigationStack.stack(component);

        leftFragmentStack = new ArrayList<BaseFragment>();
        rightFragmentStack = new ArrayList<BaseFragment>();

        // --> GUI
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            setContentView(R.layout.vreader_rainier_tablet_layout);
        } else {
            setContentView(R.layout.vreader_lancher_layout_tab);
        }
        allLayout = (RelativeLayout) findViewById(R.id.main_layoyt);
        leftFrame = (RelativeLayout) allLayout.findViewById(R.id.left_frame_layout);
        View main_layout = allLayout.findViewById(R.id.main_layoyt);
        initToolbar(main_layout.findViewById(R.id.LayoutTabTitle));
        initLeftBottomBar(main_layout.findViewById(R.id.vreader_bottom_bar_left));
        initRightBottomBar(main_layout.findViewById(R.id.vreader_bottom_bar_right));
        rightFrame = (RelativeLayout) allLayout.findViewById(R.id.right_frame_layout);
        rightFrameRelativeLayout = (CustomRelativeLayout) allLayout.findViewById(R.id.vreader_custom_right_frame);
        leftBackButton = (ImageView) allLayout.findViewById(R.id.left_frame_back);

        // The back buttons may be missing from a layout, so each listener is attached only when
        // the view exists. A press never pops the last entry, which keeps one root entry on each
        // side.
        if (leftBackButton!=null){
            leftBackButton.setOnClickListener(v -> {
                if (leftNavigationStack.size() > 1) {
                    leftNavigationStack.pop();
                    popLeftFragment(true);
                }
            });
        }

        rightBackButton = (ImageView) allLayout.findViewById(R.id.right_frame_back);

        if (rightBackButton!=null) {
            rightBackButton.setOnClickListener(v -> {
                if (rightNavigationStack.size() > 1) {
                    rightNavigationStack.pop();
                    popRightFragment(true);
                }
            });
        }

        //Only for TABLET
        indexesButton = (ImageView) allLayout.findViewById(R.id.left_frame_indexes); //only for tablet
        showHideIndexTextView = (FMSTextView)allLayout.findViewById(R.id.right_frame_show_hide_index);
        if (showHideIndexTextView!=null) {
            // Toggles the left list by its current visibility. updateShowHideIndexButtonForConfig
            // makes this view visible only in portrait.
            showHideIndexTextView.setOnClickListener(v -> {
                if (leftFrame.getVisibility()==View.VISIBLE) {
                    hideListFragment();
                } else {
                    showListFragment();
                }
            });
        }
        // Lays out both frames side by side and attaches the swipe listener to the right frame.
        setUpLayoutAccordingToConfiguration(true);
        setTitle("");

        String doc_ref = null;
        String prevModuleCreator = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Check for book navigation requests
            if (extras.containsKey("previousBookCreator"))
                prevModuleCreator = extras.getString("previousBookCreator");

            if (extras.containsKey("docref"))
                doc_ref = extras.getString("docref");
        }

        // --> Initial navigation
        ModuleList modules = new ModuleList(component);
        // Stays true when there is exactly one module and it has either no index, or one index
        // whose single entry has exactly one target. Two indexes, or an index with two entries,
        // set it to false. When it is true, no default left entry is pushed.
        boolean oneModuleOneIndexOneEntry = modules.size()==1? true:false;
        if (oneModuleOneIndexOneEntry) {
            Module module = new Module(modules.moduleIdForIndex(0), component);
            if (module.indexCount()==0) {
                // no indexes: nothing to navigate to on the left
            } else if (module.indexCount()==1) {
                Index index = new Index(module.indexIdForIndex(0), component);
                if (index.size()!=1 || index.entryForIndex(0).targetCount()!=1) {
                    oneModuleOneIndexOneEntry = false;
                }
            } else {
                oneModuleOneIndexOneEntry = false;
            }
        }

        // With zero modules the flag is forced to true, which skips the branch below that would
        // call moduleIdForIndex(0) on an empty list.
        if (modules.size()==0) {
            oneModuleOneIndexOneEntry = true;
        }


        // Only runs when the left stack is empty, so existing entries are kept. Several modules
        // open the module list; a single module opens its first index.
        if (oneModuleOneIndexOneEntry==false && leftNavigationStack.size()==0){
            if (modules.size()>1) {
                leftNavigationStack.push(new ModuleListNavigationEntry());

            } else {
                int module_id = modules.moduleIdForIndex(0);
                int index_id = new Module(module_id, component).indexIdForIndex(0);
                leftNavigationStack.push(new ModuleNavigationEntry(module_id, index_id));
            }
        }


        // Fragments are rebuilt for every stored entry from bottom to top without animation. Each
        // replace leaves the top entry's fragment visible. Rebuilding a right-side document can
        // also push its section list onto the left.
        for (int i = 0; i < leftNavigationStack.size(); i++){
            BaseFragment frag = fragmentForEntry(leftNavigationStack.getNavigationEntryAtPosition(i));
            pushLeftFragment(frag, false);
        }
        for (int i = 0; i < rightNavigationStack.size(); i++){
            BaseFragment frag = fragmentForEntry(rightNavigationStack.getNavigationEntryAtPosition(i));
            pushRightFragment(frag, false);
        }

        // Single quotes in the reference are doubled to keep the SQL string literal intact. Only a
        // result of type dtDocument is used as the home page.
        if (rightNavigationStack.size()==0){
            String specifiedHomepageRef = component.getiPadHomepage();
            DocumentId specifiedHomepageId = null;
            if (specifiedHomepageRef != null && specifiedHomepageRef.length() > 0) {
                // translate the referenced key to a rowId
                Cursor cursor = database.executeRequest("SELECT document_id FROM document WHERE docref='" + specifiedHomepageRef.replace("'", "''") + "';");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int specifiedHomepageDocId = cursor.getInt(cursor.getColumnIndex("document_id"));
                        specifiedHomepageId = new DocumentId(specifiedHomepageDocId);
                    }
                    cursor.close();
                }
            }
            if (specifiedHomepageId != null && specifiedHomepageId.GetType() == DocumentId.DocumentType.dtDocument) {
                // found a home page document
                pushNavigationEntry(new DocumentNavigationEntry.RichtextDocumentNavigationEntry(specifiedHomepageId, ""));
            }

            // The blank screen is the fallback, so the right stack holds at least one entry once
            // this block ends.
            if (rightNavigationStack.size()==0){
                pushNavigationEntry(new VR2TabletBlankScreenNavigationEntry());
            }
        }

        // --> Promised book navigation
        if (doc_ref != null && doc_ref.length() > 0) {
            // If we have been given a prev module, make sure we are in it.
            if (prevModuleCreator != null && prevModuleCreator.length()>0) {
            	// note: this needs to come before the promised book, so Back behaves properly.
                pushNavigationEntry(new BookNavigationEntry(prevModuleCreator));
            }

            // Now, push promised book
            DocumentId promisedBookDocId = null;
            // Looks up the requested docref the same way as the home page. If no row matches,
            // nothing is pushed.
            Cursor cursor = database.executeRequest("SELECT document_id FROM document WHERE docref='" + doc_ref.replace("'", "''") + "';");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int promisedBookDocSerial = cursor.getInt(cursor.getColumnIndex("document_id"));
                    promisedBookDocId = new DocumentId(promisedBookDocSerial);
                }
                cursor.close();
            }
            if (promisedBookDocId!= null) {
                // entryForDocumentId picks the entry type for this document, and
                // pushNavigationEntry then routes it to the left or right frame.
                pushNavigationEntry(entryForDocumentId(promisedBookDocId));
            }
        }

        leftFrame.requestFocus();
    }

    private boolean needsSectionList(BaseFragment fragment){
        // A document with exactly one canonical section gets no section list. With two or more
        // sections, one is shown on the left.
        return fragment instanceof RichtextDocumentFragment && ((RichtextDocumentFragment) fragment).document().getCanonicalSectionList_().size() > 1;
    }

    private void updateButtons(){
    	final vReaderTabletActivity a = this;
		// FragmentTransaction.commit() runs later on the main thread, so frames are read after a
		// 250 ms delay, once the new fragments can be found by id. Each call schedules its own
		// run; calls are not merged.
		new Handler().postDelayed(() -> {
			BaseFragment leftFragment = (BaseFragment) a
					.getSupportFragmentManager().findFragmentById(
							R.id.vreader_left_frame);
			BaseFragment rightFragment = (BaseFragment) a
					.getSupportFragmentManager().findFragmentById(
							R.id.vreader_right_frame);

			if (leftFragment != null)
				leftFragment.initTopAndBottomButtons();

			if (leftBackButton != null) {
				// A back button is shown only when its side holds more than one entry, matching
				// the guards in the back button listeners.
				if (leftNavigationStack.size() <= 1) {
					leftBackButton.setVisibility(View.GONE);
				} else {
					leftBackButton.setVisibility(View.VISIBLE);
				}
			}

			if (rightBackButton != null) {
				if (rightNavigationStack.size() <= 1) {
					rightBackButton.setVisibility(View.GONE);
				} else {
					rightBackButton.setVisibility(View.VISIBLE);
				}
			}

			if (rightFragment != null) {
				rightFragment.initTopAndBottomButtons();

				// While a section list fills the left frame, the left back button and the indexes
				// button are hidden, and the left frame is titled "Sections".
				if (needsSectionList(rightFragment)) {
					if (leftBackButton != null) {
						leftBackButton.setVisibility(View.GONE);
					}
					setLeftFrameTitle("Sections");
					hideButton(indexesButton());
				}

			} else {
				setRightFrameTitle("");
			}
			updateShowHideIndexButtonForConfig(getResources()
					.getConfiguration());

			// An empty class name makes notifyChangesInLayout reveal the list in portrait when the
			// right frame has no fragment.
			notifyChangesInLayout("");
			a.findViewById(R.id.left_frame_title)
					.requestFocus();
		}, 250);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Toolbar setup
    // ///////////////////////////////////////////////////////////////////////////
    private void initToolbar(View titleBar) {
        titleTextView = (FMSTextView) titleBar.findViewById(R.id.TextView01_TitleBar);
        VR2Book module = new VR2Book(component);
        titleTextView.setText(module.title());
        // initRightBottomBar runs after this in onCreate and passes and reassigns these same three
        // fields, so the bottom bar lookup is applied last.
        notesButton = initToolbarButton(titleBar, notesButton, R.id.ImageButtonNotes);
        clearButton = initToolbarButton(titleBar, clearButton, R.id.ImageButtonClear);
        shareButton = initToolbarButton(titleBar, shareButton, R.id.ImageButtonShare);
    }

    private void initLeftBottomBar(View topBar) {
        libraryButtonForListView = initToolbarButton(topBar, libraryButtonForListView, R.id.ImageButtonLibrary);
        if (libraryButtonForListView != null) {
            // The library button leaves the component through exitComponent.
            libraryButtonForListView.setOnClickListener(v -> exitComponent());
        }
        bookmarkButtonForListView = initToolbarButton(topBar, bookmarkButtonForListView, R.id.ImageButtonBookmarks);
        hideButton(bookmarkButtonForListView);
    }

    private void initRightBottomBar(View bottomBar) {
        libraryButton = initToolbarButton(bottomBar, libraryButton, R.id.ImageButtonLibrary);
        if (libraryButton != null) {
            libraryButton.setOnClickListener(v -> exitComponent());
        }
        bookmarkButton = initToolbarButton(bottomBar, bookmarkButton, R.id.ImageButtonBookmarks);
        notesButton = initToolbarButton(bottomBar, notesButton, R.id.ImageButtonNotes);
        clearButton = initToolbarButton(bottomBar, clearButton, R.id.ImageButtonClear);
        shareButton = initToolbarButton(bottomBar, shareButton, R.id.ImageButtonShare);
        showButton(notesButton);
        // The share button is shown only when the pelsaTra_2 instance enables it.
        if(pelsaTra_2.getInstance().isVReaderShareButtonEnable()){
            showButton(shareButton);
        }else{
            hideButton(shareButton);
        }
    }

    @Override
    public void setLeftFrameTitle(String str){
        ((FMSTextView) findViewById(R.id.left_frame_title)).setText(str);
    }

    @Override
    public void setRightFrameTitle(String str){
        ((FMSTextView) findViewById(R.id.right_frame_title)).setText(str);
    }

    @Override
    public View topToolbar() {
        return null;
    }

    @Override
    public View bottomToolbar() {
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // System interaction
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
		// Set after finish(), so repeated presses during shutdown do nothing.
		if (isFinishing) {
            return; // ignore extra clicks!
        }

        // In standalone mode, pressing back at the root of the right stack opens the exit dialog
        // instead of finishing.
        if (MOBL.moblMode()==MOBL.MOBLMode.MOBLModeStandalone && mainNavigationStack().size()==1) {
            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startDialog(this, "exitDlg", "", "", "");
            return;
        }

        // Back pops the right side first, then the left side, and closes the activity only when
        // both stacks are at their root.
        if (rightNavigationStack.size() > 1){
            rightNavigationStack.pop();
            popRightFragment(true);
        }else if (leftNavigationStack.size() > 1){
            leftNavigationStack.pop();
            // While a section list is on top, the fragment for the popped left entry sits just
            // below it. For fragments [A, B, S], B is removed and S stays visible.
            if (leftFragmentStack.get(leftFragmentStack.size() - 1) instanceof VR2TabletSectionListFragment){
                leftFragmentStack.remove(leftFragmentStack.size() - 2);
                updateButtons();
            }else{
                popLeftFragment(true);
            }
        }else{
            // Releases the database and destroys the pelsaTra_2 instance before finishing.
            component.database().release();
            pelsaTra_2.destroyInstance();
            finish();
            isFinishing = true;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Configuration changes and responding to layout
    // ///////////////////////////////////////////////////////////////////////////
    void setFrameDimensions(boolean left_frame_enabled){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The left width is 320/768 of the screen width in portrait and 320/1024 in landscape. For
        // example, 800 px in portrait gives 800*320/768 = 333 px, leaving 467 px for the right
        // frame; 1280 px in landscape gives 400 px and 880 px.
        int left_width = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                (int) ((float) metrics.widthPixels * 320f/768f) : (int) ((float) metrics.widthPixels * 320f/1024f);

        RelativeLayout.LayoutParams left_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        left_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (left_frame_enabled){
            left_params.width = left_width;
            leftFrame.setVisibility(View.VISIBLE);
            leftFrame.bringToFront();
        }else{
            // When disabled, the left frame has zero width and is gone, and the right frame takes
            // the full screen width.
            left_params.width = 0;
            leftFrame.setVisibility(View.GONE);
        }

        leftFrame.setLayoutParams(left_params);
        ((RelativeLayout.LayoutParams) leftFrame.getLayoutParams()).bottomMargin = 0;

        RelativeLayout.LayoutParams right_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (left_frame_enabled){
            right_params.width = metrics.widthPixels - left_width;
        }else{
           right_params.width = metrics.widthPixels;
        }

        right_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rightFrame.setLayoutParams(right_params);
    }

    @Override
    public void setUpLayoutAccordingToConfiguration(boolean isFirstLoad){
        // The left frame is always enabled here. Component mode hides both bottom bars, and the
        // swipe listener is attached whatever the orientation, until
        // updateShowHideIndexButtonForConfig detaches it in landscape.
        setFrameDimensions(true);
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeComponent) {
            (leftFrame.findViewById(R.id.vreader_bottom_bar_left)).setVisibility(View.GONE);
            (rightFrame.findViewById(R.id.vreader_bottom_bar_right)).setVisibility(View.GONE);
        }

        rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
    }
    @Override
    public void notifyChangesInLayout(String classname) {
        // Has effect only in portrait. An empty name reveals the list when the right frame is
        // empty. Any other name hides it unless it contains "Module" or "Index", so
        // "RichtextDocumentFragment" hides the list and a name containing "ModuleList" keeps it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if (classname.length() == 0){
                BaseFragment leftFragment = (BaseFragment) this.getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);

                if (leftFragment == null){
                    showListFragment();
                }
            }else if(!classname.contains("Module") && !classname.contains("Index")){
                hideListFragment();
            }
        }

        BaseFragment frag = (BaseFragment) this.getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame);
    }

    @Override
    public void setUpLayoutToSingleFrame(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The left frame is hidden, the right frame fills the parent, and swipes no longer toggle
        // the list.
        leftFrame.setVisibility(View.GONE);
        RelativeLayout.LayoutParams right_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        rightFrame.setLayoutParams(right_params);
        rightFrameRelativeLayout.setOnMoveSidesListener(null);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Navigation cleanup
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void navigateToTop() {
        // The loop ends because each call, while the main stack has more than one entry, takes the
        // first branch of onBackPressed and pops one right entry.
        while (mainNavigationStack().size()>1){
            onBackPressed();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Toolbar setup for different visible fragments
    // ///////////////////////////////////////////////////////////////////////////
    private void setUpIndexButton(){
		// If the component allows it, the index button is shown, but it is hidden again when the
		// right stack's only entry is a document.
		if (component.hideIndexButton()) {
			hideButton(indexButton);
		} else {
			showButton(indexButton);
			VR2NavigationStack stack = mainNavigationStack();
			if (stack.size()==1) {
				NavigationEntry top = stack.top();
				if (top instanceof DocumentNavigationEntry) {
					hideButton(indexButton);
				}
			}
		}
	}

    private void setupToolbarForDocumentFragment(DocumentId docId) {
        // In Rainier container mode both library buttons are hidden. Otherwise only the bottom bar
        // library button is shown.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButtonForListView);
            hideButton(libraryButton);
        } else {
			showButton(libraryButton);
		}

		setUpIndexButton();

        if (component.disableBookmarks()) {
            hideButton(bookmarkButton);
        } else {
            showButton(bookmarkButton);
        }

        if (component.hideNotesButton())
            hideButton(notesButton);
        else {
            showButton(notesButton);
            // A stored note with any text switches the notes icon to its filled form; an empty
            // note shows the plain icon.
            if (!NoteDatabase.getNote(docId).equals(""))
                notesButton.setImageResource(R.drawable.notes_full);
            else
                notesButton.setImageResource(R.drawable.notes);
        }

        if(pelsaTra_2.getInstance().isVReaderShareButtonEnable()){
            showButton(shareButton);
        }else{
            hideButton(shareButton);
        }
    }

    /**
     * The document variants share setupToolbarForDocumentFragment and differ only in the clear
     * button, which only the calculator variant shows.
     */
    @Override
    public void setupToolbarForRichtextDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        hideButton(clearButton);
    }

    @Override
    public void setupToolbarForCalculatorDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        showButton(clearButton);
    }

    @Override
    public void setupToolbarForImageDocumentFragment(DocumentId docId) {
        setupToolbarForDocumentFragment(docId);
        hideButton(clearButton);
    }

    /**
     * Index documents open on the left, so the document buttons (notes, share, clear, bookmark)
     * and the indexes button are hidden.
     */
    @Override
    public void setupToolbarForIndexDocumentFragment(DocumentId docId) {
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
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
    public void setupToolbarForModuleFragment() {
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(indexButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    @Override
    public void setupToolbarForModuleListFragment() {
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer) {
            hideButton(libraryButton);
        } else {
            showButton(libraryButton);
        }
        hideButton(indexButton);
        hideButton(indexesButton);
        hideButton(notesButton);
        hideButton(shareButton);
        hideButton(clearButton);
        hideButton(bookmarkButton);
    }

    /**
     * Empty, so bookmark toolbar setup and openBookmarks below have no effect in this activity.
     */
    @Override
    public void setupToolbarForBookmarkFragment() {
    }

    @Override
    public void openBookmarks() {
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Top Bar Button public interface
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void goHome() {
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
    public ImageView sectionsButton() {
        return null;
    }

    @Override
    public ImageView bookmarkButton() {
        return bookmarkButton;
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
    public ImageView openBookmarksButton() {
        return null;
    }

    public void showListFragment(){
        // Acts only when the list is gone: it sets an animation, then restores the split widths.
        if (leftFrame.getVisibility() == View.GONE){
            leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_right_out));
            setFrameDimensions(true);
        }
    }

    public void hideListFragment(){
        // Acts only when the list is visible: it sets an animation, then gives the right frame the
        // full width.
        if (leftFrame.getVisibility() == View.VISIBLE){
            leftFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.vreader_left_out));
            setFrameDimensions(false);
        }
    }

    /**
     * A left swipe on the right frame hides the list and a right swipe shows it. Scrolls and taps
     * are ignored.
     */
    iOnMoveSidesListener sideListener = new iOnMoveSidesListener(){
        @Override
        public void onScroll() {
        }

        @Override
        public void onSingleTap() {
        }

        @Override
        public void onLeftMovement() {
            hideListFragment();
        }

        @Override
        public void onRightMovement() {
            showListFragment();
        }
    };
    void updateShowHideIndexButtonForConfig(Configuration configuration) {
        if (this.showHideIndexTextView!=null) {
            // The toggle starts hidden. In portrait it becomes visible only when no right fragment
            // exists or the top one is the blank screen. Swipes are attached in portrait and
            // removed in landscape. All of this runs only when the toggle view exists.
            showHideIndexTextView.setVisibility(View.GONE);
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                int size = rightFragmentStack.size();
                if (size==0 || rightFragmentStack.get(size-1) instanceof VR2TabletBlankFragment) {
                    showHideIndexTextView.setVisibility(View.VISIBLE);
                }
                rightFrameRelativeLayout.setOnMoveSidesListener(sideListener);
            } else {
                rightFrameRelativeLayout.setOnMoveSidesListener(null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the toggle and the swipe listener are refreshed for the new orientation here.
        updateShowHideIndexButtonForConfig(newConfig);
    }



}
