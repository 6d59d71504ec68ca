/*
 * Sets up GCM push registration for the app as a lazily created singleton. On first getInstance,
 * the constructor checks device and manifest support, then messagerConfig registers a logging
 * receiver for displayMessage broadcasts, starts GCM registration and runs
 * ServerUtilities.register on a background task. The instance holds the application, the GCMConfig
 * read by the service and ServerUtilities, and the pending task. onDestroy cancels that task,
 * releases the receiver and GCM resources and clears the singleton, so the next getInstance
 * repeats the whole setup.
 */
package com.zalnolin.fmslib.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.google.android.gcm.GCMRegistrar;

public class FMSGCMManager {
    /**
     * Created by the first getInstance and reset to null by onDestroy.
     */
    private static FMSGCMManager mInstance = null;
    private Application application = null;
    private GCMConfig gcmConfig;

    /**
     * Non-null only while the server registration task is pending; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask;

    private FMSGCMManager(Application application, GCMConfig gcmConfig) {
        this.application = application;
        this.gcmConfig = gcmConfig;
        initGSM();
    }

    public static FMSGCMManager getInstance() {
        if (mInstance == null) {
            FMSApplication fmsApplication = FMSApplication.getInstance();
            mInstance = new FMSGCMManager(fmsApplication, fmsApplication.getGCMConfig());
            mInstance.messagerConfig();
        }
        return mInstance;
    }

    private void initGSM() {
        try {
            // checkDevice throws UnsupportedOperationException on devices without GCM support;
            // that case is logged and construction continues.
            GCMRegistrar.checkDevice(application);
            GCMRegistrar.checkManifest(application);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    private void messagerConfig() {
        FMSApplication.registerAppReceiver(application, mHandleMessageReceiver,
                new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        // Starts registration with the sender id from the config; the result arrives later through
        // the GCM service callbacks.
        GCMRegistrar.register(application, gcmConfig.SENDER_ID);

        // This id is read right after register is requested, so it is the one already stored at
        // this point.
        final String newRegId = getRegistrationId();
        FMSLog.i("newRegId:" + newRegId);

        mRegisterTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FMSLog.i("GCM: make registration:");
                // Runs on the background thread because it performs a network post.
                boolean registered = ServerUtilities.register(application, newRegId);
                // At this point all attempts to register with the app
                // server failed, so we need to unregister the device
                // from GCM - the app will try to register again when
                // it is restarted. Note that GCM will send an
                // unregistered callback upon completion, but
                // GCMIntentService.onUnregistered() will ignore it.
                if (!registered) {
                    FMSLog.i("GCM: make unRegistration:");
                    // Undoing GCM registration makes the next app start try again; the
                    // onUnregistered callback that follows skips the server call while the device
                    // is not marked registered on the server.
                    GCMRegistrar.unregister(application);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mRegisterTask = null;
            }

        };
        // The receiver field is set by its initializer before the constructor body runs, so it
        // exists by the time this task starts.
        mRegisterTask.execute(null, null, null);

    }

    public static void onDestroy() {
        if (mInstance != null) {
            if (mInstance.mRegisterTask != null) {
                mInstance.mRegisterTask.cancel(true);
            }
            try {
                // Unregistering a receiver that is not registered throws, so the failure is caught
                // and logged rather than stopping the GCM cleanup below.
                mInstance.application.unregisterReceiver(mInstance.mHandleMessageReceiver);

            } catch (Exception e) {
                e.printStackTrace();
            }
            GCMRegistrar.onDestroy(mInstance.application);
        }
        // Cleared even when no instance existed, so getInstance always builds a new one after this
        // call.
        mInstance = null;
    }
    public GCMConfig getGcmConfig() {
        return gcmConfig;
    }

    public String getRegistrationId() {
        return GCMRegistrar.getRegistrationId(application);
    }


    /**
     * Fields read by the push code: SENDER_ID for GCM, serverUrl for the server endpoints,
     * classStartAppOnNotification as the activity opened from a notification.
     */
    @SuppressWarnings("unused")
    public static class GCMConfig {
        public String SENDER_ID;
        public String accountName;
        public String serverUrl;
        public Class classStartAppOnNotification;
        public String tpAccountID;

    }

    // Logs the messages broadcast through CommonUtilities.displayMessage
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // CommonUtilities.displayMessage always puts EXTRA_MESSAGE, so the extras
                    // bundle is present for broadcasts sent that way.
                    FMSLog.i("!!! onReceive !!!"
                            + " action:" + intent.getAction()
                            + " m:" + intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE));
                }
            };
}
