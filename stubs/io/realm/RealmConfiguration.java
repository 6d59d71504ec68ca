// Stand-in for the Realm mobile database's configuration (the library is not served by any
// registry): each name is its own store, kept in a file of that name in the app's files dir.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public static class Builder {
        private String name = "default.realm";

        /**
         * Realm.init(Context) must have been called first.
         */
        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Accepted for the callers' sake. The store keeps no schema, see deleteRealmIfMigrationNeeded.
         */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /**
         * The store always behaves this way: a file that cannot be read back (e.g. after the model
         * classes changed) is dropped and the store starts empty.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.applicationContext.getFilesDir(), name));
        }
    }
}
