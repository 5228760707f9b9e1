/*
 * Adapts the serial job runner so its notifications go through an Android Handler. Posted
 * notifications are queued without waiting. A run-on-notify call blocks the calling thread until
 * the runnable has finished on the handler's thread.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.os.Handler;

import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

/**
 * Android implementation of {@link SerialJobRunner}.
 */
public class AndroidSerialJobRunner extends SerialJobRunner {
	/**
	 * The Handler is created without a Looper argument, so it binds to the Looper of the thread
	 * that constructs this runner, and that thread receives every notification.
	 */
	private final Handler handler = new Handler();

	@Override
	public void postJob(Job job, JobListener listener) {
		super.postJob(job, listener);
	}

	@Override
	protected void postOnNotifyThread(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	protected void runOnNotifyThread(Runnable runnable) {
		new NotifyThreadRunner(runnable).run();
	}

	private class NotifyThreadRunner {
		private final Object lock = new Object();
		private boolean completed = false;
		private Runnable runnable;

		public NotifyThreadRunner(Runnable runnable) {
			this.runnable = runnable;
		}

		/**
		 * Posts a wrapper that runs the runnable and then sets completed under the lock, and waits
		 * on the lock until that happens. The while loop guards against spurious wakeups. An
		 * interrupt during the wait is rethrown as a RuntimeException.
		 */
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					runnable.run();
					synchronized (lock) {
						completed = true;
						lock.notifyAll();
					}
				}
			});
			synchronized (lock) {
				while (!completed) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						throw new RuntimeException("Thread interrupted: " +
								e.getMessage(), e);
					}
				}
			}
		}
	}
}
