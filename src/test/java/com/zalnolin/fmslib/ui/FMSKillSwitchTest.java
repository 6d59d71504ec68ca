package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

/**
 * Every component launch asks the kill switch, keyed by the component's id and version, and waits
 * for its answer. The server's reply is taken from the 4-hour cache in cacheDir, where the test
 * puts it; no server is reached.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSKillSwitchTest {
    /** The Web Link test component (src/test/resources/components/WebLink.component), version 1.0. */
    private static final String WEB_LINK = "C54F074B-EF7A-4AB7-BCB6-7D4BE74AC713";

    private Activity activity;
    private Dialog spinner;

    @Before
    public void startActivity() {
        AppRun.device();
        AppRun.install("WebLink.component");
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
    }

    private File cachedReply(String action) throws Exception {
        File file = new File(activity.getCacheDir(), "killswitch-" + WEB_LINK + "-1.0.cached");
        Files.write(file.toPath(), ("{\"action\":\"" + action + "\",\"title\":\"Web Link\","
                + "\"message\":\"This title is withdrawn.\",\"buttons\":[{\"label\":\"OK\",\"type\":\"cancel\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void launch() {
        MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(WEB_LINK);
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), activity);
        spinner = ShadowDialog.getLatestDialog();
    }

    /** Waits for the kill switch's alert, checks its text and taps its button. */
    private void dismissKillSwitchAlert() {
        Dialog alert = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController ? ShadowDialog.getLatestDialog() : null);
        assertTrue(alert.isShowing());
        assertEquals("Web Link", ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("This title is withdrawn.", ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        AppRun.settle(100);
        assertNull("the launch waits for the answer", AppRun.nextStarted());
        Button ok = alert.findViewById(R.id.button_0);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        AppRun.await(() -> !spinner.isShowing());
        AppRun.settle(100);
    }

    @Test
    public void abortReplyRefusesTheLaunchWithTheKillSwitchAlertAndNothingElse() throws Exception {
        cachedReply("abort");
        launch();

        dismissKillSwitchAlert();

        assertNull(AppRun.nextStarted());
        // No launch-failure alert follows the kill switch's own.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FMSAlertController);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alertReplyShowsItsMessageThenTheLaunchGoesOn() throws Exception {
        cachedReply("alert");
        launch();

        dismissKillSwitchAlert();

        Intent next = AppRun.nextStarted();
        assertEquals(WebComponentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void replyCachedMoreThanFourHoursAgoIsNotUsed() throws Exception {
        File stale = cachedReply("abort");
        stale.setLastModified(System.currentTimeMillis() - 5 * 3600 * 1000L);
        launch();

        // The query goes to the service host, which does not resolve here: on that error the
        // launch goes on, without the stale reply's alert.
        AppRun.await(() -> !spinner.isShowing());
        AppRun.settle(100);

        assertEquals(WebComponentActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }
}
