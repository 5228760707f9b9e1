/*
 * Keeps one watcher per project and subject that starts server synchronization of the R2D2 sample
 * and object databases. start registers a connectivity receiver and a local push-to-sync receiver.
 * Depending on the project's watch-write restriction, it also adds listeners on the databases.
 * close undoes all of this under the same lock. Write events set hasNewWriteActions and push
 * messages set hasNewReadActions. runPendingSync consumes each flag by starting the matching sync
 * on the R2D2DatabaseSynchronizer, but only while connected and not closed. A cancelled or failed
 * sync sets its flag again, so the next trigger retries it.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.SyncTableRestriction;
import nl.zalleren.r2d2.dao.DatabaseAction;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.listener.DatabaseActionListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.slf4j.Logger;

/**
 * Watches R2D2 database write actions and synchronizes them with the server.
 * Also listens to push-to-sync messages and synchronizes if such a message is
 * received.
 */
public class R2D2DatabaseWatchSynchronizer {
	private static final String LOGTAG = R2D2DatabaseWatchSynchronizer.class.
			getSimpleName();

	/**
	 * Shared by doStart and close: once close has set closed, a later doStart returns before
	 * registering anything.
	 */
	private final Object lock = new Object();
	private boolean closed = false;
	private Context context;
	private Handler handler;
	private String projectCode;
	private String subject;
	private DatabaseActionListener sampleListener = null;
	private DatabaseActionListener objectListener = null;
	private List<DatabaseConnection> dbConns = new ArrayList<>();
	private List<R2D2Client> r2d2Clients = new ArrayList<>();
	/**
	 * Last seen connectivity, so updateNetworkState reacts only to a change and not to every
	 * broadcast.
	 */
	private boolean networkConnected = false;
	/**
	 * Pending-sync flags: set by push or write events, cleared when runPendingSync starts the
	 * sync, and set again by a cancel or error.
	 */
	private boolean hasNewReadActions = false;
	private boolean hasNewWriteActions = false;
	private R2D2DatabaseSynchronizer dbSync = null;
	private BroadcastReceiver localBroadcastReceiver = null;
	private BroadcastReceiver broadcastReceiver = null;
	private Logger logger;

	public R2D2DatabaseWatchSynchronizer(Context context, String projectCode,
			String subject) {
		this.logger = AppComponents.getLogger(LOGTAG);
		this.context = context;
		// Bound to the looper of the constructing thread. Write events and delayed sync runs are
		// posted here.
		this.handler = new Handler();
		this.projectCode = projectCode;
		this.subject = subject;
	}

	/**
	 * Any Throwable from doStart is logged under a fixed tag and swallowed, so the caller never
	 * sees a start failure.
	 */
	public void start() {
		try {
			doStart();
		} catch (Throwable ex) {
			AppComponents.getLogger("ActivityCoach").error("UNEXPECTED FATAL " +
					"ERROR: " + ex.getMessage(), ex);
		}
	}

