/*
 * greenDAO access object that maps FMSTelemetryComponent objects to rows of its table. createTable
 * and dropTable manage the schema, bindValues writes an entity into a prepared statement, and
 * readKey and readEntity turn cursor columns back into a key or an entity. Column order is fixed
 * by Properties: index 0 is the id and index 1 is the name, and every cursor read adds these
 * indices to the offset it is given. After an insert, the SQLite row id is written back into the
 * entity.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO access object for FMSTelemetryComponent rows: one row per component name. The name is
 * UNIQUE, so inserting a known name throws SQLiteConstraintException.
 */
public class FMSTelemetryComponentFactory extends AbstractDao<FMSTelemetryComponent, Long> {

    public static final String TABLENAME = "FMSTelemetryComponent";

    /**
     * Properties of entity FMSTelemetryComponent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals must match the column order in createTable and the indices used in
         * bindValues and readEntity. The id maps to the _id column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "name");
    }

    public FMSTelemetryComponentFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryComponentFactory(DaoConfig config, DBTelemetrySession session) {
        super(config, session);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an id refers to at
        // most one component over the life of the table.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'name' TEXT NOT NULL UNIQUE" + // 1: name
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
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryComponent entity) {
        // greenDAO reuses the statement. Without clearing, a null id would keep the previous
        // entity's id bound at parameter 1.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id, and
        // updateKeyAfterInsert then copies that id back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws IllegalArgumentException on null, so a component needs a name before
        // it is saved. This matches the NOT NULL column.
        stmt.bindString(2, entity.getName());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. For example, an offset of 3
        // reads the id at column 3 and the name at column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public FMSTelemetryComponent readEntity(Cursor cursor, int offset) {
        FMSTelemetryComponent entity = new FMSTelemetryComponent(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1) // name
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryComponent entity, int offset) {
        // Refills an existing object in place, as a refresh does, instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(FMSTelemetryComponent entity, long rowId) {
        // rowId is what SQLite returned for the insert. With an INTEGER PRIMARY KEY column it is
        // the _id value.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(FMSTelemetryComponent entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // true because the entity has setters, so greenDAO may write the new id and refreshed
        // fields back into an existing object.
        return true;
    }

}
