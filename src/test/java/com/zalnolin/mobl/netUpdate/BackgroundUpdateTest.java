/*
 * Checks the update that runs when LancherTabActivity returns to the foreground, against
 * UpdateStandInServer serving packages from a temporary folder. The stored time of the last
 * successful update is set back two hours before each return. runUntil then drives
 * NetUpdateService until that time has moved forward again. On the first return the newly offered
 * Notice package is installed. On the second return nothing new is offered, so no update is
 * counted and Notice's Info.plist keeps its modification time.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zalnorix.dynamed.AppRun;

import stubs.update.UpdateStandInServer;

/** The check that runs when the app comes back to the foreground: it installs what is new without asking. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    static final long HOUR = 60 * 60 * 1000;

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;

    @Before
    public void startServer() throws Exception {
        // The server serves whatever packages are placed in the temporary folder, including ones
        // offered later in the test.
        UpdateStandInServer.start(packages.getRoot());
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        // The service is kept so runUntil can drive it while waiting for a condition.
        service = NetUpdateHost.start();
    }

    @After
    public void stopServer() {
        UpdateStandInServer.stop();
    }

    @Test
    public void aComponentNewOnTheServerWhileTheAppIsInTheBackgroundIsInstalledWhenItReturnsAndOnlyOnce() throws Exception {
        // A current last-update time is stored before the first start, and the Notice package is
        // offered only after the launcher has been stopped.
        lastSuccessfulUpdate(System.currentTimeMillis());
        ActivityController<LancherTabActivity> launcher = Robolectric.buildActivity(LancherTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class)).setup();
        launcher.pause().stop();

        NetUpdateHost.offer(packages.getRoot(), "Notice", NetUpdateHost.NOTICE);
        // Setting the last update two hours back before resuming makes it older than an hour, so
        // the wait below can tell when a new successful update has stored a fresh time.
        lastSuccessfulUpdate(System.currentTimeMillis() - 2 * HOUR);
        launcher.start().resume();
        NetUpdateHost.runUntil(service, () -> lastSuccessfulUpdate() > System.currentTimeMillis() - HOUR
                && BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(NetUpdateHost.NOTICE) != null);
        File notice = new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component/Info.plist");
        assertTrue(notice.isFile());
        // Notice's modification time is recorded to prove that the second return does not write it
        // again.
        long installed = notice.lastModified();

        launcher.pause().stop();
        // The same two-hour step back, but with nothing new offered this time.
        lastSuccessfulUpdate(System.currentTimeMillis() - 2 * HOUR);
        launcher.start().resume();
        NetUpdateHost.runUntil(service, () -> lastSuccessfulUpdate() > System.currentTimeMillis() - HOUR);
        AppRun.settle(500);
        // No update was counted on this second pass.
        assertEquals(0, BaseTargetFactory.getInstance().updateStateStore.updateCount);
        assertEquals(installed, notice.lastModified());
    }

    private static long lastSuccessfulUpdate() {
        // Reads the time, in milliseconds, that Updater stores in the default preferences after a
        // successful update.
        return FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate);
    }

    private static void lastSuccessfulUpdate(long time) {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate, time);
    }
}
