/*
 * Holds one item row: a database id and a name. The name-only constructor leaves id null, as for
 * an item that is not yet stored.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

/**
 * Entity mapped to table "FMSTelemetryItem": a telemetry item name.
 */
public class FMSTelemetryItem {

    private Long id;
    private String name;

    public FMSTelemetryItem(String name) {
        this.name = name;
    }

    public FMSTelemetryItem(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
