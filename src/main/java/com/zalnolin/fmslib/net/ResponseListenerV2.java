package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Headers;

import java.io.InputStream;

/**
 * A listener that also gets the response headers. The senders call only this two-argument
 * variant on success.
 */
public interface ResponseListenerV2 extends ResponseListener {

    void onResponseReceivedSuccess(InputStream inputStream, Headers headers);
}
