/*
 * A single static helper whose reading is passed entirely to FMSRestClient.getJsonFromInputStream.
 */
package com.zalnolin.fmslib;

import com.zalnolin.fmslib.net.FMSRestClient;

import java.io.IOException;
import java.io.InputStream;

public class FMSUtils {
    /**
     * Reads the whole stream as UTF-8.
     */
    public static String stringFromInputStream(InputStream inputStream) throws IOException {
        return FMSRestClient.getJsonFromInputStream(inputStream);
    }
}
