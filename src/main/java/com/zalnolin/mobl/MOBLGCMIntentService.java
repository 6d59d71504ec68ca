package com.zalnolin.mobl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnolin.fmslib.push.FMSGCMIntentService;

/**
 * The GCM IntentService. Gets invoked when Push Notification messages are received, as driven by
 * the MOBLGCMReceiver class.
 */
public class MOBLGCMIntentService extends FMSGCMIntentService {
    /**
     * Extra key on content-available pushes. Its value is matched against "true" ignoring case.
     */
    static final String kContentAvailable = "gcm.notification.content_available";
    // The name of the "category" key in Android push notifications
    static final String kCategory = "category";
    // The name the "content" key in Android push notifications
    static final String kContent = "content";

    @Override
    public void onCreate() {
        super.onCreate();

        // Run as a foreground service, which requires posting a notification
        Context context = MOBLApplication.appContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel id comes from the fms_appid resource and the name from app_name. Creating a
        // channel that already exists with the same values has no effect, so this can run on every
        // onCreate.
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.fms_appid);
        String channelName = context.getString(R.string.app_name);
        NotificationCompat.Builder b;

        // For Android 8.0 and newer, we must use Notification Channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            b = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before Android 8.0 there are no channels, so the builder takes no channel id.
            b = new NotificationCompat.Builder(context);
        }

        b.setContentTitle(channelName);
        b.setContentText("Processing notifications");
        b.setSmallIcon(R.mipmap.ic_notification);
        b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        b.setStyle(new NotificationCompat.BigTextStyle().bigText("Processing notifications"));

        Notification notification = b.build();
        // MOBLGCMReceiver starts this service with startForegroundService, which obliges it to
        // call startForeground soon after. The notification id must be non-zero.
        startForeground(42, notification);
    }

    @Override
    protected boolean performApplicationSpecificNotificationProcessing(Context context, Intent intent) {
        // Handles remote notifications flagged as content-available updates

        if (intent.hasExtra(kContentAvailable) && intent.getStringExtra(kContentAvailable).toLowerCase().equals("true")) {
            // Forward the update, with its category and content, as a local broadcast
            Intent broadcastIntent = new Intent(MOBLNotificationReceiver.notificationAction());
            broadcastIntent.putExtra(MOBLNotificationReceiver.NOTIFICATION_UPDATE_EXIST, true);

            if (intent.hasExtra(kCategory)) {
                broadcastIntent.putExtra(kCategory, intent.getStringExtra(kCategory));
            }

            if (intent.hasExtra(kContent)) {
                broadcastIntent.putExtra(kContent, intent.getStringExtra(kContent));
            }

            // A local broadcast reaches only receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

            return true;
        }

        return false;
    }
}
