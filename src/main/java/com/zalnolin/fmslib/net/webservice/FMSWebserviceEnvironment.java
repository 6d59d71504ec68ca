package com.zalnolin.fmslib.net.webservice;

/**
 * The environment a common request payload is sent from. Callers pass null, and no members of it
 * are used.
 */
public class FMSWebserviceEnvironment {
}
