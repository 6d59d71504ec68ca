// Stand-in for the Realm mobile database's change listener (the library is not served by any
// registry): called on the thread that added it after each commit to the same store.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
