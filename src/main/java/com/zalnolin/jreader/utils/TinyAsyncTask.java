package com.zalnolin.jreader.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared pool and delivers progress, result and cancellation through one
 * static handler. An instance can be executed only once.
 */
public abstract class TinyAsyncTask<Params, Progress, Result> {
	private static final String LOG_TAG = "TinyAsyncTask";

	/**
	 * Indicates the current status of the task. Each status will be set only
	 * once during the lifetime of a task.
	 */
	public static enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link TinyAsyncTask#onPostExecute} has finished.
		 */
		FINISHED,
	}

	private static final int CORE_POOL_SIZE = 6;
	private static final int MAXIMUM_POOL_SIZE = 12;
	private static final int KEEP_ALIVE = 5;
	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	private static final int MESSAGE_POST_CANCEL = 0x3;

	/**
	 * Bounded to 100 entries. The pool grows past 6 threads, up to 12, only while this queue is
	 * full. After that the rejection policy set in the constructor applies.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(100);
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "TinyAsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Threads above the core count of 6 end after 5 idle seconds.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

	/**
	 * Handler() binds to the Looper of the thread that loads this class. Every callback runs on
	 * that thread, so the class must first be touched on the UI thread.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	private volatile Status mStatus = Status.PENDING;

	private final WorkerRunnable<Params, Result> mWorker = new WorkerRunnable<Params, Result>() {
		public Result call() {
			// Lowest priority so background work yields to the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			return doInBackground(mParams);
		}
	};

	private final FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
		@SuppressWarnings("unchecked")
		@Override
		protected void done() {
			// done() runs on the pool thread, or on the thread that called cancel(). The result is
			// handed to the handler rather than used here.
			Result holder = null;
			try {
				holder = get();
			} catch (InterruptedException e) {
				// After an interrupt, holder stays null and onPostExecute receives null.
				Log.w(LOG_TAG, e);
			} catch (ExecutionException e) {
				// An exception from doInBackground is rethrown on the pool thread and no callback
				// is posted.
				throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				sHandler.obtainMessage(MESSAGE_POST_CANCEL,
					new AsyncTaskResult<Result>(TinyAsyncTask.this, (Result[]) null)).sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException("An error occured while executing doInBackground()", t);
			}

			// holder is wrapped as a one-element array. The handler reads mData[0].
			sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(TinyAsyncTask.this,	holder)).sendToTarget();
		}
	};
	
	/**
	 * Each construction sets the policy again on the shared executor. A queued task dropped as
	 * oldest never runs: its status stays RUNNING and none of its callbacks fire.
	 */
	public TinyAsyncTask() {
        // When the work queue is full, the oldest queued task is dropped
		sExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
	}
	
	/**
	 * Returns the current status of this task.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Override this method to perform a computation on a background thread. The
	 * specified parameters are the parameters passed to {@link #execute} by the
	 * caller of this task. This method can call {@link #publishProgress} to
	 * publish updates on the UI thread.
	 * 
	 * @param params The parameters of the task.
	 * @return A result, defined by the subclass of this task.
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Returns <tt>true</tt> if this task was cancelled before it completed
	 * normally. If you are calling {@link #cancel(boolean)} on the task, the
	 * value returned by this method should be checked periodically from
	 * {@link #doInBackground(Object[])} to end the task as soon as possible.
	 * 
	 * @return <tt>true</tt> if task was cancelled before it completed
	 * 
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled() {
		return mFuture.isCancelled();
	}

	/**
	 * <p>
	 * Attempts to cancel execution of this task. This attempt will fail if the
	 * task has already completed, already been cancelled, or could not be
	 * cancelled for some other reason. If successful, and this task has not
	 * started when <tt>cancel</tt> is called, this task should never run. If
	 * the task has already started, then the <tt>mayInterruptIfRunning</tt>
	 * parameter determines whether the thread executing this task should be
	 * interrupted in an attempt to stop the task.
	 * 
	 * <p>
	 * If cancelling succeeds, {@link #onCancelled()} is invoked on the UI
	 * thread and {@link #onPostExecute(Object)} is never invoked. After
	 * invoking this method, you should check the value returned by
	 * {@link #isCancelled()} periodically from
	 * {@link #doInBackground(Object[])} to finish the task as early as possible.
	 * 
	 * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
	 *            task should be interrupted; otherwise, in-progress tasks are
	 *            allowed to complete.
	 * 
	 * @return <tt>false</tt> if the task could not be cancelled, typically
	 *         because it has already completed normally; <tt>true</tt> otherwise
	 * 
	 * @see #isCancelled()
	 * @see #onCancelled()
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mFuture.cancel(mayInterruptIfRunning);
	}

	/**
	 * Waits if necessary for the computation to complete, and then retrieves
	 * its result.
	 * 
	 * @return The computed result.
	 * 
	 * @throws java.util.concurrent.CancellationException If the computation was cancelled.
	 * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
	 * @throws InterruptedException If the current thread was interrupted while waiting.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	/**
	 * Waits if necessary for at most the given time for the computation to
	 * complete, and then retrieves its result.
	 * 
	 * @param timeout Maximum time to wait.
	 * @param unit The time unit for the timeout.
	 * 
	 * @return The computed result.
	 * 
	 * @throws java.util.concurrent.CancellationException If the computation was cancelled.
	 * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
	 * @throws InterruptedException If the current thread was interrupted while waiting.
	 * @throws java.util.concurrent.TimeoutException If the wait timed out.
	 */
	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
		TimeoutException {

		return mFuture.get(timeout, unit);
	}

	/**
	 * Executes the task with the specified parameters. The task returns itself
	 * (this) so that the caller can keep a reference to it.
	 * 
	 * <p>
	 * Note: this function schedules the task on a shared pool of background
	 * threads, so multiple tasks may run in parallel.
	 * 
	 * @param params The parameters of the task.
	 * 
	 * @return This instance of TinyAsyncTask.
	 * 
	 * @throws IllegalStateException If {@link #getStatus()} returns either
	 *             {@link Status#RUNNING} or
	 *             {@link Status#FINISHED}.
	 */
	public final TinyAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
						+ "(a task can be executed only once)");
			}
		}

		// Status changes before onPreExecute, so calling execute() from inside onPreExecute
		// throws.
		mStatus = Status.RUNNING;

		// Runs on the calling thread, before the task is queued.
		onPreExecute();

		// Params are stored before submission. The worker reads them only after the executor hands
		// it the future.
		mWorker.mParams = params;
		sExecutor.execute(mFuture);

		return this;
	}

	/**
	 * Runs on the calling thread before {@link #doInBackground}.
	 * 
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	protected void onPreExecute() {}

	/**
	 * Runs on the UI thread after {@link #doInBackground}. The specified result
	 * is the value returned by {@link #doInBackground}.
	 * 
	 * <p>
	 * This method won't be invoked if the task was cancelled.
	 * 
	 * @param result The result of the operation computed by
	 *            {@link #doInBackground}.
	 * 
	 * @see #onPreExecute
	 * @see #doInBackground
	 * @see #onCancelled()
	 */
	protected void onPostExecute(Result result) {}

	/**
	 * Runs on the UI thread after {@link #publishProgress} is invoked. The
	 * specified values are the values passed to {@link #publishProgress}.
	 * 
	 * @param values The values indicating progress.
	 * 
	 * @see #publishProgress
	 * @see #doInBackground
	 */
	protected void onProgressUpdate(Progress... values) {}

	/**
	 * <p>
	 * Runs on the UI thread after the task has been cancelled with
	 * {@link #cancel(boolean)}.
	 * 
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled() {}

	/**
	 * This method can be invoked from {@link #doInBackground} to publish
	 * updates on the UI thread while the background computation is still
	 * running. Each call to this method will trigger the execution of
	 * {@link #onProgressUpdate} on the UI thread.
	 * 
	 * @param values The progress values to update the UI with.
	 * 
	 * @see #onProgressUpdate
	 * @see #doInBackground
	 */
	protected final void publishProgress(Progress... values) {
		// Progress goes through the same handler queue as the result. Updates posted before
		// doInBackground returns arrive before onPostExecute. They are delivered even after
		// cancel().
		sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<Progress>(this, values)).sendToTarget();
	}

	/**
	 * FINISHED is set only after onPostExecute returns. A cancelled task never reaches this and
	 * stays RUNNING.
	 */
	private void finish(Result result) {
		onPostExecute(result);
		mStatus = Status.FINISHED;
	}

	private static class InternalHandler extends Handler {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult result = (AsyncTaskResult) msg.obj;
			// Unknown message codes are ignored.
			switch (msg.what) {
				case MESSAGE_POST_RESULT:
					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
				case MESSAGE_POST_CANCEL:
					result.mTask.onCancelled();
					break;
			}
		}
	}

	/**
	 * Holds the params given to execute() for the Callable to read.
	 */
	private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	/**
	 * Pairs a task with its payload so the one static handler can serve every task.
	 */
	private static class AsyncTaskResult<Data> {
		final TinyAsyncTask mTask;
		final Data[] mData;

		AsyncTaskResult(TinyAsyncTask task, Data... data) {
			mTask = task;
			mData = data;
		}
	}
}
