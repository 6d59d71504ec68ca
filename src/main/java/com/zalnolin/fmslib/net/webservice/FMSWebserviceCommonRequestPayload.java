package com.zalnolin.fmslib.net.webservice;

/**
 * The common envelope of webservice request bodies, serialized with Gson. request holds the
 * service-specific part. Gson leaves out null fields, so a null environment is not sent.
 */
public class FMSWebserviceCommonRequestPayload {
    public FMSWebserviceEnvironment environment;
    public Object request;

    public FMSWebserviceCommonRequestPayload(FMSWebserviceEnvironment environment) {
        this.environment = environment;
    }
}
