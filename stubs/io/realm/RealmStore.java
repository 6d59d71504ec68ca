// Stand-in for the Realm mobile database (the library is not served by any registry): the store
// behind one configuration. It keeps the objects of each model class in a list, and writes all of
// them with Java serialization to the configuration's file on every commit.
package io.realm;

import android.os.Handler;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One store per file path is shared by every Realm opened on that path, on any thread, and all of
 * them see the very same object instances. Realm instead ties managed objects to the thread of the
 * Realm that read them and throws when one is used on another thread.
 */
final class RealmStore {

    private static final Map<String, RealmStore> stores = new HashMap<>();

    private final File file;
    private HashMap<String, ArrayList<RealmObject>> tables;
    private final List<Listener> listeners = new ArrayList<>();

    private static final class Listener {
        Realm realm;
        RealmResults<?> results;
        RealmChangeListener<RealmResults<?>> listener;
        Handler handler;
    }

    private RealmStore(File file) {
        this.file = file;
        load();
    }

    static synchronized RealmStore forConfiguration(RealmConfiguration configuration) {
        String path = configuration.getFile().getAbsolutePath();
        RealmStore store = stores.get(path);
        if (store == null) {
            store = new RealmStore(configuration.getFile());
            stores.put(path, store);
        }
        return store;
    }

    /**
     * Reads the last committed state, dropping a file that cannot be read.
     */
    @SuppressWarnings("unchecked")
    synchronized void load() {
        tables = new HashMap<>();
        // Any file that cannot be read is dropped, whatever the configuration says. Realm throws
        // on a corrupt file and deletes one only when a migration is needed and
        // deleteRealmIfMigrationNeeded was set.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                tables = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
            } catch (Exception e) {
                Log.w("Realm", "Dropping unreadable store " + file + ": " + e);
                tables = new HashMap<>();
            }
        }
        for (ArrayList<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                row.realmStore = this;
            }
        }
    }

    synchronized void save() {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("Could not write " + file);
        }
    }

    synchronized List<RealmObject> rows(Class<?> clazz) {
        ArrayList<RealmObject> rows = tables.get(clazz.getName());
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    synchronized void add(RealmObject object) {
        ArrayList<RealmObject> rows = tables.get(object.getClass().getName());
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(object.getClass().getName(), rows);
        }
        object.realmStore = this;
        rows.add(object);
    }

    synchronized void remove(RealmObject object) {
        ArrayList<RealmObject> rows = tables.get(object.getClass().getName());
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == object) {
                    rows.remove(i);
                    break;
                }
            }
        }
        // The removed object keeps its field values and stays readable, whereas Realm invalidates
        // a deleted object so that reading it afterwards throws.
        object.realmStore = null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    synchronized void addListener(Realm realm, RealmResults<?> results, RealmChangeListener listener) {
        Listener entry = new Listener();
        entry.realm = realm;
        entry.results = results;
        entry.listener = listener;
        // Like Realm, listeners need a Looper thread; they are called back on it.
        entry.handler = new Handler();
        listeners.add(entry);
    }

    synchronized void removeListeners(Realm realm) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).realm == realm) {
                listeners.remove(i);
            }
        }
    }

    synchronized void notifyListeners() {
        for (final Listener entry : listeners) {
            entry.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (RealmStore.this) {
                        if (!listeners.contains(entry)) {
                            return;
                        }
                    }
                    entry.results.reload();
                    entry.listener.onChange(entry.results);
                }
            });
        }
    }

    // Reflection over the model classes' fields (the fields of RealmObject itself are left out).

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * A deep copy, not attached to any store.
     */
    @SuppressWarnings("unchecked")
    static <T> T deepCopy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not copy " + object, e);
        }
    }
}
