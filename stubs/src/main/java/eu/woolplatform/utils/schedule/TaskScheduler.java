/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * schedules tasks; a platform subclass sets the alarms. */
package eu.woolplatform.utils.schedule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.datetime.DateTimeUtils;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.exception.TaskException;

/**
 * Schedules tasks. The scheduler keeps the live instances of the scheduled tasks. For each run it
 * builds a {@link ScheduledTaskSpec} and passes it to {@link #scheduleTask(Object,
 * ScheduledTaskSpec)}, which the platform subclass implements: it should call
 * {@link #onTriggerTask(Object, ScheduledTaskSpec)} at the time of the run. Then the task is run
 * on the UI thread ({@link #runOnUiThread(Runnable)}) or, if the task wants it or the platform
 * can't run tasks on the main thread, on a new worker thread. After the run, a repeating task is
 * scheduled for its next run.
 *
 * <p>The specs can be stored, so that the tasks can be restored with {@link
 * #initScheduledTasks(Object, List)} after a restart of the application. A task is restored with
 * its public no-arg constructor and {@link ScheduledTask#setTaskData(String)}. A task that can't
 * be restored is dropped.</p>
 */
public abstract class TaskScheduler {
	protected static final String LOGTAG = "TaskScheduler";

	private final Object lock = new Object();
	private Map<String,TaskEntry> tasks = new LinkedHashMap<>();
	// IDs of tasks that were cancelled or whose last run was triggered
	private Set<String> finishedTaskIds = new HashSet<>();

	public TaskScheduler() {
	}

	/**
	 * Generates a new unique task ID. It can be used in URIs.
	 */
	public String generateTaskId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Schedules a task with the specified ID, according to the schedule of the task. A task
	 * without a schedule runs once, immediately.
	 */
	public void scheduleTask(Object context, ScheduledTask task, String taskId) {
		task.setId(taskId);
		TaskSchedule schedule = task.getSchedule();
		DateTime now = new DateTime();
		ScheduleParams params = schedule == null ?
				new ScheduleParams(now.getMillis(), false) :
				schedule.getFirstRun(now);
		synchronized (lock) {
			finishedTaskIds.remove(taskId);
			if (params == null) {
				getLogger().info(String.format(
						"Task \"%s\" (%s) has no run in the future",
						task.getName(), taskId));
				return;
			}
			TaskEntry entry = new TaskEntry(task);
			tasks.put(taskId, entry);
			scheduleRun(context, entry, params);
		}
	}

	/**
	 * Cancels the task with the specified ID. If the task is unknown, this method has no effect.
	 * It does not call {@link ScheduledTask#cancel(Object)}.
	 */
	public void cancelTask(Object context, String taskId) {
		synchronized (lock) {
			finishedTaskIds.add(taskId);
			if (tasks.remove(taskId) == null)
				return;
			cancelScheduledTask(context, taskId);
		}
	}

	/**
	 * Cancels all tasks that are an instance of the specified class.
	 */
	public void cancelTasksWithClass(Object context,
			Class<? extends ScheduledTask> clazz) {
		synchronized (lock) {
			List<String> ids = new ArrayList<>();
			for (TaskEntry entry : tasks.values()) {
				if (clazz.isInstance(entry.task))
					ids.add(entry.task.getId());
			}
			for (String id : ids) {
				cancelTask(context, id);
			}
		}
	}

	/**
	 * Returns the scheduled tasks that are an instance of the specified class.
	 */
	public <T extends ScheduledTask> List<T> findTasksWithClass(
			Class<T> clazz) {
		synchronized (lock) {
			List<T> result = new ArrayList<>();
			for (TaskEntry entry : tasks.values()) {
				if (clazz.isInstance(entry.task))
					result.add(clazz.cast(entry.task));
			}
			return result;
		}
	}

	/**
	 * Restores the tasks from stored specs, when the application starts. The restored tasks are
	 * scheduled again. Tasks that can't be restored are dropped and cancelled with
	 * {@link #cancelScheduledTask(Object, String)}.
	 */
	public void initScheduledTasks(Object context, List<ScheduledTaskSpec> specs) {
		synchronized (lock) {
			for (ScheduledTaskSpec spec : specs) {
				if (tasks.containsKey(spec.getId()))
					continue;
				ScheduledTask task = restoreTask(spec);
				if (task == null) {
					cancelScheduledTask(context, spec.getId());
					continue;
				}
				getLogger().info(String.format("Restored task \"%s\" (%s)",
						spec.getName(), spec.getId()));
				TaskEntry entry = new TaskEntry(task);
				tasks.put(spec.getId(), entry);
				entry.pendingRun = spec.getScheduleParams();
				// remove the stored spec and alarm, and set them again
				cancelScheduledTask(context, spec.getId());
				scheduleTask(context, spec);
			}
		}
	}

	/**
	 * Sets an alarm for the specified run of a task. At the time of the run, the implementation
	 * should call {@link #onTriggerTask(Object, ScheduledTaskSpec)}.
	 */
	protected abstract void scheduleTask(Object context,
			ScheduledTaskSpec taskSpec);

	/**
	 * Cancels the alarm for a task that was set with {@link #scheduleTask(Object,
	 * ScheduledTaskSpec)}.
	 */
	protected abstract void cancelScheduledTask(Object context, String taskId);

