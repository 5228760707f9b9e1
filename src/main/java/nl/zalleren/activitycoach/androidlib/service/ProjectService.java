/*
 * Runs a project's service tasks through the shared TaskScheduler, in continuous or scheduled
 * mode, plus tasks for each linked sensor. Scheduled mode also registers project, questionnaire
 * and sensor listeners. start builds the project tasks once, while the sensor side is recomputed
 * on each LINKED_SENSORS_CHANGED broadcast by diffing the app's linked sensors against the running
 * state, keyed by linked sensor ID. stop unregisters everything and cancels every task, and
 * subclasses hear of the first task start and the final stop through onTasksStarted and
 * onTasksStopped.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.ScheduledTask;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireScheduleManager;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;

import org.slf4j.Logger;

/**
 * Runs the continuous or scheduled service tasks of a project and its linked
 * sensors.
 */
public class ProjectService {
	private TaskScheduler scheduler;
	private boolean continuous, destroyed = false;
	private Project project = null;
	private QuestionnaireScheduleManager qnScheduleManager = null;
	/**
	 * Opaque object returned by the project UI's registerListeners, handed back unchanged when
	 * unregistering.
	 */
	private Object projectListeners = null;
	/**
	 * Per linked sensor, the opaque result of that sensor UI's registerListeners; filled only in
	 * scheduled mode.
	 */
	private Map<LinkedSensorKey,Object> sensorListeners = new LinkedHashMap<>();
	/**
	 * Project task IDs with their tasks, kept so stop can cancel both the scheduler entry and the
	 * task itself.
	 */
	private List<TaskSpec> projectTaskSpecs = new ArrayList<>();
	/**
	 * Running sensor tasks per linked sensor; a sensor is present only if it produced at least one
	 * task.
	 */
	private Map<LinkedSensorKey,List<TaskSpec>> sensorTaskSpecs =
			new LinkedHashMap<>();
	private BroadcastReceiver broadcastReceiver = null;

	public ProjectService(boolean continuous) {
		this.continuous = continuous;
	}
	
