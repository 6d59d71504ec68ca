/*
 * Phone variant of the search controller. It stretches the web view's container to fill its parent
 * and hides the bar's edit field on phone-class devices. In initSearchContainer it takes the
 * search field from a given container. Pressing the keyboard search action or the field's left
 * button hides the keyboard and presses back. The field also subscribes to searching and saves the
 * scroll position when it gains focus.
 */
package pelsaTra.vReader.controls.inDocumentSearch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;

public class InDocumentSearchPhoneController extends InDocumentSearchController{

    private Dialog mDialog;
    private Context mContext;

    public InDocumentSearchPhoneController(VR2RichtextDocument document, FMSWebView webView, RelativeLayout bottomSearchLayout) {
        super(document, webView, bottomSearchLayout);
        mContext = webView.getContext();

        // The web view's parent must be a RelativeLayout with LinearLayout params, or this cast
        // throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((RelativeLayout) webView.getParent()).getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone) {
            hideBottomSearchEditText();
        }
    }

    @Override
    public void initSearchContainer(View container) {
        // The container must hold this field, and it must be an FMSClearableEditText for the
        // left-button cast below.
        setmEditText((FMSEditText) container.findViewById(R.id.EditText01_Sections));

        InDocumentSearchPhoneController controller = this;

        getmEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                KeyboardHelper.hideVirtualKayBord(v.getContext(), v);
                // The web view's context is expected to be an Activity, since back is pressed on
                // it.
                Activity activity = (Activity) controller.mContext;
                activity.onBackPressed();
            }
            // Returning false leaves the action to the field's default handling as well.
            return false;
        });

        ((FMSClearableEditText) getmEditText()).setListenerLeft(new FMSClearableEditText.ListenerLeftButtonClick() {
            @Override
            public void onClick(View button) {
                getSearchValue();
                KeyboardHelper.hideVirtualKayBord(button.getContext(), button);
                Activity activity = (Activity) controller.mContext;
                activity.onBackPressed();
            }
        });

        // The main field is subscribed only while the bottom bar is hidden, because a shown bar
        // owns the search.
        if (!bottomSearchLayout.isShown())
            subscribeToSearchInTopic(getmEditText());

        getmEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    savePosWebView();
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
