package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker.MOBLFeedbackOption;
import com.zalnolin.fmslib.R;
import com.zalnolin.mobl.MOBLComponentLoader;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;

import stubs.services.ServicesStandInServer;

/**
 * The prompt is opened as the component loader opens it, with the app's store page as its "uri".
 * Feedback goes to the feedback service on FMSWebservice's host, whose stand-in keeps it, or
 * refuses it when it has no text.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSPromptForFeedbackActivityTest {
    /**
     * The same uri presents the prompt and looks up the tracker in lastOption, so both refer to
     * one tracker.
     */
    private final Uri uri = FMSFeedbackPromptTracker.getUri();
    private Activity prompt;

    @Before
    public void openPrompt() throws Exception {
        AppRun.device();
        ServicesStandInServer.start();
        Activity host = Robolectric.buildActivity(FMSActivity.class).setup().get();
        MOBLComponentLoader loader = (MOBLComponentLoader) BaseTargetFactory.getInstance().getComponentLoader();
        // The started intent is read from host afterwards, so host is made the loader's launching
        // activity before the prompt is presented.
        loader.setLaunchingActivity(host);
        loader.presentPromptForFeedback(uri);
        // Runs 300 ms of the main looper's queued work, so an activity start the loader scheduled
        // has happened before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), started.getComponent().getClassName());
        // Brings up the prompt activity from the intent the loader fired.
        prompt = AppRun.start(started);
    }

    @After
    public void stopServer() {
        ServicesStandInServer.stop();
    }

    /** Taps the view with the given id in the latest dialog, which must be showing. */
    private void tap(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        // Lets 50 ms of follow-up work from the click run before the caller checks anything.
        AppRun.settle(50);
    }

    private MOBLFeedbackOption lastOption() {
        return FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(uri).getLastOption();
    }

    @Test
    public void yesIsRecordedAndOffersToRateTheAppInTheStore() {
        tap(R.id.btn_feedback_init_alert_yes);

        assertEquals(MOBLFeedbackOption.MOBLFeedbackOptionPositive, lastOption());
        tap(R.id.prompt_feedback_positive_tv_rate_app);
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views the listing for the app's own package, and the prompt finishes
        // once it has been sent.
        assertEquals("market://details?id=" + prompt.getPackageName(), store.getDataString());
        assertTrue(prompt.isFinishing());
    }

    /** Opens the form with the given answer to the first question and fills it in. */
    private Fragment form(int answer, String email, String text) {
        tap(answer);
        // The form takes over the prompt's content view, so it is looked up by
        // android.R.id.content.
        Fragment form = ((FragmentActivity) prompt).getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(form instanceof FMSEnterFeedbackDialogFragment);
        ((EditText) form.getView().findViewById(R.id.edt_feedback_form_email)).setText(email);
        ((EditText) form.getView().findViewById(R.id.edt_feedback_form_extra_reasons)).setText(text);
        return form;
    }

    @Test
    public void noOpensTheFormWhoseFeedbackReachesTheServer() throws Exception {
        // "reader" is not accepted as an email address, so the first send below must fail locally.
        Fragment form = form(R.id.btn_feedback_init_alert_no, "reader", "Needs more topics");
        assertEquals(MOBLFeedbackOption.MOBLFeedbackOptionNegative, lastOption());

        // A malformed address is refused before anything is sent.
        form.getView().findViewById(R.id.btn_feedback_form_send).performClick();
        assertEquals("Please enter a valid email address",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(ServicesStandInServer.feedback().isEmpty());

        ((EditText) form.getView().findViewById(R.id.edt_feedback_form_email)).setText("reader@example.com");
        form.getView().findViewById(R.id.btn_feedback_form_send).performClick();
        // Waits for a showing dialog that has the thanks button; the isShowing check skips the
        // dismissed error alert, which stays latest until the thanks dialog appears.
        Dialog thanks = AppRun.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.isShowing() && latest.findViewById(R.id.btn_feedback_thanks_ok) != null ? latest : null;
        });
        JSONObject sent = ServicesStandInServer.feedback().get(0);
        assertEquals("reader@example.com", sent.getString("email"));
        assertEquals("Needs more topics", sent.getString("text"));
        // likeTheApp is the option's name in lower case: MOBLFeedbackOptionNegative becomes
        // moblfeedbackoptionnegative.
        assertEquals("moblfeedbackoptionnegative", sent.getString("likeTheApp"));
        thanks.findViewById(R.id.btn_feedback_thanks_ok).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void refusedFeedbackShowsTheServersErrorWithRetryOrCancel() {
        Fragment form = form(R.id.btn_feedback_init_alert_sort_of, "reader@example.com", "");
        form.getView().findViewById(R.id.btn_feedback_form_send).performClick();

        Dialog failed = awaitFailureAlert(null);
        assertEquals("Feedback not sent", ((TextView) failed.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("The feedback has no text.", ((TextView) failed.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Retry", ((Button) failed.findViewById(R.id.button_0_horizontal)).getText().toString());

        // Retry sends the same empty text again, which is refused again in a new alert; that is
        // why the next wait skips the first alert.
        tap(R.id.button_0_horizontal);
        Dialog again = awaitFailureAlert(failed);
        assertEquals("Cancel", ((Button) again.findViewById(R.id.button_1_horizontal)).getText().toString());
        tap(R.id.button_1_horizontal);
        assertTrue(prompt.isFinishing());
        assertTrue(ServicesStandInServer.feedback().isEmpty());
    }

    /** Waits for a showing FMSAlertController other than the one given. */
    private Dialog awaitFailureAlert(Dialog previous) {
        // The lambda gives null until a match turns up, so AppRun.await keeps polling until a new,
        // showing FMSAlertController exists.
        return AppRun.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof FMSAlertController && latest != previous && latest.isShowing() ? latest : null;
        });
    }
}
