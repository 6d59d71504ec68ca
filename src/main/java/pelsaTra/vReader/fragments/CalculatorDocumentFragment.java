/*
 * Builds a calculator form from a calculator document and lays its controls out on an absolute
 * layout, with output boxes placed in a separate column on non-phone screens. initUI reads the
 * current document from the activity's navigation stack, logs whether it opened, may add a
 * reference icon, and then calls setControls, which creates one controller per document control in
 * page order and wires the output controllers to their inputs. Controllers reach back into the
 * fragment through the listener from createListener, which exposes the shared layout cursor, the
 * row sizes and the flat controller list. Lifecycle hooks pause and resume output views, save
 * controller caches on stop and redraw on configuration changes.
 */
package pelsaTra.vReader.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.CalculatorViewController.AbstractController;
import pelsaTra.vReader.CalculatorViewController.CheckboxController;
import pelsaTra.vReader.CalculatorViewController.DateboxController;
import pelsaTra.vReader.CalculatorViewController.EditboxController;
import pelsaTra.vReader.CalculatorViewController.HeightboxController;
import pelsaTra.vReader.CalculatorViewController.ImprovEditBoxController;
import pelsaTra.vReader.CalculatorViewController.LabelController;
import pelsaTra.vReader.CalculatorViewController.ListboxController;
import pelsaTra.vReader.CalculatorViewController.OnControllerSaveRestoreCache;
import pelsaTra.vReader.CalculatorViewController.OutputController;
import pelsaTra.vReader.CalculatorViewController.TimeboxController;
import pelsaTra.vReader.CalculatorViewController.WeightboxController;
import pelsaTra.vReader.VReaderShare;
import pelsaTra.vReader.controls.iCalculatorBuildListener;
import pelsaTra.vReader.share.CalcShareExecutor;

// Fragment that lays out the controls of a calculator document.
public class CalculatorDocumentFragment extends BaseFragment {
    /**
     * Host activity, which supplies the toolbar buttons, navigation stack and window manager; it
     * is assigned only when the view is first inflated.
     */
    vReaderActivity activity;
    /**
     * Left inset in pixels that every new row starts from; the cursor's x is reset to this value.
     */
    public final int border = 2;
    /**
     * Height of one layout row; it starts in dp and setDisplayProperty converts it to pixels for
     * the screen density.
     */
    public int rowHeight = 40;
    public int checkboxSide = 40;
    /**
     * Next free position on the layout; controllers read and advance it through the listener, so
     * its value depends on the order in which views are added.
     */
    public Point cursor = new Point(border,0);
    /**
     * Number of rows consumed so far; single newlines add one, multi-line controls add their own
     * line count.
     */
    public int rowCount = 0;
    public int currentLineHeight=0;
    public int currentLinesCount=0;
    private AbsoluteLayout contentView;
    
    /**
     * Width of the calculator column in pixels, set by setDisplayProperty; output boxes on larger
     * screens get the rest of the display.
     */
    private int width = 0;
    /**
     * Flat list of every controller across all form pages, in page order; listener lookups by page
     * and index depend on that order.
     */
    private Vector<AbstractController> controllers_ = new Vector<AbstractController> ();    
    private iCalculatorBuildListener listener;
    
    public VR2CalculatorDocument doc;
    private View mInflateView;

    public CalculatorDocumentFragment() {
    }

