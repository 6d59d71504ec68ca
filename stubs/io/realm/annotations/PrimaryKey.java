// Stand-in for the Realm mobile database's @PrimaryKey (the library is not served by any registry):
// marks the field by which copyToRealmOrUpdate replaces a stored object.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
