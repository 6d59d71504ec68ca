/*
 * Shows one rich-text document in a web view, built from HTML for a chosen list of its sections.
 * onCreateView runs initUI (gestures, toolbar, web view, search) and then setDocumentContent,
 * which records telemetry and fills canonicalSectionList_ according to the document type.
 * onActivityCreated then calls setContentSections, which renders those sections off the main
 * thread and loads the joined HTML. That list must be filled before it is read. Section choices,
 * anchors, search highlighting and pinch zoom all reach the page through javascript: URLs.
 * onDestroyView clears the list and destroys the web view so a later view starts fresh.
 */
package pelsaTra.vReader.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.zalvatec.component.vreader.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.VR2SectionSelectViewController;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;
import pelsaTra.vReader.controls.ObserverHtmlSection;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchController;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchPhoneController;
import pelsaTra.vReader.controls.viewControllers.DocumentWEbViewClient;

public class RichtextDocumentFragment extends BaseFragment implements VR2SectionSelectViewControllerDelegate {

    /**
     * Lower bound for the font size that pinch zoom passes to the page's setFontSize; the upper
     * bound comes from getMaxZoom.
     */
    private static final float MIN_ZOOM = 8f;
    vReaderActivity activity;
    VR2RichtextDocument document;
    /**
     * Current pinch-zoom value, used directly as the font size. It starts at 1, so the first scale
     * gesture is clamped up to MIN_ZOOM.
     */
    double mCurrentScaleFactor = 1;
    private View mInflateView;
    private FMSWebView webview_;
    private RelativeLayout mBottomSearchLayout;
    private InDocumentSearchController mSearchController;
    /**
     * Logs page console output, and shows or hides the activity's progress dialog as the page
     * loads.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {

        // Returning true marks the console message as handled after logging its text, line and
        // source.
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.v(FMSApplication.APP_LOG_TAG, "ChromeClient: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }

        // Any progress below 100 shows the dialog. At 100 it is hidden only once the view has a
        // URL.
        public void onProgressChanged(WebView view, int progress) {
            if (progress == 100) {
                if (view.getUrl() != null) {
                    activity.hideProgressDialog();
                }
            } else {
                activity.showProgressDialog();
            }
        }

    };
    VR2SectionSelectViewController sectionSelectViewController;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Score summed over the current algorithm run. It is set while choosing end-phase sections and
     * written into the page in place of "<score />".
     */
    private int score_;
    /**
     * Indices of the sections to render and to offer in the section menu, in order. Entries are
     * only appended, so the list is cleared in onDestroyView.
     */
    private Vector<Integer> canonicalSectionList_ = new Vector<Integer>();

    public RichtextDocumentFragment() {
    }

