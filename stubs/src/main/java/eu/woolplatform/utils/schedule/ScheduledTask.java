/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * task that can be scheduled with a TaskScheduler. */
package eu.woolplatform.utils.schedule;

import org.joda.time.DateTime;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.exception.TaskException;

/**
 * Task that can be scheduled with a {@link TaskScheduler}. A task that should survive a restart
 * of the application must have a public no-arg constructor and restore its state in
 * {@link #setTaskData(String)}.
 */
public interface ScheduledTask {
	String getId();

	void setId(String id);

	String getName();

	/**
	 * Returns the schedule, or null if the task should run once, immediately.
	 */
	TaskSchedule getSchedule();

	/**
	 * Returns whether the task should run on a new worker thread rather than the UI thread.
	 */
	boolean isRunOnWorkerThread();

	/**
	 * Returns data from which the task can be restored with {@link #setTaskData(String)}.
	 */
	String getTaskData();

	/**
	 * Restores the task from data returned by {@link #getTaskData()}.
	 *
	 * @throws ParseException if the task can't be restored from the data
	 */
	void setTaskData(String data) throws ParseException;

	/**
	 * Runs the task.
	 *
	 * @param context the context (on Android an android.content.Context)
	 * @param taskId the task ID
	 * @param scheduledTime the time for which the run was scheduled
	 * @param params the schedule parameters of this run
	 */
	void run(Object context, String taskId, DateTime scheduledTime,
			ScheduleParams params) throws TaskException;

	/**
	 * Cancels the task. This is called by the code that owns the task, after it has cancelled it
	 * in the TaskScheduler.
	 */
	void cancel(Object context);
}
