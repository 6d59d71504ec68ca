package com.zalnolin.fmslib.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class FMSGCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "FMSGCMIntentService";
    static int count = (int) (Math.random() * 1000000);


    @Override
    protected String[] getSenderIds(Context context) {
        // Calling getInstance() here creates the manager on first use, and creating it also starts
        // registration.
        return new String[]{FMSGCMManager.getInstance().getGcmConfig().SENDER_ID};
    }

    /**
     * Method called on device registered
     * <p/>
     * Registers this account/device pair within the server.
     *
     * @param regId The server-specified registration id
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Device registered: regId = " + regId);
        // The result is ignored. The server outcome is recorded through setRegisteredOnServer in
        // ServerUtilities.
        ServerUtilities.register(context, regId);
    }

    /**
     * Method called on device un registered
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Device unregistered");
        // ServerUtilities sets this flag only after a success response, so unregistering from a
        // device the server never accepted skips the server call.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, regId);
        } else {
            // This callback results from the call to unregister made on
            // ServerUtilities when the registration to the server failed.
            Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Received message");

        // Application-specific processing gets a chance to do its stuff first; if it
        // does, we skip our default notification mechanisms.
        if (!performApplicationSpecificNotificationProcessing(context, intent)) {
            Intent notificationReveivedIntent = new Intent(FMSNotificationReceiver.notificationAction());
            notificationReveivedIntent.putExtras(intent.getExtras());
            // Sent locally under the app-specific action, so it reaches FMSNotificationReceiver
            // only if that receiver is registered with LocalBroadcastManager.
            LocalBroadcastManager.getInstance(context).sendBroadcast(notificationReveivedIntent);
        }
    }

    /**
     * Method called on Receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Received deleted messages notification");
        // The string resource takes the count of deleted messages as its format argument.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

	/**
	 * Called from onMessage to give the application-specific notification code
	 * a chance to display the notification first.  Returns true if normal notification code
	 * should *not* be run; return false (the default implementation) to run the standard
	 * processing.
	 */
	protected boolean performApplicationSpecificNotificationProcessing(Context context, Intent intent) {
		return false;
	}

    /**
     * Method called on Error in Recoverable
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(FMSApplication.APP_LOG_TAG, "FMSGCMIntentService: Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }

}
