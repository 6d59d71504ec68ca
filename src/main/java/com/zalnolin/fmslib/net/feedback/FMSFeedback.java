package com.zalnolin.fmslib.net.feedback;

/**
 * Feedback as sent by FMSFeedbackSessionController. Gson writes the fields under these names.
 */
public class FMSFeedback {
    public String email;
    public String text;
    public String type;
    public String likeTheApp;
}
