/*
 * Maps FMSTelemetryDetail objects to rows of a four-column SQLite table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. greenDAO calls bindValues when writing
 * and readKey or readEntity when reading, and the column positions match the Properties ordinals.
 * After an insert, updateKeyAfterInsert copies the generated row id into the entity.
 * loadDetailsByIndetefy selects the rows of one entry identifier, and delete removes a batch in
 * one transaction.
 */
package com.zalnolin.fmslib.telemetry.telemetry;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalnolin.fmslib.telemetry.DBTelemetrySession;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * greenDAO access object for FMSTelemetryDetail rows: the key/value pairs of an entry, linked to it
 * by the entry identifier.
 */
public class FMSTelemetryDetailFactory extends AbstractDao<FMSTelemetryDetail, Long> {

    public static final String TABLENAME = "FMSTelemetryDetail";

    /**
     * Properties of entity FMSTelemetryDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks ordinal 0 as the primary key, stored in column "_id"; each ordinal
         * is also the cursor position, relative to the offset, that readEntity reads.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property entryIdentifier = new Property(1, String.class, "entryIdentifier", false, "entryIdentifier");
        public final static Property key = new Property(2, String.class, "key", false, "key");
        public final static Property value = new Property(3, String.class, "value", false, "value");
    }

    public FMSTelemetryDetailFactory(DaoConfig config) {
        super(config);
    }

    public FMSTelemetryDetailFactory(DaoConfig config, DBTelemetrySession session) {
        super(config, session);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite hand out ids that keep growing and are not reused after
        // deletes, which is why sorting by id gives insertion order; entryIdentifier is NOT NULL,
        // while key and value may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'entryIdentifier' TEXT NOT NULL, " + // 1: entryIdentifier
                "'key' TEXT, " + // 2: key
                "'value' TEXT" + // 3: value
                ");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, FMSTelemetryDetail entity) {
        // The statement is reused between rows, so bindings are cleared first: a null key or value
        // then skips its bind and stays NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check to match the NOT NULL column; a null identifier makes
        // bindString throw IllegalArgumentException.
        stmt.bindString(2, entity.getEntryIdentifier());

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets greenDAO read this entity out of a wider cursor; with offset 4 the id
        // comes from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public FMSTelemetryDetail readEntity(Cursor cursor, int offset) {
        // entryIdentifier needs no isNull check because its column never holds NULL; the other
        // columns turn SQL NULL into Java null.
        FMSTelemetryDetail entity = new FMSTelemetryDetail(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // entryIdentifier
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // value
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, FMSTelemetryDetail entity, int offset) {
        // Refills an existing object in place, reading the same columns as the constructor call
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEntryIdentifier(cursor.getString(offset + 1));
        entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(FMSTelemetryDetail entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the rowid is the _id value itself, so the entity now
        // matches its stored row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(FMSTelemetryDetail entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns the details of one entry in insertion order (empty when it has none).
     */
    public List<FMSTelemetryDetail> loadDetailsByIndetefy(String entryId) {
        // Sorting by the autoincrement id returns the rows in insertion order; an identifier with
        // no rows gives an empty list.
        return queryBuilder().where(Properties.entryIdentifier.eq(entryId)).orderAsc(Properties.id).list();
    }

    /**
     * Deletes the given detail rows in one transaction.
     */
    public void delete(List<FMSTelemetryDetail> details) {
        // All deletes run in one transaction, so a failure part-way rolls back the whole batch.
        deleteInTx(details);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO write the generated id back through updateKeyAfterInsert.
        return true;
    }

}
