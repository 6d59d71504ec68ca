// Stand-in for the Google Cloud Messaging client library (the push service is shut down and the
// library is not served by any registry). It hands the app a registration id of its own making,
// kept in SharedPreferences, through the same broadcast the app's GCM receiver handles.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Nothing to check: the stand-in needs no push service on the device.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Nothing to check: the app's manifest routes the registration broadcast to its service.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Keeps the stored registration id, or makes and stores a new one, and sends it to the app's
     * receiver as a REGISTRATION broadcast; the receiver hands it to the intent service's
     * onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString();
            preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        }
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /**
     * Forgets the registration id and sends it to the intent service's onUnregistered.
     */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        preferences(context).edit().remove(PROPERTY_REG_ID).apply();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_UNREGISTERED, regId));
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
