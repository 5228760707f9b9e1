/*
 * Hooks the Nokia scale product into the sensor UI base. When a new link is made or a project is
 * unloaded, it dismisses the link-removed warning posted by NokiaLinkMonitoringTask. It schedules
 * that monitoring task for users who are not demo users. Its unlink job deletes the server link
 * with a token-authenticated R2D2Client and can be cancelled from another thread: a shared lock
 * guards the cancelled flag and the client field, so a cancel either stops the request before it
 * starts or closes the client in use.
 */
package nl.zalleren.activitycoach.androidlib.sensor.nokiascale;

import android.app.NotificationManager;
import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.ScheduledTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.UnlinkJob;
import nl.zalleren.activitycoach.androidlib.service.ActivityCoachEvents;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.User;

import org.slf4j.Logger;

public class NokiaScaleSensorUI extends BaseSensorUI {
	public NokiaScaleSensorUI() {
		super(SensorProduct.NOKIA_SCALE);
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
		NotificationManager manager = (NotificationManager)context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same tag and ID as the notification posted in
		// NokiaLinkMonitoringTask.onLinkRemoved.
		manager.cancel("nokia_scale_link_removed", ActivityCoachEvents.NOTIFY_WARN_ID);
	}

	@Override
	public UnlinkJob getUnlinkJob(Context context, LinkedSensor sensor) {
		AppState state = AppState.getInstance();
		// The project code and token are read when the job is created, not when it runs.
		String project = state.getProject().getCode();
		String token = state.getToken();
		return new NokiaUnlinkJob(context, project, token);
	}

	@Override
	public List<ScheduledTask> createScheduledServiceTasks(Context context,
			LinkedSensor sensor) {
		List<ScheduledTask> tasks = new ArrayList<>();
		// Demo users get an empty list, so no link monitoring runs for them.
		if (!User.isDemoUser(AppState.getInstance().getEmail())) {
			tasks.add(new NokiaLinkMonitoringTask());
		}
		return tasks;
	}

	private class NokiaUnlinkJob implements UnlinkJob {
		/**
		 * Guards cancelled and client between run and cancel.
		 */
		private final Object lock = new Object();
		private boolean cancelled = false;
		private boolean success = false;
		/**
		 * Holds a localized message after a failed request; it stays null after success or an
		 * early cancel.
		 */
		private String errorMessage;

		private String project;
		private Context context;
		private String token;
		private R2D2Client client;

		private NokiaUnlinkJob(Context context, String project, String token) {
			this.context = context;
			this.project = project;
			this.token = token;
			client = null;
		}

		@Override
		public void run() {
			Logger logger = AppComponents.getLogger(NokiaScaleSensorUI.class.
					getSimpleName());
			MobileAppConfig appConfig = MobileAppConfig.getInstance();
			// Built outside the lock and published to the field only under the lock, so cancel can
			// close it.
			R2D2Client client = new R2D2Client(appConfig.getR2D2BaseUrl());
			client.setAuthToken("X-Auth-Token", token);
			synchronized (lock) {
				// If cancel came first, the job closes the client and returns without a request;
				// success stays false.
				if (cancelled) {
					client.close();
					return;
				}
				this.client = client;
			}
			try {
				client.sensorNokiaScaleDeleteLink(project, null);
				success = true;
			} catch (R2D2ClientException ex) {
				logger.error("R2D2 error at unlink Nokia Scale: " + ex.
						getMessage(), ex);
				// Server and parse errors map to nokia_unlink_failed, while HTTP and I/O errors
				// map to network_error.
				errorMessage = I18n.ts(context, "nokia_unlink_failed");
			} catch (HttpClientException ex) {
				logger.error("HTTP error at unlink Nokia Scale: " +
						ex.getMessage());
				errorMessage = I18n.ts(context, "network_error");
			} catch (ParseException ex) {
				logger.error("Response parse error at unlink Nokia Scale: " +
						ex.getMessage(), ex);
				errorMessage = I18n.ts(context, "nokia_unlink_failed");
			} catch (IOException ex) {
				logger.error("I/O error at unlink Nokia Scale: " + ex.
						getMessage());
				errorMessage = I18n.ts(context, "network_error");
			} finally {
				// The local client is closed on every path once the request has been attempted.
				client.close();
			}
		}

		@Override
		public void cancel() {
			synchronized (lock) {
				if (cancelled) return;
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
