/*
 * Holds one logged event as four strings plus its list of details. dictionaryForJSON turns the
 * event and its details into a JSON object for upload, with the details flattened into one nested
 * object.
 */
package com.zalnolin.fmslib.telemetry.telemetry.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Entity mapped to table "FMSTelemetryEntry": one logged event. Its details are kept in their own
 * table and attached by FMSTelemetryEntryFactory.loadAllWithDetails.
 */
public class FMSTelemetryEntry {

    private String identifier;
    private String date;
    private String item;
    private String component;

    /**
     * Not set by the constructor, so this stays null until setDetails is called.
     */
    private List<FMSTelemetryDetail> details;

    public FMSTelemetryEntry(String identifier, String date, String item, String component) {
        this.identifier = identifier;
        this.date = date;
        this.item = item;
        this.component = component;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public List<FMSTelemetryDetail> getDetails() {
        return details;
    }

    public void setDetails(List<FMSTelemetryDetail> details) {
        this.details = details;
    }

    /**
     * One element of the upload's telemetryEntries array. The details become a "details" object
     * holding each key with its value.
     */
    public JSONObject dictionaryForJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes the mapping when the value is null, so a null field is left out
        // of the JSON instead of being written as null.
        json.put("identifier", identifier);
        json.put("date", date);
        json.put("item", item);
        json.put("component", component);

        JSONObject detailsJSON = new JSONObject();
        // Without details the entry still carries an empty "details" object.
        if (details != null) {
            for (FMSTelemetryDetail detail : details) {
                // Keys that repeat overwrite earlier ones, so the last detail with a key wins; a
                // detail whose value is null leaves its key out.
                detailsJSON.put(detail.getKey(), detail.getValue());
            }
        }
        json.put("details", detailsJSON);
        return json;
    }

}
