/*
 * Holds one key/value pair of a telemetry entry, the identifier of the entry it belongs to, and
 * its own row id. FMSTelemetryDetailFactory builds it with the four-argument constructor or the
 * setters, and FMSTelemetryEntry.dictionaryForJSON reads its key and value.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

/**
 * Entity mapped to table "FMSTelemetryDetail": one key/value pair of a telemetry entry.
 */
public class FMSTelemetryDetail {

    private Long id;
    private String entryIdentifier;
    private String key;
    private String value;

    public FMSTelemetryDetail(Long id, String entryIdentifier, String key, String value) {
        this.id = id;
        this.entryIdentifier = entryIdentifier;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntryIdentifier() {
        return entryIdentifier;
    }

    public void setEntryIdentifier(String entryIdentifier) {
        this.entryIdentifier = entryIdentifier;
    }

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
