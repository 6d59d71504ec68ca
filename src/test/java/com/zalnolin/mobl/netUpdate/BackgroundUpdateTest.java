package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.EmbeddedActivities;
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
import org.robolectric.annotation.Config;
import org.zalnorix.dynamed.AppRun;

import stubs.update.UpdateStandInServer;

/** The check that runs when the app comes to the foreground, with no store login: it installs without asking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmbeddedActivities.EmbeddedActivity.class, EmbeddedActivities.RealActivityGroup.class,
        EmbeddedActivities.RealTabActivity.class, EmbeddedActivities.RealTabHost.class,
        EmbeddedActivities.RealTabSpec.class, EmbeddedActivities.NoSdkSandbox.class})
public class BackgroundUpdateTest {
    static final String NOTICE = "6E0C3C1B-2A57-4C52-9D7E-0B1E5A3F4C11";
    static final long HOUR = 60 * 60 * 1000;

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;

    @Before
    public void startServer() throws Exception {
        NetUpdateHost.offer(packages.getRoot(), "Notice", NOTICE);
        UpdateStandInServer.start(packages.getRoot());
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        service = NetUpdateHost.start();
    }

    @After
    public void stopServer() {
        UpdateStandInServer.stop();
    }

    @Test
    public void comingToTheForegroundAfterAnHourInstallsWhatIsNewAndASecondCheckFindsNothing() {
        lastSuccessfulUpdate(System.currentTimeMillis() - 2 * HOUR);
        ActivityController<LancherTabActivity> launcher = Robolectric.buildActivity(LancherTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class)).setup();

        NetUpdateHost.deliver(service, ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        NetUpdateHost.deliver(service, ServiceEvent.INSTALL_UPDATES);
        AppRun.await(() -> lastSuccessfulUpdate() > System.currentTimeMillis() - HOUR
                && BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(NOTICE) != null);
        File notice = new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component/Info.plist");
        assertTrue(notice.isFile());
        long installed = notice.lastModified();

        launcher.pause().stop();
        lastSuccessfulUpdate(System.currentTimeMillis() - 2 * HOUR);
        launcher.start().resume();
        NetUpdateHost.deliver(service, ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        AppRun.await(() -> lastSuccessfulUpdate() > System.currentTimeMillis() - HOUR);

        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertTrue(command.toString(), !ServiceEvent.INSTALL_UPDATES.equals(command.getSerializableExtra(NetUpdateService.KEY_EVENT)));
        }
        assertEquals(0, BaseTargetFactory.getInstance().updateStateStore.updateCount);
        assertEquals(installed, notice.lastModified());
    }

    private static long lastSuccessfulUpdate() {
        return FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate);
    }

    private static void lastSuccessfulUpdate(long time) {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate, time);
    }
}
