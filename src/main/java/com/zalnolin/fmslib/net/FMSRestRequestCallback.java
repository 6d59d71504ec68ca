/*
 * A single-method callback that is handed an OkHttp Response.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Response;

public interface FMSRestRequestCallback {

    void invoke(Response response);
}
