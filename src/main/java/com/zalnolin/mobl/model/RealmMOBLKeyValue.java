/*
 * Realm model holding one string key and one string value with plain getters and setters; lists of
 * these form the location of a RealmMOBLBookmarks.
 */
package com.zalnolin.mobl.model;

import io.realm.RealmObject;

/**
 * One entry of a bookmark's location map.
 */
public class RealmMOBLKeyValue extends RealmObject {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