	public void start(Context context) {
		project = AppState.getInstance().getProject();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only scheduled mode keeps sensor listeners, so continuous mode refreshes just
				// the sensor tasks.
				if (!continuous) {
					updateSensorListeners(context);
				}
				updateSensorTasks(context);
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, intentFilter);
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info((continuous ? "Continuous" : "Scheduled") +
				" project service started for project " + project.getCode());
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project.getCode());
		// Listeners are registered only in scheduled mode; stop checks the same flag when
		// unregistering.
		if (!continuous) {
			QuestionnaireManager qnManager = AppComponents.get(
					QuestionnaireManager.class);
			qnManager.registerListeners(context);
			qnScheduleManager = new QuestionnaireScheduleManager(context);
			projectListeners = projectUI.registerListeners(context);
			updateSensorListeners(context);
		}
		scheduler = AppComponents.get(TaskScheduler.class);
		List<ScheduledTask> projectTasks = continuous
				? projectUI.createContinuousServiceTasks(context)
				: projectUI.createScheduledServiceTasks(context);
		for (ScheduledTask task : projectTasks) {
			logger.info("Start project service task: " + task.getName());
			// The generated ID is stored so the scheduled task can later be cancelled by ID.
			String taskId = scheduler.generateTaskId();
			projectTaskSpecs.add(new TaskSpec(taskId, task));
			scheduler.scheduleTask(context, task, taskId);
		}
		// Firing here when project tasks exist makes updateSensorTasks see the service as already
		// running, so onTasksStarted fires once.
		if (!projectTaskSpecs.isEmpty()) onTasksStarted();
		updateSensorTasks(context);
	}

	/**
	 * Diffs the current linked sensors against sensorListeners by sensor ID: old {A, B} and new
	 * {B, C} unregister A, register C and leave B's listener untouched.
	 */
	private void updateSensorListeners(Context context) {
		if (destroyed) return;
		AppState appState = AppState.getInstance();
		// Nothing happens before the initial project sync; the method runs again on each
		// LINKED_SENSORS_CHANGED broadcast.
		if (!appState.isInitialProjectSync()) return;
		Set<LinkedSensorKey> oldKeys =
				new HashSet<>(sensorListeners.keySet());
		Set<LinkedSensorKey> newKeys = new LinkedHashSet<>();
		for (LinkedSensor linkedSensor : appState.getLinkedSensors()) {
			newKeys.add(new LinkedSensorKey(linkedSensor));
		}
		for (LinkedSensorKey key : oldKeys) {
			if (!newKeys.contains(key)) {
				Object value = sensorListeners.remove(key);
				BaseSensorUI sensorUI = SensorUIRepository.findSensor(
						key.linkedSensor.getSensor());
				sensorUI.unregisterListeners(context, value);
			}
		}
		for (LinkedSensorKey key : newKeys) {
			if (!oldKeys.contains(key)) {
				BaseSensorUI sensorUI = SensorUIRepository.findSensor(
						key.linkedSensor.getSensor());
				Object value = sensorUI.registerListeners(context,
						key.linkedSensor);
				sensorListeners.put(key, value);
			}
		}
	}

	/**
	 * Builds the wanted task lists for every linked sensor, then stops the tasks of sensors that
	 * no longer have any and starts those of new sensors. A sensor already running keeps its
	 * existing tasks, and the list freshly created for it is not scheduled.
	 */
	private void updateSensorTasks(Context context) {
		if (destroyed) return;
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) return;
		List<LinkedSensor> newSensors = new ArrayList<>(
				appState.getLinkedSensors());
		Map<LinkedSensorKey,List<ScheduledTask>> newTasks = new LinkedHashMap<>();
		for (LinkedSensor linkedSensor : newSensors) {
			BaseSensorUI sensorUI =
					SensorUIRepository.findSensor(linkedSensor.getSensor());
			List<ScheduledTask> tasks = continuous
					? sensorUI.createContinuousServiceTasks(context,
					linkedSensor)
					: sensorUI.createScheduledServiceTasks(context,
					linkedSensor);
			// A sensor with no tasks gets no key, so if its task list becomes empty its running
			// tasks are stopped below.
			if (!tasks.isEmpty()) {
				LinkedSensorKey key = new LinkedSensorKey(linkedSensor);
				newTasks.put(key, tasks);
			}
		}
		// Comparing the running state before and after the diff fires the hooks only on
		// transitions. With no project tasks and the only running sensor removed, this gives true
		// and then false, so onTasksStopped fires.
		boolean wasRunning = !projectTaskSpecs.isEmpty() ||
				!sensorTaskSpecs.isEmpty();
		Set<LinkedSensorKey> oldKeys =
				new HashSet<>(sensorTaskSpecs.keySet());
		Set<LinkedSensorKey> newKeys = new HashSet<>(newTasks.keySet());
		for (LinkedSensorKey key : oldKeys) {
			if (!newKeys.contains(key)) stopSensorTasks(context, key);
		}
		for (LinkedSensorKey key : newKeys) {
			if (!oldKeys.contains(key)) {
				startSensorTasks(context, key, newTasks.get(key));
			}
		}
		boolean isRunning = !projectTaskSpecs.isEmpty() ||
				!sensorTaskSpecs.isEmpty();
		if (wasRunning && !isRunning) {
			onTasksStopped();
		} else if (!wasRunning && isRunning) {
			onTasksStarted();
		}
	}
	
	/**
	 * Records the sensor's tasks under its key and schedules each one under a fresh ID.
	 */
	private void startSensorTasks(Context context, LinkedSensorKey key,
			List<ScheduledTask> tasks) {
		List<TaskSpec> taskSpecs = new ArrayList<>();
		sensorTaskSpecs.put(key, taskSpecs);
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		for (ScheduledTask task : tasks) {
			logger.info("Start project service task for sensor " +
					key.linkedSensor.getSensor() + ": " + task.getName());
			String taskId = scheduler.generateTaskId();
			taskSpecs.add(new TaskSpec(taskId, task));
			scheduler.scheduleTask(context, task, taskId);
		}
	}

	/**
	 * Removes the sensor's entry and cancels each task both in the scheduler and on the task
	 * itself; the key must be present in sensorTaskSpecs.
	 */
	private void stopSensorTasks(Context context, LinkedSensorKey key) {
		List<TaskSpec> taskSpecs = sensorTaskSpecs.remove(key);
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		for (TaskSpec taskSpec : taskSpecs) {
			logger.info("Stop project service task for sensor " +
					key.linkedSensor.getSensor() + ": " +
					taskSpec.task.getName());
			scheduler.cancelTask(context, taskSpec.id);
			taskSpec.task.cancel(context);
		}
	}
	
	/**
	 * The receiver is removed first so that no broadcast can add sensor listeners or tasks while
	 * the rest is torn down.
	 */
	public void stop(Context context) {
		// project is set only by start, so stop without a prior start does nothing.
		if (project == null) return;
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context)
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (!continuous) {
			QuestionnaireManager qnManager = AppComponents.get(
					QuestionnaireManager.class);
			qnManager.unregisterListeners(context);
			if (qnScheduleManager != null) {
				qnScheduleManager.close(context);
				qnScheduleManager = null;
			}
			BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
					project.getCode());
			projectUI.unregisterListeners(context, projectListeners);
			projectListeners = null;
		}
		for (LinkedSensorKey key : sensorListeners.keySet()) {
			Object value = sensorListeners.get(key);
			BaseSensorUI sensorUI = SensorUIRepository.findSensor(
					key.linkedSensor.getSensor());
			sensorUI.unregisterListeners(context, value);
		}
		sensorListeners.clear();
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		for (TaskSpec taskSpec : projectTaskSpecs) {
			logger.info("Stop project service task: " + taskSpec.task.getName());
			scheduler.cancelTask(context, taskSpec.id);
			taskSpec.task.cancel(context);
		}
		projectTaskSpecs.clear();
		for (LinkedSensorKey sensorKey : sensorTaskSpecs.keySet()) {
			List<TaskSpec> taskSpecs = sensorTaskSpecs.get(sensorKey);
			for (TaskSpec taskSpec : taskSpecs) {
				logger.info("Stop project service task for sensor " +
						sensorKey.linkedSensor.getSensor() + ": " +
						taskSpec.task.getName());
				scheduler.cancelTask(context, taskSpec.id);
				taskSpec.task.cancel(context);
			}
		}
		sensorTaskSpecs.clear();
		logger.info((continuous ? "Continuous" : "Scheduled") +
				" project service stopped for project " + project.getCode());
		// Called whether or not any task was running.
		onTasksStopped();
	}

	/**
	 * This method is invoked when the first task is started for this project
	 * service.
	 */
	protected void onTasksStarted() {
	}

	/**
	 * This method is invoked when all tasks have been stopped for this project
	 * service.
	 */
	protected void onTasksStopped() {
	}

	/**
	 * Map key that treats two LinkedSensor objects as equal when their IDs are equal, so a new
	 * LinkedSensor object with the same ID matches an existing entry.
	 */
	private static class LinkedSensorKey {
		public LinkedSensor linkedSensor;

		public LinkedSensorKey(LinkedSensor linkedSensor) {
			this.linkedSensor = linkedSensor;
		}

		@Override
		public int hashCode() {
			return linkedSensor.getId().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || obj.getClass() != getClass()) return false;
			LinkedSensorKey other = (LinkedSensorKey)obj;
			return linkedSensor.getId().equals(other.linkedSensor.getId());
		}
	}

	/**
	 * Pairs a scheduler task ID with its task so both can be cancelled on stop.
	 */
	private static class TaskSpec {
		public String id;
		public ScheduledTask task;

		public TaskSpec(String id, ScheduledTask task) {
			this.id = id;
			this.task = task;
		}
	}
}
