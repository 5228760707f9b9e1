/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * base class of a ScheduledTask. */
package eu.woolplatform.utils.schedule;

import eu.woolplatform.utils.exception.ParseException;

/**
 * Base class of a {@link ScheduledTask}. By default a task has no schedule (it runs once,
 * immediately), runs on the UI thread, has no task data and does nothing on cancel.
 */
public abstract class AbstractScheduledTask implements ScheduledTask {
	private String id = null;
	private TaskSchedule schedule = null;
	private boolean runOnWorkerThread = false;

	public AbstractScheduledTask() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public TaskSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(TaskSchedule schedule) {
		this.schedule = schedule;
	}

	@Override
	public boolean isRunOnWorkerThread() {
		return runOnWorkerThread;
	}

	public void setRunOnWorkerThread(boolean runOnWorkerThread) {
		this.runOnWorkerThread = runOnWorkerThread;
	}

	@Override
	public String getTaskData() {
		return null;
	}

	@Override
	public void setTaskData(String data) throws ParseException {
	}

	@Override
	public void cancel(Object context) {
	}
}
