// Stand-in for the Realm mobile database (the library is not served by any registry): an object
// store per RealmConfiguration, kept in memory and saved to the configuration's file on each
// commit, so that it survives restarts. Queries read the model classes' fields by reflection.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Realm {

    static Context applicationContext;

    final RealmStore store;

    private Realm(RealmConfiguration configuration) {
        this.store = RealmStore.forConfiguration(configuration);
    }

    /**
     * Must be called once (from the Application) before any RealmConfiguration is built.
     */
    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a copy of the object. When its class has a @PrimaryKey field and an object with the
     * same key is stored, that object takes the new values instead. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            E copy = RealmStore.deepCopy(object);
            Field key = RealmStore.primaryKey(object.getClass());
            if (key != null) {
                Object id = RealmStore.get(key, copy);
                for (RealmObject row : store.rows(object.getClass())) {
                    Object rowId = RealmStore.get(key, row);
                    if (rowId == null ? id == null : rowId.equals(id)) {
                        RealmStore.copyFields(copy, row);
                        return (E) row;
                    }
                }
            }
            store.add(copy);
            return copy;
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /**
     * Detached deep copies, in an ArrayList; changing them does not change the store.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        ArrayList<E> list = new ArrayList<>();
        for (E object : objects) {
            list.add(object);
        }
        synchronized (store) {
            return RealmStore.deepCopy(list);
        }
    }

    /**
     * Runs the transaction while holding the store, then saves it and tells the change listeners.
     * If the transaction throws, the store goes back to its last committed state and the
     * exception is rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            try {
                transaction.execute(this);
                store.save();
            } catch (RuntimeException | Error e) {
                store.load();
                throw e;
            }
            store.notifyListeners();
        }
    }

    /**
     * Runs the transaction right away on the calling thread; a failure goes to onError.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            onError.onError(e);
        }
    }

    /**
     * Ends the change listeners added through this instance. The store stays open for others.
     */
    public void close() {
        store.removeListeners(this);
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnError {
            void onError(Throwable error);
        }
    }
}
