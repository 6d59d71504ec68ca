/*
 * Shows one image document in a WebView inside the reader activity. newInstance stores a plain
 * document for the given id. onCreateView inflates the layout and runs initUI, which wires the
 * WebView client, sets the toolbar and titles through the activity, and then calls
 * setDocumentContent. That step takes the current document entry from the activity's navigation
 * stack, swaps in an image document, logs a success or failure telemetry entry, and loads a small
 * generated HTML page whose single img tag points into the component bundle's images folder. The
 * lifecycle overrides resume, pause and destroy the WebView together with the fragment.
 */
package pelsaTra.vReader.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.LinkedHashMap;
import java.util.List;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.controls.viewControllers.DocumentWEbViewClient;

public class ImageDocumentFragment extends BaseFragment {

    protected VR2Document document_;
    protected FMSWebView webview_;
    protected View mInflateView;

    public vReaderActivity activity;

    /**
     * Returns true when at least one activity resolves an Intent with this action under
     * MATCH_DEFAULT_ONLY, so a caller can check before starting it.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * The document set here is the one the toolbar and notes listener see in
     * initTopAndBottomButtons; setDocumentContent later replaces it with an image document built
     * from the navigation stack.
     */
    public static ImageDocumentFragment newInstance(DocumentId docId, pelsaTra_2 component) {
        ImageDocumentFragment fragment = (ImageDocumentFragment) BaseFragment.newInstance(ImageDocumentFragment.class,
                component);
        fragment.document_ = new VR2Document(docId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without a component instance no view is created and null is returned, so initUI and the
        // WebView setup never run.
        if (pelsaTra_2.getInstance() == null) {
            return null;
        }
        // A view left over from an earlier call is detached from its parent first; a fresh layout
        // is then inflated, so each call builds a new WebView.
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
        this.activity = (vReaderActivity) getActivity();
        mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_documentactivity, null, false);

        initUI();

        return mInflateView;
    }

    public void initUI() {

        webview_ = (FMSWebView) mInflateView.findViewById(R.id.Webview01_Document);
        webview_.setWebViewClient(new DocumentWEbViewClient(activity, getFragmentTitle()));

        initTopAndBottomButtons();
        // Must follow the WebView lookup above, since it configures and loads into webview_.
        setDocumentContent();
    }

    @Override
    public void initTopAndBottomButtons() {
        activity.setRightFrameTitle(getFragmentTitle());
        activity.setupToolbarForImageDocumentFragment(document_.documentId());

        activity.setNotesClickListenerForDocument(document_);
    }

    protected void setDocumentContent() {

        // IMPORTANT: set default zoom level
        webview_.getSettings().setBuiltInZoomControls(true);
        webview_.getSettings().setSupportZoom(true);
        webview_.getSettings().setLoadWithOverviewMode(true);
        webview_.getSettings().setUseWideViewPort(true);
        // An initial scale of 1 percent, together with overview mode and a wide viewport, makes
        // the WebView start at its smallest fit-to-width zoom, and the built-in controls let the
        // user zoom in.
        webview_.setInitialScale(1);

        DocumentNavigationEntry e;
        VR2NavigationStack stack = activity.mainNavigationStack();
        // The top entry is used when it is a document entry; otherwise the activity supplies its
        // last entry outside the left frame.
        if (stack.top() instanceof DocumentNavigationEntry) {
            e = (DocumentNavigationEntry) stack.top();
        } else {
            e = stack.getLastNonLeftFameEntry();
        }

        // With no entry nothing is loaded, and document_ stays the one from newInstance.
        if (e == null) {
            return;
        }

        document_ = new VR2ImageDocument(e.document_id_);
        activity.setBookmarkClickListenerForDocument(document_);
        activity.setShareClickListenerForDocument(document_);
        activity.setNotesClickListenerForDocument(document_);

        VR2ImageDocument imageDocument = (VR2ImageDocument) document_;

        LinkedHashMap<String, String> telemetryData = new LinkedHashMap<String, String>();
        telemetryData.put("bookCreatorId", String.valueOf(pelsaTra_2.getInstance().getBookCreatorID()));
        telemetryData.put("documentId", String.valueOf(e.document_id_.packedId));
        // An invalid document still gets its title and page built; it only clears a persistent
        // state slot and logs the failure entry instead of the success one.
        if (!document_.isValid()) {
            PersistentState.Clear(7146274);

            pelsaTra_2.getInstance().addComponentTelemetryEntry("failed to open a image document", telemetryData);
        } else {
            pelsaTra_2.getInstance().addComponentTelemetryEntry("successfully opened a image document", telemetryData);
        }

        activity.setRightFrameTitle(imageDocument.title());
        setFragmentTitle(imageDocument.title());

        StringBuilder imageResult = new StringBuilder();

        imageResult.append("<html><head>\n");
        imageResult.append("<style type=\"text/css\">body{background-color:white;}</style>");
        imageResult.append("</head>");
        imageResult.append("<body>");

        imageResult.append("<img src=\"");

        int imageId = imageDocument.imageId();

        // the top byte of the id holds the document type
        if (imageId >> 24 == DocumentId.DocumentType.dtImage.i) {
            imageResult.append("file://");
            imageResult.append(pelsaTra_2.getInstance().component.bundleURL().getPath());
            // The low bits split into a folder and a file name: bits 6 to 19 as five hex digits,
            // bits 0 to 5 as two. For low bits 0x00105, (0x105 & 0xFFFC0) >> 6 is 4 and 0x105 &
            // 0x3F is 5, giving /images/00004/05. When the type byte does not match, src stays
            // empty.
            imageResult.append(String.format("/images/%05x/%02x", (imageId & 0xFFFC0) >> 6, imageId & 0x3F));
        }

        imageResult.append("\"  />");

        imageResult.append("</body></html>");

        final String htmlString = imageResult.toString();
        // The page is loaded from a string with no base URL; postInvalidate then asks for a
        // redraw.
        webview_.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        webview_.postInvalidate();
    }

    public VR2Document getDocument() {
        return document_;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        if (webview_ != null) {
            // resumeTimers acts on every WebView in the process, not only this one.
            webview_.resumeTimers();
            webview_.onResume();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();
        if (webview_ != null) {
            webview_.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webview_ != null) {
            // Stops loading and drops child views before destroy, so the WebView is released
            // together with the fragment's view.
            webview_.stopLoading();
            webview_.removeAllViews();
            webview_.destroy();
        }
    }

    /**
     * Reports every touch event as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
