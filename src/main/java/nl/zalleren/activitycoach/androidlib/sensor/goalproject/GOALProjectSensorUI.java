/*
 * Supplies the GOAL project sensor's unlink job, which deletes the sensor link through an
 * R2D2Client authenticated with the user's token; this sensor does not warn on disconnect. The
 * job's run calls runUnlink, which registers its client with the job under the job's lock and then
 * records either success or a localized error message. Under the same lock, cancel either stops
 * the request before it starts or closes the client while the request is in flight. isSuccess and
 * getErrorMessage report the result after run returns.
 */
package nl.zalleren.activitycoach.androidlib.sensor.goalproject;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.UnlinkJob;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.slf4j.Logger;

public class GOALProjectSensorUI extends BaseSensorUI {
	public GOALProjectSensorUI() {
		super(SensorProduct.GOAL_PROJECT);
	}

	@Override
	public UnlinkJob getUnlinkJob(Context context, LinkedSensor linkedSensor) {
		// The project code and token are taken from AppState at the time the job is created.
		AppState appState = AppState.getInstance();
		String project = appState.getProject().getCode();
		String userid = appState.getUserid();
		String token = appState.getToken();
		return new GOALProjectUnlinkJob(context, project, token);
	}

	@Override
	public boolean warnOnDisconnect() {
		return false;
	}

	private void runUnlink(GOALProjectUnlinkJob job, String project,
			String token) {
		Logger l = AppComponents.getLogger(getClass().getSimpleName());
		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		R2D2Client client = new R2D2Client(appConfig.getR2D2BaseUrl());
		// The token is sent in the X-Auth-Token header.
		client.setAuthToken("X-Auth-Token", token);
		// If cancel already ran, the client is closed here and no request is sent; otherwise the
		// client is published so that a later cancel can close it mid-request.
		synchronized (job.lock) {
			if (job.cancelled) {
				client.close();
				return;
			}
			job.client = client;
		}

		try {
			client.sensorGoalProjectDeleteLink(project, null);
			// Reached only when the delete call returns without an exception.
			job.success = true;
		} catch (R2D2ClientException e) {
			l.error("R2D2 error at unlink GOAL platform: " + e.getMessage(), e);
			// R2D2 and parse errors map to "goalplatform_unlink_failed", and HTTP and I/O errors
			// map to "network_error".
			job.errorMessage =
					I18n.ts(job.context, "goalplatform_unlink_failed");
		} catch (HttpClientException e) {
			l.error("HTTP error at unlink GOAL platform: " + e.getMessage());
			job.errorMessage = I18n.ts(job.context, "network_error");
		} catch (ParseException e) {
			l.error("Response parse error at unlink GOAL platform: " +
					e.getMessage(), e);
			job.errorMessage =
					I18n.ts(job.context, "goalplatform_unlink_failed");
		} catch (IOException e) {
			l.error("I/O error at unlink GOAL platform: " + e.getMessage());
			job.errorMessage = I18n.ts(job.context, "network_error");
		} finally {
			// Runs on every path after the client is published, even if cancel has already closed
			// it.
			client.close();
		}
	}

	private class GOALProjectUnlinkJob implements UnlinkJob {
		/**
		 * Guards cancelled and client, which run and cancel access from different threads.
		 */
		private final Object lock = new Object();
		private boolean cancelled = false;
		private R2D2Client client = null;
		private Context context;
		private String project;
		private String token;
		/**
		 * Results: success stays false and errorMessage stays null until run finishes; after a
		 * caught failure errorMessage holds localized text.
		 */
		private boolean success = false;
		private String errorMessage = null;

		private GOALProjectUnlinkJob(Context context, String project,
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
			// Once cancelled is true, later calls return at once; clearing client makes sure it is
			// closed only once here.
			synchronized (lock) {
				if (cancelled) {
					return;
				}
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
