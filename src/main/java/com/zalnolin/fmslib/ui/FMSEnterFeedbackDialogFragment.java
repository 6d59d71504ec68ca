/*
 * Shows a title-less dialog where the user enters an optional email and some free text, then
 * reports the outcome to the hosting activity if it implements FeedBackFormDialogFragmentListener.
 * Send checks a visible email field, builds an FMSFeedback from both fields and passes it to
 * onFeedBackFormSend, while Cancel reports onFeedbackFormCanceled. The buttons and onDestroy share
 * the isCanceled flag, so a dialog closed any other way, such as by back press, is still reported
 * as canceled, and a button close is reported once.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public class FMSEnterFeedbackDialogFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity; the fragment reaches it only by casting getActivity(),
     * so a listener that is not the activity is never called.
     */
    public interface FeedBackFormDialogFragmentListener {
        void onFeedBackFormSend(@NonNull FMSFeedback fmsFeedback);
        void onFeedbackFormCanceled();
    }

    /**
     * Starts true so that any destruction not caused by a button counts as a cancel; each button
     * clears it before dismissing.
     */
    protected boolean isCanceled = true;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Skipped when a button already handled the close, which prevents a second cancel callback
        // after Cancel, or a cancel callback after a successful Send.
        if (isCanceled && getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {
            FeedBackFormDialogFragmentListener listener = (FeedBackFormDialogFragmentListener) getActivity();
            listener.onFeedbackFormCanceled();
        }

        super.onDestroy();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prompt_feedback_form_alert, container, false);

        final EditText edtEmail = (EditText) rootView.findViewById(R.id.edt_feedback_form_email);
        final EditText edtExtraReasons = (EditText) rootView.findViewById(R.id.edt_feedback_form_extra_reasons);

        final View btnCancel = rootView.findViewById(R.id.btn_feedback_form_cancel);
        btnCancel.setOnClickListener((View v) -> {
            isCanceled = false;
            dismiss();

            if ((getActivity() != null) && (getActivity() instanceof FeedBackFormDialogFragmentListener)) {
                FeedBackFormDialogFragmentListener listener = (FeedBackFormDialogFragmentListener) getActivity();
                listener.onFeedbackFormCanceled();
            }
        });

        View btnSend = rootView.findViewById(R.id.btn_feedback_form_send);
        btnSend.setOnClickListener((View v) -> {
            if ((getActivity() != null) && (getActivity() instanceof FeedBackFormDialogFragmentListener)) {
                // A hidden email field is not checked, so layouts without it can always send; an
                // invalid address keeps the dialog open and shows an error alert instead.
                if (edtEmail.getVisibility() == View.VISIBLE && !isValidEmail(edtEmail.getText().toString())) {
                    showInvalidEmailDialog();
                } else {
                    isCanceled = false;
                    dismiss();

                    FMSFeedback fmsFeedback = new FMSFeedback();
                    fmsFeedback.email = edtEmail.getText().toString();
                    fmsFeedback.text = edtExtraReasons.getText().toString();

                    FeedBackFormDialogFragmentListener listener = (FeedBackFormDialogFragmentListener) getActivity();
                    listener.onFeedBackFormSend(fmsFeedback);
                }
            }
        });

        return rootView;

    }

    protected void showInvalidEmailDialog(){
        FMSAlertController alert = new FMSAlertController(getContext(), "Error", "Please enter a valid email address", FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));

        alert.show();
    }

    // An empty address is accepted, since the email field is optional
    protected boolean isValidEmail(CharSequence target) {
        if (target == null) return true;
        String t = target.toString();
        if (t.isEmpty()) return true;
        return t.matches(".*@.*\\..*");
    }
}
