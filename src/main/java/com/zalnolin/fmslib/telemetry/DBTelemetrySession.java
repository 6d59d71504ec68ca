/*
 * greenDAO session over the telemetry database, holding one DAO per entity type. The constructor
 * clones each of the master's four configs, gives the clone an identity scope of the requested
 * type, builds the DAO on it with this session, and registers it under its entity class. Because
 * the configs are cloned, each session keeps its own identity cache rather than sharing one with
 * other sessions. The getters return the same DAO instances for as long as the session lives.
 */
package com.zalnolin.fmslib.telemetry;

import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryComponentFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryDetailFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryEntryFactory;
import com.zalnolin.fmslib.telemetry.telemetry.FMSTelemetryItemFactory;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DBTelemetrySession extends AbstractDaoSession {

    private final DaoConfig fmsEntryFactoryConfig;
    private final DaoConfig fmsItemFactoryConfig;
    private final DaoConfig fmsComponentFactoryConfig;
    private final DaoConfig fmsDetailsFactoryConfig;

    private final FMSTelemetryEntryFactory fmsEntryFactory;
    private final FMSTelemetryItemFactory fmsItemFactory;
    private final FMSTelemetryComponentFactory fmsComponentFactory;
    private final FMSTelemetryDetailFactory fmsDetailsFactory;

    public DBTelemetrySession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class the master did not register, and clone would then throw
        // NullPointerException. DBTelemetryMaster registers all four classes.
        fmsEntryFactoryConfig = daoConfigMap.get(FMSTelemetryEntryFactory.class).clone();
        // This must run on the clone, before the DAO is built, so that the DAO uses this session's
        // cache and not the master's.
        fmsEntryFactoryConfig.initIdentityScope(type);

        fmsItemFactoryConfig = daoConfigMap.get(FMSTelemetryItemFactory.class).clone();
        fmsItemFactoryConfig.initIdentityScope(type);

        fmsComponentFactoryConfig = daoConfigMap.get(FMSTelemetryComponentFactory.class).clone();
        fmsComponentFactoryConfig.initIdentityScope(type);

        fmsDetailsFactoryConfig = daoConfigMap.get(FMSTelemetryDetailFactory.class).clone();
        fmsDetailsFactoryConfig.initIdentityScope(type);

        // Each DAO gets this session, so the entities it loads can reach the session they came
        // from.
        fmsEntryFactory = new FMSTelemetryEntryFactory(fmsEntryFactoryConfig, this);
        fmsItemFactory = new FMSTelemetryItemFactory(fmsItemFactoryConfig, this);
        fmsComponentFactory = new FMSTelemetryComponentFactory(fmsComponentFactoryConfig, this);
        fmsDetailsFactory = new FMSTelemetryDetailFactory(fmsDetailsFactoryConfig, this);

        // Maps each entity class to its DAO, so the session's generic calls such as insert(entity)
        // or load(class, key) reach the right table.
        registerDao(FMSTelemetryEntry.class, fmsEntryFactory);
        registerDao(FMSTelemetryItem.class, fmsItemFactory);
        registerDao(FMSTelemetryComponent.class, fmsComponentFactory);
        registerDao(FMSTelemetryDetail.class, fmsDetailsFactory);
    }

    public FMSTelemetryEntryFactory getFmsEntryFactory() {
        return fmsEntryFactory;
    }

    public FMSTelemetryItemFactory getFmsItemFactory() {
        return fmsItemFactory;
    }

    public FMSTelemetryComponentFactory getFmsComponetFactory() {
        return fmsComponentFactory;
    }

    public FMSTelemetryDetailFactory getFmsDetailsFactory() {
        return fmsDetailsFactory;
    }

}
