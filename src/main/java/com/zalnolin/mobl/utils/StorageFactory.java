package com.zalnolin.mobl.utils;

import android.content.Context;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.mobl.MOBL;

import java.io.File;

/**
 * The folders the app keeps its files in, all in internal storage:
 * - application folder: <filesDir>/<brand name> (the updater works in its "tmp" subfolder)
 * - temp folder: <application folder>/temp (feedback files)
 * - installed components: <filesDir>/Documents/Components, the same folder as
 *   MOBL.urlForInstalledComponents()
 * - cache folder: the app cache directory, where ImageLoader stores icons by url hash code
 */
public class StorageFactory {

    private final Context context;
    private final String brandName;

    public StorageFactory(Context context, String brandName) {
        this.context = context.getApplicationContext();
        this.brandName = brandName;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFiles(File file) {
        FMSFile.deleteFiles(file);
    }

    /**
     * Run on the first load: removes the temporary files and everything in the cache folder
     * (downloaded icons and documents). The updater's "tmp" folder is left to UpdateEnvironment,
     * which empties it itself and may already be working in it.
     */
    public void cleanApplicationStorage() {
        deleteFiles(getBaseAppsTempFolder());
        File[] cached = getBaseAppsCacheFolder().listFiles();
        if (cached != null) {
            for (File file : cached) {
                deleteFiles(file);
            }
        }
    }

    public File getBaseApplicationFolder() {
        File folder = new File(context.getFilesDir(), brandName);
        folder.mkdirs();
        return folder;
    }

    public File getBaseAppsTempFolder() {
        File folder = new File(getBaseApplicationFolder(), "temp");
        folder.mkdirs();
        return folder;
    }

    public File getBaseAppsCacheFolder() {
        return context.getCacheDir();
    }

    public File getComponenFilePath() {
        return new File(MOBL.urlForInstalledComponents().getPath());
    }

    public File getDatabaseFolder() {
        return new File(context.getApplicationInfo().dataDir, "databases");
    }

    public String getInternalStorageAbsolutePath() {
        return context.getFilesDir().getAbsolutePath();
    }
}
