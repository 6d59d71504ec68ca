/*
 * greenDAO master for the telemetry SQLite database. It creates or drops the four telemetry tables
 * together, registers a DaoConfig for each DAO class, and hands out sessions that clone those
 * configs. DevOpenHelper opens the file: it creates the tables on a new database, and on a version
 * change it drops every table, along with its stored rows, and creates them again.
 */
package com.zalnolin.fmslib.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryItemFactory;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DBTelemetryMaster extends AbstractDaoMaster {

    /**
     * The same value goes to both the helper and AbstractDaoMaster. Raising it makes
     * DevOpenHelper.onUpgrade drop and recreate every table on devices that already have a
     * database.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        FMSTelemetryEntryFactory.createTable(db, ifNotExists);
        FMSTelemetryItemFactory.createTable(db, ifNotExists);
        FMSTelemetryComponentFactory.createTable(db, ifNotExists);
        FMSTelemetryDetailFactory.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FMSTelemetryEntryFactory.dropTable(db, ifExists);
        FMSTelemetryItemFactory.dropTable(db, ifExists);
        FMSTelemetryComponentFactory.dropTable(db, ifExists);
        FMSTelemetryDetailFactory.dropTable(db, ifExists);
    }

    /**
     * WARNING: Drops all tables on upgrade! Use only during development.
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            // SQLiteOpenHelper compares SCHEMA_VERSION with the version stored in the file. It
            // calls onCreate for a new file and onUpgrade when the stored version is lower.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // false: a new database has no tables yet, so plain CREATE TABLE statements are used.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // true, so a table that is already missing does not make the drop fail before the
            // tables are recreated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DBTelemetryMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DaoConfig that is stored in daoConfigMap under the DAO
        // class. DBTelemetrySession looks up exactly these four classes.
        registerDaoClass(FMSTelemetryEntryFactory.class);
        registerDaoClass(FMSTelemetryItemFactory.class);
        registerDaoClass(FMSTelemetryComponentFactory.class);
        registerDaoClass(FMSTelemetryDetailFactory.class);
    }

    @Override
    public DBTelemetrySession newSession() {
        // The no-argument form uses a Session identity scope, so within one session a row loaded
        // twice by key gives back the same object.
        return new DBTelemetrySession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DBTelemetrySession newSession(IdentityScopeType type) {
        return new DBTelemetrySession(db, type, daoConfigMap);
    }

}
