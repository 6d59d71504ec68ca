// Stand-in for the Realm mobile database's sort order (the library is not served by any registry).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
