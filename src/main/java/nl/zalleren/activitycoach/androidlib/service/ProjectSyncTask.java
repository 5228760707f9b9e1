/*
 * Runs one synchronization of the current user's project data and blocks the caller until it ends.
 * run posts startTask to the Handler's looper thread and waits on lock. startTask completes at
 * once when there is no user, no project, or no sync enabled in either the project or the watch
 * restrictions; otherwise it starts an R2D2DatabaseSynchronizer whose listener marks completion.
 * cancel and the listener share the lock, and whichever sets its flag first wakes run.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.Project;

import org.slf4j.Logger;

/**
 * Handles synchronizing the user's data for a specific project. The
 * synchronization is started through a {@link Handler}; the run method blocks
 * until synchronization is completed or cancelled.
 */
public class ProjectSyncTask {
	private final Object lock = new Object();
	/**
	 * completed is reset at the start of each run, but cancelled is never reset, so after a cancel
	 * every later run returns without syncing.
	 */
	private boolean cancelled = false, completed;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	private Logger logger = AppComponents.getLogger("ActivityCoach");
	
	private Handler handler;

	public ProjectSyncTask() {
		// The no-argument Handler binds to the looper of the constructing thread, which is where
		// startTask runs.
		handler = new Handler();
	}

	/**
	 * Must be called from a thread other than the Handler's, because the posted startTask cannot
	 * run while this thread waits.
	 */
	public void run(final Context context) {
		completed = false;
		handler.post(() -> startTask(context));
		synchronized (lock) {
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
			if (cancelled) return;
			cancelled = true;
			if (r2d2Sync != null) {
				r2d2Sync.cancel();
				r2d2Sync = null;
			}
			lock.notifyAll();
		}
	}
	
	private void startTask(Context context) {
		if (cancelled) return;
		AppState appState = AppState.getInstance();
		Project project = appState.getProject();
		if (appState.getUserid() == null || project == null) {
			synchronized (lock) {
				completed = true;
				lock.notifyAll();
			}
			return;
		}
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project.getCode());
		SyncRestriction readRestr = projectUI.getSyncReadRestriction();
		// A missing project restriction counts as a default SyncRestriction.
		if (readRestr == null) readRestr = new SyncRestriction();
		SyncRestriction writeRestr = projectUI.getSyncWriteRestriction();
		if (writeRestr == null) writeRestr = new SyncRestriction();
		boolean projSync = readRestr.isSampleSyncEnabled() ||
				readRestr.isObjectSyncEnabled() ||
				writeRestr.isSampleSyncEnabled() ||
				writeRestr.isObjectSyncEnabled();
		readRestr = projectUI.getSyncWatchReadRestriction();
		writeRestr = projectUI.getSyncWatchWriteRestriction();
		boolean watchSync = readRestr.isSampleSyncEnabled() ||
				readRestr.isObjectSyncEnabled() ||
				writeRestr.isSampleSyncEnabled() ||
				writeRestr.isObjectSyncEnabled();
		if (!projSync && !watchSync) {
			logger.info("Synchronization disabled for project " +
					project.getCode());
			synchronized (lock) {
				if (cancelled) return;
				completed = true;
				lock.notifyAll();
			}
			return;
		}
		FcmTokenRegistrationHandler handler =
				FcmTokenRegistrationHandler.getInstance();
		// Token registration is checked before every sync when the shared handler exists.
		if (handler != null) handler.checkRegisterToken(context);
		logger.info("Start project sync");
		// Checked again under the lock so that a cancel during the setup above leaves no
		// synchronizer running.
		synchronized (lock) {
			if (cancelled) return;
			r2d2Sync = new R2D2DatabaseSynchronizer(context);
			r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.NORMAL_SYNC,
					new SyncListener());
		}
	}

	private class SyncListener implements R2D2DatabaseSynchronizer.SyncListener {
		@Override
		public void syncComplete() {
			closeSync();
		}

		@Override
		public void syncCancelled() {
			closeSync();
		}

		@Override
		public void syncError(Exception exception) {
			closeSync();
		}

		/**
		 * Completion, cancellation and error all end the wait the same way; if cancel ran first,
		 * it has already cleaned up and woken run.
		 */
		private void closeSync() {
			synchronized (lock) {
				if (cancelled) return;
				completed = true;
				if (r2d2Sync != null) {
					r2d2Sync.cancel();
					r2d2Sync = null;
				}
				lock.notifyAll();
			}
		}
	}
}
