/*
 * Runs one log synchronization for the logged-in user and blocks the caller of run until it ends
 * or is cancelled. run posts startTask to the handler, which reads the app, the WiFi state and the
 * login state. If a user is logged in, startTask starts a worker thread that writes the logs
 * through an R2D2LogSynchronizer. All threads share lock, which guards cancelled, completed,
 * hasWifi and the current synchronizer. run waits on lock and is woken when the worker finishes,
 * when there is no user, or when cancel is called, and setHasWifi can close the active
 * synchronizer from another thread.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.r2d2.client.model.MobileApp;

import org.slf4j.Logger;

/**
 * Synchronizes the logs of the logged-in user with the server.
 */
public class UserSyncTask {
	private final Object lock = new Object();
	private boolean cancelled = false;
	private boolean completed;
	private boolean hasWifi;
	private MobileApp app;
	private R2D2LogSynchronizer logSynchronizer = null;
	private Logger logger = AppComponents.getLogger(getClass().getSimpleName());
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * this task, and startTask runs there.
	 */
	private Handler handler = new Handler();
	
	public void run(final Context context) {
		completed = false;
		handler.post(() -> startTask(context));
		
		synchronized (lock) {
			// The loop rechecks both flags after every wakeup, so a spurious wakeup keeps waiting,
			// and a cancel before or during the wait ends it.
			while (!cancelled && !completed) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Thread interrupted: " +
							e.getMessage(), e);
				}
			}
		}
	}

	public void cancel() {
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			cancelled = true;
			// The close runs on a new thread, so cancel returns while still holding lock and does
			// not wait for the close.
			new Thread() {
				@Override
				public void run() {
					if (logSynchronizer != null) {
						logSynchronizer.close();
					}
				}
			}.start();
			lock.notifyAll();
		}
	}
	
	private void startTask(Context context) {
		if (cancelled) return;
		app = MobileApp.forAppPackage(context.getPackageName());
		
		hasWifi = ServiceManager.hasWifi(context);
		logger.info("WiFi connected: " + hasWifi);
		
		AppState state = AppState.getInstance();
		if (state.getUserid() == null) {
			synchronized (lock) {
				completed = true;
				lock.notifyAll();
			}
			return;
		}
		String token = state.getToken();

		logger.info("Start user sync");
		String deviceId = state.getDeviceId(context);

		// The sync itself runs off the handler thread, using the token and device id read above.
		new Thread(() -> tryRunTaskThread(context, deviceId, token)).start();
	}
	
	private void tryRunTaskThread(Context context, String deviceId,
			String token) {
		try {
			runTaskThread(context, deviceId, token);
		} catch (Throwable e) {
			logger.error("Unexpected error: " + e.getMessage(), e);
		}
		synchronized (lock) {
			// After a cancel, run has already been released, so completed stays false.
			if (cancelled) {
				return;
			}
			completed = true;
			lock.notifyAll();
		}
	}
	
	private void runTaskThread(Context context, String deviceId, String token) {
		runSyncLogsThread(context, deviceId, token);
	}
	
	public void setHasWifi(boolean hasWifi) {
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			// Only a change to no WiFi stops a running sync. Regaining WiFi just records the flag
			// for the next check in runSyncLogsThread.
			if (this.hasWifi == hasWifi) return;
			
			logger.info("WiFi connected: " + hasWifi);
			this.hasWifi = hasWifi;

			R2D2LogSynchronizer toClose = null;

			if (!hasWifi && logSynchronizer != null) {
				logger.info("Stop synchronizing logs because WiFi " +
						"disconnected");
				toClose = logSynchronizer;
				logSynchronizer = null;
			}

			if (toClose != null) {
				startCloseConnections(toClose);
			}
		}
	}

	private void startCloseConnections(R2D2LogSynchronizer logSynchronizer) {
		new Thread() {
			@Override
			public void run() {
				if (logSynchronizer != null) {
					logSynchronizer.close();
				}
			}
		}.start();
	}
	
	private void runSyncLogsThread(Context context, String deviceId,
			String token) {
		R2D2LogSynchronizer logSynchronizer;
		
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			if (!hasWifi) {
				logger.info("Skip log synchronization because WiFi not " +
						"connected");
				return;
			}
			// Stored under lock so that cancel and setHasWifi can close it from other threads
			// while writeLogs runs outside the lock.
			logSynchronizer = new R2D2LogSynchronizer(context, handler, app,
					deviceId);
			this.logSynchronizer = logSynchronizer;
		}
		try {
			logSynchronizer.writeLogs(token);
		} finally {
			synchronized (lock) {
				// After a cancel, cancel's own thread is already closing this synchronizer, so it
				// is not closed here.
				if (!cancelled) {
					logSynchronizer.close();
					this.logSynchronizer = null;
				}
			}
		}
	}
}
