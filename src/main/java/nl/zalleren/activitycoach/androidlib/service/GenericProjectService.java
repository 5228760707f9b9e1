/*
 * Starts and stops a pair of project-wide background helpers. start creates an FCM token
 * registration handler, publishes it as the shared instance read elsewhere (for example by
 * ProjectSyncTask), and starts a ProjectSyncWatchRunner. stop undoes this, dismisses the sensor
 * connection notification and sends a local sensor connection state broadcast.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import org.slf4j.Logger;

public class GenericProjectService extends ScheduleService {
	private ProjectSyncWatchRunner syncRunner = null;
	private FcmTokenRegistrationHandler fcmTokenRegHandler;
	private boolean serviceStarted = false;

	@Override
	public void start(Context context) {
		serviceStarted = true;
		Logger logger = AppComponents.getLogger("ActivityCoach");
		logger.info("GenericProjectService started");
		fcmTokenRegHandler = new FcmTokenRegistrationHandler(context);
		FcmTokenRegistrationHandler.setInstance(fcmTokenRegHandler);
		syncRunner = new ProjectSyncWatchRunner(context);
		syncRunner.start();
	}

	@Override
	public void stop(Context context) {
		// The null checks let stop run before start or twice, and clearing the shared instance
		// makes getInstance return null rather than the closed handler.
		if (fcmTokenRegHandler != null) {
			fcmTokenRegHandler.close(context);
			fcmTokenRegHandler = null;
			FcmTokenRegistrationHandler.setInstance(null);
		}
		if (syncRunner != null) syncRunner.stop();
		SensorConnectionManager connManager =
				new SensorConnectionManager(context);
		connManager.dismissNotification();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
				"nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
		// serviceStarted only decides whether the stop message is logged, and it is never reset.
		if (serviceStarted) {
			Logger logger = AppComponents.getLogger("ActivityCoach");
			logger.info("GenericProjectService stopped");
		}
	}
}
