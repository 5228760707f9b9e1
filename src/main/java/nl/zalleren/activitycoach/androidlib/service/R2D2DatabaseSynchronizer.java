/*
 * Synchronizes the local object and sample databases with the R2D2 server as background jobs on
 * one serial job runner shared by all instances, so only one run executes at a time. startSync
 * wraps each call in a SyncRequest job. When the runner runs it, the job opens a database
 * connection and a client, then updates user profiles, writes local data, reads remote data and
 * purges old records, as the sync type selects. A failure in one phase is logged and later phases
 * still run; one exception is stored on the request for SyncJobListener to report. cancel stops
 * the whole instance, while a request's own cancel closes its open resources under the request
 * lock, and each logging step checks that flag so a cancelled run stops at its next log.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.SyncResult;
import nl.zalleren.r2d2.client.SyncTableRestriction;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.sync.DatabaseSynchronizer;
import nl.zalleren.r2d2.dao.sync.SyncProgress;

import org.joda.time.DateTimeZone;

/**
 * Synchronizes the app databases with the R2D2 server.
 */
public class R2D2DatabaseSynchronizer {
	private static final String LOGTAG = R2D2DatabaseSynchronizer.class.getSimpleName();
	/**
	 * Batch size for the object and sample database synchronization.
	 */
	private static final int R2D2_SYNC_BATCH_SIZE = 1000;

	/**
	 * Static data lock. Before accessing static data, synchronize on this lock.
	 */
	private static final Object STATIC_LOCK = new Object();
	/**
	 * Serial job runner. Actually instance of {@link AndroidSerialJobRunner}.
	 */
	private static AndroidSerialJobRunner jobRunner;

	/**
	 * Object lock. Before accessing object data, synchronize on this lock.
	 */
	private final Object lock = new Object();

	/**
	 * Used for local broadcasts on completion and when saving updated user profiles.
	 */
	private Context context;
	/**
	 * A no-argument Handler binds to the creating thread's Looper, so profile saves posted by
	 * updateUsers run on the thread that last constructed this object or called startSync.
	 */
	private Handler handler;

	/**
	 * User ID, auth token and email are read once from AppState in the constructor and not
	 * refreshed by startSync; the token is sent as the X-Auth-Token header and the email decides
	 * whether writes are skipped for a demo user.
	 */
	private String user;
	private String token;
	private String email;
	/**
	 * The current {@link BaseProjectUI}.
	 */
	private BaseProjectUI project;
	/**
	 * The R2D2 subject user ID.
	 */
	private String subject;
	/**
	 * The R2D2 subject user group.
	 */
	private String group;

	/**
	 * Once set by cancel it is never cleared, so every later startSync on this instance reports
	 * syncCancelled at once.
	 */
	private boolean cancelled = false;
	/**
	 * Requests posted by this instance that have not yet completed or been cancelled; listener
	 * callbacks remove them, and cleanup hands the remainder to the runner to cancel.
	 */
	private List<SyncRequest> requests = new ArrayList<>();

	/**
	 * Constructs a new R2D2database synchronizer.
	 * 
	 * @param context the context
	 */
	public R2D2DatabaseSynchronizer(Context context) {
		this.context = context;
		handler = new Handler();
		// The runner is static and created lazily under STATIC_LOCK, so all instances queue onto
		// the same serial runner and their runs never overlap.
		synchronized (STATIC_LOCK) {
			if (jobRunner == null) {
				jobRunner = new AndroidSerialJobRunner();
			}
		}
		AppState appState = AppState.getInstance();
		user = appState.getUserid();
		token = appState.getToken();
		email = appState.getEmail();
		// The UI project is looked up by the code of the current AppState project; its code and
		// restrictions drive every write and read below, and the sync user and group name the
		// subject whose data is synchronized.
		project = ProjectUIRepository.findProjectByCode(appState.getProject().getCode());
		subject = appState.getProject().getSyncUser();
		group = appState.getProject().getSyncGroup();
	}

