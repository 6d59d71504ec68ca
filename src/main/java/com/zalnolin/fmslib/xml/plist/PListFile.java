/*
 * Runs a PListXMLParser with a new PListXMLHandler over a stream, then moves the root element of
 * the handler's PList into a new PListFile. The File overload opens the file and delegates to the
 * stream overload.
 */
package com.zalnolin.fmslib.xml.plist;

import com.zalnolin.fmslib.xml.plist.domain.PList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A plist read in one call. Parse errors throw IllegalStateException.
 */
public class PListFile extends PList {

    /** The stream is left open. */
    public static PListFile PList(InputStream inputStream) throws IOException {
        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        parser.parse(inputStream);
        PListFile file = new PListFile();
        // Only the root element is taken, because the handler builds a plain PList and callers are
        // to receive a PListFile.
        file.setRootElement(handler.getPlist().getRootElement());
        return file;
    }

    public static PListFile PList(File file) throws IOException {
        // try-with-resources closes the file stream even when parsing throws.
        try (InputStream inputStream = new FileInputStream(file)) {
            return PList(inputStream);
        }
    }
}
