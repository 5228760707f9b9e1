/* Stand-in for Play services' com.google.android.gms.tasks.Task (not served by Maven Central):
 * result of an asynchronous operation that calls its listeners on the main thread. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an asynchronous operation. The operation completes the task with
 * {@link #setResult(Object)} or {@link #setException(Exception)}. Complete listeners are called
 * on the main thread, also when they are added after completion.
 */
public class Task<TResult> {
	private final Object lock = new Object();
	private boolean complete = false;
	private TResult result = null;
	private Exception exception = null;
	private List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

	public boolean isComplete() {
		synchronized (lock) {
			return complete;
		}
	}

	public boolean isSuccessful() {
		synchronized (lock) {
			return complete && exception == null;
		}
	}

	/**
	 * Returns the result.
	 *
	 * @throws IllegalStateException if the task is not complete
	 * @throws RuntimeException if the task failed (with the exception as cause)
	 */
	public TResult getResult() {
		synchronized (lock) {
			if (!complete)
				throw new IllegalStateException("Task is not yet complete");
			if (exception != null)
				throw new RuntimeException(exception);
			return result;
		}
	}

	/**
	 * Returns the exception if the task failed, otherwise null.
	 */
	public Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		synchronized (lock) {
			if (!complete) {
				listeners.add(listener);
				return this;
			}
		}
		notifyListener(listener);
		return this;
	}

	/**
	 * Completes the task with a result.
	 */
	public void setResult(TResult result) {
		complete(result, null);
	}

	/**
	 * Completes the task with an exception.
	 */
	public void setException(Exception exception) {
		complete(null, exception);
	}

	private void complete(TResult result, Exception exception) {
		List<OnCompleteListener<TResult>> notify;
		synchronized (lock) {
			if (complete)
				throw new IllegalStateException("Task is already complete");
			complete = true;
			this.result = result;
			this.exception = exception;
			notify = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (OnCompleteListener<TResult> listener : notify) {
			notifyListener(listener);
		}
	}

	private void notifyListener(OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
	}
}
