package com.zalnolin.jreader.utils;

/**
 * The task type the adapters use: TinyAsyncTask's shared pool and UI-thread callbacks under the
 * name the callers know.
 */
public abstract class AsyncTask<Params, Progress, Result> extends TinyAsyncTask<Params, Progress, Result> {
}
