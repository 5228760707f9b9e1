/*
 * Supplies the Fitbit sensor's UI behaviour around the app's sensor lifecycle. Loading the sensor
 * runs a database job that reads the user's latest Fitbit update sample and posts it to
 * FitbitState on the thread that created the job. Unloading clears that sample again. Unlinking
 * deletes the Fitbit link of the current project at the R2D2 backend, using the same cancel-aware
 * job pattern as the Bionic sensor. While linked, it registers a FitbitUpdateMonitor and schedules
 * link monitoring for non-demo users. It also dismisses the link-removed notification when a new
 * link is made or the project is unloaded.
 */
package nl.zalleren.activitycoach.androidlib.sensor.fitbit;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.ScheduledTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.UnlinkJob;
import nl.zalleren.activitycoach.androidlib.service.ActivityCoachEvents;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.slf4j.Logger;

public class FitbitSensorUI extends BaseSensorUI {
	public FitbitSensorUI() {
		super(SensorProduct.FITBIT);
	}

	@Override
	public DatabaseJob<?> getInitSensorJob(Context context,
			LinkedSensor sensor) {
		// A Handler built with no arguments uses the calling thread's Looper, so this method must
		// run on a thread with a Looper, and the loaded sample is later delivered to FitbitState
		// on that thread.
		Handler handler = new Handler();
		AppState appState = AppState.getInstance();
		String project = appState.getProject().getCode();
		String user = appState.getUserid();
		return new FitbitInitJob(project, user, handler);
	}

	private void initFitbit(Handler handler, DatabaseConnection dbConn,
			String projectCode, String user) throws DatabaseException {
		Database projectDb =
				DatabaseLoader.initSampleDatabase(dbConn, projectCode);
		DatabaseCriteria userCriteria =
				new DatabaseCriteria.Equal("user", user);
		// Filters the samples on user and sorts them on utcTime with flag false; selectOne then
		// picks the one sample that is logged as the last update.
		DatabaseSort[] sort = { new DatabaseSort("utcTime", false) };
		FitbitUpdateSampleTable sampleTable = new FitbitUpdateSampleTable();
		FitbitUpdateSample lastUpdate = projectDb.selectOne(sampleTable,
				userCriteria, sort);
		AppComponents.getLogger(getClass().getSimpleName())
				.info("Last Fitbit update on init: " + lastUpdate);
		// The sample is handed to FitbitState through the handler, so its listeners are notified
		// on the handler's thread rather than on the database job's thread.
		handler.post(() -> FitbitState.getInstance().setLastUpdate(lastUpdate));
	}

	@Override
	public void unloadSensor(Context context) {
		// Setting null also notifies FitbitState listeners, so they see that no update is loaded.
		FitbitState.getInstance().setLastUpdate(null);
	}

	@Override
	public void onNewSensorLink(Context context) {
		dismissLinkRemovedNotification(context);
	}

	@Override
	public void onUnloadProject(Context context) {
		dismissLinkRemovedNotification(context);
	}

	private void dismissLinkRemovedNotification(Context context) {
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(
						Context.NOTIFICATION_SERVICE);
		// Uses the same tag and id as the notification posted by FitbitLinkMonitoringTask when the
		// link is removed at the server.
		notificationManager.cancel("fitbit_link_removed", ActivityCoachEvents.NOTIFY_WARN_ID);
	}

	@Override
	public UnlinkJob getUnlinkJob(Context context, LinkedSensor sensor) {
		AppState appState = AppState.getInstance();
		String project = appState.getProject().getCode();
		String token = appState.getToken();
		// Project and token are read from AppState when the job is created and are used unchanged
		// when it runs.
		return new FitbitUnlinkJob(context, project, token);
	}

	@Override
	public Object registerListeners(Context context, LinkedSensor sensor) {
		return new FitbitUpdateMonitor(context);
	}

	@Override
	public void unregisterListeners(Context context, Object o) {
		// The object must be the FitbitUpdateMonitor returned by registerListeners for this
		// sensor.
		FitbitUpdateMonitor updateMonitor = (FitbitUpdateMonitor)o;
		updateMonitor.close(context);
	}

	@Override
	public List<ScheduledTask> createScheduledServiceTasks(Context context,
			LinkedSensor sensor) {
		AppState appState = AppState.getInstance();

		List<ScheduledTask> tasks = new ArrayList<>();
		// Demo users get an empty list, so their Fitbit link is never checked at the server.
		if (!User.isDemoUser(appState.getEmail())) {
			tasks.add(new FitbitLinkMonitoringTask());
		}
		return tasks;
	}

	@Override
	public boolean warnOnDisconnect() {
		return false;
	}

	private void runUnlink(FitbitUnlinkJob unlinkJob, String project,
			String token) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		MobileAppConfig config = MobileAppConfig.getInstance();
		R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());
		client.setAuthToken("X-Auth-Token", token);
		// As with the Bionic unlink, checking cancelled and publishing the client under the job
		// lock lets cancel either stop the request before it starts or close the client in use.
		synchronized (unlinkJob.lock) {
			if (unlinkJob.cancelled) {
				client.close();
				return;
			}
			unlinkJob.client = client;
		}
		try {
			client.sensorFitbitDeleteLink(project, null);
			unlinkJob.success = true;
		} catch (R2D2ClientException e) {
			logger.error("R2D2 error at unlink Fitbit: " + e.getMessage(), e);
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"fitbit_unlink_failed");
		} catch (HttpClientException e) {
			logger.error("HTTP error at unlink Fitbit: " + e.getMessage());
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"network_error");
		} catch (ParseException e) {
			logger.error("Response parse error at unlink Fitbit: " +
					e.getMessage(), e);
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"fitbit_unlink_failed");
		} catch (IOException e) {
			logger.error("I/O error at unlink Fitbit: " + e.getMessage());
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"network_error");
		} finally {
			client.close();
		}
	}

	private class FitbitInitJob extends DatabaseJob<Object> {
		private Handler handler;

		public FitbitInitJob(String project, String user, Handler handler) {
			super(project, user);
			this.handler = handler;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection dbConn,
				String project, String user) throws DatabaseException {
			// The job has no result of its own: the loaded sample reaches FitbitState through the
			// handler, so it returns null.
			initFitbit(handler, dbConn, project, user);
			return null;
		}
	}

	private class FitbitUnlinkJob implements UnlinkJob {
		private Context context;
		private String project;
		private String token;

		private final Object lock = new Object();
		private boolean cancelled = false;
		private R2D2Client client = null;
		private boolean success = false;
		private String errorMessage = null;

		private FitbitUnlinkJob(Context context, String project,
				String token) {
			this.context = context;
			this.project = project;
			this.token = token;
		}

		@Override
		public void run() {
			runUnlink(this, project, token);
		}

		@Override
		public void cancel() {
			// Cancelling is done at most once; if runUnlink has already published its client, it
			// is closed here and the reference is cleared.
			synchronized (lock) {
				if (cancelled)
					return;
				cancelled = true;
				if (client != null) {
					client.close();
					client = null;
				}
			}
		}

		@Override
		public boolean isSuccess() {
			return success;
		}

		@Override
		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
