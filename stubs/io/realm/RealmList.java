// Stand-in for the Realm mobile database's RealmList (the library is not served by any registry):
// a plain list that is stored together with the object holding it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
