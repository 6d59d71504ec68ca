package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

import stubs.services.ServicesStandInServer;

/**
 * Every component launch asks the kill switch of the services host (its stand-in), keyed by the
 * component's id and version with the app's bundle id as extra, and waits for its answer, which
 * is cached for 4 hours in cacheDir.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSKillSwitchTest {
    /** The Web Link test component (src/test/resources/components/WebLink.component), version 1.0. */
    static final String WEB_LINK = "C54F074B-EF7A-4AB7-BCB6-7D4BE74AC713";

    private Activity activity;
    /**
     * The dialog that was latest right after launch; assertLaunched and dismiss treat its closing
     * as the end of the launch.
     */
    private Dialog spinner;

    @Before
    public void startActivity() throws Exception {
        AppRun.device();
        ServicesStandInServer.start();
        AppRun.install("WebLink.component");
        // Refreshed after the install, so componentWithIdentifier(WEB_LINK) in launch can find the
        // new component.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        ServicesStandInServer.stop();
    }

    static void answer(String action) throws Exception {
        ServicesStandInServer.setKillSwitch(WEB_LINK, "1.0", action, "Web Link", "This title is withdrawn.",
                new JSONObject().put("label", "OK").put("type", "cancel"));
    }

    static Dialog launch(Activity activity) {
        MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(WEB_LINK);
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), activity);
        // Read immediately after launchComponent returns, before the answer can arrive; callers
        // keep this dialog as the spinner.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the kill switch's alert and checks its text and button; the launch waits for it. */
    static Dialog awaitKillSwitchAlert() {
        // Keeps polling until the latest dialog is an FMSAlertController, then checks its title,
        // message and first button against the values set in answer.
        Dialog alert = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController ? ShadowDialog.getLatestDialog() : null);
        assertTrue(alert.isShowing());
        assertEquals("Web Link", ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("This title is withdrawn.", ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("OK", ((Button) alert.findViewById(R.id.button_0)).getText().toString());
        AppRun.settle(100);
        // A short settle with nothing started shows that the launch is held while the alert is up.
        assertNull("the launch waits for the answer", AppRun.nextStarted());
        return alert;
    }

    /** Taps the alert's button and waits for the launch to end. */
    private void dismiss(Dialog alert) {
        alert.findViewById(R.id.button_0).performClick();
        // Waiting for the spinner to close marks the end of the launch, whether or not it went on
        // after the tap.
        AppRun.await(() -> !spinner.isShowing());
        AppRun.settle(100);
    }

    private void assertLaunched() {
        AppRun.await(() -> !spinner.isShowing());
        AppRun.settle(100);
        // Web Link opens in WebComponentActivity, so a started activity of that class means the
        // launch went through.
        assertEquals(WebComponentActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void okAnswerLaunchesAndIsCachedForTheNextLaunch() throws Exception {
        answer("ok");
        spinner = launch(activity);
        assertLaunched();
        // One query carries the component id as key, its version, the app's bundle id as extra,
        // and the platform.
        assertEquals(List.of("key=" + WEB_LINK + "&version=1.0&extra=zalnorix.dynamed.activity&platform=android"),
                ServicesStandInServer.killSwitchQueries());

        answer("abort");
        spinner = launch(activity);
        assertLaunched();
        assertEquals(1, ServicesStandInServer.killSwitchQueries().size());
    }

    @Test
    public void notFoundCountsAsOkAndIsCached() {
        spinner = launch(activity);
        assertLaunched();
        assertSame(spinner, ShadowDialog.getLatestDialog());

        spinner = launch(activity);
        assertLaunched();
        // The second launch makes no new query, so the not-found answer was cached too.
        assertEquals(1, ServicesStandInServer.killSwitchQueries().size());
    }

    @Test
    public void alertAnswerShowsItsMessageThenTheLaunchGoesOn() throws Exception {
        answer("alert");
        spinner = launch(activity);

        dismiss(awaitKillSwitchAlert());

        // For an alert answer, tapping the alert's button lets the launch continue to
        // WebComponentActivity.
        assertEquals(WebComponentActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void abortAnswerRefusesTheLaunchWithTheKillSwitchAlertAndNothingElse() throws Exception {
        answer("abort");
        spinner = launch(activity);

        dismiss(awaitKillSwitchAlert());

        // For an abort answer nothing is started, and the kill switch's alert, now closed, is
        // still the latest dialog.
        assertNull(AppRun.nextStarted());
        // No launch-failure alert follows the kill switch's own.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FMSAlertController);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void answerCachedMoreThanFourHoursAgoIsNotUsed() throws Exception {
        // Cache entries are named killswitch-<id>-<version>.cached in cacheDir; this one holds an
        // abort answer.
        File stale = new File(activity.getCacheDir(), "killswitch-" + WEB_LINK + "-1.0.cached");
        Files.write(stale.toPath(), "{\"action\":\"abort\",\"message\":\"Stale\",\"buttons\":[]}".getBytes(StandardCharsets.UTF_8));
        stale.setLastModified(System.currentTimeMillis() - 5 * 3600 * 1000L);
        answer("ok");
        spinner = launch(activity);

        assertLaunched();
        assertEquals(1, ServicesStandInServer.killSwitchQueries().size());
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }
}
