// Stand-in for the Realm mobile database's query (the library is not served by any registry):
// conditions and sort orders on the model class's fields, by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each run filters and then sorts a copy of the store's objects of the class. Unlike Realm, whose
 * findAll results are live and update themselves, the results made by findAll here keep the rows
 * found when it was called and are refreshed only just before a change listener runs.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> conditionFields = new ArrayList<>();
    private final List<Object> conditionValues = new ArrayList<>();
    private final List<Field> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery(RealmQuery<E> other) {
        this(other.realm, other.clazz);
        conditionFields.addAll(other.conditionFields);
        conditionValues.addAll(other.conditionValues);
        sortFields.addAll(other.sortFields);
        sortOrders.addAll(other.sortOrders);
    }

    Realm getRealm() {
        return realm;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditionFields.add(RealmStore.field(clazz, fieldName));
        conditionValues.add(value);
        return this;
    }

    public RealmQuery<E> isNull(String fieldName) {
        conditionFields.add(RealmStore.field(clazz, fieldName));
        conditionValues.add(null);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /**
     * A later sort orders first; earlier ones break its ties.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(RealmStore.field(clazz, fieldName));
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new RealmQuery<>(this));
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    RealmQuery<E> withSort(String fieldName, Sort sortOrder) {
        return new RealmQuery<>(this).sort(fieldName, sortOrder);
    }

    /**
     * The stored objects that meet every condition, in insertion order unless sorted.
     */
    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : realm.store.rows(clazz)) {
            boolean matches = true;
            for (int i = 0; i < conditionFields.size() && matches; i++) {
                Object value = RealmStore.get(conditionFields.get(i), row);
                Object wanted = conditionValues.get(i);
                matches = value == null ? wanted == null : value.equals(wanted);
            }
            if (matches) {
                rows.add(clazz.cast(row));
            }
        }
        for (int i = 0; i < sortFields.size(); i++) {
            Collections.sort(rows, comparator(sortFields.get(i), sortOrders.get(i)));
        }
        return rows;
    }

    /**
     * Nulls come first in ascending order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Object> comparator(final Field field, final Sort sortOrder) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                Comparable x = (Comparable) RealmStore.get(field, a);
                Comparable y = (Comparable) RealmStore.get(field, b);
                int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.DESCENDING ? -result : result;
            }
        };
    }
}
