package com.zalnolin.fmslib.net.feedback;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The free-form "details" part of the body built by FMSFeedbackRequestV2: each entry becomes one
 * key of the JSON object.
 */
public class FeedbackDetailsV2 {
    Map<String, String> details;

    public FeedbackDetailsV2(Map<String, String> details) {
        this.details = new LinkedHashMap<>(details);
    }

    public JSONObject getAsJson() {
        return new JSONObject(details);
    }
}
