/*
 * Stores FMSTelemetryItem names in a two-column SQLite table through greenDAO's AbstractDao.
 * Static helpers create and drop the table. bindValues writes an entity, readKey and readEntity
 * read one at a cursor offset, and updateKeyAfterInsert copies the new row id back. loadItemByName
 * looks an item up by its name.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * greenDAO access object for FMSTelemetryItem rows: one row per logged entry name.
 */
public class FMSTelemetryItemFactory extends AbstractDao<FMSTelemetryItem, Long> {

    public static final String TABLENAME = "FMSTelemetryItem";

    /**
     * Properties of entity FMSTelemetryItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * id is the primary key in column _id at cursor position 0; name sits at position 1.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "name");
    }

    public FMSTelemetryItemFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryItemFactory(DaoConfig config, DBTelemetrySession session) {
        super(config, session);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // name is NOT NULL but not UNIQUE, so the table can hold the same name more than once.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'name' TEXT NOT NULL" + // 1: name
                ");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryItem entity) {
        // The statement is reused, so old bindings are cleared; a null id then leaves parameter 1
        // NULL and SQLite assigns the next row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check to match the NOT NULL column; a null name makes bindString
        // throw IllegalArgumentException.
        stmt.bindString(2, entity.getName());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public FMSTelemetryItem readEntity(Cursor cursor, int offset) {
        // name is read without isNull because its column never holds NULL.
        FMSTelemetryItem entity = new FMSTelemetryItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1) // name
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(FMSTelemetryItem entity, long rowId) {
        // Writes the new rowid, which is the _id value, into the entity so that later updates and
        // deletes find its row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(FMSTelemetryItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns the first item stored under this name, or null when the name was never logged.
     */
    public FMSTelemetryItem loadItemByName(String name) {
        // limit(1) fetches at most one row; with no sort order, SQLite decides which of several
        // rows sharing a name comes back.
        List<FMSTelemetryItem> items = queryBuilder().where(Properties.name.eq(name)).limit(1).list();
        // An empty result means the name has no row, reported as null.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
