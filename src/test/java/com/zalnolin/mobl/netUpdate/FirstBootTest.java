/*
 * Checks the first-boot update screen against UpdateStandInServer, which is given the Notice and
 * Formulary packages before it starts. The online test writes the DynaMed book and a member
 * session, starts the app from its launch intent and confirms the first dialog. It then starts
 * each activity the app asks for while runUntil drives NetUpdateService, and finally expects the
 * launcher on tab 0 with all three components installed. The offline test expects a quit/retry
 * alert and checks that retrying once Wi-Fi is back sends START_CHECK_UPDATE to the service.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zalnorix.dynamed.AppRun;

import pelsaTra.vReader.Books;
import stubs.update.UpdateStandInServer;

/** The first-boot update screen after the member login: it installs what the server offers, then opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FirstBootTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;

    @Before
    public void startServer() throws Exception {
        // The packages are offered before the server starts, so both are there from its first
        // request.
        NetUpdateHost.offer(packages.getRoot(), "Notice", NetUpdateHost.NOTICE);
        NetUpdateHost.offer(packages.getRoot(), "Formulary", NetUpdateHost.FORMULARY);
        UpdateStandInServer.start(packages.getRoot());
        AppRun.device();
        service = NetUpdateHost.start();
    }

    @After
    public void stopServer() {
        UpdateStandInServer.stop();
    }

    @Test
    public void fromTheLaunchIntentWithTheTermsAcceptedItInstallsWhatTheServerOffersAndOpensTheLauncher() throws Exception {
        Books.writeDynaMed(packages.getRoot());
        memberSession();
        wifi(true);
        Context app = RuntimeEnvironment.getApplication();
        AppRun.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Drives the service until a dialog appears, then confirms it with its OK button.
        NetUpdateHost.runUntil(service, ShadowDialog::getLatestDialog).findViewById(zalnorix.dynamed.activity.R.id.ButtonCustomDialogOk).performClick();
        // The app asks for the first-boot screen as its next activity; starting it runs the
        // update.
        Activity firstBoot = AppRun.start(NetUpdateHost.runUntil(service, AppRun::nextStarted));

        // Once the update is done, the next requested activity is the launcher, and the first-boot
        // screen is finishing.
        Intent launcher = NetUpdateHost.runUntil(service, AppRun::nextStarted);
        assertEquals(LancherTabActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(firstBoot.isFinishing());
        LancherTabActivity tabs = (LancherTabActivity) AppRun.start(launcher);
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        // The book written above and both offered packages must all be in the component manager.
        for (String id : new String[] {Books.DYNAMED, NetUpdateHost.NOTICE, NetUpdateHost.FORMULARY}) {
            assertNotNull(id, BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(id));
        }
    }

    @Test
    public void offlineItOffersQuitAndRetryAndRetryingOnlineStartsTheCheck() {
        // With no active network, the screen offers quitting and retrying instead of checking.
        wifi(false);
        Activity firstBoot = openFirstBoot();

        FMSAlertController alert = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController
                ? (FMSAlertController) ShadowDialog.getLatestDialog() : null);
        // Button 0 is quit and button 1 is retry, each labelled from the app's resources.
        Button quit = alert.findViewById(com.zalnolin.fmslib.R.id.button_0_horizontal);
        Button retry = alert.findViewById(com.zalnolin.fmslib.R.id.button_1_horizontal);
        assertEquals(firstBoot.getString(R.string.initial_update_no_wifi_quit), quit.getText().toString());
        assertEquals(firstBoot.getString(R.string.initial_update_no_internet_retry), retry.getText().toString());

        // The network is back before retry is clicked, so the retry can go on to start the check.
        wifi(true);
        retry.performClick();

        NetUpdateHost.sent(ServiceEvent.START_CHECK_UPDATE);
    }

    /** Starts the update screen the way the app's start does on a first load. */
    private Activity openFirstBoot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                BaseTargetFactory.getInstance().getDelegatLauncherConfig().getUpdateActivityClass());
        intent.putExtra("startLauncherInNewTask", false);
        return AppRun.start(intent);
    }

    /** The member login's session as a login leaves it: valid for 30 days, reminders 7 days ahead. */
    private static void memberSession() {
        // The expiry is 30 days ahead, written as a timestamp string. 30 * 86400000L =
        // 2,592,000,000 ms, which is more than an int holds, hence the L; Locale.US keeps the
        // digits ASCII.
        FMSPreferences.setPreferenceString("dynamed_Preferences", "kExpirationDate", new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(System.currentTimeMillis() + 30 * 86400000L)));
        FMSPreferences.setPreferenceLong("dynamed_Preferences", "kAlertDays", 7);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network when connected is true; otherwise no active network
        // at all.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }
}
