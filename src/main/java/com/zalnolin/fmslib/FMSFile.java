/*
 * Static file helpers. Copying uses java.nio Files directly, while deleting and reading or writing
 * strings are passed on to ApplicationPDB and FMSRestClient unchanged.
 */
package com.zalnolin.fmslib;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.FMSRestClient;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FMSFile {
    public static void copyFile(File source, File destination) throws IOException {
        // REPLACE_EXISTING overwrites a destination that is already there instead of failing with
        // FileAlreadyExistsException.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void deleteFiles(File file) {
        ApplicationPDB.deleteFiles(file);
    }

    public static void saveStringToFile(File file, String string) {
        FMSRestClient.saveStringToFile(file, string);
    }

    public static String stringFromFile(File file) {
        return FMSRestClient.getStringFromFile(file);
    }

    /** Closes the stream, reader or response body, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable closeable) {
        // A null argument returns at once, so a finally block can pass a stream whose opening
        // failed.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
