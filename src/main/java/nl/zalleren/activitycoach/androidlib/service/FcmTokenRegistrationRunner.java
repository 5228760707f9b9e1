/*
 * Process-wide serial runner that registers or unregisters the device's FCM token for push sync
 * notifications on the R2D2 server. postRegister and postUnregister build a job from the current
 * AppState (auth token, project, sync user, device ID), queue it, and return it so callers can
 * cancel it. When run, a job opens its own R2D2Client and calls the push endpoints for object and
 * sample tables, plus the project's own handler when one exists. Any exception is recorded on the
 * job. RegisterJobListener then reports the outcome to the caller's RegistrationListener as
 * completed, error or cancelled. Cancelling closes the client that the job is using, under the
 * job's lock.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

import org.slf4j.Logger;

public class FcmTokenRegistrationRunner extends AndroidSerialJobRunner {
	private static final String LOGTAG =
			FcmTokenRegistrationRunner.class.getSimpleName();

	private static FcmTokenRegistrationRunner instance = null;
	private static final Object LOCK = new Object();

	private Logger logger;

	private FcmTokenRegistrationRunner() {
		logger = AppComponents.getLogger(LOGTAG);
	}

	/**
	 * Creates the single instance lazily under LOCK. AndroidSerialJobRunner builds its Handler at
	 * construction, so the thread making the first call decides where notifications are delivered.
	 */
	public static FcmTokenRegistrationRunner getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new FcmTokenRegistrationRunner();
			}
			return instance;
		}
	}

	/**
	 * Registers a new FCM token.
	 */
	public Job postRegister(Context context, String fcmToken,
							RegistrationListener listener) {
		RegisterJob job = new RegisterJob();
		fillFcmJobFields(context, job);
		job.fcmToken = fcmToken;
		job.listener = listener;
		postJob(job, new RegisterJobListener());
		return job;
	}

	/**
	 * Unregisters the FCM push for this device.
	 */
	public Job postUnregister(Context context, RegistrationListener listener) {
		UnregisterJob job = new UnregisterJob();
		fillFcmJobFields(context, job);
		job.listener = listener;
		postJob(job, new RegisterJobListener());
		return job;
	}

	/**
	 * All values are read from AppState when the job is posted, so a job keeps them even if the
	 * app state changes before it runs. There must be a current project whose code
	 * ProjectUIRepository can find, or this method fails.
	 */
	private void fillFcmJobFields(Context context, FcmJob job) {
		AppState appState = AppState.getInstance();
		job.token = appState.getToken();
		job.project =
				ProjectUIRepository.findProjectByCode(
						appState.getProject().getCode());
		job.projectFcmHandler = job.project.getProjectFcmHandler();
		job.subject = appState.getProject().getSyncUser();
		job.deviceId = appState.getDeviceId(context);
	}

	@Override
	public void cancelJobs(Job... jobs) {
		super.cancelJobs(jobs);
	}

	private void runJob(FcmJob job) {
		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		R2D2Client client =
				new R2D2Client(appConfig.getR2D2BaseUrl());
		// The user's auth token goes in the X-Auth-Token header of every request the job sends.
		client.setAuthToken("X-Auth-Token", job.token);
		// The client is published on the job under its lock so that cancelJob can close it. If the
		// job was already cancelled, the new client is closed and nothing is sent.
		synchronized (job.lock) {
			if (job.cancelled) {
				client.close();
				return;
			}
			job.r2d2Client = client;
		}
		try {
			if (job instanceof RegisterJob) {
				runRegister((RegisterJob)job, client);
			} else {
				runUnregister((UnregisterJob)job, client);
			}
		} catch (R2D2ClientException e) {
			synchronized (job.lock) {
				if (!job.cancelled) {
					logger.error("R2D2 error: " + e.getMessage(), e);
					job.exception = e;
				}
			}
		} catch (HttpClientException e) {
			synchronized (job.lock) {
				if (!job.cancelled) {
					logger.error("HTTP error: " + e.getMessage());
					job.exception = e;
				}
			}
		} catch (ParseException e) {
			synchronized (job.lock) {
				if (!job.cancelled) {
					logger.error("Response parse error: " + e.getMessage(), e);
					job.exception = e;
				}
			}
		} catch (IOException e) {
			synchronized (job.lock) {
				if (!job.cancelled) {
					logger.error("Network error: " + e.getMessage());
					job.exception = e;
				}
			}
		} catch (RuntimeException e) {
			synchronized (job.lock) {
				if (!job.cancelled) {
					logger.error("UNEXPECTED ERROR: " + e.getMessage(), e);
					job.exception = e;
				}
			}
		} finally {
			// For a cancelled job, cancelJob has already closed the client and cleared the field,
			// so it is left alone here.
			synchronized (job.lock) {
				if (!job.cancelled) {
					client.close();
					job.r2d2Client = null;
				}
			}
		}
	}

	private void runRegister(RegisterJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
		SyncRestriction syncRestriction =
				job.project.getSyncWatchReadRestriction();
		// Registration is sent separately for object tables (last argument true) and sample tables
		// (false). Each is sent only when that kind of sync is enabled in the project's watch-read
		// restriction.
		if (syncRestriction.isObjectSyncEnabled()) {
			client.syncRegisterPush(job.project.getCode(), job.subject,
					syncRestriction.getObjectTableRestriction(), job.deviceId,
					job.fcmToken, true);
		}
		if (syncRestriction.isSampleSyncEnabled()) {
			client.syncRegisterPush(job.project.getCode(), job.subject,
					syncRestriction.getSampleTableRestriction(), job.deviceId,
					job.fcmToken, false);
		}
		if (job.projectFcmHandler != null) {
			job.projectFcmHandler.registerFcmPush(client, job.deviceId,
					job.fcmToken);
		}
		logger.info("Registered FCM token");
	}

	private void runUnregister(UnregisterJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
		// Unlike registration, unregistering sends both the object and the sample call without
		// consulting the sync restriction.
		client.syncUnregisterPush(job.project.getCode(), job.subject,
				job.deviceId, true);
		client.syncUnregisterPush(job.project.getCode(), job.subject,
				job.deviceId, false);
		if (job.projectFcmHandler != null) {
			job.projectFcmHandler.unregisterFcmPush(client, job.deviceId);
		}
		logger.info("Unregistered FCM token");
	}

	/**
	 * Repeated calls do nothing. The first call marks the job cancelled and closes its active
	 * client, which also stops runJob from recording errors.
	 */
	private void cancelJob(FcmJob job) {
		synchronized (job.lock) {
			if (job.cancelled)
				return;
			job.cancelled = true;
			if (job.r2d2Client != null) {
				job.r2d2Client.close();
				job.r2d2Client = null;
			}
		}
	}

	public interface RegistrationListener {
		void jobCompleted(Job job);

		void jobCancelled(Job job);

		void jobError(Job job, Exception exception);
	}

	/**
	 * Bridges the base runner's JobListener to the caller's RegistrationListener. A completed job
	 * that carries an exception is reported as jobError, and jobs without a listener are ignored.
	 */
	private class RegisterJobListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			FcmJob fcmJob = (FcmJob)job;
			if (fcmJob.listener == null)
				return;
			if (fcmJob.exception != null) {
				fcmJob.listener.jobError(fcmJob, fcmJob.exception);
			} else {
				fcmJob.listener.jobCompleted(fcmJob);
			}
		}

		@Override
		public void jobCancelled(Job job) {
			FcmJob fcmJob = (FcmJob)job;
			if (fcmJob.listener != null) {
				fcmJob.listener.jobCancelled(fcmJob);
			}
		}
	}

	/**
	 * Holds the inputs captured at posting time plus mutable run state (cancelled, r2d2Client,
	 * exception), which runJob and cancelJob change under lock.
	 */
	private class FcmJob implements Job {
		public final Object lock = new Object();
		public String token;
		public BaseProjectUI project;
		public ProjectFcmHandler projectFcmHandler;
		public String subject;
		public String deviceId;
		public RegistrationListener listener;

		public boolean cancelled = false;
		public R2D2Client r2d2Client = null;
		public Exception exception = null;

		@Override
		public void run() {
			runJob(this);
		}

		@Override
		public void cancel() {
			cancelJob(this);
		}
	}

	private class RegisterJob extends FcmJob {
		public String fcmToken;
	}

	private class UnregisterJob extends FcmJob {
	}
}
