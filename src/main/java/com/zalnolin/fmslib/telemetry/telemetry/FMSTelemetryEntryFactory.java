/*
 * Maps FMSTelemetryEntry objects to a four-column text table keyed by a string identifier, using
 * greenDAO's AbstractDao. Column positions must match across Properties, createTable, bindValues
 * and both readEntity methods. Bind indexes are one higher than the cursor offsets. The two list
 * helpers also read or delete each entry's detail rows through the session's details DAO. They
 * therefore require that this DAO was created with a DBTelemetrySession.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

public class FMSTelemetryEntryFactory extends AbstractDao<FMSTelemetryEntry, String> {

    public static final String TAG = "FMSTelemetryEntryFactory";

    public static final String TABLENAME = "FMSTelemetryEntry";

    /**
     * Properties of entity FMSTelemetryEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 3 are the cursor offsets used by readEntity, and each is one less than
         * the bind index in bindValues.
         */
        public final static Property identifier = new Property(0, String.class, "identifier", true, "identifier");
        public final static Property date = new Property(1, String.class, "date", false, "date");
        public final static Property item = new Property(2, String.class, "item", false, "item");
        public final static Property component = new Property(3, String.class, "component", false, "component");

    }

    public FMSTelemetryEntryFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryEntryFactory(DaoConfig config, DBTelemetrySession session) {
        super(config, session);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // identifier is the primary key, so inserting an entry whose identifier already exists
        // fails. date and item reject NULL at the database level as well.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'identifier' TEXT PRIMARY KEY ," + // 0: identifier
                "'date' TEXT NOT NULL, " + // 1: date
                "'item' TEXT NOT NULL, " + // 2: item
                "'component' TEXT" + // 3: component
                ");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryEntry entity) {
        // The compiled statement is reused across inserts. Clearing it makes a null identifier or
        // component bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String identifier = entity.getIdentifier();
        if (identifier != null) {
            stmt.bindString(1, identifier);
        }
        // bindString throws on null, so date and item must be non-null here.
        stmt.bindString(2, entity.getDate());
        stmt.bindString(3, entity.getItem());
        String component = entity.getComponent();
        if (component != null) {
            stmt.bindString(4, component);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public FMSTelemetryEntry readEntity(Cursor cursor, int offset) {
        // getString returns null for a NULL column, so a component stored as NULL reads back as
        // null, not "".
        FMSTelemetryEntry entity = new FMSTelemetryEntry(
                cursor.getString(offset + 0), // identifier
                cursor.getString(offset + 1), // date
                cursor.getString(offset + 2), // item
                cursor.getString(offset + 3) // component

        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryEntry entity, int offset) {
        entity.setIdentifier(cursor.getString(offset + 0));
        entity.setDate(cursor.getString(offset + 1));
        entity.setItem(cursor.getString(offset + 2));
        entity.setComponent(cursor.getString(offset + 3));

    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(FMSTelemetryEntry entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(FMSTelemetryEntry entity) {
        if (entity != null) {
            return entity.getIdentifier();
        } else {
            return null;
        }
    }

    /**
     * Deletes each entry and then its details one by one, with no transaction around the loop, so
     * a failure partway leaves the earlier entries already removed. It uses the details attached
     * to each entry, as loadAllWithDetails does, rather than querying them.
     */
    public void delete(List<FMSTelemetryEntry> all) {

        for (FMSTelemetryEntry item : all) {

            this.delete(item);
            ((DBTelemetrySession) getSession()).getFmsDetailsFactory().delete(item.getDetails());

        }

    }

    /**
     * Runs one details query per entry after loading all entries, so the cost grows with the
     * number of stored entries.
     */
    public List<FMSTelemetryEntry> loadAllWithDetails() {
        List<FMSTelemetryEntry> all = this.loadAll();
        for (FMSTelemetryEntry item : all) {


            item.setDetails(((DBTelemetrySession) getSession()).getFmsDetailsFactory().loadDetailsByIndetefy(item.getIdentifier()));
        }
        return all;

    }


    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
