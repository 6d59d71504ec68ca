/*
 * Thin static wrappers over android.util.Log; the tag is read on each call, so setAppLogTag takes
 * effect immediately.
 */
package com.zalnolin.fmslib;

import android.util.Log;

/**
 * Logs under the application's log tag.
 */
public class FMSLog {
    public static void i(String message) {
        Log.i(FMSApplication.APP_LOG_TAG, message);
    }

    public static void v(String message) {
        Log.v(FMSApplication.APP_LOG_TAG, message);
    }

    public static void d(String message) {
        Log.d(FMSApplication.APP_LOG_TAG, message);
    }
}
