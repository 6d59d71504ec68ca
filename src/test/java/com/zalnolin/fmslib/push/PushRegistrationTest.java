package com.zalnolin.fmslib.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.ui.activity.NotificationTabActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnorix.dynamed.AppRun;

import stubs.services.ServicesStandInServer;

/**
 * The launcher registers the device for push (FMSGCMManager.getInstance(), LancherTabActivity's
 * onCreate) with the push server of config.plist, the services host's stand-in; once registered,
 * the app fetches the notifications sent to the device into its Realm store, which the
 * notifications tab lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private Application app;
    private String device;

    @Before
    public void setUp() {
        AppRun.device();
        app = RuntimeEnvironment.getApplication();
        device = FMSDevice.getSubscriptionId();
    }

    @After
    public void stopServer() {
        ServicesStandInServer.stop();
    }

    /** Opens the notifications tab, which marks what it shows as read. */
    private ListView openTab() {
        Activity tab = AppRun.start(new Intent(app, NotificationTabActivity.class));
        return tab.findViewById(R.id.listViewNotifications);
    }

    /** The style of the row's message in the tab's list. */
    private static int style(ListView list, String text) {
        return AppRun.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView message = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                if (text.equals(message.getText().toString())) {
                    return message.getTypeface() == null ? Typeface.NORMAL : message.getTypeface().getStyle();
                }
            }
            return null;
        });
    }

    @Test
    public void registrationReachesTheServerAndTheNotificationsSentComeToTheTabUnreadMarked() throws Exception {
        ServicesStandInServer.start();
        ServicesStandInServer.sendNotification(device, "Welcome to DynaMed", "https://www.example.com/welcome");

        FMSGCMManager.getInstance();

        JSONObject registration = AppRun.await(() -> ServicesStandInServer.registration(device));
        assertEquals(GCMRegistrar.getRegistrationId(app), registration.getString("token"));
        assertEquals("DynaMed", registration.getJSONObject("container").getString("name"));
        AppRun.await(() -> FMSNotifications.getNotificationsList().size() == 1);
        assertEquals(Typeface.BOLD, style(openTab(), "Welcome to DynaMed"));
        AppRun.await(() -> FMSNotifications.getNewNotificationsCount() == 0);

        // The next start of the launcher registers again and fetches what was sent since.
        ServicesStandInServer.sendNotification(device, "New topics are available", "https://www.example.com/news");
        FMSGCMManager.onDestroy();
        FMSGCMManager.getInstance();

        AppRun.await(() -> FMSNotifications.getNotificationsList().size() == 2);
        ListView list = openTab();
        assertEquals(Typeface.BOLD, style(list, "New topics are available"));
        assertEquals(Typeface.NORMAL, style(list, "Welcome to DynaMed"));
    }

    @Test
    public void registrationWithTheServerDownReportsTheFailureOnce() {
        ServerUtilities.register(app, "token");

        long reports = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(intent.getAction())).count();
        assertEquals(1, reports);
    }
}
