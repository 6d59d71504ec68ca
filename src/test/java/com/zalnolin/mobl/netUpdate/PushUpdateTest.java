/*
 * Checks that a GCM push with content_available TRUE and category update leads to Notice being
 * installed and to an install-complete notification. Setup offers Notice through
 * UpdateStandInServer, puts the app in device mode, clears first load and starts NetUpdateService
 * through NetUpdateHost. The test then runs the receiver's intent service by hand and hands the
 * update service its two commands in order.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLGCMIntentService;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;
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
import org.zalnorix.dynamed.AppRun;

import stubs.update.UpdateStandInServer;

/** A content-available push while the app is in the background installs what is new and says so in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class PushUpdateTest {
    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;

    @Before
    public void startServer() throws Exception {
        NetUpdateHost.offer(packages.getRoot(), "Notice", NetUpdateHost.NOTICE);
        UpdateStandInServer.start(packages.getRoot());
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        service = NetUpdateHost.start();
    }

    @After
    public void stopServer() {
        UpdateStandInServer.stop();
    }

    @Test
    public void contentAvailablePushInTheBackgroundInstallsAndPostsInstallComplete() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("gcm.notification.content_available", "TRUE").putExtra("category", "update"));
        // Lets the receiver handle the broadcast before the service it started is read back from
        // the application shadow.
        AppRun.settle(50);
        // Robolectric does not run started services by itself, so the intent the receiver sent is
        // fed to a built MOBLGCMIntentService by hand.
        Robolectric.buildService(MOBLGCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The push path first asks for a check-and-install, then for the install. Each deliver
        // waits for its command and drops commands sent before it, so swapping these two calls
        // would drop the first command.
        NetUpdateHost.deliver(service, ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        NetUpdateHost.deliver(service, ServiceEvent.INSTALL_UPDATES);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a notification whose title equals the install-complete string counts; any other
        // posted notification is skipped while waiting.
        Notification done = AppRun.await(() -> shadowOf(manager).getAllNotifications().stream()
                .filter(n -> app.getString(R.string.updater_button_Install_colmplite)
                        .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null));
        // Tapping that notification must open LancherTabActivity with startHome set.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(LancherTabActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("startHome", false));
        // Notice's Info.plist must have landed in the installed-components folder.
        assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component/Info.plist").isFile());
    }
}
