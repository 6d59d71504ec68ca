/*
 * Runs a feedback prompt through a chain of dialogs. onCreate builds a prompt tracker from the
 * "uri" intent extra and opens the first dialog. In that dialog the yes button leads to an offer
 * to rate the app, the sort-of and no buttons open the feedback form fragment, and the
 * remind-later button ends the activity; each choice is recorded with the tracker. The form
 * reports back through the listener methods: a send posts the feedback with the tracker's last
 * recorded option, then shows a thank-you dialog on success or a retry/cancel alert on failure.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class FMSPromptForFeedbackActivity extends FMSActivity implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {
    ProgressDialog pd;
    /**
     * Records the option chosen in the first dialog; onFeedBackFormSend reads it back with
     * getLastOption.
     */
    FMSFeedbackPromptTracker promptTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prompt_activity_layout);

        // The launching intent must carry a "uri" string extra; with no extras at all, getExtras
        // returns null and the next line throws.
        Intent i = getIntent();
        Bundle params = i.getExtras();
        promptTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(
                Uri.parse(params.getString("uri")));

        // Passes a device-default dialog theme; the dialog helpers fall back to the plain Dialog
        // constructor when given null.
        showFeedBackAlert(this, android.R.style.Theme_DeviceDefault_Dialog);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.prompt_loading));
        pd.setTitle(null);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    private void showFeedBackAlert(final Context context, @Nullable final Integer theme) {
        final Dialog dialog;
        if (theme != null) {
            dialog = new Dialog(context, theme);
        } else {
            dialog = new Dialog(context);
        }

        // With no title bar and a transparent window, only the layout's own background is drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {  // Transparent window background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.prompt_initial_feedback_alert);
        // Touching outside does not close the dialog, but the back key still cancels it, and the
        // cancel listener treats that as a deferral.
        dialog.setCanceledOnTouchOutside(false);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the next screen, then records the choice, then closes the dialog.
                // Dismissing does not fire the cancel listener, so a button press is recorded only
                // once.
                showPositiveFeedbackDialog(context, theme);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionPositive);
                dialog.dismiss();
            }
        };

        View.OnClickListener neverListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackForm();
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNegative);
                dialog.dismiss();
            }
        };

        View.OnClickListener laterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackForm();
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral);
                dialog.dismiss();
            }
        };

        View btnYes = dialog.findViewById(R.id.btn_feedback_init_alert_yes);
        View btnNo = dialog.findViewById(R.id.btn_feedback_init_alert_sort_of);
        View btnNever = dialog.findViewById(R.id.btn_feedback_init_alert_no);
        View btnLater = dialog.findViewById(R.id.btn_feedback_init_alert_remind_later);

        // The view taken from the sort-of id gets the neutral listener and the view from the no id
        // gets the negative one; both open the form.
        btnYes.setOnClickListener(okListener);
        btnNo.setOnClickListener(laterListener);
        btnNever.setOnClickListener(neverListener);
        // Remind later records a deferral and ends the activity without showing any further
        // dialog.
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);

                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        dialog.show();
    }

    private void showFeedbackForm() {
        FMSEnterFeedbackDialogFragment enterFeedbackDialogFragment =
                FMSApplication.getInstance().getEnterFeedbackDialogFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The form is added over the activity's content view and put on the back stack, so the
        // back key removes the form again.
        fragmentTransaction.add(android.R.id.content, enterFeedbackDialogFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Built like the first dialog; both its button and a cancel close it and finish the activity.
     */
    private void showFeedBackThankYouAlert(final Context context, @Nullable Integer theme) {
        final Dialog dialog;
        if (theme != null) {
            dialog = new Dialog(context, theme);
        } else {
            dialog = new Dialog(context);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {  // Transparent window background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.prompt_feedback_thanks_alert);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.btn_feedback_thanks_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();

            }
        });
        dialog.show();
    }

    /**
     * Rating opens the store page and then finishes; not now and a cancel just finish. No tracker
     * call is made here, because the positive option was recorded when the first dialog's button
     * was pressed.
     */
    private void showPositiveFeedbackDialog(final Context context, @Nullable Integer theme) {
        final Dialog dialog;
        if (theme != null) {
            dialog = new Dialog(context, theme);
        } else {
            dialog = new Dialog(context);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.prompt_feedback_positive_alert);
        dialog.setCanceledOnTouchOutside(false);

        View rateItBtn = dialog.findViewById(R.id.prompt_feedback_positive_tv_rate_app);

        rateItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketForReview();
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        // Not now
        dialog.findViewById(R.id.prompt_feedback_positive_tv_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onFeedbackFormCanceled() {
        finish();
    }

    @Override
    public void onFeedBackFormSend(FMSFeedback feedback) {
        // The option comes from the tracker, normally the negative or neutral choice recorded when
        // the form was opened.
        sendFeedback(feedback, promptTracker.getLastOption());
    }


    private void openMarketForReview()
    {
        String appPackageName = getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            // No market application installed; ignore.
        }
    }

    /**
     * runOnUiThread runs the dialog code at once when already on the UI thread and otherwise posts
     * it there, so the session handler can call this method from any thread.
     */
    private void showFeedBackThankYouAlert() {
        final FMSPromptForFeedbackActivity promptFeedback = this;
        promptFeedback.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promptFeedback.showFeedBackThankYouAlert(promptFeedback, null);
            }
        });
    }

    /**
     * Shows an activity indicator, stamps the feedback with the chosen option, and sends it; the
     * handler hides the indicator and branches on response.success.
     */
    protected void sendFeedback(final FMSFeedback feedback, FMSFeedbackPromptTracker.MOBLFeedbackOption selectedOption) {
        final FMSActivityIndicator ai = new FMSActivityIndicator(this, null, null);
        ai.show();
        // Lower-cases the option's toString: with the enum's default toString,
        // MOBLFeedbackOptionNeutral becomes moblfeedbackoptionneutral. A null option throws here.
        feedback.likeTheApp = selectedOption.toString().toLowerCase();
        final FMSPromptForFeedbackActivity promtFeedback = this;
        final FMSFeedbackPromptTracker.MOBLFeedbackOption finalSelectedOption = selectedOption;

        FMSFeedbackSessionController fsc = new FMSFeedbackSessionController(null);
        fsc.sendFeedback(feedback, new FMSFeedbackSessionController.Handler() {

            @Override
            public void handler(final FMSWebserviceCommonResponsePayload response) {
                ai.hide();

                if ( response.success )
                {
                    promtFeedback.showFeedBackThankYouAlert();

                }
                else
                {
                    promtFeedback.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The alert is built from the response's error type and description,
                            // so a failed response has to carry an error object.
                            FMSAlertController alert = new FMSAlertController(promtFeedback,
                                    response.error.type, response.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                            alert.addAction(new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.Handler() {
                                @Override
                                public void onClick(FMSAlertAction action) {
                                    // Retry calls sendFeedback again with the same feedback and
                                    // option, which shows a new indicator and sets the field
                                    // again; it can repeat any number of times.
                                    promtFeedback.sendFeedback(feedback, finalSelectedOption);
                                }
                            }));
                            alert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new FMSAlertAction.Handler() {
                                @Override
                                public void onClick(FMSAlertAction action) {
                                    // Cancel ends the activity without showing a thank-you dialog.
                                    promtFeedback.finish();
                                }
                            }));
                            alert.show();
                        }
                    });
                }
            }
        });
    }
}
