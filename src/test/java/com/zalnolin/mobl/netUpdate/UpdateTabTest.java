/*
 * Exercises the launcher's Update tab against UpdateStandInServer, which offers Notice: checking,
 * installing, installing from a zip without folder entries, and checking while offline. Each test
 * opens the tab through openUpdateTab, which starts NetUpdateService with NetUpdateHost and
 * launches LancherTabActivity. Taps on the tab make the app send commands to the service, and
 * deliver hands each one over, since nothing else runs the service. checkForUpdates taps check and
 * waits until the button text has moved past both the check and checking labels. That leaves the
 * install button that the install tests press.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.UpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;

import stubs.update.UpdateStandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTabTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;

    /** The server offers one placeholder component, Notice.component. */
    @Before
    public void startServer() throws Exception {
        NetUpdateHost.offer(packages.getRoot(), "Notice", NetUpdateHost.NOTICE);
        UpdateStandInServer.start(packages.getRoot());
    }

    @After
    public void stopServer() {
        UpdateStandInServer.stop();
    }

    @Test
    public void checkFindsTheUpdateTheServerOffers() {
        UpdateActivity tab = openUpdateTab();
        // Counts the dialogs already shown, so only dialogs opened after the check are looked at
        // below.
        int shown = ShadowDialog.getShownDialogs().size();
        Button button = checkForUpdates(tab);

        // one zipped Info.plist: a few hundred bytes
        assertTrue(button.getText().toString(), button.getText().toString().matches("Install 1 update \\(\\d+\\.\\d B\\)"));
        // The update-state store must count exactly the one component the server offers.
        assertEquals(1, BaseTargetFactory.getInstance().updateStateStore.updateCount);
        // "Preparing the updater…" is gone
        assertTrue(AppRun.showingSince(shown).isEmpty());
        // Checking alone installs nothing: Notice is not yet in the installed-components folder.
        assertFalse(new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component").exists());
    }

    @Test
    public void installPutsTheComponentIntoDocumentsComponentsAndTheLauncherListsIt() {
        Button button = checkForUpdates(openUpdateTab());
        // With the last-update date removed first, the positive value checked at the end can only
        // have been written by this install.
        FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate);

        // The install tap makes the app send INSTALL_UPDATES; deliver waits for that command and
        // runs it on the service.
        button.performClick();
        deliver(ServiceEvent.INSTALL_UPDATES);

        // Waits until the component manager lists Notice, then checks its name, its installed
        // Info.plist and the stored update date.
        MOBLComponent notice = AppRun.await(
                () -> BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(NetUpdateHost.NOTICE));
        assertEquals("Notice", notice.name());
        assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component/Info.plist").isFile());
        assertTrue(FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                Updater.kLastSuccessfulNetUpdateDate) > 0);
    }

    @Test
    public void installUnpacksAZipWithoutFolderEntries() {
        Button button = checkForUpdates(openUpdateTab());
        // Set by the action-finished notification, so the test waits for the download action to
        // end.
        AtomicBoolean finished = new AtomicBoolean();
        NUNotificationsBase download = new NUNotificationsBase() {
            /** The download as a server that zips only the files sends it. */
            @Override
            public void NUNotificationDownloadActionStartingInstall(NotificationParam notify) {
                // Runs on the starting-install notification, so every zip in the profile's tmp
                // folder is rewritten after it downloads and before it is unpacked.
                File[] zips = new File(UpdateProfile.getSharedUpdateProfile().getProductFolderPath(), "tmp")
                        .listFiles((dir, name) -> name.endsWith(".zip"));
                for (File zip : zips) {
                    withoutFolderEntries(zip);
                }
            }

            @Override
            public void NUNotificationActionItemFinished(NotificationParam notify) {
                finished.set(true);
            }
        };
        // One observer takes both notifications. Both are removed in finally, so the static center
        // keeps no reference after the test, even when it fails.
        NUNotificationCenter.AddObserver(download, Notifications.NUNotificationDownloadActionStartingInstall);
        NUNotificationCenter.AddObserver(download, Notifications.NUNotificationActionItemFinished);
        try {
            button.performClick();
            deliver(ServiceEvent.INSTALL_UPDATES);
            // finished::get gives false until the action ends, so this waits for it.
            AppRun.await(finished::get);
        } finally {
            NUNotificationCenter.deleteObserver(download, Notifications.NUNotificationDownloadActionStartingInstall);
            NUNotificationCenter.deleteObserver(download, Notifications.NUNotificationActionItemFinished);
        }
        // The file must exist even though the rewritten zip held no entry for the Notice.component
        // folder, so the unpacking has to create that folder itself.
        assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), "Notice.component/Info.plist").isFile());
    }

    @Test
    public void checkWhileOfflineShowsTheConnectionError() {
        UpdateActivity tab = openUpdateTab();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        tab.findViewById(R.id.ButtonCheckForUpdates).performClick();
        deliver(ServiceEvent.START_CHECK_UPDATE);

        // Waits until the latest dialog is an FMSAlertController, then reads the message from its
        // tv_message view.
        Dialog error = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals(tab.getString(R.string.error_connection),
                ((TextView) error.findViewById(com.zalnolin.fmslib.R.id.tv_message)).getText().toString());
    }

    /** Taps "check" on the Update tab and waits for the install button (the app's login is at its start: no store login is offered). */
    private Button checkForUpdates(UpdateActivity tab) {
        Button button = tab.findViewById(R.id.ButtonCheckForUpdates);
        button.performClick();
        deliver(ServiceEvent.START_CHECK_UPDATE);
        String check = tab.getString(R.string.updater_button_Check_For_Updates);
        String checking = tab.getString(R.string.dialog_msg_check_for_update);
        // The check's result is on the button once its text is neither the check label nor the
        // checking label.
        AppRun.await(() -> !button.getText().toString().equals(check) && !button.getText().toString().equals(checking));
        return button;
    }

    /**
     * Starts the launcher on its Update tab, as after an update was asked for. The host binds the
     * tab to NetUpdateService, and {@link #deliver} hands that service the commands sent to it,
     * as a device would.
     */
    private UpdateActivity openUpdateTab() {
        // Device mode, no first load and an update already asked for are set before the service
        // starts and the launcher opens.
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        service = NetUpdateHost.start();
        LancherTabActivity launcher = (LancherTabActivity) AppRun.start(
                new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class));
        // Lets the launcher settle, so its current activity is the Update tab before the cast.
        AppRun.settle(100);
        return (UpdateActivity) launcher.getCurrentActivity();
    }

    private void deliver(ServiceEvent event) {
        NetUpdateHost.deliver(service, event);
    }

    /** Writes the zip again with its files only, leaving out the entries of its folders. */
    private static void withoutFolderEntries(File zip) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The new zip is built in memory and written over the file only after the ZipFile is
            // closed, since both name the same file.
            try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    // Directory entries are dropped. Each file keeps its full path name, and a
                    // fresh ZipEntry means no size or compression fields are carried over from the
                    // old entry.
                    if (!entry.isDirectory()) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        out.write(in.getInputStream(entry).readAllBytes());
                        out.closeEntry();
                    }
                }
            }
            Files.write(zip.toPath(), bytes.toByteArray());
        } catch (IOException e) {
            // Wrapped because the caller is a notification callback, whose signature declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
