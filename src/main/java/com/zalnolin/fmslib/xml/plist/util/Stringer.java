package com.zalnolin.fmslib.xml.plist.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The whole text of a stream, decoded with a named charset.
 */
public class Stringer {

    private final StringBuilder builder = new StringBuilder();

    public StringBuilder getBuilder() {
        return builder;
    }

    /**
     * Reads the stream to its end and closes it. An empty enc means UTF-8; an unknown charset
     * throws UnsupportedEncodingException.
     */
    public static Stringer convert(InputStream is, String enc) throws IOException {
        Stringer stringer = new Stringer();
        try (Reader reader = new InputStreamReader(is, enc.length() == 0 ? "UTF-8" : enc)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                stringer.builder.append(buffer, 0, n);
            }
        }
        return stringer;
    }
}
