package com.zalnolin.mobl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.push.FMSNotificationReceiver;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;

/**
 * Receives notifications from device OS when special events is occurred
 * such as push notifications, system boot up event etc
 */
public class MOBLNotificationReceiver extends FMSNotificationReceiver {

    public static String NOTIFICATION_ACTION = "com.zalnolin.mobl.NotificationReceiverAction";
    // Associated property name in bundle to start change download, if there are update in edition
    public static String NOTIFICATION_CHANGES_EXIST = "downloadChanges";
    // Associated property name in bundle to start force update mechanism, if there are app update
    public static String NOTIFICATION_UPDATE_EXIST = "isFlagToStartForceUpdate";

    private static int count = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        FMSLog.d("MOBLNotificationReceiver onReceive " + intent.getAction());
        /*
         * Check if notification is about app update
         */
        if (intent.getBooleanExtra(NOTIFICATION_UPDATE_EXIST, false)) {
            startUpdateInBackground(context, intent.getExtras());

            // The flag is cleared only after the extras were copied into the service intent, so
            // the service still sees it as true.
            intent.putExtra(NOTIFICATION_UPDATE_EXIST, false);
        } else {
            /*
             * Leave if notification does not contain about app force update mechanism started
             */
            super.onReceive(context, intent);
        }
    }

    /**
     * Starts force update mechanism in background
     * @param context
     * @param extras
     */
    private void startUpdateInBackground(Context context, Bundle extras) {
        // This is an explicit intent to NetUpdateService carrying every received extra.
        Intent calculatorIntent = new Intent(context, NetUpdateService.class);
        calculatorIntent.putExtras(extras);
        // The event is added after putExtras, so it replaces any "event" extra that came with the
        // notification.
        calculatorIntent.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
        context.startService(calculatorIntent);
    }
}
