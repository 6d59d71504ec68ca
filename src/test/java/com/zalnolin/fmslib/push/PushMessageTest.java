/*
 * Drives incoming push messages end to end under Robolectric. push() sends the GCM broadcast to
 * the app's package, checks that the receiver started the GCM intent service, then runs that
 * service by hand, since Robolectric only records started services. One test checks that an
 * ordinary message posts a notification and also shows an alert over the foreground activity,
 * whose View button opens the message's url. The other checks that a content-available message
 * starts the update service and posts nothing. notificationWithText finds a posted notification by
 * its body text.
 */
package com.zalnolin.fmslib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.MOBLGCMIntentService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;
import org.zalnorix.dynamed.lancher.activity.SplashScreenActivity;

/**
 * A GCM message sent to the app goes through the manifest's receiver to the app's GCM intent
 * service, which hands it on as a local broadcast to the receiver the application registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;

    @Before
    public void setUp() {
        AppRun.device();
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the GCM broadcast and runs the service the receiver started, as Android would. */
    private void push(Intent message) {
        // setPackage limits the broadcast to this app, so the receiver declared in this package
        // gets it.
        app.sendBroadcast(message.setPackage(app.getPackageName()));
        AppRun.settle(50);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MOBLGCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MOBLGCMIntentService.class, started).create().startCommand(0, 1);
    }

    private Notification notificationWithText(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text does
            // not match and the lookup moves on instead of throwing.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void messageIsPostedInTheStatusBarAndShownOverTheAppWithAViewButtonForItsUrl() {
        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        // Clears services recorded while the activity was set up, so push() reads the one its own
        // broadcast started.
        shadowOf(app).clearStartedServices();

        push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "New topics are available")
                .putExtra("title", "DynaMed")
                .putExtra("url", "https://www.example.com/news"));

        Notification posted = AppRun.await(() -> notificationWithText("New topics are available"));
        assertEquals("DynaMed", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.fms_appid), posted.getChannelId());
        // Tapping the notification launches the splash screen with ACTION_VIEW rather than opening
        // the url directly.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());

        // With an FMSActivity in front, the message also comes up as an alert inside the app.
        Dialog alert = AppRun.await(ShadowDialog::getLatestDialog);
        assertTrue(alert instanceof FMSAlertController && alert.isShowing());
        assertEquals("New topics are available", ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        Button view = alert.findViewById(R.id.button_0_horizontal);
        assertEquals("View", view.getText().toString());
        assertEquals("Close", ((Button) alert.findViewById(R.id.button_1_horizontal)).getText().toString());

        view.performClick();
        // The click must start an activity from the front activity, with the message's url as its
        // data.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.example.com/news", opened.getDataString());
    }

    @Test
    public void contentAvailablePushStartsTheUpdateServiceInsteadOfANotification() {
        push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.content_available", "TRUE")
                .putExtra("category", "update")
                .putExtra("message", "Content update"));

        // The next service started after the one push() ran must be the update service, carrying
        // the check-and-install event and the push's category.
        Intent update = AppRun.await(() -> shadowOf(app).getNextStartedService());
        assertEquals(NetUpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL, update.getSerializableExtra("event"));
        assertEquals("update", update.getStringExtra("category"));
        // No notification carries the message text, so a content-available push is not shown in
        // the status bar.
        assertNull(notificationWithText("Content update"));
    }
}
