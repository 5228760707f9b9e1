/*
 * Starts a watch synchronizer for the current project's sync user on the Handler's thread, if the
 * watch read or write restrictions enable sample or object sync, and closes it on stop. start only
 * posts the work. stop and the final step of startSyncWatch share the lock, so a stop that arrives
 * while the synchronizer is being built keeps it from starting. stopped is never reset, so a
 * runner works once.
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
 * Runs {@link R2D2DatabaseWatchSynchronizer}.
 */
public class ProjectSyncWatchRunner {
	private final Object lock = new Object();
	private Context context;
	private boolean stopped = false;
	private R2D2DatabaseWatchSynchronizer watchSync = null;
	private Logger logger;
	private Handler handler;

	public ProjectSyncWatchRunner(Context context) {
		this.context = context;
		logger = AppComponents.getLogger("ActivityCoach");
		handler = new Handler();
	}

	public void start() {
		// Any throwable is logged rather than thrown on the Handler's thread.
		handler.post(() -> {
			try {
				startSyncWatch();
			} catch (Throwable t) {
				logger.error(
						"UNEXPECTED FATAL ERROR: " + t.getMessage(), t);
			}
		});
	}
	
	/**
	 * Repeated calls do nothing; the watch is closed only if startSyncWatch has already started
	 * it.
	 */
	public void stop() {
		synchronized (lock) {
			if (stopped) return;
			stopped = true;
			if (watchSync != null) watchSync.close();
			lock.notifyAll();
		}
	}
	
	private void startSyncWatch() {
		if (stopped) return;
		AppState appState = AppState.getInstance();
		Project project = appState.getProject();
		if (appState.getUserid() == null) return;
		if (project == null) return;
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project.getCode());
		SyncRestriction readRestr =
				projectUI.getSyncWatchReadRestriction();
		SyncRestriction writeRestr =
				projectUI.getSyncWatchWriteRestriction();
		boolean syncEnabled = readRestr.isSampleSyncEnabled() ||
				readRestr.isObjectSyncEnabled() ||
				writeRestr.isSampleSyncEnabled() ||
				writeRestr.isObjectSyncEnabled();
		if (!syncEnabled) {
			logger.info("Watch synchronization disabled for project " +
					project.getCode());
			return;
		}
		R2D2DatabaseWatchSynchronizer sync =
				new R2D2DatabaseWatchSynchronizer(context,
						project.getCode(), project.getSyncUser());
		// The second check covers a stop between the first check and here; the new synchronizer is
		// then dropped without being started.
		synchronized (lock) {
			if (stopped) return;
			logger.info("Start project sync watch");
			watchSync = sync;
			sync.start();
		}
	}
}
