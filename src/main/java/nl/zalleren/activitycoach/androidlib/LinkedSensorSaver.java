/*
 * Stores sensor link, unlink and spec changes as records in the "linked_sensors_v1" table of the
 * current project's sample database, with the database work done on new threads. Linking or
 * unlinking may first run a sensor-specific job on a serial job runner. That job's listener then
 * starts a thread that opens a connection, inserts the record and posts the outcome to the Handler
 * made in the constructor. The Handler step updates AppState, broadcasts LINKED_SENSORS_CHANGED
 * and calls the ResultListener. The lock guards the cancelled flag and the open connection shared
 * by these threads, so cancel() can drop pending jobs and close a connection in use.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.activitycoach.androidlib.sensor.UnlinkJob;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Saves the linked sensor in background.
 */
public class LinkedSensorSaver {
	private final static String LOGTAG = LinkedSensorSaver.class.
			getSimpleName();
	
	private Context context;
	private Handler handler;
	/**
	 * Connection of the insert or update now running, or null; set and cleared only under lock so
	 * cancel() can close it from another thread.
	 */
	private DatabaseConnection dbConn = null;
	private AndroidSerialJobRunner jobRunner = new AndroidSerialJobRunner();
	private final Object lock = new Object();
	/**
	 * Once true it is never reset, so a cancelled saver cannot be reused.
	 */
	private boolean cancelled = false;
	
	public LinkedSensorSaver(Context context) {
		this.context = context;
		// A Handler made without a Looper argument binds to the Looper of the constructing thread,
		// so results are delivered on that thread, which must have a Looper.
		handler = new Handler();
	}
	
	public void cancel() {
		synchronized (lock) {
			// A second call returns at once, so jobs are cancelled and the connection closed only
			// once.
			if (cancelled) return;
			cancelled = true;
			jobRunner.cancelJobs();
			if (dbConn != null) {
				// Closing here while a worker is still using the connection is expected; the
				// worker's finally block sees cancelled and skips its own close.
				dbConn.close();
				dbConn = null;
			}
		}
	}
	
	/**
	 * Sets the sensor specs for the linked sensor.
	 *
	 * @param linkedSensor the linked sensor
	 * @param sensorSpecs the sensor specs
	 */
	public void setSensorSpecs(LinkedSensor linkedSensor, String sensorSpecs) {
		// The caller's object is changed in place before it is written, so the in-memory value
		// changes even if the database update fails.
		linkedSensor.setSensorSpecs(sensorSpecs);
		updateLinkedSensor(linkedSensor);
	}
	
	/**
	 * Unlinks the specified sensor.
	 *
	 * @param linkedSensor the sensor's linked sensor
	 * @param listener the result listener
	 */
	public void unlinkSensor(LinkedSensor linkedSensor,
			ResultListener listener) {
		DateTime now = new DateTime();
		
		SensorProduct product = linkedSensor.getSensor();
		// A null unlink job means the product needs no extra step, and the unlink record is
		// inserted straight away.
		UnlinkJob unlinkJob = SensorUIRepository.findSensor(product)
				.getUnlinkJob(context, linkedSensor);
		
		LinkedSensor unlinkedSensor = new LinkedSensor();
		unlinkedSensor.copyFrom(linkedSensor);
		// The copy gets no id and linked=false, so unlinking adds a record rather than deleting
		// one; the earlier linked record is left in the table.
		unlinkedSensor.setId(null);
		unlinkedSensor.updateDateTime(now);
		unlinkedSensor.setLinked(false);
		
		if (unlinkJob != null) {
			UnlinkJobListener unlinkJobListener =
					new UnlinkJobListener(unlinkedSensor, listener);
			synchronized (lock) {
				// After cancel() the job is not posted and the listener is never called.
				if (cancelled) return;
				jobRunner.postJob(unlinkJob, unlinkJobListener);
			}
		} else {
			insertLinkedSensor(unlinkedSensor, listener);
		}
	}
	
