/*
 * Runs, one at a time, the init job of the current project followed by the init jobs of each
 * linked sensor, then reports either completion or the first failure to a listener. The
 * constructor builds the queue, registers the notification manager's database listener and posts a
 * notification update. start posts the head of the queue; each completion removes that head and,
 * on success, posts the next job. stop cancels pending jobs and makes later completions be
 * ignored.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.LinkedSensor;

public class ProjectInitRunner {
	public interface OnProjectInitListener {
		void onProjectInitComplete(Context context);
		void onProjectInitException(Context context, Exception e);
	}

	private Context context;
	private OnProjectInitListener onProjectInitListener;
	/**
	 * The head of the list is the job currently posted; it is removed only when that job
	 * completes.
	 */
	private List<DatabaseJob<?>> jobQueue = new ArrayList<>();
	/**
	 * Once set, completions are ignored, so neither listener method is called after stop.
	 */
	private boolean stopped = false;
	private SerialJobRunner jobRunner = new AndroidSerialJobRunner();

	public ProjectInitRunner(Context context,
			OnProjectInitListener onProjectInitListener) {
		this.context = context;
		this.onProjectInitListener = onProjectInitListener;

		ProjectNotificationManager notificationManager = AppComponents.get(
				ProjectNotificationManager.class);
		notificationManager.registerDatabaseListener(context);
		notificationManager.postUpdateNotifications(context);

		AppState appState = AppState.getInstance();
		// The project's init job is put before the linked sensor init jobs
		DatabaseJob<?> initProjectJob = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode()).getInitProjectJob(context);
		// A project or sensor without an init job adds nothing; if the queue ends up empty, start
		// reports completion at once.
		if (initProjectJob != null) jobQueue.add(initProjectJob);
		for (LinkedSensor linkedSensor : appState.getLinkedSensors()) {
			DatabaseJob<?> initSensorJob = SensorUIRepository.findSensor(
					linkedSensor.getSensor()).getInitSensorJob(
					context, linkedSensor);
			if (initSensorJob != null) jobQueue.add(initSensorJob);
		}
	}

	public void start() {
		runNextJob();
	}

	private void runNextJob() {
		if (jobQueue.isEmpty()) {
			onProjectInitListener.onProjectInitComplete(context);
			return;
		}
		DatabaseJob<?> job = jobQueue.get(0);
		// Each job gets a new listener. The next job is posted only from this job's completion
		// callback, which keeps the jobs running one after another.
		jobRunner.postJob(job, new InitJobListener());
	}

	public void stop() {
		if (stopped) return;
		stopped = true;
		jobRunner.cancelJobs();
	}

	private class InitJobListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			// After stop, the queue is left as it is and no further job is posted.
			if (stopped) return;
			DatabaseJob<?> dbJob = (DatabaseJob<?>)job;
			jobQueue.remove(0);
			if (dbJob instanceof ProjectInitJob) {
				onProjectInitJobCompleted((ProjectInitJob)job);
			}
			else {
				onDatabaseJobCompleted(dbJob);
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}

		/**
		 * A ProjectInitJob can fail in two ways: the job itself failed, or it ran but caught a
		 * ProjectInitException. Either one ends the run with that exception, and only full success
		 * moves on to the next job.
		 */
		private void onProjectInitJobCompleted(ProjectInitJob job) {
			if (!job.isSuccess()) {
				onProjectInitListener.onProjectInitException(
						context, job.getException());
			}
			else if (!job.isProjectInitSuccess()) {
				onProjectInitListener.onProjectInitException(
						context, job.getProjectInitException());
			}
			else {
				onDatabaseJobCompleted(job);
			}
		}

		/**
		 * Any failure stops the run, so the jobs still queued are never posted.
		 */
		private void onDatabaseJobCompleted(DatabaseJob<?> job) {
			if (!job.isSuccess()) {
				onProjectInitListener.onProjectInitException(
						context, job.getException());
			}
			else {
				runNextJob();
			}
		}
	}
}