	private void doStart() {
		synchronized (lock) {
			if (closed) {
				return;
			}

			BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
					projectCode);

			dbSync = new R2D2DatabaseSynchronizer(context);

			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateNetworkState();
				}
			};
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.
					CONNECTIVITY_ACTION);
			context.registerReceiver(broadcastReceiver, intentFilter);
			// Called once right away to seed networkConnected, so a later push can sync without
			// waiting for the first connectivity broadcast.
			updateNetworkState();
			localBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onReceivePushToSync(intent);
				}
			};
			// Same action that R2D2FirebaseMessagingService broadcasts after parsing a push
			// message.
			IntentFilter localIntentFilter = new IntentFilter(
					"nl.zalleren.activitycoach.PUSH_TO_SYNC");
			LocalBroadcastManager.getInstance(context).registerReceiver(
					localBroadcastReceiver, localIntentFilter);

			DatabaseListenerRepository listenerRep = DatabaseListenerRepository.
					getInstance();
			// Each listener is added only when the restriction enables that database. The boolean
			// marks the object database and the table restriction travels with the listener.
			SyncRestriction restriction = projectUI.getSyncWatchWriteRestriction();
			if (restriction.isSampleSyncEnabled()) {
				sampleListener = new ProjectDatabaseActionListener(false,
						restriction.getSampleTableRestriction());
				logger.info("Start sync watch write samples");
				listenerRep.addDatabaseActionListener(
						"r2d2samples", sampleListener);
			}
			if (restriction.isObjectSyncEnabled()) {
				objectListener = new ProjectDatabaseActionListener(true,
						restriction.getObjectTableRestriction());
				logger.info("Start sync watch write objects");
				listenerRep.addDatabaseActionListener(
						"r2d2objects", objectListener);
			}
		}
	}

	/**
	 * Safe to call twice, since the second call returns early. Connections and clients are closed
	 * on a new thread so close itself does not block on them.
	 */
	public void close() {
		synchronized (lock) {
			if (closed) {
				return;
			}
			closed = true;

			DatabaseListenerRepository listenerRep = DatabaseListenerRepository.
					getInstance();
			if (sampleListener != null) {
				listenerRep.removeDatabaseActionListener(
						"r2d2samples", sampleListener);
				sampleListener = null;
			}
			if (objectListener != null) {
				listenerRep.removeDatabaseActionListener(
						"r2d2objects", objectListener);
				objectListener = null;
			}

			if (localBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						localBroadcastReceiver);
				localBroadcastReceiver = null;
			}
			if (broadcastReceiver != null) {
				context.unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}

			new Thread() {
				@Override
				public void run() {
					closeWorkerThread();
				}
			}.start();
		}
	}

	private void closeWorkerThread() {
		for (DatabaseConnection dbConn : dbConns) {
			dbConn.close();
		}
		dbConns.clear();
		for (R2D2Client r2d2Client : r2d2Clients) {
			r2d2Client.close();
		}
		r2d2Clients.clear();
	}

	/**
	 * Counts as connected only when an active network exists and reports connected. A change to
	 * connected flushes any pending flags; a change to disconnected only blocks later runs.
	 */
	private void updateNetworkState() {
		ConnectivityManager connMgr = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean connected = (networkInfo != null && networkInfo.isConnected());
		if (networkConnected == connected) {
			return;
		}
		networkConnected = connected;
		if (networkConnected) {
			runPendingSync();
		}
	}

	/**
	 * Acts only when both the project and user extras match this watcher. Object or sample, any
	 * table, it sets only the read flag; objectDb and table are just logged.
	 */
	private void onReceivePushToSync(Intent intent) {
		String project = intent.getStringExtra("project");
		boolean objectDb = intent.getBooleanExtra("isObjectDb", true);
		String table = intent.getStringExtra("table");
		String subject = intent.getStringExtra("user");
		if (project.equals(projectCode) && subject.equals(this.subject)) {
			logger.info("Received push to sync " +
					(objectDb ? "object" : "sample") + " table " + table);
			hasNewReadActions = true;
			runPendingSync();
		}
	}

	/**
	 * Write events within one second each post a run, but the first run clears hasNewWriteActions.
	 * For example, writes at 0 s and 0.3 s give runs at 1.0 s and 1.3 s, and only the 1.0 s run
	 * starts a sync.
	 */
	private void postPendingSync() {
		handler.postDelayed(this::runPendingSync, 1000);
	}

	/**
	 * Each flag is cleared before its sync starts, so an event arriving during that sync sets it
	 * again and is picked up by a later run.
	 */
	private void runPendingSync() {
		if (closed || !networkConnected) {
			return;
		}
		if (hasNewReadActions) {
			hasNewReadActions = false;
			dbSync.startSync(R2D2DatabaseSynchronizer.SyncType.WATCH_READ_SYNC,
					new R2D2DatabaseSynchronizer.SyncListener() {
				// A cancel re-arms the flag unless closed, an error takes the same path, and
				// completion leaves it clear. No run is scheduled here, so the retry waits for the
				// next trigger.
				@Override
				public void syncCancelled() {
					if (closed) {
						return;
					}
					hasNewReadActions = true;
				}

				@Override
				public void syncComplete() {
				}

				@Override
				public void syncError(Exception ex) {
					syncCancelled();
				}
			});
		}
		if (hasNewWriteActions) {
			hasNewWriteActions = false;
			dbSync.startSync(R2D2DatabaseSynchronizer.SyncType.WATCH_WRITE_SYNC,
					new R2D2DatabaseSynchronizer.SyncListener() {
				@Override
				public void syncCancelled() {
					if (closed) {
						return;
					}
					hasNewWriteActions = true;
				}

				@Override
				public void syncComplete() {
				}

				@Override
				public void syncError(Exception ex) {
					syncCancelled();
				}
			});
		}
	}

	/**
	 * Forwards database events for one database kind to the outer class along with that kind's
	 * table restriction. The subject and actions are not used.
	 */
	private class ProjectDatabaseActionListener implements
			DatabaseActionListener {
		private boolean isObjectDb;
		private SyncTableRestriction tableRestrict;

		public ProjectDatabaseActionListener(boolean isObjectDb,
				SyncTableRestriction tableRestrict) {
			this.isObjectDb = isObjectDb;
			this.tableRestrict = tableRestrict;
		}

		@Override
		public void onAddDatabaseActions(String subject, String table,
				List<DatabaseAction> actions) {
			R2D2DatabaseWatchSynchronizer.this.onAddDatabaseActions(isObjectDb,
					table, tableRestrict);
		}
	}

	/**
	 * Exclusion wins over inclusion, and an empty include list admits every table. With include
	 * [a] and exclude [], table b is ignored; with include [] and exclude [b], table a passes.
	 */
	private void onAddDatabaseActions(boolean isObject, String table,
			SyncTableRestriction tableRestrict) {
		List<String> excludeTables = tableRestrict.getExcludeTables();
		List<String> includeTables = tableRestrict.getIncludeTables();
		if (excludeTables.contains(table)) return;
		if (!includeTables.isEmpty() && !includeTables.contains(table)) {
			return;
		}

		logger.info("Detected new database actions to send to server in " +
				(isObject ? "object" : "sample") + " table " + table);
		// The flag update and the delayed run are posted to the handler, so they happen on the
		// same thread that runs runPendingSync.
		handler.post(() -> {
			hasNewWriteActions = true;
			postPendingSync();
		});
	}
}
