package com.zalnolin.jreader.utils;

import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

/**
 * An AsyncTask whose start never throws: a task the pool refuses, or one already started, is
 * logged and skipped.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "SafeAsyncTask";

    public void safeExecute(Params... params) {
        try {
            execute(params);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "task rejected", e);
        } catch (IllegalStateException e) {
            Log.w(TAG, "task already started", e);
        }
    }
}
