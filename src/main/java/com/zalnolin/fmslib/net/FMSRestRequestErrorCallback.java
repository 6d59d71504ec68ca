/*
 * A single-method callback that is handed an error message as a String.
 */
package com.zalnolin.fmslib.net;

public interface FMSRestRequestErrorCallback {

    void invoke(String error);
}
