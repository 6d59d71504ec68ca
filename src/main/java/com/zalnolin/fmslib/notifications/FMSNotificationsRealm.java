package com.zalnolin.fmslib.notifications;

import android.content.Context;

import io.realm.RealmConfiguration;

/**
 * The notification messages live in a Realm file of their own, apart from the app's other Realm
 * data. Realm.init must have run first (FMSApplication.onCreate does it).
 */
public class FMSNotificationsRealm {

    private static final String REALM_NAME = "fmsnotifications.realm";
    private static final long SCHEMA_VERSION = 1;

    public static RealmConfiguration getRealmConfig(Context context) {
        return new RealmConfiguration.Builder()
                .name(REALM_NAME)
                .schemaVersion(SCHEMA_VERSION)
                .deleteRealmIfMigrationNeeded()
                .build();
    }
}
