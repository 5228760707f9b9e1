/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * runs jobs one at a time on a background thread. */
package eu.woolplatform.utils.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.woolplatform.utils.AppComponents;

/**
 * Runs jobs one at a time, in the order they were posted, on a background thread. The listener
 * of a job is notified through {@link #postOnNotifyThread(Runnable)}, which by default runs the
 * notification directly on the thread that calls it. For each job the listener gets exactly one
 * call: jobCompleted() after the job has run, or jobCancelled() if the job was cancelled before
 * or while it ran, or before the completion was delivered.
 */
public class SerialJobRunner {
	private final Object lock = new Object();
	private List<JobEntry> queue = new ArrayList<>();
	private JobEntry runningJob = null;
	// jobs that have run, but whose listener has not been notified yet
	private List<JobEntry> finishingJobs = new ArrayList<>();
	private boolean workerRunning = false;

	public SerialJobRunner() {
	}

	/**
	 * Posts a job to be run after the jobs that were posted earlier.
	 *
	 * @param job the job
	 * @param listener the listener that is notified when the job has completed or was cancelled
	 * (can be null)
	 */
	public void postJob(Job job, JobListener listener) {
		synchronized (lock) {
			queue.add(new JobEntry(job, listener));
			if (workerRunning)
				return;
			workerRunning = true;
		}
		Thread thread = new Thread(this::runWorker,
				getClass().getSimpleName());
		thread.start();
	}

	/**
	 * Cancels the specified jobs, or all jobs if no jobs are specified. A queued job is removed
	 * from the queue. For the running job, this method calls {@link Job#cancel()}. Jobs that are
	 * not queued or running are ignored.
	 */
	public void cancelJobs(Job... jobs) {
		if (jobs.length == 0)
			cancelJobEntries(null);
		else
			cancelJobEntries(Arrays.asList(jobs));
	}

	/**
	 * Cancels the specified jobs. A queued job is removed from the queue. For the running job,
	 * this method calls {@link Job#cancel()}. Jobs that are not queued or running are ignored.
	 */
	public void cancelJobs(List<? extends Job> jobs) {
		cancelJobEntries(jobs);
	}

	/**
	 * Returns the jobs that are queued or running, including jobs whose listener has not been
	 * notified yet.
	 */
	public List<Job> getJobs() {
		synchronized (lock) {
			List<Job> result = new ArrayList<>();
			for (JobEntry entry : finishingJobs) {
				result.add(entry.job);
			}
			if (runningJob != null)
				result.add(runningJob.job);
			for (JobEntry entry : queue) {
				result.add(entry.job);
			}
			return result;
		}
	}

	/**
	 * Posts a runnable to the thread that notifies job listeners, without waiting for it. The
	 * default implementation runs it directly.
	 */
	protected void postOnNotifyThread(Runnable runnable) {
		runnable.run();
	}

	/**
	 * Runs a runnable on the thread that notifies job listeners and waits until it has
	 * completed. The default implementation runs it directly.
	 */
	protected void runOnNotifyThread(Runnable runnable) {
		runnable.run();
	}

	/**
	 * Cancels the jobs in the list, or all jobs if the list is null.
	 */
	private void cancelJobEntries(List<? extends Job> jobs) {
		List<JobEntry> cancelledQueued = new ArrayList<>();
		Job cancelRunning = null;
		synchronized (lock) {
			for (int i = queue.size() - 1; i >= 0; i--) {
				JobEntry entry = queue.get(i);
				if (jobs == null || containsJob(jobs, entry.job)) {
					queue.remove(i);
					entry.cancelled = true;
					cancelledQueued.add(0, entry);
				}
			}
			if (runningJob != null &&
					(jobs == null || containsJob(jobs, runningJob.job))) {
				runningJob.cancelled = true;
				cancelRunning = runningJob.job;
			}
			// the listener of a job that has run will get jobCancelled()
			for (JobEntry entry : finishingJobs) {
				if (jobs == null || containsJob(jobs, entry.job))
					entry.cancelled = true;
			}
		}
		if (cancelRunning != null)
			cancelRunning.cancel();
		for (JobEntry entry : cancelledQueued) {
			if (entry.listener != null)
				postOnNotifyThread(() -> entry.listener.jobCancelled(entry.job));
		}
	}

	private static boolean containsJob(List<? extends Job> jobs, Job job) {
		for (Job j : jobs) {
			if (j == job)
				return true;
		}
		return false;
	}

	private void runWorker() {
		while (true) {
			JobEntry entry;
			synchronized (lock) {
				if (queue.isEmpty()) {
					workerRunning = false;
					return;
				}
				entry = queue.remove(0);
				runningJob = entry;
			}
			try {
				entry.job.run();
			} catch (RuntimeException ex) {
				AppComponents.getLogger(getClass().getSimpleName()).error(
						"Error in job " + entry.job.getClass().getName() + ": " +
						ex.getMessage(), ex);
			}
			synchronized (lock) {
				runningJob = null;
				if (entry.listener == null)
					continue;
				finishingJobs.add(entry);
			}
			postOnNotifyThread(() -> notifyJobEnd(entry));
		}
	}

	private void notifyJobEnd(JobEntry entry) {
		boolean cancelled;
		synchronized (lock) {
			cancelled = entry.cancelled;
			finishingJobs.remove(entry);
		}
		if (cancelled)
			entry.listener.jobCancelled(entry.job);
		else
			entry.listener.jobCompleted(entry.job);
	}

	private static class JobEntry {
		private Job job;
		private JobListener listener;
		private boolean cancelled = false;

		private JobEntry(Job job, JobListener listener) {
			this.job = job;
			this.listener = listener;
		}
	}
}
