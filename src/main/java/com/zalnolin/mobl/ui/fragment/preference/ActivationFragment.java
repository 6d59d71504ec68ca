/*
 * Runs a subscription-key activation screen: the user types a 16-symbol key on an on-screen
 * keypad, then submits it to buy a product by serial. Each symbol button shares one click listener
 * that grows the displayed key and a counter; the delete button shrinks both; setButonSendState
 * turns the submit button on only when the key is complete. Submitting either starts the purchase
 * or, with no auth token while accounts are allowed, opens a login dialog whose reply handler
 * stores the token and clicks submit again. The purchase reply handler resets the keypad on
 * success and shows a dialog that launches the update activity.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.CatalogContainer;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.utils.Work_Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationFragment extends DetailsFragment {


    private TextView textViewKey;
    View contentView;
    /**
     * Count of symbols typed on the keypad, from 0 to 16; a key filled in from the arguments
     * leaves it at 0.
     */
    public int currentSymbol = 0;
    /**
     * Used by the token-expired dialog: it clears the stored token and clicks submit again, so the
     * submit listener takes its login branch when accounts are allowed.
     */
    public Handler handlerOnShowErrorSubScript = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AccountClass.getInstance(getActivity()).setAuthen_token("");
            contentView.findViewById(R.id.ButtonIncompliteKey1).performClick();
        }

    };

    /**
     * Run from the purchase-success dialog; the hosting activity must sit inside a
     * LancherTabActivity parent for the cast to work.
     */
    Handler handlerRunUpdates = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((LancherTabActivity) ActivationFragment.this.getActivity().getParent())
                    .startUpdateActivity(1);
            getActivity().finish();
        }
    };
    private ProgressDialog dialogprogress = null;
    /**
     * Reply from the login dialog: arg1 1 carries a token string and arg1 0 a JSON error; a null
     * obj is ignored.
     */
    Handler getResposeOnAuthenticate = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.obj != null) {

                if (msg.arg1 == 1) {

                    AccountClass acount = AccountClass.getInstance(getActivity());
                    acount.setAuthen_token(msg.obj.toString());

                    // The token is now non-empty, so the programmatic click below takes the
                    // purchase branch of the submit listener.
                    dialogprogress.show();
                    contentView.findViewById(R.id.ButtonIncompliteKey1).performClick();

                } else if (msg.arg1 == 0) {
                    JSONObject errorMessage = (JSONObject) msg.obj;
                    try {
                        DialogHelper.showErrorWindow(getActivity(), errorMessage.getJSONObject("error")
                                .getString("details"), getString(R.string.dialog_button_close));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Hidden only after the error window is shown; a JSONException is logged and
                    // the progress dialog is still hidden.
                    dialogprogress.hide();
                }
            }

        }

    };
    /**
     * True until exactly 16 symbols are entered; it drives the submit button's state.
     */
    private boolean isIncomplite = true;

    public View.OnClickListener oncliclButtons = new View.OnClickListener() {
        public void onClick(View v) {
            // Input past 16 symbols is ignored.
            if (currentSymbol < 16) {
                String symbol = ((Button) v).getText().toString().trim();
                currentSymbol++;

                String curentStringKey = textViewKey.getText().toString();
                // The first symbol replaces whatever the view showed, such as the default key text
                // or a key from the arguments.
                if (currentSymbol == 1) curentStringKey = "";
                // A dash goes in before the ninth symbol, so 16 symbols display as 8 + "-" + 8,
                // which is 17 characters.
                if (currentSymbol == 9) {
                    curentStringKey += "-";
                }
                curentStringKey += symbol;
                textViewKey.setText(curentStringKey);

                if (currentSymbol == 16) {
                    isIncomplite = false;
                } else isIncomplite = true;
                setButonSendState();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning null here leaves contentView unset, which the later lifecycle methods use.
        if (container == null) {
            // No container to attach to, so no view is created.
            return null;
        }

        contentView = inflater.inflate(R.layout.lancher_activation_layout, null, false);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        dialogprogress = new ProgressDialog(getActivity());
        dialogprogress.setCancelable(true);
        dialogprogress.setMessage(getString(R.string.dialog_msg_load));

        isIncomplite = true;
        textViewKey = (TextView) contentView.findViewById(R.id.TextViewKey);
        Log.e(FMSApplication.APP_LOG_TAG, "ActivationFragment: true");

        // Dashes are stripped and the key is used only if 16 characters remain:
        // "ABCD-EFGH-1234-5678" becomes "ABCDEFGH" + "-" + "12345678" and enables submit. Any
        // other length keeps the default text.
        if (this.getArguments() != null && this.getArguments().containsKey("activationKey")) {
            String activationKey = this.getArguments().getString("activationKey");
            activationKey = activationKey.replace("-", "");
            Log.e(FMSApplication.APP_LOG_TAG, "ActivationFragment: activation key received");
            if (activationKey.length() == 16) {
                String slice1 = activationKey.substring(0, 8);
                String slice2 = activationKey.substring(8);
                String sslice1 = slice1 + "-" + slice2;
                isIncomplite = false;
                textViewKey.setText(sslice1);
            }
        }

        setButtonsListner();

        return contentView;

    }

    public void setButtonsListner() {
        // Each child of ButtonsContainer is taken as a column ViewGroup, and every view in every
        // column gets the symbol listener; its label text is the symbol typed.
        final ViewGroup containerButtons = (ViewGroup) contentView.findViewById(R.id.ButtonsContainer);
        for (int i = 0; i < containerButtons.getChildCount(); i++) {
            ViewGroup containerColumn = (ViewGroup) containerButtons.getChildAt(i);
            for (int j = 0; j < containerColumn.getChildCount(); j++) {
                containerColumn.getChildAt(j).setOnClickListener(oncliclButtons);
            }
        }
        contentView.findViewById(R.id.ButtonDelete).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        // Does nothing when no symbol has been typed.
                        if (currentSymbol > 0) {
                            currentSymbol--;
                            String curentStringKey = textViewKey.getText().toString();
                            // Back to zero shows the default key text again. Going from 9 to 8
                            // removes both the ninth symbol and the dash before it; any other step
                            // removes one character.
                            if (currentSymbol == 0) curentStringKey = getString(R.string.activation_default_key);
                            else if (currentSymbol == 8)
                                curentStringKey = curentStringKey.substring(0, curentStringKey.length() - 2);
                            else curentStringKey = curentStringKey.substring(0, curentStringKey.length() - 1);

                            textViewKey.setText(curentStringKey);

                            // After a delete the count is at most 15, so the key is always marked
                            // incomplete here.
                            if (currentSymbol == 16) {
                                isIncomplite = false;
                            } else isIncomplite = true;
                            setButonSendState();
                        }
                    }
                });

        contentView.findViewById(R.id.ButtonIncompliteKey1).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {

                        AccountClass acount = AccountClass.getInstance(getActivity());

                        // The purchase runs when a token is already stored or when the target does
                        // not allow accounts; otherwise the login dialog opens with the stored
                        // email and getResposeOnAuthenticate as its reply.
                        if ((acount.getAuthen_token().length() > 0)
                                || (!BaseTargetFactory.getInstance().getTargetConfig()
                                .isAllowAccountInSystem())) {

                            dialogprogress.show();
                            // Sends the key exactly as displayed, including its dash.
                            CatalogContainer.getInstance(getActivity()).buyProductBySerial(
                                    textViewKey.getText().toString(), getResposeOnBuyBySerial);

                        } else {

                            DialogHelper.showAuthenticateWindow(getActivity(),
                                    AccountClass.getInstance(getActivity()).getEmail(),
                                    getResposeOnAuthenticate, null, null, null);
                        }
                    }
                });

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "keyEntry" argument must be present for the title; the button state is refreshed so
        // a complete key from the arguments enables submit.
        String keyEntry = getArguments().getString("keyEntry");
        ((FragmentActivityPreference) getActivity()).preferenceViewController
                .setFragmentTitle(this, keyEntry);

        setButonSendState();
    }

    /**
     * Reply from buyProductBySerial; the progress dialog is hidden first on every reply, and a
     * null obj does nothing more.
     */
    Handler getResposeOnBuyBySerial = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            dialogprogress.hide();

            if (msg.obj != null) {

                JSONObject serverAnswer = (JSONObject) msg.obj;
                if (CatalogContainer.wasSuccessful(serverAnswer)) {

                    // On success the keypad resets to the empty state before the product data is
                    // handled.
                    textViewKey.setText(R.string.activation_default_key);
                    isIncomplite = true;
                    currentSymbol = 0;
                    setButonSendState();
                    try {
                        JSONObject productResponse;
                        JSONArray list;
                        JSONObject dictionaryProduct = serverAnswer.getJSONObject("product");
                        list = dictionaryProduct.names();
                        CatalogContainer catalogContainer = CatalogContainer.getInstance(
                                getActivity());

                        if (catalogContainer != null) {
                            // Each field of the returned "product" object is copied onto the
                            // product that Work_Json.getProductById gives for its "pdav-uniqueid",
                            // overwriting keys that match.
                            productResponse = Work_Json.getProductById((String) dictionaryProduct
                                    .getString("pdav-uniqueid"));

                            if (productResponse != null)
                                for (int i = 0; i < list.length(); i++) {
                                    productResponse.put(list.getString(i),
                                            dictionaryProduct.get(list.getString(i)));
                                }

                        }

                        // Any exception earlier in this block skips this success dialog; it is
                        // only logged.
                        DialogHelper.showSucesesBay(getActivity(), handlerRunUpdates);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {

                        Log.e(FMSApplication.APP_LOG_TAG, "Error on Authenticate: " + serverAnswer);
                        JSONObject error = serverAnswer.getJSONObject("error");
                        String typeError = error.getString("type");

                        // An expired token gets its own dialog, whose handler clears the token and
                        // retries. Any other error type shows a generic purchase-problem window.
                        if (typeError.equals("authen-token-expired")) {
                            DialogHelper.showErrorAuthenTokenExpired(getString(
                                            R.string.catalog_title_Authentication_Expired),
                                    getString(R.string.catalog_msg_Please_login_again), getActivity(),
                                    handlerOnShowErrorSubScript);
                        } else {
                            DialogHelper.showErrorWindow(getActivity(), getString(
                                            R.string.dialog_msg_problem_Purchase),
                                    getString(R.string.dialog_button_close));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }

    };

    private void setButonSendState() {
        Button button = (Button) contentView.findViewById(R.id.ButtonIncompliteKey1);
        // Incomplete keys make the button unclickable and label it as incomplete; a full key makes
        // it clickable with the submit label.
        if (button != null)
            if (isIncomplite) {
                button.setClickable(false);
                button.setText(R.string.activation_button_Incomplete_Key);
            } else {
                button.setClickable(true);
                button.setText(R.string.activation_button_Submit_Subscription_Key);
            }

    }

}