	/**
	 * Links the specified sensor.
	 *
	 * @param sensor the sensor to link
	 * @param sensorSpecs the sensor specs
	 * @param listener the result listener
	 */
	public void linkSensor(SensorProduct sensor, String sensorSpecs,
			ResultListener listener) {
		DateTime now = new DateTime();
		
		// Runs before the init job and the insert, so project sensors are notified even if linking
		// later fails.
		notifyOnNewSensorLink(sensor);
		
		AppState appState = AppState.getInstance();
		String userid = appState.getUserid();
		
		LinkedSensor linkedSensor = new LinkedSensor(userid, now);
		linkedSensor.setSensorId(null);
		linkedSensor.setSensor(sensor);
		linkedSensor.setSensorSpecs(sensorSpecs);
		linkedSensor.setLinked(true);
		
		DatabaseJob initSensorJob = SensorUIRepository.findSensor(sensor)
				.getInitSensorJob(context, linkedSensor);
		if (initSensorJob != null) {
			jobRunner.postJob(initSensorJob,
					new InitJobListener(linkedSensor, listener));
		} else {
			insertLinkedSensor(linkedSensor, listener);
		}
	}
	
	/**
	 * Notifies the sensor UI of the newly linked sensor for each project
	 * sensor of the same product.
	 *
	 * @param sensor the newly linked sensor
	 */
	private void notifyOnNewSensorLink(SensorProduct sensor) {
		AppState appState = AppState.getInstance();
		String userid = appState.getUserid();
		for (BaseSensor projectSensor : ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode())
				.getProjectSensors(context, userid)) {
			// Products are compared by reference; onNewSensorLink is called once for every
			// matching project sensor, so two matches call it twice.
			if (projectSensor.getProduct() == sensor) {
				SensorUIRepository.findSensor(sensor).onNewSensorLink(context);
			}
		}
	}
	
	private void insertLinkedSensor(LinkedSensor linkedSensor,
			ResultListener listener) {
		// The project code is read on the calling thread before the worker starts, so the record
		// goes to the database of the project active at call time.
		String project = AppState.getInstance().getProject().getCode();
		new Thread() {
			@Override
			public void run() {
				insertLinkedSensor(project, linkedSensor, listener);
			}
		}.start();
	}
	
	private void insertLinkedSensor(String project,
			LinkedSensor linkedSensor, ResultListener listener) {
		Exception exception = null;
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			synchronized (lock) {
				// If cancel() ran between opening and registering the connection, it could not see
				// it, so this thread closes it itself.
				if (cancelled) {
					conn.close();
					return;
				}
				dbConn = conn;
			}
			try {
				DatabaseLoader.initSampleDatabase(conn, project).insert(
						"linked_sensors_v1", linkedSensor);
			} finally {
				synchronized (lock) {
					// When cancelled, cancel() has already closed this connection and cleared
					// dbConn, so closing is skipped here.
					if (!cancelled) {
						conn.close();
						dbConn = null;
					}
				}
			}
		} catch (IOException | DatabaseException e) {
			exception = e;
		}
		
		Exception finalException = exception;
		// Success is derived from a null exception; only IOException and DatabaseException are
		// caught, so any other exception ends the thread and posts nothing.
		handler.post(() -> onInsertLinkedSensorFinished(listener,
				linkedSensor, finalException == null, finalException));
	}
	
	/**
	 * Runs on the Handler thread; the isLinked flag of the record tells a link from an unlink.
	 */
	private void onInsertLinkedSensorFinished(ResultListener listener,
			LinkedSensor linkedSensor, boolean success, Exception exception) {
		Logger logger = AppComponents.getLogger(LOGTAG);
		
		if (success) {
			AppState appState = AppState.getInstance();
			if (linkedSensor.isLinked()) {
				appState.setLinkedSensor(context, linkedSensor);
				logger.info("Saved linked sensor: " + linkedSensor);
			} else {
				// Remove the linked sensor from the app state
				appState.removeLinkedSensor(context,
						linkedSensor.getSensor());
				// Cleanup unlinked sensor
				SensorUIRepository.findSensor(linkedSensor.getSensor())
						.unloadSensor(context);
				logger.info("Removed linked sensor: " + linkedSensor);
			}
			// Post local broadcast that the linked sensors changed
			LocalBroadcastManager localManager =
					LocalBroadcastManager.getInstance(context);
			Intent updateIntent = new Intent(
					"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
			localManager.sendBroadcast(updateIntent);
			// The app state and broadcast are updated even after cancel(); only the listener
			// callback is suppressed.
			if (!cancelled && listener != null) {
				listener.onComplete(linkedSensor);
			}
		} else {
			// After cancel() errors are not logged or reported, since they can come from cancel()
			// closing the connection mid-insert.
			if (!cancelled) {
				logger.error("Can't save linked sensors: " +
						exception.getMessage(), exception);
				if (listener != null) listener.onSaveError(exception);
			}
		}
	}
	
	private void updateLinkedSensor(LinkedSensor linkedSensor) {
		// Post local broadcast that the linked sensors changed
		LocalBroadcastManager localManager =
				LocalBroadcastManager.getInstance(context);
		Intent updateIntent =
				new Intent("nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		// The broadcast is sent before the update thread starts, so receivers can run before the
		// new specs are written.
		localManager.sendBroadcast(updateIntent);
		
		String project = AppState.getInstance().getProject().getCode();
		new Thread(() -> updateLinkedSensor(project, linkedSensor)).start();
	}
	
	/**
	 * Same connection handling as the insert, but failures are only logged and no listener is
	 * told.
	 */
	private void updateLinkedSensor(String project,
			LinkedSensor linkedSensor) {
		Logger logger = AppComponents.getLogger(LOGTAG);
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			synchronized (lock) {
				if (cancelled) {
					conn.close();
					return;
				}
				dbConn = conn;
			}
			try {
				DatabaseLoader.initSampleDatabase(conn, project).update(
						"linked_sensors_v1", linkedSensor);
			} finally {
				synchronized (lock) {
					if (!cancelled) {
						conn.close();
						dbConn = null;
					}
				}
			}
		} catch (IOException | DatabaseException e) {
			logger.error("Failed to update linked sensor: " + e.getMessage(),
					e);
		}
	}
	
	/**
	 * On a successful unlink job it inserts the unlinked copy; on failure it passes the job's
	 * error message to onUnlinkError.
	 */
	private class UnlinkJobListener implements JobListener {
		private LinkedSensor unlinkSensor;
		private ResultListener listener;
		
		public UnlinkJobListener(LinkedSensor unlinkSensor,
				ResultListener listener) {
			this.unlinkSensor = unlinkSensor;
			this.listener = listener;
		}
		
		@Override
		public void jobCompleted(Job job) {
			// The cast holds because this listener is only posted together with an UnlinkJob in
			// unlinkSensor.
			UnlinkJob unlinkJob = (UnlinkJob)job;
			if (unlinkJob.isSuccess()) {
				insertLinkedSensor(unlinkSensor, listener);
			} else {
				if (listener != null) {
					listener.onUnlinkError(unlinkJob.getErrorMessage());
				}
			}
		}
		
		/**
		 * A cancelled job leaves the listener without any callback.
		 */
		@Override
		public void jobCancelled(Job job) {
		}
	}
	
	private class InitJobListener implements JobListener {
		private LinkedSensor linkedSensor;
		private ResultListener listener;
		
		public InitJobListener(LinkedSensor linkedSensor,
				ResultListener listener) {
			this.linkedSensor = linkedSensor;
			this.listener = listener;
		}
		
		@Override
		public void jobCompleted(Job job) {
			// The cast holds because this listener is only posted together with the DatabaseJob
			// from getInitSensorJob.
			DatabaseJob databaseJob = (DatabaseJob)job;
			// A failed init is reported to the result listener as a save error and nothing is
			// inserted.
			if (!databaseJob.isSuccess()) {
				Exception ex = databaseJob.getException();
				if (listener != null) listener.onSaveError(ex);
				return;
			}
			insertLinkedSensor(linkedSensor, listener);
		}
		
		/**
		 * A cancelled init job inserts nothing and leaves the listener without any callback.
		 */
		@Override
		public void jobCancelled(Job job) {
		}
	}
	
	/**
	 * Callback interface from the database interaction.
	 */
	public interface ResultListener {
		/**
		 * Report successful completion of the linked sensor save.
		 *
		 * @param linkedSensor the linked sensor
		 */
		void onComplete(LinkedSensor linkedSensor);
		
		/**
		 * Report a failure to save the linked sensor in the database.
		 *
		 * @param exception the exception
		 */
		void onSaveError(Exception exception);
		
		/**
		 * Reports an unlink sensor error.
		 *
		 * @param errorMessage the user error message
		 */
		void onUnlinkError(String errorMessage);
	}
}