	/**
	 * Starts a synchronization task. Only one synchronization task can run at a time. If a
	 * synchronization task is running, the synchronization task is scheduled to be run in the
	 * future. The task is run in background.
	 * 
	 * @param syncType the synchronization type
	 * @param listener the synchronization listener, or null
	 */
	public void startSync(SyncType syncType, SyncListener listener) {
		AppState appState = AppState.getInstance();
		// Without a current project nothing is queued; the listener gets syncCancelled on the
		// caller's thread.
		if (appState.getProject() == null) {
			if (listener != null) {
				listener.syncCancelled();
			}
			return;
		}

		// Recreated so the profile save from this request is posted to the thread calling
		// startSync.
		handler = new Handler();
		SyncRequest req = new SyncRequest();
		req.syncType = syncType;
		// Snapshot of the profiles at request time; updateUsers compares the server's profiles
		// with it to decide whether a save is needed.
		req.userProfiles = AppState.getInstance().getUserProfiles();
		req.listener = listener;
		// The cancelled check, the add and the post happen under one lock, so a concurrent cancel
		// either rejects this request or later finds it in requests and cancels it.
		synchronized (lock) {
			if (cancelled) {
				if (listener != null) {
					listener.syncCancelled();
				}
				return;
			}
			requests.add(req);
			jobRunner.postJob(req, new SyncJobListener());
		}
	}

	/**
	 * Cancels all synchronization jobs.
	 */
	public void cancel() {
		synchronized (lock) {
			// Repeated calls do nothing after the first.
			if (cancelled) {
				return;
			}
			cancelled = true;
			// cleanup runs on a new thread so the caller does not wait for the runner; it takes
			// the same lock, so it starts only after this block releases it.
			new Thread() {
				@Override
				public void run() {
					cleanup();
				}
			}.start();
		}
	}

	private void cleanup() {
		synchronized (lock) {
			// After this, the listeners skip their remove because cancelled is set, so the list is
			// emptied only here.
			jobRunner.cancelJobs(requests);
			requests.clear();
		}
	}

	/**
	 * Runs on the runner's thread. Resource ownership passes between this method and cancelSync
	 * through the request lock: a resource stored on the request is closed by cancelSync if cancel
	 * happens, otherwise by the finally blocks here, so each is closed once.
	 */
	private void runSync(SyncRequest req) {
		final DatabaseConnection dbConn;
		try {
			dbConn = DatabaseLoader.openConnection();
			synchronized (req.requestLock) {
				// A cancel that arrived while the connection was opening found no dbConn to close,
				// so it is closed here instead.
				if (req.cancelled) {
					dbConn.close();
					return;
				}
				req.dbConn = dbConn;
			}
		} catch (IOException e) {
			// Even when the request is already cancelled and nothing is logged, the exception is
			// still stored for the listener.
			String message = "Can't connect to local database: " + e.getMessage();
			logSyncError(req, message);
			req.exception = new DatabaseException(message, e);
			return;
		}

		try {
			MobileAppConfig conf = MobileAppConfig.getInstance();
			// A new client per run, pointed at the configured R2D2 base URL.
			final R2D2Client r2d2Client = new R2D2Client(conf.getR2D2BaseUrl());
			r2d2Client.setAuthToken("X-Auth-Token", token);
			synchronized (req.requestLock) {
				// Same hand-over as for the connection: if cancelled before storing, cancelSync
				// never saw this client.
				if (req.cancelled) {
					r2d2Client.close();
					return;
				}
				req.r2d2Client = r2d2Client;
			}
			try {
				// Every checked exception the inner run declares, plus runtime exceptions, is
				// stored on the request for SyncJobListener; a false result from a cancelled run
				// leaves exception null.
				Exception exception = null;
				try {
					runSync(req, dbConn, r2d2Client);
				} catch (DatabaseException e) {
					exception = e;
				} catch (R2D2ClientException e) {
					exception = e;
				} catch (HttpClientException e) {
					exception = e;
				} catch (ParseException e) {
					exception = e;
				} catch (IOException e) {
					exception = e;
				} catch (RuntimeException e) {
					exception = e;
				}
				if (exception != null) {
					req.exception = exception;
				}
			} finally {
				synchronized (req.requestLock) {
					// When cancelled, cancelSync already closed the client and set the field to
					// null.
					if (!req.cancelled) {
						r2d2Client.close();
						req.r2d2Client = null;
					}
				}
			}
		} finally {
			synchronized (req.requestLock) {
				if (!req.cancelled) {
					dbConn.close();
					req.dbConn = null;
				}
			}
		}
	}

