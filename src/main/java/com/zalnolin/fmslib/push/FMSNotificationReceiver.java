package com.zalnolin.fmslib.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

import org.jetbrains.annotations.NotNull;

public class FMSNotificationReceiver extends BroadcastReceiver {

    /**
     * Notification ids start at a random value and increment, so each message posts a separate
     * entry instead of replacing the previous one.
     */
    static int count = (int) (Math.random()* 1000000);

    /**
     * The action is prefixed with the app id, so apps using this library each listen on their own
     * action.
     */
    public static String notificationAction()
    {
        FMSApplication app = FMSApplication.getInstance();
        return app.getAppId() + ".NotificationAction";
    }

    /**
     * Method called on Receiving a new message
     *
     * This takes a notification message and posts a notification so it will appear in the status bar.  It
     * also creates an alert dialog (if the app is currently running) with the message and possibly a link.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle extras;

        extras = intent.getExtras();
        StringBuilder msg = new StringBuilder();

        // All extra values are joined in key-set order. The result is the message text only when
        // there is no "message" extra.
        for (String key : extras.keySet()) {
            String stringValue = extras.get(key).toString();
            Log.i(FMSApplication.APP_LOG_TAG, "onReceive: " + key + " = " + stringValue);
            msg.append(stringValue);
        }

        NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Captured up front. An alert pops up only when an FMSActivity is in the foreground.
        FMSActivity currentActivity = FMSActivity.foregroundActivity();

        // The push notification configuration must be there.
        if (FMSGCMManager.getInstance() != null) {

            // Set up the intent that docks on the notification
            Intent startAppOnNotificationIntent = new Intent(context, FMSGCMManager.getInstance().getGcmConfig().classStartAppOnNotification);
            // Reuses an existing instance of the target activity instead of stacking a new one.
            startAppOnNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Play around with action, data and component to open an activity if URL provided
            String message = "";
            String title = "";
            Uri url = null;

            if (extras.containsKey("message")) {
                message = extras.getString("message");
            }
            else {
                message = msg.toString();
            }

            if (extras.containsKey("title")) {
                title = extras.getString("title");
            }

            // With a URL the intent becomes ACTION_VIEW with that data. Its component stays set,
            // so it still opens classStartAppOnNotification.
            if (extras.containsKey("url")) {
                url = Uri.parse(extras.get("url").toString());
                startAppOnNotificationIntent.setAction(Intent.ACTION_VIEW);
                startAppOnNotificationIntent.setData(url);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT. Notifications whose intents have equal
            // action and data share one PendingIntent, and the newest update replaces its
            // contents.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startAppOnNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel id is the fms_appid string.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.fms_appid));

            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(title).bigText(message));
            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();

            // This causes the notification to disappear when the user taps it
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Make the notification
            Log.i(FMSApplication.APP_LOG_TAG, "onReceive: About to notify()");
            nmgr.notify(count++, notification);
            Log.i(FMSApplication.APP_LOG_TAG, "onReceive: Back from notify()");


            // If we are in the foreground, pop up an alert
            if (currentActivity != null) {

                // This is necessary for the UI methods.
                final FMSActivity foregroundActivity = currentActivity;
                final String finalTitle = title;
                final String finalMessage = message;
                final Uri finalUrl = url;
                final Intent finalNotificationIntent = startAppOnNotificationIntent;

                // Add a new alert to the UI thread.
                foregroundActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FMSAlertController controller =
                                new FMSAlertController(foregroundActivity, finalTitle, finalMessage, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        // The View button is offered only when a URL came with the message. Close
                        // is always added.
                        if (finalUrl != null) {
                            controller.addAction(new FMSAlertAction(R.string.notification_button_view, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                    new FMSAlertAction.FMSAlertActionHandler() {
                                        @Override
                                        public void handler(@NotNull FMSAlertAction action) {
                                            foregroundActivity.startActivity(finalNotificationIntent);
                                        }
                                    }));
                        }

                        controller.addAction(new FMSAlertAction(R.string.notification_button_close, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                        controller.show();
                    }
                });
            }
        }
    }
}
