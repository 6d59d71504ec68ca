package com.zalnolin.fmslib.ui;

/**
 * Answer of FMSKillSwitchClient.query: the object passed to query comes back with the response or
 * the error.
 */
public interface FMSKillSwitchCompletion {
    void result(Object object, FMSKillSwitchResponse response);

    void error(Object object, FMSKillSwitchClient.Errors error);
}