	/**
	 * Returns whether tasks can run on the main (UI) thread. If not, all tasks run on a worker
	 * thread.
	 */
	protected abstract boolean canRunTaskOnMainThread();

	/**
	 * Runs a command on the UI thread, asynchronously.
	 */
	protected abstract void runOnUiThread(Runnable command);

	/**
	 * Called by the implementation at the time of a run that was scheduled with
	 * {@link #scheduleTask(Object, ScheduledTaskSpec)}. It runs the task. A run that has already
	 * been done or a task that was cancelled is ignored. If the task is not known (after a
	 * restart), it is restored from the spec.
	 */
	protected void onTriggerTask(Object context, ScheduledTaskSpec spec) {
		TaskEntry entry;
		ScheduleParams params = spec.getScheduleParams();
		synchronized (lock) {
			String id = spec.getId();
			entry = tasks.get(id);
			if (entry == null) {
				if (finishedTaskIds.contains(id)) {
					getLogger().info(String.format(
							"Ignore trigger of finished task \"%s\" (%s)",
							spec.getName(), id));
					return;
				}
				ScheduledTask task = restoreTask(spec);
				if (task == null)
					return;
				entry = new TaskEntry(task);
				entry.pendingRun = params;
				tasks.put(id, entry);
			}
			if (entry.pendingRun == null || !entry.pendingRun.equals(params)) {
				getLogger().info(String.format(
						"Ignore trigger of task \"%s\" (%s) at %s: not pending",
						spec.getName(), id, params));
				return;
			}
			entry.pendingRun = null;
			TaskSchedule schedule = entry.task.getSchedule();
			if (schedule == null || schedule instanceof TaskSchedule.LocalTime ||
					schedule instanceof TaskSchedule.UtcTime) {
				// one run only
				tasks.remove(id);
				finishedTaskIds.add(id);
			}
		}
		final TaskEntry runEntry = entry;
		DateTime scheduledTime = params.getLocalTime() != null ?
				DateTimeUtils.localToUtcWithGapCorrection(params.getLocalTime(),
				DateTimeZone.getDefault()) :
				new DateTime(params.getUtcTime());
		if (entry.task.isRunOnWorkerThread() || !canRunTaskOnMainThread()) {
			new Thread(() -> {
				runTask(context, runEntry, scheduledTime, params);
				if (canRunTaskOnMainThread()) {
					runOnUiThread(() -> scheduleNextRun(context, runEntry,
							params));
				} else {
					scheduleNextRun(context, runEntry, params);
				}
			}, "Task-" + entry.task.getName()).start();
		} else {
			runOnUiThread(() -> {
				runTask(context, runEntry, scheduledTime, params);
				scheduleNextRun(context, runEntry, params);
			});
		}
	}

	private void runTask(Object context, TaskEntry entry,
			DateTime scheduledTime, ScheduleParams params) {
		ScheduledTask task = entry.task;
		try {
			task.run(context, task.getId(), scheduledTime, params);
		} catch (TaskException | RuntimeException ex) {
			getLogger().error(String.format("Error in task \"%s\" (%s): %s",
					task.getName(), task.getId(), ex.getMessage()), ex);
		}
	}

	private void scheduleNextRun(Object context, TaskEntry entry,
			ScheduleParams previous) {
		synchronized (lock) {
			String id = entry.task.getId();
			// the task may have been cancelled or scheduled again
			if (tasks.get(id) != entry || entry.pendingRun != null)
				return;
			TaskSchedule schedule = entry.task.getSchedule();
			ScheduleParams next = schedule == null ? null :
					schedule.getNextRun(previous, new DateTime());
			if (next == null) {
				tasks.remove(id);
				finishedTaskIds.add(id);
				return;
			}
			scheduleRun(context, entry, next);
		}
	}

	/**
	 * Builds a spec for the run and calls {@link #scheduleTask(Object, ScheduledTaskSpec)}.
	 * This is called while holding the lock.
	 */
	private void scheduleRun(Object context, TaskEntry entry,
			ScheduleParams params) {
		ScheduledTask task = entry.task;
		entry.pendingRun = params;
		ScheduledTaskSpec spec = new ScheduledTaskSpec(task.getId(),
				task.getName(), task.getClass().getName(), task.getTaskData(),
				params);
		scheduleTask(context, spec);
	}

	/**
	 * Restores a task from a spec, or returns null if that is not possible.
	 */
	private ScheduledTask restoreTask(ScheduledTaskSpec spec) {
		ScheduledTask task;
		try {
			Class<?> clazz = Class.forName(spec.getClassName());
			Constructor<?> constructor = clazz.getConstructor();
			task = (ScheduledTask)constructor.newInstance();
			task.setTaskData(spec.getTaskData());
		} catch (ParseException | ReflectiveOperationException |
				RuntimeException ex) {
			getLogger().info(String.format(
					"Can't restore task \"%s\" (%s) of class %s: %s",
					spec.getName(), spec.getId(), spec.getClassName(),
					ex.getMessage()));
			return null;
		}
		task.setId(spec.getId());
		return task;
	}

	private Logger getLogger() {
		return AppComponents.getLogger(LOGTAG);
	}

	private static class TaskEntry {
		private ScheduledTask task;
		// the run that is scheduled and not triggered yet
		private ScheduleParams pendingRun = null;

		private TaskEntry(ScheduledTask task) {
			this.task = task;
		}
	}
}
