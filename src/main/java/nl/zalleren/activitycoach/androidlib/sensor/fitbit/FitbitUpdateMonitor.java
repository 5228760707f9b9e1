/*
 * Watches the sample database for changes to the Fitbit update table and, once at construction and
 * again on each such change, reads the user's latest Fitbit update as a job on a SerialJobRunner.
 * The result is posted through a Handler to the thread that built the monitor, where it is stored
 * in FitbitState and its battery level is passed to the sensor connection manager as a percentage.
 * The constructor registers the listener and marks the sensor connected, and close undoes this.
 * The stopped flag is shared between the read jobs and the handler thread, so results that arrive
 * after close are dropped.
 */
package nl.zalleren.activitycoach.androidlib.sensor.fitbit;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.service.SensorConnectionManager;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.slf4j.Logger;

/**
 * Monitors the database for Fitbit sensor updates.
 */
public class FitbitUpdateMonitor {
	private Context context;
	private String user;
	private String project;
	private Logger logger;
	private DatabaseListener dbListener;
	/**
	 * Holds the queued ReadUpdateJob instances; close cancels any that are still pending.
	 */
	private SerialJobRunner jobRunner = new SerialJobRunner();
	/**
	 * Set only by close; checked before logging read errors and before applying a posted result,
	 * so a late read cannot overwrite the state that close cleared.
	 */
	private boolean stopped = false;
	private Handler handler;
	/**
	 * Passed unchanged to every SensorConnectionManager call; it may be null if AppState has no
	 * linked Fitbit sensor.
	 */
	private LinkedSensor linkedSensor;

	public FitbitUpdateMonitor(Context context) {
		this.context = context;

		logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Start " + getClass().getSimpleName());

		AppState appState = AppState.getInstance();
		user = appState.getUserid();
		project = appState.getProject().getCode();
		// A Handler created without arguments binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one, and setLastUpdate runs on that thread.
		handler = new Handler();
		linkedSensor = appState.findLinkedSensor(SensorProduct.FITBIT);

		SensorConnectionManager sensorConnectionManager =
				new SensorConnectionManager(context);
		// The sensor is reported as connected before any update has been read.
		sensorConnectionManager.setSensorState(
				new SensorConnectionState(linkedSensor,
						SensorConnectionState.State.CONNECTED, I18n.ts(context,
						"fitbit_sensor_state_paired")));
		// The listener is registered for the whole "r2d2samples" database, so events for every
		// table arrive here; only fitbit_updates_v1 queues a read.
		dbListener = (event -> {
			if (event.getTable().equals("fitbit_updates_v1")) {
				jobRunner.postJob(new ReadUpdateJob(), null);
			}
		});
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);
		// The initial read shows data already stored, without waiting for a change event.
		jobRunner.postJob(new ReadUpdateJob(), null);
	}

	/**
	 * Stops the monitor.
	 */
	public void close(Context context) {
		// A second call to close does nothing.
		if (stopped) {
			return;
		}

		logger.info("Stop " + getClass().getSimpleName());

		stopped = true;
		DatabaseListenerRepository.getInstance().removeDatabaseListener(
				"r2d2samples", dbListener);
		// Only queued jobs are cancelled; a read already in progress still finishes, but its
		// posted result is dropped because stopped is now true.
		jobRunner.cancelJobs();
		SensorConnectionManager sensorConnectionManager =
				new SensorConnectionManager(context);
		sensorConnectionManager.clearSensorState(linkedSensor);

		FitbitState fitbitState = FitbitState.getInstance();
		// Clears the stored update so FitbitState no longer holds this monitor's data after stop.
		fitbitState.setLastUpdate(null);
	}

	/**
	 * Catches I/O and database errors so the job never throws; errors that occur after close are
	 * not logged.
	 */
	private void tryReadFitbitUpdate() {
		Exception readException = null;
		try {
			readFitbitUpdate();
		} catch (IOException | DatabaseException e) {
			readException = e;
		}
		if (readException != null && !stopped) {
			Logger l = AppComponents.getLogger(getClass().getSimpleName());
			l.error("Can't read Fitbit update: " + readException.getMessage(),
					readException);
		}
	}

	/**
	 * Opens a connection, selects one sample for this user with no sort order, and closes the
	 * connection in finally even if the select fails. lastUpdate is null when there is no row.
	 */
	private void readFitbitUpdate() throws IOException, DatabaseException {
		FitbitUpdateSample lastUpdate;
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			Database db = DatabaseLoader.initSampleDatabase(conn, project);
			DatabaseCriteria crit = new DatabaseCriteria.Equal("user", user);
			lastUpdate = db.selectOne(new FitbitUpdateSampleTable(), crit, null);
		} finally {
			conn.close();
		}

		// stopped is checked again on the handler thread because close may run between the read
		// and this post.
		handler.post(() -> {
			if (stopped) {
				return;
			}
			setLastUpdate(lastUpdate);
		});
	}

	/**
	 * Maps the textual battery level case-insensitively: high → 100, medium → 50, low → 15, empty
	 * → 0, anything else → -1. For example, "Medium" gives 50, and a null update also gives -1.
	 */
	private void setLastUpdate(FitbitUpdateSample update) {
		FitbitState fitbitState = FitbitState.getInstance();
		fitbitState.setLastUpdate(update);

		SensorConnectionManager sensorConnectionManager =
				new SensorConnectionManager(context);
		int batteryPercent = -1;
		if (update != null) {
			String batteryLevel = update.getDeviceObject().getBattery();
			// Replacing null with "" avoids a NullPointerException in toLowerCase; "" then falls
			// through to the default case, -1.
			if (batteryLevel == null) {
				batteryLevel = "";
			}
			switch (batteryLevel.toLowerCase()) {
			case "high":
				batteryPercent = 100;
				break;
			case "medium":
				batteryPercent = 50;
				break;
			case "low":
				batteryPercent = 15;
				break;
			case "empty":
				batteryPercent = 0;
				break;
			default:
				batteryPercent = -1;
			}
		}
		sensorConnectionManager.setSensorBattery(linkedSensor, batteryPercent);
	}

	private class ReadUpdateJob implements Job {
		@Override
		public void run() {
			tryReadFitbitUpdate();
		}

		/**
		 * Empty, so a read that is already running cannot be interrupted.
		 */
		@Override
		public void cancel() {
		}
	}
}
