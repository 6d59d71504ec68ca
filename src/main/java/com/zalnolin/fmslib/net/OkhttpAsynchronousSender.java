/*
 * A thread that executes one request and reports to a ResponseListener on this thread. A 2xx
 * response passes the body stream, plus the headers when the listener is a ResponseListenerV2, and
 * also updates ApplicationPDB.serverDate from the Date header. Other outcomes report an error
 * message. The protected constructor means instances are created inside this package.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkhttpAsynchronousSender extends Thread {

    private Request request;
    private ResponseListener responseListener;

    protected OkhttpAsynchronousSender(Request r, ResponseListener responseListeners) {
        request = r;
        responseListener = responseListeners;

    }

    @Override
    public void run() {
        if (currentThread().isInterrupted()) {
            return;
        }
        try {

            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try {
                // An IOException during execute is reported with its message, and run ends.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }


            // If interrupted while waiting, the body is closed and the listener is not called.
            if (currentThread().isInterrupted()) {
                FMSFile.closeQuietly(response.body());
                return;
            }

            if (response != null && response.isSuccessful()) {
                if (response.header("Date") != null ) {
                    ApplicationPDB.serverDate = ApplicationPDB.convertDateFromServer(response.header("Date"));
                }
                // The success body stream is handed over open, and this thread does not close it.
                if (responseListener instanceof ResponseListenerV2) {
                    ResponseListenerV2 lis = (ResponseListenerV2) responseListener;
                    lis.onResponseReceivedSuccess(response.body().byteStream(),response.headers());
                } else {
                    responseListener.onResponseReceivedSuccess(response.body().byteStream());
                }
            } else {
                // For a non-2xx status the error is reported before the body is closed.
                responseListener.onResponseReceivedError("Bad request");
                if (response != null) {
                    FMSFile.closeQuietly(response.body());
                }

            }

        } catch (Exception ex) {
            // This also catches exceptions thrown by the listener's success call, which then reach
            // onResponseReceivedError.
            ex.printStackTrace();

            responseListener.onResponseReceivedError(ex.getMessage());

        }
    }


}
