package com.zalnolin.fmslib.net.feedback;

/**
 * The "request" part of the feedback submit body.
 */
public class FMSFeedbackRequest {
    public String sessionIdentifier;
    public FMSFeedback feedback;
}
