package com.zalnolin.mobl.model;

import android.content.Context;

import io.realm.RealmConfiguration;

/**
 * The MOBL bookmarks live in a Realm file of their own, apart from the notification messages.
 * Realm.init must have run first (FMSApplication.onCreate does it).
 */
public class RealmMOBLManager {

    private static final String REALM_NAME = "mobl.realm";
    private static final long SCHEMA_VERSION = 1;

    public static RealmConfiguration getRealmConfig(Context context) {
        return new RealmConfiguration.Builder()
                .name(REALM_NAME)
                .schemaVersion(SCHEMA_VERSION)
                .deleteRealmIfMigrationNeeded()
                .build();
    }
}
