/*
 * Receives push message broadcasts and hands each intent on to a foreground service in the app's
 * own package, by default MOBLGCMIntentService.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Calls MOBLGCMIntentService when Push Notification messages are received.
 */
public class MOBLGCMReceiver extends BroadcastReceiver {
    /**
     * Subclasses can override this to route messages to another service class; the name is
     * resolved within the context's package.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return MOBLGCMIntentService.class.getName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), getGCMIntentServiceClassName(context));

        // Start the service as a foreground service
        ContextCompat.startForegroundService(context, intent.setComponent(comp));
        // Reports success to the broadcast sender once the service start has been requested.
        setResultCode(Activity.RESULT_OK);
    }
}
