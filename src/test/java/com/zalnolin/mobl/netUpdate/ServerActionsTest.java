/*
 * Runs two full update rounds through LancherTabActivity and NetUpdateService against
 * UpdateStandInServer to check the server's actions other than downloads. The first round installs
 * Notice and Formulary and carries an upload request for a documents file. Between the rounds the
 * test removes Formulary from the server, offers Guide and queues an RPC for Notice. The second
 * round must then delete Formulary, install Guide, hide Notice and report the RPC result.
 * updateOnComingToTheForeground drives each round, and an observer on action-finished
 * notifications records whether each delete's target was gone when it finished.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.netUpdate.ActionItems.DeleteAction;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/** The actions the update server sends besides downloads: delete, upload and RPC. */
@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {
    static final String GUIDE = "A4E1C7B2-5D3F-4B8A-9C6E-2F1D0B7A3E54";
    /**
     * One hour in milliseconds; the last-update date is set two of these back before each round.
     */
    static final long HOUR = 60 * 60 * 1000;

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private NetUpdateService service;
    private ActivityController<LancherTabActivity> launcher;

    @Before
    public void startServer() throws Exception {
        NetUpdateHost.offer(packages.getRoot(), "Notice", NetUpdateHost.NOTICE);
        NetUpdateHost.offer(packages.getRoot(), "Formulary", NetUpdateHost.FORMULARY);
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
    public void theServerUploadsAFileDeletesAComponentItNoLongerOffersAndHidesOneByRpc() throws Exception {
        File notes = new File(MOBL.pathForDocuments(), "Notes/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        // Queues a request for the server to fetch Notes/notes.txt from the documents folder; the
        // returned key reads back what arrived.
        String upload = UpdateStandInServer.upload("NSDocumentDirectory", "Notes/notes.txt");
        // a component with a folder of its own, which the delete must empty too
        File image = new File(packages.getRoot(), "Formulary.component/Images/logo.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        // The first round installs both offered components and runs the upload; it ends once
        // Formulary is listed.
        updateOnComingToTheForeground(NetUpdateHost.FORMULARY);

        assertArrayEquals("my notes".getBytes(StandardCharsets.UTF_8), UpdateStandInServer.uploaded(upload));
        File components = new File(MOBL.urlForInstalledComponents().getPath());
        // The nested Images folder is installed with the component, so the later delete has a
        // subfolder to remove as well.
        assertTrue(new File(components, "Formulary.component/Images/logo.png").isFile());

        // Removing Formulary from the server's folder is what makes the next round send a delete
        // for it.
        FMSFile.deleteFiles(new File(packages.getRoot(), "Formulary.component"));
        NetUpdateHost.offer(packages.getRoot(), "Guide", GUIDE);
        // Queues an RPC aimed at Notice; the returned key reads back the result the app reports.
        String rpc = UpdateStandInServer.rpc(NetUpdateHost.NOTICE, 4, true);

        // whether each delete's target is gone when the delete finishes (the launcher's scan
        // would remove a component folder left without its Info.plist only later)
        List<Boolean> deleted = Collections.synchronizedList(new ArrayList<>());
        // Existence is checked at the moment each delete finishes, so a later scan cannot make the
        // assertion pass. The list is synchronized because the callback's thread is not the test's
        // own.
        NUNotificationsBase deletes = new NUNotificationsBase() {
            @Override
            public void NUNotificationActionItemFinished(NotificationParam notify) {
                if (notify.obj instanceof DeleteAction) {
                    deleted.add(!new File(((DeleteAction) notify.obj).getFile().getPath()).exists());
                }
            }
        };
        NUNotificationCenter.AddObserver(deletes, Notifications.NUNotificationActionItemFinished);
        try {
            // The observer is removed in finally, so it stays registered with the static
            // notification center only for this round, even if the round throws.
            updateOnComingToTheForeground(GUIDE);
        } finally {
            NUNotificationCenter.deleteObserver(deletes, Notifications.NUNotificationActionItemFinished);
        }

        assertTrue(new File(components, "Guide.component/Info.plist").isFile());
        // Exactly one delete must have finished, with its target already gone at that moment.
        assertEquals(Collections.singletonList(true), deleted);
        assertFalse(new File(components, "Formulary.component").exists());
        // The RPC's effect: Notice is still known to the component manager but is hidden.
        assertTrue(BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(NetUpdateHost.NOTICE).isHidden());
        assertEquals(Integer.valueOf(1), UpdateStandInServer.rpcResult(rpc));
    }

    /**
     * Brings the launcher to the foreground more than an hour after the last update, lets the
     * check install what it finds and waits until the launcher's components list the one named.
     */
    private void updateOnComingToTheForeground(String installed) {
        // Two hours back rather than one keeps the stored date well past the one-hour limit when
        // the launcher comes forward.
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, Updater.kLastSuccessfulNetUpdateDate,
                System.currentTimeMillis() - 2 * HOUR);
        // The first round creates and sets up the launcher. Later rounds cycle it through pause,
        // stop, start and resume, so it comes back to the foreground as on a device.
        if (launcher == null) {
            launcher = Robolectric.buildActivity(LancherTabActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class)).setup();
        } else {
            launcher.pause().stop().start().resume();
        }
        // Coming to the foreground makes the app send these two commands in turn. Handing them
        // over in this order runs the check and then the install.
        NetUpdateHost.deliver(service, ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        NetUpdateHost.deliver(service, ServiceEvent.INSTALL_UPDATES);
        // The round is over once the component manager lists the named id.
        AppRun.await(() -> BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(installed));
    }
}
