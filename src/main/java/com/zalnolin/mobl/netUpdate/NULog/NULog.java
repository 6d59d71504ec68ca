/*
 * Provides one static method that accepts a log line with arguments and returns immediately.
 */
package com.zalnolin.mobl.netUpdate.NULog;

public class NULog {

    public static void NULogWriter(String sLine, Object... arguments) {
    }
}
