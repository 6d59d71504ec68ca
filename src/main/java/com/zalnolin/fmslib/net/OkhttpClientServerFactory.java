package com.zalnolin.fmslib.net;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ResponseListener counterpart of FMSRestClient. Only the most recent async sender is kept,
 * so stopRequest() reaches only that one.
 */
public class OkhttpClientServerFactory {

    OkhttpAsynchronousSender sender;

    public OkhttpClientServerFactory() {
    }

    /*
     * Start request (Asynchronously)
     */
    public void sendRequest(Request request, ResponseListener responseListener) {
        sender = new OkhttpAsynchronousSender(request, responseListener);
        sender.start();
    }

    /*
     * Start request on the calling thread and wait until the listener has returned
     */
    public void sendRequestSynch(Request request, ResponseListener responseListener) {
        new OkhttpSynchronousSender(request, responseListener).run();
    }

    /*
     * Stop request
     */
    public void stopRequest() {
        if (sender != null && sender.isAlive())
            sender.interrupt();

        sender = null;
    }

    public static boolean isOnline(Context context) {
        return FMSRestClient.isOnline(context);
    }

    public static String getJsonFromInputStream(InputStream inputStream) throws IOException {
        return FMSRestClient.getJsonFromInputStream(inputStream);
    }

    public static void saveStringToFile(File file, String jsonString) {
        FMSRestClient.saveStringToFile(file, jsonString);
    }
}
