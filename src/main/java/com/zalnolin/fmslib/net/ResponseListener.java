package com.zalnolin.fmslib.net;

import java.io.InputStream;

/**
 * Receives the outcome of a request sent through OkhttpClientServerFactory. The calls come on the
 * sender's thread.
 */
public interface ResponseListener {

    void onResponseReceivedSuccess(InputStream inputStream);

    void onResponseReceivedError(String error);
}
