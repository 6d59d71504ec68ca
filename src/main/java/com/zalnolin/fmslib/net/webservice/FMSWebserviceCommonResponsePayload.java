package com.zalnolin.fmslib.net.webservice;

/**
 * The common envelope of webservice replies, parsed with Gson. success must be a JSON boolean.
 */
public class FMSWebserviceCommonResponsePayload {
    public boolean success;
    public Error error;

    public static class Error {
        public String type;
        public String details;
        public String description;
    }
}
