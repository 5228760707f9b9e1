/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * specification of a scheduled task run, from which the task can be restored (JSON bean). */
package eu.woolplatform.utils.schedule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Specification of the next run of a scheduled task. It contains the task ID and name, the
 * class name and task data from which the task can be restored, and the time of the run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledTaskSpec {
	private String id;
	private String name;
	private String className;
	private String taskData;
	private ScheduleParams scheduleParams;

	public ScheduledTaskSpec() {
	}

	public ScheduledTaskSpec(String id, String name, String className,
			String taskData, ScheduleParams scheduleParams) {
		this.id = id;
		this.name = name;
		this.className = className;
		this.taskData = taskData;
		this.scheduleParams = scheduleParams;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getTaskData() {
		return taskData;
	}

	public void setTaskData(String taskData) {
		this.taskData = taskData;
	}

	public ScheduleParams getScheduleParams() {
		return scheduleParams;
	}

	public void setScheduleParams(ScheduleParams scheduleParams) {
		this.scheduleParams = scheduleParams;
	}

	@Override
	public String toString() {
		return "ScheduledTaskSpec{id=" + id + ", name=" + name + ", class=" +
				className + ", time=" + scheduleParams + "}";
	}
}
