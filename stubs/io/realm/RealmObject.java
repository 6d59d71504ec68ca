// Stand-in for the Realm mobile database's RealmObject (the library is not served by any
// registry): base of the model classes. Objects read from a Realm are the stored ones, so changes
// made to them inside a transaction are saved on commit; new objects are stored as copies.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    /** The store holding this object; null for an object that is not stored. */
    transient RealmStore realmStore;

    /**
     * Removes this object from its store. Call it inside a transaction.
     */
    public void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        realmStore.remove(this);
    }
}
