/*
 * Realm model for one saved bookmark: a string primary key, the identifier of the component it
 * points to, when it was added, its title, how often it was opened, and its location as a list of
 * key/value entries. Each field has a plain getter and setter, and Realm persists whatever they
 * set.
 */
package com.zalnolin.mobl.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A stored bookmark (see MOBLBookmark). Queries use the field names "id", "component_id",
 * "dateAdded" and "title".
 */
public class RealmMOBLBookmarks extends RealmObject {

    /**
     * As the primary key, id lets Realm hold at most one bookmark per id value.
     */
    @PrimaryKey
    private String id;
    private String component_id;
    private Date dateAdded;
    private String title;
    /**
     * An int field, so it reads 0 until a count is set.
     */
    private int numberOfOpens;
    /**
     * Kept as a list of key/value objects, so nothing here stops two entries from sharing a key.
     */
    private RealmList<RealmMOBLKeyValue> location;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComponentId() {
        return component_id;
    }

    public void setComponenId(String componentId) {
        this.component_id = componentId;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumberOfOpens() {
        return numberOfOpens;
    }

    public void setNumberOfOpens(int numberOfOpens) {
        this.numberOfOpens = numberOfOpens;
    }

    public RealmList<RealmMOBLKeyValue> getLocation() {
        return location;
    }

    public void setLocation(RealmList<RealmMOBLKeyValue> location) {
        this.location = location;
    }
}
