/*
 * Holds one component row: a database id and a name. The name-only constructor leaves id null, as
 * for a component that is not yet stored.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

/**
 * Entity mapped to table "FMSTelemetryComponent": a telemetry component name.
 */
public class FMSTelemetryComponent {

    private Long id;
    private String name;

    public FMSTelemetryComponent(String name) {
        this.name = name;
    }

    public FMSTelemetryComponent(Long id, String name) {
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
