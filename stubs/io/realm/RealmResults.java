// Stand-in for the Realm mobile database's query results (the library is not served by any
// registry): the stored objects a query found. The list is taken when the results are made and
// taken again before each change listener call.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.rows = query.run();
    }

    void reload() {
        rows = query.run();
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query.withSort(fieldName, sortOrder));
    }

    /**
     * Called, on this thread, after every commit to the store until the Realm is closed.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.getRealm().store.addListener(query.getRealm(), this, listener);
    }
}
