/*
 * Supplies the Bionic sensor's UI behaviour: it turns off the disconnect warning and creates jobs
 * that delete the Bionic link at the R2D2 backend. An unlink job's run hands itself to runUnlink.
 * That method builds an authenticated client and checks for cancellation under the job's lock. It
 * then publishes the client so cancel can close it, makes the delete call, and records either
 * success or a translated error message on the job.
 */
package nl.zalleren.activitycoach.androidlib.sensor.bionic;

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

public class BionicSensorUI extends BaseSensorUI {
	public BionicSensorUI() {
		super(SensorProduct.BIONIC);
	}

	@Override
	public UnlinkJob getUnlinkJob(Context context, LinkedSensor sensor) {
		AppState appState = AppState.getInstance();
		String token = appState.getToken();
		// The token is read from AppState when the job is created, so a later token change does
		// not affect this job.
		return new BionicUnlinkJob(context, token);
	}

	@Override
	public boolean warnOnDisconnect() {
		return false;
	}

	private void runUnlink(BionicUnlinkJob unlinkJob, String token) {
		Logger logger =
				AppComponents.getLogger(getClass().getSimpleName());
		MobileAppConfig config = MobileAppConfig.getInstance();
		R2D2Client client =
				new R2D2Client(config.getR2D2BaseUrl());
		client.setAuthToken("X-Auth-Token", token);
		// Checking cancelled and storing the client under one lock means one of two things: either
		// cancel came first and no request is sent, or cancel will find this client and close it.
		synchronized (unlinkJob.lock) {
			if (unlinkJob.cancelled) {
				client.close();
				return;
			}
			unlinkJob.client = client;
		}
		try {
			client.sensorBionicDeleteLink(null);
			unlinkJob.success = true;
		} catch (R2D2ClientException e) {
			logger.error("R2D2 error at unlink Bionic: " + e.getMessage(), e);
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"project_bionic_bionic_unlink_failed");
		} catch (HttpClientException e) {
			logger.error("HTTP error at unlink Bionic: " + e.getMessage());
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"network_error");
		} catch (ParseException e) {
			logger.error("Response parse error at unlink Bionic: " +
					e.getMessage(), e);
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"project_bionic_bionic_unlink_failed");
		} catch (IOException e) {
			logger.error("I/O error at unlink Bionic: " + e.getMessage());
			unlinkJob.errorMessage = I18n.ts(unlinkJob.context,
					"network_error");
		} finally {
			// Closes the client on every path after it was published, including when cancel has
			// already closed it.
			client.close();
		}
	}

	private class BionicUnlinkJob implements UnlinkJob {
		private Context context;
		private String token;

		private final Object lock = new Object();
		private boolean cancelled = false;
		private R2D2Client client = null;
		private boolean success = false;
		private String errorMessage = null;

		private BionicUnlinkJob(Context context, String token) {
			this.context = context;
			this.token = token;
		}

		@Override
		public void run() {
			runUnlink(this, token);
		}

		@Override
		public void cancel() {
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
