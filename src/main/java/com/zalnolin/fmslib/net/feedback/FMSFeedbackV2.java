/*
 * Holds four feedback strings that are set once in the constructor, and builds a new JSONObject
 * from them on each getAsJson call.
 */
package com.zalnolin.fmslib.net.feedback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "feedback" part of the body built by FMSFeedbackRequestV2.
 */
public class FMSFeedbackV2 {
    String email;
    String text;
    String type;
    String likeTheApp;

    public FMSFeedbackV2(String email, String text, String type, String likeTheApp) {
        this.email = email;
        this.text = text;
        this.type = type;
        this.likeTheApp = likeTheApp;
    }

    public JSONObject getAsJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("email", email);
            ret.put("text", text);
            ret.put("type", type);
            // The key is hyphenated, unlike the likeTheApp field that Gson writes for FMSFeedback.
            // A null field leaves its key out of the object.
            ret.put("like-the-app", likeTheApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