	/**
	 * Returns false as soon as a logging call reports the request cancelled, true on a full run,
	 * and otherwise throws one stored phase exception. The phases run in order: users (INITIAL and
	 * NORMAL only), write (skipped for a demo user) and read; each later phase runs even if an
	 * earlier one failed.
	 */
	private boolean runSync(SyncRequest req, DatabaseConnection dbConn, R2D2Client r2d2Client)
			throws DatabaseException, R2D2ClientException, HttpClientException, ParseException,
			IOException {
		if (!logSyncInfo(req, "Start database synchronization: " + req.syncType)) {
			return false;
		}
		long startTime = System.currentTimeMillis();
		Database objectDb;
		Database sampleDb;
		try {
			objectDb = DatabaseLoader.initObjectDatabase(dbConn, project.getCode());
			sampleDb = DatabaseLoader.initSampleDatabase(dbConn, project.getCode());
		} catch (DatabaseException e) {
			// Database setup failure ends the run: rethrown unless cancelled, in which case the
			// run just returns false.
			if (logSyncError(req, "Database error in init databases: " + e.getMessage(), e)) {
				throw e;
			}
			return false;
		}
		if (!logSyncInfo(req, "Initialized databases")) {
			return false;
		}

		// Variables to temporarily store exceptions
		R2D2ClientException syncRestrictionException = null;
		HttpClientException usersHttpException = null;
		ParseException usersResultException = null;
		IOException usersIoException = null;
		RuntimeException usersRuntimeException = null;

		try {
			// Update user profiles with latest info from the server
			if (req.syncType == SyncType.INITIAL_SYNC ||
					req.syncType == SyncType.NORMAL_SYNC) {
				updateUsers(req.userProfiles, r2d2Client, user, subject, group);
			}
		} catch (R2D2ClientException e) {
			// Each catch logs the error; if the request was cancelled meanwhile, the run stops
			// instead of going on to the write phase.
			if (!logSyncError(req, "R2D2 error in update users: " + e.getMessage(), e)) {
				return false;
			}
			syncRestrictionException = e;
		} catch (HttpClientException e) {
			if (!logSyncError(req, "HTTP error in update users: " + e.getMessage())) {
				return false;
			}
			usersHttpException = e;
		} catch (ParseException e) {
			if (!logSyncError(req, "Response parse error in update users: " + e.getMessage(),
					e)) {
				return false;
			}
			usersResultException = e;
		} catch (IOException e) {
			if (!logSyncError(req, "I/O error in update users: " + e.getMessage())) {
				return false;
			}
			usersIoException = e;
		} catch (RuntimeException e) {
			if (!logSyncError(req, "Runtime error in update users: " + e.getMessage(), e)) {
				return false;
			}
			usersRuntimeException = e;
		}

		// Used below so a write or read failure is recorded only when no earlier phase has failed.
		boolean usersException = (syncRestrictionException != null) || (usersHttpException != null)
				|| (usersResultException != null) || (usersIoException != null)
				|| (usersRuntimeException != null);

		// Variables to temporarily store exceptions
		DatabaseException writeDatabaseException = null;
		R2D2ClientException writeSyncRestrictionException = null;
		HttpClientException writeHttpException = null;
		ParseException writeResultException = null;
		IOException writeIoException = null;
		RuntimeException writeRuntimeException = null;

		try {
			// Write data only when a real user is logged in
			if (!User.isDemoUser(email)) {
				// A false result means the request was cancelled.
				if (!runSyncWrite(req, r2d2Client, objectDb, sampleDb)) {
					return false;
				}
			}
		} catch (DatabaseException e) {
			if (!logSyncError(req, "Database error in sync write: " + e.getMessage(), e)) {
				return false;
			}
			// Recording only when the users phase succeeded keeps at most one phase's exception
			// recorded.
			if (!usersException) {
				writeDatabaseException = e;
			}
		} catch (R2D2ClientException e) {
			if (!logSyncError(req, "R2D2 error in sync write: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException) {
				writeSyncRestrictionException = e;
			}
		} catch (HttpClientException e) {
			if (!logSyncError(req, "HTTP error in sync write: " + e.getMessage())) {
				return false;
			}
			if (!usersException) {
				writeHttpException = e;
			}
		} catch (ParseException e) {
			if (!logSyncError(req, "Response parse error in sync write: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException) {
				writeResultException = e;
			}
		} catch (IOException e) {
			if (!logSyncError(req, "I/O error in sync write: " + e.getMessage())) {
				return false;
			}
			if (!usersException) {
				writeIoException = e;
			}
		} catch (RuntimeException e) {
			if (!logSyncError(req, "Runtime error in sync write: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException) {
				writeRuntimeException = e;
			}
		}

		boolean syncWriteException = (writeDatabaseException != null)
				|| (writeSyncRestrictionException != null)
				|| (writeHttpException != null) || (writeResultException != null)
				|| (writeIoException != null) || (writeRuntimeException != null);

		// Variables to temporarily store exceptions
		DatabaseException readDatabaseException = null;
		R2D2ClientException readSyncRestrictionException = null;
		HttpClientException readHttpException = null;
		ParseException readResultException = null;
		IOException readIoException = null;
		RuntimeException readRuntimeException = null;

		try {
			// Reading still runs after a failed write, so remote data is received even if sending
			// failed.
			if (!runSyncRead(req, r2d2Client, objectDb, sampleDb)) {
				return false;
			}
		} catch (DatabaseException e) {
			if (!logSyncError(req, "Database error in sync read: " + e.getMessage(), e)) {
				return false;
			}
			// Recorded only if both the users and write phases succeeded.
			if (!usersException && !syncWriteException) {
				readDatabaseException = e;
			}
		} catch (R2D2ClientException e) {
			if (!logSyncError(req, "R2D2 error in sync read: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException && !syncWriteException) {
				readSyncRestrictionException = e;
			}
		} catch (HttpClientException e) {
			if (!logSyncError(req, "HTTP error in sync read: " + e.getMessage())) {
				return false;
			}
			if (!usersException && !syncWriteException) {
				readHttpException = e;
			}
		} catch (ParseException e) {
			if (!logSyncError(req, "Response parse error in sync read: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException && !syncWriteException) {
				readResultException = e;
			}
		} catch (IOException e) {
			if (!logSyncError(req, "I/O error in sync read: " + e.getMessage())) {
				return false;
			}
			if (!usersException && !syncWriteException) {
				readIoException = e;
			}
		} catch (RuntimeException e) {
			if (!logSyncError(req, "Runtime error in sync read: " + e.getMessage(), e)) {
				return false;
			}
			if (!usersException && !syncWriteException) {
				readRuntimeException = e;
			}
		}

		boolean syncReadException = (readDatabaseException != null)
				|| (readSyncRestrictionException != null)
				|| (readHttpException != null) || (readResultException != null)
				|| (readIoException != null) || (readRuntimeException != null);

		// Throw the exceptions in order of priority
		if (readDatabaseException != null) {
			throw readDatabaseException;
		}
		if (readSyncRestrictionException != null) {
			throw readSyncRestrictionException;
		}
		if (readHttpException != null) {
			throw readHttpException;
		}
		if (readResultException != null) {
			throw readResultException;
		}
		if (readIoException != null) {
			throw readIoException;
		}
		if (readRuntimeException != null) {
			throw readRuntimeException;
		}

		if (syncWriteException && !syncReadException) {
			if (writeDatabaseException != null) {
				throw writeDatabaseException;
			}
			if (writeSyncRestrictionException != null) {
				throw writeSyncRestrictionException;
			}
			if (writeHttpException != null) {
				throw writeHttpException;
			}
			if (writeResultException != null) {
				throw writeResultException;
			}
			if (writeIoException != null) {
				throw writeIoException;
			}
			if (writeRuntimeException != null) {
				throw writeRuntimeException;
			}
		}

		// User-phase exceptions are checked in this order: R2D2 client, HTTP, I/O, parse, runtime.
		if (syncRestrictionException != null && !syncWriteException && !syncReadException) {
			throw syncRestrictionException;
		}
		if (usersHttpException != null && !syncWriteException && !syncReadException) {
			throw usersHttpException;
		}
		if (usersIoException != null && !syncWriteException && !syncReadException) {
			throw usersIoException;
		}
		if (usersResultException != null && !syncWriteException && !syncReadException) {
			throw usersResultException;
		}
		if (usersRuntimeException != null && !syncWriteException && !syncReadException) {
			throw usersRuntimeException;
		}
		// Elapsed time in milliseconds since the start log; a cancel detected here still turns the
		// result into false.
		if (!logSyncInfo(req, "Finished database synchronization: {} ms",
				System.currentTimeMillis() - startTime)) {
			return false;
		}
		return true;
	}

	/**
	 * Only NORMAL, FINAL and WATCH_WRITE send anything; for INITIAL and WATCH_READ this returns
	 * true without writing. Returns false only when the request is already cancelled.
	 */
	private boolean runSyncWrite(SyncRequest req, R2D2Client r2d2Client, Database objectDb,
			Database sampleDb)
			throws DatabaseException, R2D2ClientException, HttpClientException, ParseException,
			IOException {
		if (req.cancelled) {
			return false;
		}

		// The local BaseProject, looked up by the same code, shadows the UI project field and
		// supplies only the table names for merging restrictions; the field, reached through
		// this.project, supplies the restrictions.
		BaseProject project = ProjectRepository.findProjectByCode(this.project.getCode());
		List<String> objectTables = project.getObjectDatabaseTableNames();
		List<String> sampleTables = project.getSampleDatabaseTableNames();

		if (req.syncType == SyncType.NORMAL_SYNC || req.syncType == SyncType.FINAL_SYNC) {
			// Normal interval
			SyncRestriction r = this.project.getSyncWriteRestriction();
			// A missing write restriction becomes an empty SyncRestriction so the OR-merge with
			// the watch write restriction has a base.
			if (r == null) {
				r = new SyncRestriction();
			}
			r = r.mergeOr(this.project.getSyncWatchWriteRestriction(), objectTables, sampleTables);

			// This read restriction is not used for the write itself; it only decides below which
			// records are purged after a normal run.
			SyncRestriction normalRead = this.project.getSyncReadRestriction();
			if (normalRead == null) {
				normalRead = new SyncRestriction();
			}
			normalRead = normalRead.mergeOr(this.project.getSyncWatchReadRestriction(), objectTables,
					sampleTables);

			// Sends local data in batches of R2D2_SYNC_BATCH_SIZE for the subject user within the
			// merged restriction, logging progress through the callback.
			SyncResult result = r2d2Client.syncWrite(this.project.getCode(), R2D2_SYNC_BATCH_SIZE,
					objectDb,
					sampleDb, subject, r, (sampleTotalLocal, sampleTotalRemote) -> logSyncDebug(
							req, "Sync update: sent {} of estimated {} unmerged database actions",
							sampleTotalLocal, sampleTotalRemote));
			// Sample and object counts are summed; a positive total makes SyncJobListener send the
			// write-complete broadcast.
			req.writeCount += result.getSampleCount() + result.getObjectCount();

			// Purging happens only in NORMAL runs and only for a database whose part of the read
			// restriction has time ranges, and it is given the progress returned by this write.
			if (req.syncType == SyncType.NORMAL_SYNC &&
					!normalRead.getSampleTimeRangeRestrictions().isEmpty()) {
				purgeOldRecords(sampleDb, false, subject, normalRead, result.getSampleProgress());
			}
			if (req.syncType == SyncType.NORMAL_SYNC &&
					!normalRead.getObjectTimeRangeRestrictions().isEmpty()) {
				purgeOldRecords(objectDb, true, subject, normalRead, result.getObjectProgress());
			}
		}

		if (req.syncType == SyncType.WATCH_WRITE_SYNC) {
			// Watch interval
			SyncRestriction r = this.project.getSyncWatchWriteRestriction();
			SyncResult result = r2d2Client.syncWrite(this.project.getCode(), R2D2_SYNC_BATCH_SIZE,
					objectDb, sampleDb, subject, r,
					(sampleTotalLocal,
					 sampleTotalRemote) -> logSyncDebug(req,
							"Sync update: sent {} of estimated {} unmerged database actions",
							sampleTotalLocal, sampleTotalRemote));
			req.writeCount += result.getSampleCount() + result.getObjectCount();
		}

		return true;
	}

	/**
	 * Only INITIAL, NORMAL and WATCH_READ receive data; FINAL and WATCH_WRITE return true without
	 * reading. Returns false only when already cancelled.
	 */
	private boolean runSyncRead(SyncRequest req, R2D2Client r2d2Client, Database objectDb,
			Database sampleDb)
			throws DatabaseException, R2D2ClientException, HttpClientException, ParseException,
			IOException {
		if (req.cancelled) {
			return false;
		}

		BaseProject project = ProjectRepository.findProjectByCode(this.project.getCode());
		List<String> objectTables = project.getObjectDatabaseTableNames();
		List<String> sampleTables = project.getSampleDatabaseTableNames();

		if (req.syncType == SyncType.INITIAL_SYNC || req.syncType == SyncType.NORMAL_SYNC) {
			// Normal interval
			SyncRestriction r = this.project.getSyncReadRestriction();
			if (r == null) {
				r = new SyncRestriction();
			}
			// Reads within the project read restriction OR-merged with the watch read restriction,
			// an empty base standing in for a missing read restriction.
			r = r.mergeOr(this.project.getSyncWatchReadRestriction(), objectTables, sampleTables);

			// The flag passed before the restriction is true only for INITIAL here and always true
			// in the watch branch below.
			SyncResult result = r2d2Client.syncRead(this.project.getCode(), R2D2_SYNC_BATCH_SIZE,
					objectDb,
					sampleDb, subject, req.syncType == SyncType.INITIAL_SYNC, r,
					(sampleTotalLocal, sampleTotalRemote) -> logSyncDebug(req,
							"Sync update: received {} of estimated {} unmerged database actions",
							sampleTotalLocal, sampleTotalRemote));
			// A positive total makes SyncJobListener send the read-complete broadcast.
			req.readCount += result.getSampleCount() + result.getObjectCount();
		}

		if (req.syncType == SyncType.WATCH_READ_SYNC) {
			// Watch interval
			SyncRestriction r = this.project.getSyncWatchReadRestriction();
			SyncResult result = r2d2Client.syncRead(this.project.getCode(), R2D2_SYNC_BATCH_SIZE,
					objectDb,
					sampleDb, subject, true, r,
					(sampleTotalLocal, sampleTotalRemote) -> logSyncDebug(req,
							"Sync update: received {} of estimated {} unmerged database actions",
							sampleTotalLocal, sampleTotalRemote));
			req.readCount += result.getSampleCount() + result.getObjectCount();
		}

		return true;
	}

	/**
	 * Fetches the logged-in user and, if different, the subject user, and saves the list only when
	 * it differs from the request's snapshot.
	 */
	private void updateUsers(List<User> userProfiles, R2D2Client r2d2Client, String userId,
			String subjectUserId, String group)
			throws R2D2ClientException, HttpClientException, ParseException, IOException {
		// Insertion order keeps the logged-in user first, and keying by user ID means a subject
		// equal to the user is stored once.
		Map<String, User> newUserProfiles = new LinkedHashMap<>();

		User user = r2d2Client.getUser(userId);
		// Update user's time zone
		String timeZone = DateTimeZone.getDefault().getID();
		// The server copy is updated when its time zone differs from the device default, for
		// example when the device moved between zones.
		if (!timeZone.equals(user.getTimeZone())) {
			user.setTimeZone(timeZone);
			r2d2Client.updateUser(userId, user);
		}
		newUserProfiles.put(user.getUserid(), user);

		if (!subjectUserId.equals(userId)) {
			user = r2d2Client.getUser(subjectUserId);
			newUserProfiles.put(user.getUserid(), user);
		}

		List<User> newValue = new ArrayList<>(newUserProfiles.values());
		// List equality compares the users pairwise in order, so an unchanged server state causes
		// no save.
		if (newValue.equals(userProfiles)) {
			return;
		}
		AppComponents.getLogger(getClass().getSimpleName()).info("Found updated user profiles");
		// The save is posted to the handler's thread instead of running on the sync thread.
		handler.post(() -> saveUserProfiles(newValue));
	}

	/*
	 * Synchronization thread-safe logging methods.
	 */

	private boolean logSyncDebug(SyncRequest req, String message, Object... args) {
		// Holding the request lock makes the cancelled check and the log one step, so nothing is
		// logged after cancelSync has marked the request. The false result is what callers use to
		// abandon the run.
		synchronized (req.requestLock) {
			if (req.cancelled) {
				return false;
			}
			AppComponents.getLogger(LOGTAG).debug(message, args);
			return true;
		}
	}

	private boolean logSyncInfo(SyncRequest req, String message, Object... args) {
		synchronized (req.requestLock) {
			if (req.cancelled) {
				return false;
			}
			AppComponents.getLogger(LOGTAG).info(message, args);
			return true;
		}
	}

	private boolean logSyncError(SyncRequest req, String message, Object... args) {
		synchronized (req.requestLock) {
			if (req.cancelled) {
				return false;
			}
			AppComponents.getLogger(LOGTAG).error(message, args);
			return true;
		}
	}

	/**
	 * For a call passing a Throwable as third argument, Java picks this fixed-arity overload
	 * before the varargs one, so the stack trace goes to the logger; calls with only a message use
	 * the varargs form with no arguments.
	 */
	private boolean logSyncError(SyncRequest req, String message, Throwable e) {
		synchronized (req.requestLock) {
			if (req.cancelled) {
				return false;
			}
			AppComponents.getLogger(LOGTAG).error(message, e);
			return true;
		}
	}

	private void saveUserProfiles(List<User> newValue) {
		AppState appState = AppState.getInstance();
		// Skips the save when no user is logged in by the time the posted task runs.
		if (appState == null || appState.getUserid() == null) {
			return;
		}
		appState.setUserProfiles(context, newValue);
	}

	/**
	 * Configures a DatabaseSynchronizer for the given user, not the general data, with the include
	 * and exclude tables and time ranges from the object or sample part of the restriction, then
	 * purges the time-range records of sourceDb using the progress from the preceding write.
	 */
	private void purgeOldRecords(Database sourceDb, boolean isObjectsDb, String sampleUser,
			SyncRestriction syncRestriction, List<SyncProgress> syncProgress)
			throws DatabaseException {
		DatabaseSynchronizer dbSync = new DatabaseSynchronizer();
		dbSync.setSyncGeneral(false);
		dbSync.setUser(sampleUser);
		SyncTableRestriction r;
		if (isObjectsDb) {
			r = syncRestriction.getObjectTableRestriction();
		} else {
			r = syncRestriction.getSampleTableRestriction();
		}
		dbSync.setIncludeTables(r.getIncludeTables());
		dbSync.setExcludeTables(r.getExcludeTables());
		if (isObjectsDb) {
			dbSync.setTimeRangeRestrictions(syncRestriction.getObjectTimeRangeRestrictions());
		} else {
			dbSync.setTimeRangeRestrictions(syncRestriction.getSampleTimeRangeRestrictions());
		}
		dbSync.purgeTimeRangeRecords(sourceDb, syncProgress);
	}

	private void cancelSync(SyncRequest req) {
		synchronized (req.requestLock) {
			// Idempotent; after the first call the request keeps cancelled set, so runSync's
			// finally blocks leave closing to this method.
			if (req.cancelled) {
				return;
			}
			req.cancelled = true;
			// Closing here while the run thread may still be using the client or connection is
			// what interrupts an in-progress run.
			if (req.r2d2Client != null) {
				req.r2d2Client.close();
				req.r2d2Client = null;
			}
			if (req.dbConn != null) {
				req.dbConn.close();
				req.dbConn = null;
			}
		}
	}

	/**
	 * Synchronization type indication.
	 */
	public enum SyncType {
		/**
		 * The initial synchronization run. This run updates the user profiles and reads the
		 * data within the project read restriction.
		 */
		INITIAL_SYNC,
		/**
		 * The final synchronization run. This run writes the data within the project write
		 * restriction.
		 */
		FINAL_SYNC,
		/**
		 * A normal synchronization run. This run updates the user profiles, writes and reads the
		 * data as specified in the project restrictions and purges old records.
		 */
		NORMAL_SYNC,
		/**
		 * Reads the data within the watch read restriction.
		 */
		WATCH_READ_SYNC,
		/**
		 * Writes the data within the watch write restriction.
		 */
		WATCH_WRITE_SYNC
	}

	/**
	 * An interface for objects that listen for synchronization events.
	 */
	public interface SyncListener {
		/**
		 * Notifies the listener that the synchronization was completed.
		 */
		void syncComplete();

		/**
		 * Notifies the listener that the synchronization was cancelled.
		 */
		void syncCancelled();

		/**
		 * Notifies the listener that an error occurred while synchronizing.
		 * 
		 * @param exception the exception
		 */
		void syncError(Exception exception);
	}

	/**
	 * Receives runner callbacks for each SyncRequest and translates them into listener calls,
	 * broadcasts and removal from requests.
	 */
	private class SyncJobListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			SyncRequest req = (SyncRequest) job;

			// A stored exception with a listener gives syncError; every other case goes through
			// onSyncComplete.
			if (req.exception != null && req.listener != null) {
				req.listener.syncError(req.exception);
			} else {
				onSyncComplete(context, req);
			}

			synchronized (lock) {
				// After cancel, cleanup owns and clears the list, so removal is skipped.
				if (!cancelled) {
					requests.remove(req);
				}
			}
		}

		private void onSyncComplete(Context context, SyncRequest req) {
			// INITIAL and FINAL runs send no broadcasts. Example: a WATCH_WRITE run that sent 5
			// actions sends only the write-complete broadcast; a NORMAL run with 0 read and 3
			// written sends write-complete and normal-complete.
			if (req.syncType != SyncType.INITIAL_SYNC && req.syncType != SyncType.FINAL_SYNC) {
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
				if (req.readCount > 0) {
					Intent intent = new Intent(
							"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
					lbm.sendBroadcast(intent);
				}
				if (req.writeCount > 0) {
					Intent intent = new Intent(
							"nl.zalleren.activitycoach.DATABASE_WRITE_SYNC_COMPLETE");
					lbm.sendBroadcast(intent);
				}
				if (req.syncType == SyncType.NORMAL_SYNC) {
					Intent intent = new Intent(
							"nl.zalleren.activitycoach.DATABASE_NORMAL_SYNC_COMPLETE");
					lbm.sendBroadcast(intent);
				}
			}
			if (req.listener != null) {
				req.listener.syncComplete();
			}
		}

		@Override
		public void jobCancelled(Job job) {
			// The listener learns of the cancel; no broadcast is sent.
			SyncRequest req = (SyncRequest) job;
			if (req.listener != null) {
				req.listener.syncCancelled();
			}

			synchronized (lock) {
				if (!cancelled) {
					requests.remove(req);
				}
			}
		}
	}

	/**
	 * One queued synchronization run: the runner calls run to execute it and cancel to abort it,
	 * and it carries the run's settings, results and open resources.
	 */
	private class SyncRequest implements Job {
		/**
		 * Guards cancelled, dbConn and r2d2Client between the run thread and cancelSync.
		 */
		public final Object requestLock = new Object();
		public SyncType syncType;
		public List<User> userProfiles;
		public SyncListener listener;
		/**
		 * Read and write counts add sample and object actions from every write or read call in the
		 * run.
		 */
		public int readCount = 0;
		public int writeCount = 0;

		public boolean cancelled = false;
		public DatabaseConnection dbConn = null;
		public R2D2Client r2d2Client = null;
		/**
		 * Set by runSync on failure and read by SyncJobListener once the job completes.
		 */
		public Exception exception = null;

		@Override
		public void run() {
			runSync(this);
		}

		@Override
		public void cancel() {
			cancelSync(this);
		}
	}
}
