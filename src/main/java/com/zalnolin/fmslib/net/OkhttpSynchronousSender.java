/*
 * Executes one request on the caller's thread through run and reports to a ResponseListener. It
 * matches the asynchronous sender, but it checks for interruption only before execute, and on
 * failure it closes the body before reporting. A 2xx response updates ApplicationPDB.serverDate
 * from the Date header and passes the open body stream, plus the headers for a ResponseListenerV2.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkhttpSynchronousSender {

    private Request request;
    private ResponseListener responseListener;

    protected OkhttpSynchronousSender(Request r, ResponseListener responseListeners) {
        request = r;
        responseListener = responseListeners;

    }

    /**
     * Blocks the calling thread until the listener callback returns.
     */
    public void run() {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        try {

            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // An IOException here is reported with its message, and run ends without touching
                // a response.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }

            // Only 2xx responses count as success. Any other status reports
            // "Bad request:empty entry".
            if (response != null && response.isSuccessful()) {
                if (response.header("Date") != null ) {
                    ApplicationPDB.serverDate = ApplicationPDB.convertDateFromServer(response.header("Date"));
                }
                if (responseListener instanceof ResponseListenerV2) {
                    ResponseListenerV2 lis = (ResponseListenerV2) responseListener;
                    lis.onResponseReceivedSuccess(response.body().byteStream(),response.headers());
                } else {
                    responseListener.onResponseReceivedSuccess(response.body().byteStream());
                }

            } else {
                if (response != null) {
                    // The body is closed before the error callback, so the listener gets no access
                    // to the failed response.
                    response.body().close();
                }
                responseListener.onResponseReceivedError("Bad request" +":" + "empty entry");

            }

        } catch (Exception ex) {
            // Exceptions thrown by the listener's success call also land here and are reported as
            // errors.
            ex.printStackTrace();

            responseListener.onResponseReceivedError(ex.getMessage());

        }

    }

}
