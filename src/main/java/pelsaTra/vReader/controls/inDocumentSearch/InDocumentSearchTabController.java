/*
 * Tablet variant of the search controller. It places the document web view and the index list side
 * by side, takes the search field directly, and subscribes it to searching when the bottom bar is
 * hidden.
 */
package pelsaTra.vReader.controls.inDocumentSearch;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSWebView;

import pelsaTra.iface.vReader.VR2RichtextDocument;

public class InDocumentSearchTabController extends InDocumentSearchController{

    private ListView mIndexListView;

    public InDocumentSearchTabController(VR2RichtextDocument document, FMSWebView webView, ListView indexListView, FMSEditText editText, RelativeLayout bottomSearchLayout) {
        super(document, webView, bottomSearchLayout);
        this.mIndexListView = indexListView;
        setmEditText(editText);

        // Width 0 with weights splits the shared LinearLayout's width 0.65 to 0.35, for example
        // 650 to 350 on 1000 px.
        LinearLayout.LayoutParams paramsTopic = (LinearLayout.LayoutParams)((LinearLayout) webView.getParent()).getLayoutParams();
        paramsTopic.width = 0;
        paramsTopic.height = ViewGroup.LayoutParams.MATCH_PARENT;
        paramsTopic.weight = 0.65f;

        LinearLayout.LayoutParams paramsList = (LinearLayout.LayoutParams)((LinearLayout) indexListView.getParent()).getLayoutParams();
        paramsList.width = 0;
        paramsList.height = ViewGroup.LayoutParams.MATCH_PARENT;
        paramsList.weight = 0.35f;

        if (!bottomSearchLayout.isShown())
            subscribeToSearchInTopic(editText);
    }
}