    /**
     * Shows a one-button dialog whose message has an inline menu icon. The handler is told when
     * the user closes it with the button or by cancelling.
     */
    public static void showHamburgerAlertWindow(final Context context, final Handler handler) {
        final Dialog dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setContentView(R.layout.lancher_one_btn_dialog);
        dialog.setTitle(context.getString(R.string.vreader_hamburger_tip));
        FMSButton btn_close = (FMSButton) dialog.findViewById(R.id.dialog_Button_close);
        FMSTextView error_msg = (FMSTextView) dialog.findViewById(R.id.dialog_error_msg);
        // Measuring with unspecified specs gives the text's natural height before layout, which is
        // then used as the icon's size.
        error_msg.measure(0, 0);
        ContextCompat.getDrawable(context, R.drawable.vreader_menu_img).setBounds(0, 0, error_msg.getMeasuredHeight(), error_msg.getMeasuredHeight()); //设置边界
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vreader_menu_img);
        Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, error_msg.getMeasuredHeight(), error_msg.getMeasuredHeight(), false);
        ImageSpan imageSpan = new ImageSpan(context, newbitmap);
        SpannableString spannableString = new SpannableString(context.getString(R.string.vreader_hamburger_msg));
        // The character at index 8 of the message string is drawn as the scaled icon.
        spannableString.setSpan(imageSpan, 8, 9, 0);
        error_msg.setText(spannableString);
        btn_close.setText(R.string.dialog_button_ok);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both closing paths send message 0, so the caller handles them the same way.
                if (handler != null) handler.sendEmptyMessage(0);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (handler != null) handler.sendEmptyMessage(0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Creates the fragment through BaseFragment and wraps the id in a new document object on the
     * instance.
     */
    public static RichtextDocumentFragment newInstance(DocumentId documentId,
                                                       pelsaTra_2 component) {
        RichtextDocumentFragment fragment = (RichtextDocumentFragment) BaseFragment.newInstance(
                RichtextDocumentFragment.class, component);
        fragment.document = new VR2RichtextDocument(documentId);
        return fragment;
    }

    public VR2RichtextDocument document() {
        return this.document;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without the component instance there is no document context, so no view is created.
        if (pelsaTra_2.getInstance() == null) {
            return null;
        }
        // A view kept from an earlier creation is detached from its old parent before a new layout
        // is inflated.
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
        activity = (vReaderActivity) getActivity();
        mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_documentactivity, null, false);
        initUI();
        // Fills canonicalSectionList_, which onActivityCreated later renders.
        setDocumentContent();
        mInflateView.setFocusableInTouchMode(true);
        mInflateView.requestFocus();
        return mInflateView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the section list built by setDocumentContent is ready.
        setContentSections();
    }
    
    /**
     * The web view is set up before in-document search because the search controller is
     * constructed with it.
     */
    private void initUI() {
        this.mInflateView.requestFocus();
        this.scaleGestureDetector = new ScaleGestureDetector(activity, new simpleOnScaleGestureListener());
        initTopAndBottomButtons();
        setwebViewSettings();
        initInDocumentSearch();
    }
    
    @Override
    public void initTopAndBottomButtons() {
        super.initTopAndBottomButtons();
        if (this.document != null) {
            activity.setupToolbarForRichtextDocumentFragment(this.document.documentId());
        }
        activity.setRightFrameTitle(this.getFragmentTitle());
    }

    /**
     * Sets up the bottom search bar, or hides it when the app dictionary disables the feature
     * (enabled by default).
     */
    private void initInDocumentSearch() {
        mBottomSearchLayout = (RelativeLayout) this.mInflateView.findViewById(R.id.bottom_bar_search_layout);
        if (MOBL.getBooleanFromAppDictionary("vreader/document/inDocumentSearchEnabled", true)) {
            String searchValue = "";
            // A controller left from an earlier view hands over its search value and is then torn
            // down.
            if (mSearchController != null) {
                searchValue = mSearchController.getSearchValue();
                mSearchController.setSearchValue("");
                mSearchController.onDestroy();
            }
            // A new controller is created only for the phone activity.
            if (this.activity instanceof vReaderPhoneActivity) {
                mSearchController = new InDocumentSearchPhoneController(document, webview_, mBottomSearchLayout);
                mSearchController.initBottomSearchBar();
            }
            // After one second the search panel is reopened with the carried-over value.
            if (!searchValue.isEmpty()) {
                final String searchValueFinal = searchValue;
                webview_.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSearchController.showBottombarSearchPanel();
                        mSearchController.setSearchValue(searchValueFinal);
                    }
                }, 1000);
            }
        } else {
            mBottomSearchLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private void setDocumentContent() {

        // Telemetry fields, kept in insertion order: the book creator id and the packed document
        // id.
        LinkedHashMap<String,String> ht= new LinkedHashMap<>();
        ht.put("bookCreatorId",String.valueOf(pelsaTra_2.getInstance().getBookCreatorID()));
        ht.put("documentId",String.valueOf(document.documentId().packedId));

        this.activity.setBookmarkClickListenerForDocument(document);
        this.activity.setShareClickListenerForDocument(document);
        this.activity.setNotesClickListenerForDocument(document);

        // An invalid document clears persistent state, logs a failure entry and shows a toast. It
        // returns before any sections are listed.
        if (!this.document.isValid()) {
            PersistentState.Clear(7146274);
            // Log the page open to telemetry
            pelsaTra_2 comp = pelsaTra_2.getInstance();
            comp.addComponentTelemetryEntry( "failed to open a richtext document", ht);

            Toast.makeText(activity, "Failed to open", Toast.LENGTH_SHORT).show();
            return;
        }

        pelsaTra_2 comp = pelsaTra_2.getInstance();
        comp.addComponentTelemetryEntry( "successfully opened a richtext document", ht);

        activity.setRightFrameTitle(this.document.title());
        setFragmentTitle(this.document.title());
        // The extra button is only added when the document has at least one calc reference.
        if (document.calcRefCount() > 0) {
            setUpAboutBtnListener();
        }

        // End-phase documents keep only the sections matching the accumulated score. Step
        // documents show section 0 alone. Any other type lists every section in order.
        if (this.document.documentId().GetType() == DocumentId.DocumentType.dtAlgorithmEnd) {
            DocumentNavigationEntry documentNavigationEntry = getDocumentNavigationEntry();
            // Without a navigation entry, the method returns before configuring the section
            // button.
            if (documentNavigationEntry == null) return;
            setSectionAndContentForDocumetAlgoritmEndPhase(documentNavigationEntry);
        } else if (document.documentId().GetType() == DocumentId.DocumentType.dtAlgorithmStep) {
            canonicalSectionList_.add(0);
        } else {
            for (int i = 0; i < this.document.numSections(); i++) {
                canonicalSectionList_.add(i);
            }
        }

        // In old-style section mode the section button stays hidden. Otherwise its visibility
        // depends on how many sections are listed.
        if (pelsaTra_2.getInstance().isVreaderSectionOldStyle()) {
            activity.sectionsButton().setVisibility(View.GONE);
        } else {
            configurateSectionButton();
        }
    }

    /**
     * Loads the frame page built from the concatenated section HTML. It then applies any search
     * term the activity is holding.
     */
    private void setWebViewCarcasContent(String json) {
        if (webview_ != null) {
            webview_.loadDataWithBaseURL("app:htmlPage24", HtmlDocumentGenerator.buildCarcasHtml(json), "text/html", "utf-8", null);

            // 500 ms after the load call, the pending term is highlighted and then cleared on the
            // activity, so it is used once.
            if (((vReaderActivity) getActivity()).getSearchTerm() != null && !((vReaderActivity) getActivity()).getSearchTerm().isEmpty()) {
                webview_.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightSearchTerms(((vReaderActivity) getActivity()).getSearchTerm());
                        ((vReaderActivity) getActivity()).setSearchTerm("");
                    }
                }, 500);
            }
        }
    }

    /**
     * Walks back through the main navigation stack to total the scores of this algorithm run. It
     * then picks the sections whose score range contains that total.
     */
    private void setSectionAndContentForDocumetAlgoritmEndPhase(DocumentNavigationEntry documentNavigationEntry) {
        VR2NavigationStack mainNaviStack = this.activity.mainNavigationStack();
        int current = mainNaviStack.current();
        score_ = 0;

        // Steps the stack's current index from its present position down to 0 and reads top() at
        // each index. Step and end entries add their score_, and the walk stops at the first
        // algorithm start entry. Example: [start, step 2, step 3, end 0] from index 3 gives 0 + 3
        // + 2 = 5.
        for (int i = current; i >= 0; i--) {
            mainNaviStack.setCurrent(i);
            if (mainNaviStack.top().getType() == NavigationEntry.EntryType.etDocument) {
                DocumentNavigationEntry entry = (DocumentNavigationEntry) mainNaviStack.top();
                DocumentId.DocumentType doctype = entry.document_id_.GetType();
                if (doctype == DocumentId.DocumentType.dtAlgorithmStep || doctype == DocumentId.DocumentType.dtAlgorithmEnd) {
                    DocumentNavigationEntry.AlgorithmDocumentNavigationEntry adne = (DocumentNavigationEntry.AlgorithmDocumentNavigationEntry) entry;
                    score_ += adne.score_;
                } else if (doctype == DocumentId.DocumentType.dtAlgorithmStart) {
                    break;
                }
            }
        }
        // Restores the stack's current index, which the loop moved.
        mainNaviStack.setCurrent(current);

        // keep only sections whose score range contains the accumulated score
        for (int i = 0; i < this.document.numSections(); i++) {
            // Both bounds are inclusive. With score 5, a section with min 3 and max 6 is kept, and
            // one with min 6 is not.
            VR2RichtextDocument.SectionMinMaxData smx = document.minMaxForSection(i);
            boolean inRange = true;
            if (smx.min_valid && score_ < smx.min)
                inRange = false;
            if (smx.max_valid && score_ > smx.max)
                inRange = false;
            // Sections with neither bound are never kept here.
            if (inRange && (smx.min_valid || smx.max_valid)) {
                canonicalSectionList_.add(i);
            }
        }
    }
    
    /**
     * Generates HTML for each listed section on the io scheduler and collects it into one list.
     * The result is delivered on the main thread and joined in list order before loading. Errors
     * are only logged, leaving the page unloaded.
     */
    private void setContentSections() {
        new ObserverHtmlSection(activity, document)
                .createObserverGenarateHtml(canonicalSectionList_).toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> sectionsContent) {
                        StringBuilder builder = new StringBuilder();
                        for (String section: sectionsContent) {
                            builder.append(section);
                        }
                        String json = builder.toString();
                        // Only end-phase pages get the score written in place of each "<score />"
                        // placeholder.
                        if (document.documentId().GetType() == DocumentId.DocumentType.dtAlgorithmEnd) {
                            json = json.replace("<score />", String.valueOf(score_));
                        }
                        setWebViewCarcasContent(json);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("RichtextDocumentFragment.setContentSections()", "Observer.onError: " + throwable.toString());
                    }
                });
    }
    
    /**
     * Uses the stack's top entry when it is a document entry, and otherwise the stack's
     * getLastNonLeftFameEntry result. Either may be null, and callers check for that.
     */
    private DocumentNavigationEntry getDocumentNavigationEntry() {
        VR2NavigationStack mainnaviStack = this.activity.mainNavigationStack();
        DocumentNavigationEntry documentNavigationEntry;
        if (mainnaviStack.top() instanceof DocumentNavigationEntry) {
            documentNavigationEntry = (DocumentNavigationEntry) mainnaviStack.top();
        } else {
            documentNavigationEntry = mainnaviStack.getLastNonLeftFameEntry();
        }
        return documentNavigationEntry;
    }

    private void setwebViewSettings() {
        webview_ = (FMSWebView) this.mInflateView.findViewById(R.id.Webview01_Document);
        webview_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Once a page finishes loading, a section name on the current navigation entry scrolls the
        // page to that anchor.
        DocumentWEbViewClient webClient = new DocumentWEbViewClient(activity, this.getFragmentTitle()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A "docid#anchor" link opens the document at its anchor.
                DocumentNavigationEntry entry = getDocumentNavigationEntry();
                if (entry instanceof DocumentNavigationEntry.RichtextDocumentNavigationEntry) {
                    String anchor = ((DocumentNavigationEntry.RichtextDocumentNavigationEntry) entry).section_name_;
                    if (anchor != null && !anchor.isEmpty()) changeSection(anchor);
                }
            }
        };
        webview_.setWebViewClient(webClient);
        webClient.setRichtextDocumentAndDelegate(this.document, this);
        WebSettings webSettings = webview_.getSettings();
        // JavaScript is required because section jumps, highlighting and font size all run as
        // javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        // disable user to select text in webview
        webview_.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview_.setWebChromeClient(webChromeClient);
        // The scale detector sees every touch, but returning false lets the web view still handle
        // the event itself.
        webview_.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                RichtextDocumentFragment.this.scaleGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Software layer rendering is used on API 11 and above.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webview_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // remove margins between content and screen edges in old-style section mode
        if (pelsaTra_2.getInstance().isVreaderSectionOldStyle()) {
            ((RelativeLayout.LayoutParams) webview_.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams) webview_.getLayoutParams()).rightMargin = 0;
        }
    }

    /**
     * With fewer than two listed sections the button is hidden. Otherwise the button gets a
     * section picker: a pushed list fragment on phones, a popup controller elsewhere.
     */
    private void configurateSectionButton() {
        final ImageView btn = activity.sectionsButton();
        if (btn != null) {
            if (canonicalSectionList_.size() <= 1) {
                activity.hideButton(btn);
            } else {
                String mHamburgerAlertShown = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "isHamburgerAlertShown");
                // The hint dialog appears only when the component asks for it and the preference
                // flag is not yet "true". The handler sets that flag when the dialog closes.
                if (needToShowAlertOfUsingHamburgerBtn() && !mHamburgerAlertShown.equals("true")) {
                    showHamburgerAlertWindow(activity, new Handler() {
                        public void handleMessage(Message msg) {
                            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "isHamburgerAlertShown", "true");
                        }
                    });
                }

                FMSPair[] sectionArray = new FMSPair[canonicalSectionList_.size()];
                for (int i = 0; i < sectionArray.length; i++) {
                    // The pair key is the section index stored at this position of
                    // canonicalSectionList_, the number in the section's "vr2s" anchor.
                    sectionArray[i] = new FMSPair(canonicalSectionList_.get(i), document.titleForSection(canonicalSectionList_.get(i)));
                }
                // Example: with the list [0, 2, 5], the picker gets the pairs (0, title 0), (2,
                // title 2) and (5, title 5).
                this.sectionSelectViewController = new VR2SectionSelectViewController(this.activity, sectionArray, this);

                activity.showButton(btn);
                final RichtextDocumentFragment mThis = this;
                // Before opening the picker, the search controller saves the web view position and
                // hides its panel.
                btn.setOnClickListener(v -> {
                    if (mThis.mSearchController != null) {
                        mThis.mSearchController.savePosWebView();
                        mThis.mSearchController.hideBottombarSearchPanel();
                    }

                    // On phones a section list fragment is pushed with this fragment as its
                    // delegate. It also gets the search controller.
                    if (mThis.activity instanceof vReaderPhoneActivity) {
                        VR2PhoneSectionListFragment fragment = VR2PhoneSectionListFragment.newInstance(mThis.document(), ((RichtextDocumentFragment) mThis).component);
                        fragment.setDelegate(mThis);
                        fragment.setSearchController(mThis.mSearchController);
                        ((vReaderPhoneActivity) mThis.activity).pushNavigationEntry(fragment, false);
                        mThis.activity.setLeftFrameTitle("Sections");
                    } else {
                        mThis.sectionSelectViewController.show();
                    }
                });
            }
        }
    }

    /**
     * Mirrors the component's flag for showing the hamburger hint.
     */
    private boolean needToShowAlertOfUsingHamburgerBtn() {
        if (pelsaTra_2.getInstance().isShowHamburgerAlertIfNeeded()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scrolls the page by calling its GoToAnc script with the given anchor name.
     */
    private void changeSection(String anchor) {
        String url = "javascript:GoToAnc('" + anchor + "');";
        webview_.loadUrl(url);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escape characters are not
     * doubled again. Example: O'Neil becomes O\'Neil.
     */
    private void highlightSearchTerms(String mHighlightText) {
        // escape the term so it stays inside the single-quoted JavaScript string
        String escaped = mHighlightText.replace("\\", "\\\\").replace("'", "\\'");
        String url = "javascript:highlightSearchTerms('" + escaped + "');";
        webview_.loadUrl(url);
    }

    /**
     * Builds an image button for the document's calc references and adds it to the fragment's
     * layout. The button shows the referenced icon when that icon is an image file in the bundle.
     */
    private void setUpAboutBtnListener() {
        ImageView btn = new ImageView(activity);
        btn.setVisibility(View.VISIBLE);
        // the icon id carries the document type in its top byte, then bundle and resource indices
        if (document.getCalcrefIconId() >> 24 == DocumentId.DocumentType.dtImage.i) {
            // Example: lower bits 0xA45 give bundle 0x29 and resource 0x05. The path then ends in
            // /images/00029/05.
            int bundle = (document.getCalcrefIconId() & 0x000FFFC0) >> 6;
            int resource = document.getCalcrefIconId() & 0x0000003F;

            String image_file_path = pelsaTra_2.getInstance().component.bundleURL().getPath() + String.format("/images/%05x/%02x", bundle, resource);
            File image_file = new File(image_file_path);
            if (image_file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                btn.setImageBitmap(myBitmap);
                btn.setPadding(5, 5, 5, 5);
            }
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int calcRefCount = document.calcRefCount();
                // A single reference opens its document directly. Several references open a dialog
                // of their titles, and the chosen index picks the document to launch.
                if (calcRefCount == 1) {

                    DocumentId documentId = document.documentIdForCalcRef(0);
                    pelsaTra_2.getInstance().launchDocumentWithId(documentId, "");
                } else {
                    Vector<String> calcRefTitles = document.calcRefTitles();
                    AlertDialog.Builder aboutRefBuilder = new AlertDialog.Builder(activity);
                    aboutRefBuilder.setCancelable(true);
                    aboutRefBuilder.setTitle(getString(R.string.vreader_choose_docref));

                    String[] calcRefs = new String[calcRefTitles.size()];
                    for (int i = 0; i < calcRefs.length; i++) {
                        calcRefs[i] = new String(calcRefTitles.get(i));
                    }

                    aboutRefBuilder.setItems(calcRefs, (dialog, which) -> {
                        dialog.dismiss();
                        DocumentId documentId = document.documentIdForCalcRef(which);
                        pelsaTra_2.getInstance().launchDocumentWithId(documentId, "");
                    });
                    aboutRefBuilder.create().show();
                }
            }
        });
        // Above the document's web view.
        ((ViewGroup) mInflateView).addView(btn, 0);
    }


    /**
     * resumeTimers resumes JavaScript timers for every WebView in the process, not only this one.
     */
    public void onResume() {
        super.onResume();

        if (webview_ != null) {
            webview_.resumeTimers();
            webview_.onResume();
        }
    }

    public void onPause() {
        super.onPause();

        if (webview_ != null) {
            webview_.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.hideButton(activity.sectionsButton());
        // Clearing the list keeps a recreated view from appending the section indices a second
        // time.
        this.canonicalSectionList_.clear();
        if (mSearchController != null) {
            mSearchController.onDestroy();
        }
        // The destroyed web view is set to null so onResume and onPause skip it.
        if (this.webview_ != null) {
            this.webview_.stopLoading();
            this.webview_.removeAllViews();
            this.webview_.destroy();
            this.webview_ = null;
        }
    }

    /**
     * Jumps to the section's "vr2s" anchor 500 ms after the choice. Example: index 5 runs
     * GoToAnc('vr2s5').
     */
    @Override
    public void sectionSelectViewControllerDidSelectSection(int index, VR2SectionSelectViewController controller) {
        final int idx = index;
        final RichtextDocumentFragment mThis = this;
        new Handler().postDelayed(() -> {
            mThis.changeSection("vr2s" + idx);
        }, 500);
    }

    /**
     * Turns pinch gestures into page font-size changes.
     */
    public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            double newScale = mCurrentScaleFactor * detector.getScaleFactor();
            // The product is clamped to MIN_ZOOM to 30. Example: 1 × 1.2 = 1.2 becomes 8, and then
            // 8 × 1.5 = 12.
            newScale = Math.min(getMaxZoom(), Math.max(newScale, MIN_ZOOM));
            mCurrentScaleFactor = newScale;
            // The int cast truncates, so 12.7 is sent as 12, while the stored factor keeps the
            // fraction.
            String javascript = "javascript:setFontSize(" + (int) newScale + ")";
            webview_.loadUrl(javascript);
            Log.i(FMSApplication.APP_LOG_TAG, "FontSize: " + javascript);
            return true;
        }

        /**
         * Upper clamp for the font size.
         */
        private double getMaxZoom() {
            return 30f;
        }
    }

}
