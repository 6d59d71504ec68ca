package com.zalnolin.mobl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

/**
 * Launches go through the loader from a resumed FMSActivity. The kill switch query goes to the
 * reserved host services.example, which never resolves: the query ends in a network error and
 * the launch goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class MOBLComponentLoaderTest {
    private Activity activity;

    @Before
    public void startActivity() {
        AppRun.device();
        MOBLComponentManagerTest.installTestComponents();
        activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
    }

    /** Launches the component and waits until the loader's spinner is gone, i.e. the launch ended. */
    private void launch(String identifier) {
        MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(identifier);
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), activity);
        Dialog spinner = ShadowDialog.getLatestDialog();
        AppRun.await(() -> !spinner.isShowing());
        AppRun.settle(100);
    }

    @Test
    public void urlComponentOpensItsUrlInWebComponentActivity() {
        launch(MOBLComponentManagerTest.WEB_LINK);

        Intent next = AppRun.nextStarted();
        assertEquals(WebComponentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/files/whatsnew.html", next.getStringExtra("urlToShow"));
        assertEquals("Web Link", next.getStringExtra("title"));
    }

    @Test
    public void placeholderShowsItsMessageAndLeavesTheLoaderFreeForTheNextLaunch() {
        launch(MOBLComponentManagerTest.COMING_SOON);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This title is not available yet. It will arrive with a content update.",
                shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        launch(MOBLComponentManagerTest.COMING_SOON);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void lockedComponentWithoutALicenceIsRefusedWithItsMessage() {
        launch(MOBLComponentManagerTest.LOCKED_BOOK);

        // No public-key certificate (files/zalnorix.cert) is shipped and none is made, so the
        // licence check refuses before it looks for the licence file: the reason is unknown.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.launcher_alert_failed_launch_message_unknown_reason),
                ((TextView) error.findViewById(R.id.tv_message)).getText().toString());
        assertNull(AppRun.nextStarted());
    }
}
