package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zalnolin.mobl.target.BaseTargetFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnorix.dynamed.AppRun;

import stubs.services.ServicesStandInServer;

/**
 * A kill answer shows its alert, whose buttons end the app, and the launch waits for it. A tap
 * would end the test's JVM, so the launch is left waiting, alone in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSKillSwitchKillTest {

    @After
    public void stopServer() {
        ServicesStandInServer.stop();
    }

    @Test
    public void killAnswerShowsItsAlertAndTheLaunchDoesNotGoOn() throws Exception {
        AppRun.device();
        ServicesStandInServer.start();
        AppRun.install("WebLink.component");
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        Activity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        FMSKillSwitchTest.answer("kill");

        FMSKillSwitchTest.launch(activity);

        FMSKillSwitchTest.awaitKillSwitchAlert();
        AppRun.settle(500);
        assertNull(AppRun.nextStarted());
        assertEquals(1, ServicesStandInServer.killSwitchQueries().size());
    }
}