    /**
     * Creates the fragment through the base factory and gives it a document for the id; initUI
     * later replaces doc with the document of the top navigation entry.
     */
    public static CalculatorDocumentFragment newInstance(
            DocumentId document_id, pelsaTra_2 container) {
        CalculatorDocumentFragment hlf = (CalculatorDocumentFragment)newInstance(CalculatorDocumentFragment.class, container);
        hlf.doc = new VR2CalculatorDocument(document_id);
        return hlf;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // With no component instance nothing can be loaded, so no view is returned.
        super.onCreate(savedInstanceState);
        if(pelsaTra_2.getInstance()==null){
            return null;
        }   
            
        // The inflated view is kept across view recreation; if it still sits in an old parent it
        // must be detached before it can be returned again.
        if(mInflateView != null && mInflateView.getParent()!=null) {
            if(mInflateView.getParent()!=null){
                ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);            
            }
        } else{
           mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.vreader_calculatordocumentactivity, null, false);
           activity = (vReaderActivity)getActivity();
        }
        
        // Layout and controls are rebuilt on every view creation, whether the view was just
        // inflated or reused.
        initUI();

        return mInflateView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only output controllers hold a web view output controller, so only those are resumed,
        // both their timers and the view itself.
        for (int i = 0; i < controllers_.size(); i++) {
                if (controllers_.get(i).isOutput) {
                    OutputController outputController = (OutputController)controllers_
                            .get(i);
                    if (outputController.getWebViewOutputController() != null) {
                        outputController.getWebViewOutputController().resumeTimers();
                        outputController.getWebViewOutputController().onResume();
                    }
                }
            }       
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the web view output of each output controller is paused while the
        // fragment is hidden.
        for (int i = 0; i < controllers_.size(); i++) {
            if (controllers_.get(i).isOutput) {
                OutputController outputController = (OutputController) controllers_
                        .get(i);
                if (outputController.getWebViewOutputController() != null) {
                    outputController.getWebViewOutputController().onPause();
                }
            }
        }
    }

    /**
     * Sets up the toolbar for this document: title, notes and bookmark actions, and a share button
     * bound to the form's result.
     */
    @Override
    public void initTopAndBottomButtons() {
    	super.initTopAndBottomButtons();
    	activity.setRightFrameTitle(getFragmentTitle());    	
    	
    	activity.setupToolbarForCalculatorDocumentFragment(doc.documentId());
    	activity.setNotesClickListenerForDocument(doc);
    	activity.setBookmarkClickListenerForDocument(doc);    	
    	
    	ImageView sBtn = activity.shareButton();
    	final CalculatorDocumentFragment fragment = this;
    	if(sBtn != null){
    	  sBtn.setOnClickListener(new View.OnClickListener() {    
              public void onClick(View v) {
            	
                  // Shares the first output controller found in flat order; if the form has no
                  // output, the click does nothing.
                  for (int i = 0; i < fragment.controllers_.size(); i++) {
                  	AbstractController controller = fragment.listener.controlAtIndexOnPage(i, 0);
                  	if(controller.isOutput) {
                  		VReaderShare.showDocumentShareDialog(v.getContext(), 
                  				new CalcShareExecutor(fragment.doc, (OutputController)controller));
                  		break;
                  	}
                  }  
              }
          });
      }    
    }

    /**
     * Order matters here: the listener and the display sizes must exist before the reference icon
     * and the controls are laid out, because both use the cursor and row height.
     */
    public void initUI() {    	
    	initTopAndBottomButtons();
        listener = createListener();
        contentView = (AbsoluteLayout) mInflateView.findViewById(R.id.AbsoluteLayout01_CalculatorDocument);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        // Sizes the scroll columns first, because setDisplayProperty reads the calculator column's
        // width from its layout params.
        configurateTabView();
        setDisplayProperty();

        VR2NavigationStack stack = activity.mainNavigationStack();
        DocumentNavigationEntry entry;
        // The document comes from the top of the stack when it is a document entry, otherwise from
        // the last entry that is not a left-frame entry; with neither, the form stays empty and
        // the clear button keeps no listener.
        if (stack.top() instanceof DocumentNavigationEntry)
            entry = (DocumentNavigationEntry) stack.top();
        else
            entry = stack.getLastNonLeftFameEntry();
        if(entry ==null){
            return;
        }
        DocumentId docId = entry.document_id_;
        doc = new VR2CalculatorDocument(docId);

        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        data.put("bookCreatorId", String.valueOf(pelsaTra_2.getInstance()
                .getBookCreatorID()));
        data.put("documentId", String.valueOf(docId.packedId));

        // A document that fails to load clears the persisted state under a fixed key and is logged
        // as a failure; either way the telemetry entry carries the book creator id and the packed
        // document id.
        if (!doc.isValid()) {
            PersistentState.Clear(7146274);
            pelsaTra_2.getInstance().addComponentTelemetryEntry(
                    "failed to open a calculator document", data);
        } else {
            pelsaTra_2.getInstance().addComponentTelemetryEntry(
                    "successfully opened a calculator document", data);
        }

        // Documents that reference other documents get a tappable icon in the first row that opens
        // those references.
        if (doc.calcRefCount() > 0) {
            ImageView calrefImageView = new ImageView(activity);
            String imagePath = null;
            File imageFile = null;
            Bitmap bm = null;          
            calrefImageView.setVisibility(View.VISIBLE);
            // The icon id's top byte must match the image document type; bits 6 to 19 select a
            // directory and the low 6 bits a file. Example: low bits 0x1C5 give DIR (0x1C0 >> 6) =
            // 7 and FILE 0x05, so the path ends in /images/00007/05.
            if ((doc.getCalcrefIconId() >> 24) == DocumentId.DocumentType.dtImage.i) {
                int DIR = (doc.getCalcrefIconId() & 0xfffc0) >>6;
                int FILE = doc.getCalcrefIconId() & 0x3f;
                imagePath = pelsaTra_2.getInstance().component.bundleURL().getPath()
                        + String.format("/images/%05x/%02x", DIR, FILE);
                
                imageFile = new File(imagePath);
                // If the image file is missing, the icon view is still added, just without a
                // bitmap or padding.
                if (imageFile.exists()) {
                    bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    calrefImageView.setImageBitmap(bm);
                    
                    calrefImageView.setPadding(5, 5, 5, 5);
                }
            }
            
            calrefImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                
                    // A single reference opens directly; with more, the user picks one from a list
                    // of titles whose positions match the reference indexes.
                    if (doc.calcRefCount() == 1) {
                        DocumentId docId;
                        docId = doc.documentIdForCalcRef(0);
                        pelsaTra_2.getInstance().launchDocumentWithId(docId, "");
                    } else {
                        final Vector<String> titles = doc.calcRefTitles();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.vreader_choose_docref));
                       
                        // The titles vector is copied into an array because the dialog builder
                        // takes an array of items.
                        String [] some_array = new String[titles.size()];
                        for(int i=0;i<some_array.length;i++){
                        	some_array[i] = new String(titles.get(i));
                        }
                        
                        
                        builder.setItems(some_array, new DialogInterface.OnClickListener()
                        {
                            @Override
                        	public void onClick(DialogInterface dialog, int which) {
                            	dialog.dismiss();
                                // The chosen list position maps to the reference with the same
                                // index.
                                DocumentId id = doc.documentIdForCalcRef(which);
                                pelsaTra_2.getInstance().launchDocumentWithId(id, "");
                                
                            }
                        });                                              
                        AlertDialog alert = builder.create();
                    	alert.show();
                        
                    }
                }
            });
            // The icon takes the form's first row; the controls start below it.
            listener.addConntrollerView(calrefImageView, null);
            listener.handleNewline();
        }

        // Controls are laid out after the optional icon row, so they start below it when it
        // exists.
        setControls();

        activity.setRightFrameTitle(doc.title());
        setFragmentTitle(doc.title());

        // The build setting picks between a single yes/no clear prompt and a dialog that can also
        // reset only this form.
        if (pelsaTra_2.getInstance().isSimplifiedCalcClearButton()) {
            activity.clearButton().setOnClickListener(clearSimpleClickListener);
        } else
            activity.clearButton().setOnClickListener(clearClickListener);
    }

    /**
     * Phones show just the calculator column at full width and hide the output column; extra-large
     * screens give the calculator column two fifths of the shorter display side, e.g. 1200 x 1920
     * gives 480; other screens keep the layout's own width.
     */
    public void configurateTabView() {
        View scroll = mInflateView.findViewById(R.id.ScrollView01_CalculatorDocument);
        View scroll_table = mInflateView.findViewById(R.id.ScrollView01_CalculatorDocumentOutPut);

        if (ApplicationPDB.getInstance().isPohone()) {
            android.view.ViewGroup.LayoutParams scrool_paramsCalc = scroll.getLayoutParams();
            scrool_paramsCalc.width = ViewGroup.LayoutParams.MATCH_PARENT;
            scroll_table.setVisibility(View.GONE);
        } else {
            boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            if (isTablet) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                android.view.ViewGroup.LayoutParams scrool_paramsCalc = scroll.getLayoutParams();
                scrool_paramsCalc.width = Math.min(display.getWidth(), display.getHeight())
                        * 2 / 5;
            }
        }

    }

    /**
     * Controllers that keep a cache save it before the fragment stops, so values can be restored
     * when the form is built again.
     */
    @Override
    public void onStop() {
        for (int i = 0; i < controllers_.size(); i++) {
            if (controllers_.get(i) instanceof OnControllerSaveRestoreCache) {
                ((OnControllerSaveRestoreCache) controllers_.get(i)).onSaveCache(activity);
            }
        }
        super.onStop();
    }

    /**
     * Rebuilds the controller list from scratch, one entry per control, in page order, so a flat
     * index equals the control's position counted across pages.
     */
    private void setControls() {
        int fp = doc.formpageCount();
        controllers_ = new Vector<AbstractController>();

        for (int i = 0; i < fp; i++) {
            VR2CalculatorDocument.Formpage formpage = doc.formpageAtIndex(i);
            int cs = formpage.controlCount();
            for (int j = 0; j < cs; j++) {
                VR2CalculatorDocument.Control crtl = formpage.controlAtIndex(j);
                AbstractController controller = null;
                // Each control type maps to its controller class; every controller is built with
                // the activity, its control and the shared listener.
                switch (crtl.GetType()) {
                    case ctListbox: {
                        controller = new ListboxController(activity, crtl, listener);
                    }
                        break;

                    case ctEditbox: {
                        controller = new EditboxController(activity, crtl, listener);
                    }
                        break;

                    case ctOutputbox: {
                        controller = new OutputController(activity, crtl, listener);
                    }
                        break;

                    case ctLabelbox: {
                        controller = new LabelController(activity, crtl, listener);
                    }
                        break;

                    case ctCheckbox: {
                        controller = new CheckboxController(activity, crtl, listener);
                    }
                        break;
                    case ctDatebox: {
                        controller = new DateboxController(activity, crtl, listener);
                    }
                        break;
                    case ctTimebox: {
                        controller = new TimeboxController(activity, crtl, listener);
                    }
                        break;
                    case ctHeightbox: {
                        controller = new HeightboxController(activity, crtl, listener);
                    }
                        break;
                    case ctWeightbox: {
                        controller = new WeightboxController(activity, crtl, listener);
                    }
                        break;
                    case ctImprovedEditbox:{
                        controller = new ImprovEditBoxController(activity, crtl, listener);
                    }
                        break;
                    default:
                        break;
                }

                controllers_.add(controller);
            }
        }

        // Outputs are wired in a second pass, because they can only attach to their subject
        // controllers once every controller exists; subjectChanged then gives each output its
        // first value.
        for (int i = 0; i < controllers_.size(); i++) {
            AbstractController controller = listener.controlAtIndexOnPage(i, 0);
            if (controller.isOutput) {
                OutputController outputController = (OutputController) controller;
                outputController.attachSubjects(activity, listener);
                outputController.subjectChanged();
            }
        }

    }

    /**
     * A rotation or size change recomputes pixel sizes and resets the cursor, then redraws every
     * control from the top.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setDisplayProperty();
        redrowView();

    }

    /**
     * Gives controllers a view of this fragment's layout state; all its methods read or change the
     * fields above, so controllers share one cursor and one row count.
     */
    private iCalculatorBuildListener createListener() {
        return new iCalculatorBuildListener() {
            @Override
            public int controlCount() {
                return controllers_.size();
            }

            @Override
            public AbstractController controlAtIndexOnPage(int index, int page) {
                // Converts a page-relative index to a flat one by adding the control counts of
                // earlier pages. Example: pages of 3 and 4 controls, index 1 on page 1 gives 3 + 1
                // = 4.
                for (int i = 0; i < page; i++) {
                    index += doc.formpageAtIndex(i).controlCount();
                }
                AbstractController controller = controllers_.get(index);
                return controller;
            }

            @Override
            public void addConntrollerView(View contollerView, VR2CalculatorDocument.Control ctrl) {
                // Views without a control, such as the reference icon, and all views on phones go
                // into the calculator layout; on larger screens output boxes go into the output
                // layout.
                if (ApplicationPDB.getInstance().isPohone()
                        || ctrl == null
                        || !ctrl.GetType().equals(
                                VR2CalculatorDocument.ControlType.ctOutputbox)) {
                    getContentView().addView(contollerView);
                } else {
                    ViewGroup parrent = (ViewGroup) mInflateView
                            .findViewById(R.id.AbsoluteLayout01_CalculatorDocumentOutPut);
                    parrent.addView(contollerView);
                }
            }

            @Override
            public int getContainerWidthForControl(VR2CalculatorDocument.Control control) {
                int result = width;

                // On larger screens an output box gets the display width minus the calculator
                // column, e.g. 1920 - 480 = 1440 pixels; everything else gets the calculator
                // column width.
                if (!ApplicationPDB.getInstance().isPohone()
                        && control != null
                        && control.GetType().equals(
                                VR2CalculatorDocument.ControlType.ctOutputbox)) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    result = display.getWidth() - width;
                }

                return result;
            }

            @Override
            public void updateControls() {
                // Only height and weight controllers are asked to render their values again; the
                // exact class is compared, so subclasses are not included.
                for (AbstractController controller : controllers_) {
                    if (controller.getClass().equals(HeightboxController.class))
                        ((HeightboxController) controller).renderValue();
                    else if (controller.getClass().equals(WeightboxController.class))
                        ((WeightboxController) controller).renderValue();
                }
            }

            @Override
            public AbsoluteLayout getContentView() {
                return contentView;
            }

            // Starts a new row of standard height: the cursor goes back to the left border and
            // down by one row height.
            @Override
            public void handleNewline() {
                cursor.x = border;
                cursor.y += rowHeight;

                rowCount++;
            }

            // Starts a new row after a control that spans several lines: the cursor moves down by
            // that control's height and the row count grows by its line count.
            @Override
            public void handleNewline(int lines, int control_height) {
                cursor.x = border;
                cursor.y += control_height;

                rowCount += lines;
            }

            @Override
            public Point getCursor() {
                return cursor;
            }

            @Override
            public void setCurrentLinesCount(int lines) {
                currentLinesCount = lines;
            }

            @Override
            public void setCurrentLinesHeight(int height) {
                currentLineHeight=height;
            }

            @Override
            public int getRowHeight() {
                return rowHeight;
            }

            @Override
            public int getCurrentLineCount() {
                return currentLinesCount;
            }

            @Override
            public int getCurrenttLineHeight() {
                return currentLineHeight;
            }

            @Override
            public int getCheckboxSide() {
                return checkboxSide;
            }

            @Override
            public int getBorder() {
                return border;
            }

        };
    }

    /**
     * Asks each controller to redraw its view using the listener's current cursor and sizes, in
     * list order, so the layout repeats the original build order.
     */
    private void redrowView() {
        if (controllers_ != null) {
            for (int i = 0; i < controllers_.size(); i++) {
                controllers_.get(i).redrowControllerView(activity, listener);
            }
        }
    }

    /**
     * Shows a dialog with three choices: clear every stored value and redraw, reset only this
     * form's values, or cancel.
     */
    View.OnClickListener clearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // custom dialog
            final Dialog dialog = new Dialog(activity, R.style.DialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.vreader_clear_dialog);

            FMSButton btnClearAll = (FMSButton) dialog
                    .findViewById(R.id.dialog_Button_all_clear);
            FMSButton btnClearThis = (FMSButton) dialog
                    .findViewById(R.id.dialog_Button_this_clear);
            FMSButton btnCansel = (FMSButton) dialog.findViewById(R.id.dialog_Button_cansel);

            // The clear-all button names the current book, since it also wipes stored values, not
            // just what is on screen.
            btnClearAll.setText(activity.getString(R.string.dialog_clear_all) + " "
                    + pelsaTra_2.getInstance().bookName_);

            btnClearAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearControlls();
                    dialog.dismiss();
                }
            });

            btnClearThis.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clear_justControlls();
                    dialog.dismiss();

                }
            });

            btnCansel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    };

    /**
     * Asks once for confirmation and then does a full clear; cancelling closes the dialog without
     * changes.
     */
    View.OnClickListener clearSimpleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            final Dialog dialog_sh = new Dialog(activity, R.style.DialogStyle);
            dialog_sh.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_sh.setContentView(R.layout.lancher_yes_no_dialog);

            FMSButton yesButton = (FMSButton) dialog_sh.findViewById(R.id.dialog_Button_yes);
            FMSButton noButton = (FMSButton) dialog_sh.findViewById(R.id.dialog_Button_no);

            FMSTextView msg = (FMSTextView) dialog_sh
                    .findViewById(R.id.dialog_error_msg);

            msg.setText(getString(R.string.dialog_clear_title));
            yesButton.setText(getString(R.string.vreader_btn_clear));
            noButton.setText(R.string.button_Cansel);

            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearControlls();
                    dialog_sh.dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog_sh.cancel();
                }
            });

            dialog_sh.show();

        }
    };

    /**
     * Full reset: stored values are wiped and every control is redrawn, so the cursor must first
     * go back to the top-left corner for the layout to be rebuilt from the start.
     */
    private void clearControlls() {
        // RE-SET OFFSETS AND COORDINATES
        cursor.x = border;
        cursor.y = 0;

        if (controllers_ != null) {
            for (int i = 0; i < controllers_.size(); i++) {

                // Each controller's stored values live in a private preferences file named by the
                // controller; clearing it keeps the old values from being restored later.
                activity.getApplicationContext()
                        .getSharedPreferences(
                                controllers_.get(i).SHARE_PPREFERENSE_NAME,
                                Context.MODE_PRIVATE).edit().clear().commit();

                controllers_.get(i).setDefaultValue();
                controllers_.get(i).redrowControllerView(activity, listener);

                // Height and weight controllers update their positions after the redraw.
                if (controllers_.get(i) instanceof WeightboxController) {
                    WeightboxController controller = ((WeightboxController) controllers_.get(i));
                    controller.changeCoordinates();
                }
                else if (controllers_.get(i) instanceof HeightboxController) {
                    HeightboxController controller = ((HeightboxController) controllers_.get(i));
                    controller.changeCoordinates();
                }
            }
        }

    }

    /**
     * Resets the values on screen only; stored preferences and the layout stay as they are.
     */
    private void clear_justControlls() {
        if (controllers_ != null) {
            for (int i = 0; i < controllers_.size(); i++) {
                controllers_.get(i).setDefaultValue();
            }
        }

    }

    /**
     * Recomputes the column width and pixel sizes and resets the cursor and row count, so the next
     * layout pass starts at the top-left of the form.
     */
    private void setDisplayProperty() {
        if (ApplicationPDB.getInstance().isPohone())
            width = activity.getWindowManager().getDefaultDisplay().getWidth();
        else
            width = mInflateView.findViewById(R.id.ScrollView01_CalculatorDocument)
                    .getLayoutParams().width;

        rowHeight = 40;
        rowCount = 0;
        checkboxSide = 40;
        cursor = new Point(border, 0);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts dp to pixels with rounding: at density 2.0, 40 * 2.0 + 0.5 = 80.5, which
        // becomes 80; at 1.5 it becomes 60.
        rowHeight = (int) (rowHeight * metrics.density + 0.5f);
        checkboxSide = (int) (checkboxSide * metrics.density + 0.5f);
    }

    /**
     * Clears the scroll view's background and removes all children from its parent container
     * before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {      
        ScrollView layout = (ScrollView)mInflateView.findViewById(R.id.ScrollView01_CalculatorDocument);
        layout.setBackgroundColor(Color.TRANSPARENT);
        ((LinearLayout)layout.getParent()).removeAllViews();
        super.onDestroyView();
    }    
}
