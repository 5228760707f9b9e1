/*
 * Scheduled task that runs on a worker thread with a five-minute FixedDelay schedule, waits until
 * the app's services are ready, then runs the user and project sync tasks. run posts AppInit to a
 * Handler and blocks on lock for up to ten seconds until startAtServiceInit signals started. It
 * then waits until completed or cancelled. Readiness is checked on the handler's thread whenever
 * ServiceManager reports a service change; once ready, the sync tasks run on a new thread that
 * sets completed when done. cancel removes the listener, cancels any sync tasks and wakes the
 * waiting run.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Service;
import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.TaskException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class R2D2SyncTask extends AbstractScheduledTask {
	/**
	 * Milliseconds run waits for the services to start before posting the time-out, which is ten
	 * seconds.
	 */
	private static final int MAX_START_WAIT = 10*1000;
	private static final int INTERVAL = 5*60*1000;
	private Logger logger;
	private Handler handler;
	
	// Thread communication
	private boolean started;
	private boolean completed;
	private final Object lock = new Object();
	private boolean cancelled = false;

	private ServiceManager.OnServiceStateChangedListener serviceListener =
			null;
	
	private UserSyncTask userSyncTask = null;
	private ProjectSyncTask projectSyncTask = null;
	
	public R2D2SyncTask() {
		setRunOnWorkerThread(true);
		setSchedule(new TaskSchedule.FixedDelay(INTERVAL));
		logger = AppComponents.getLogger(getClass().getSimpleName());
		// Handler() binds to the Looper of the constructing thread, so AppInit, the readiness
		// checks and the time-out all run on that thread.
		handler = new Handler();
	}
	
	public void setHasWifi(boolean hasWifi) {
		if (userSyncTask != null) {
			userSyncTask.setHasWifi(hasWifi);
		}
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void run(Object taskContext, String taskId, DateTime time,
			ScheduleParams params) throws TaskException {
		Context context = (Context)taskContext;
		logger.info("Start R2D2 sync task");
		// Reset on each run, since the same instance is scheduled repeatedly.
		started = false;
		completed = false;
		// Run AppInit on the Handler thread, then start the task when the
		// services are initialized
		handler.post(() -> AppInit.run(context, () ->
				startAtServiceInit(context)));
		synchronized (lock) {
			long now = System.currentTimeMillis();
			long startDeadline = now + MAX_START_WAIT;
			try {
				// now is refreshed after each wait, so an early or spurious wakeup only waits out
				// the remaining time.
				while (now < startDeadline && !cancelled && !started) {
					lock.wait(startDeadline - now);
					now = System.currentTimeMillis();
				}
				// The time-out runs on the handler's thread, which also owns serviceListener. If
				// the start happened in the meantime, triggerServiceInitTimeOut sees a null
				// listener and does nothing.
				if (!started) {
					// Trigger timeout on Handler thread
					handler.post(this::triggerServiceInitTimeOut);
				}
				// This wait has no deadline; completed is set by runTaskThread, by the no-work
				// branch or by the time-out, and cancel also ends it.
				while (!cancelled && !completed) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Thread interrupted: " +
						e.getMessage(), e);
			}
		}
	}

	@Override
	public void cancel(Object context) {
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			cancelled = true;
			if (serviceListener != null) {
				ServiceManager serviceManager =
						AppComponents.get(ServiceManager.class);
				serviceManager.removeOnServiceStateChangedListener(
						serviceListener);
				serviceListener = null;
			}
			if (userSyncTask != null) {
				userSyncTask.cancel();
				userSyncTask = null;
			}
			if (projectSyncTask != null) {
				projectSyncTask.cancel();
				projectSyncTask = null;
			}
			lock.notifyAll();
		}
	}
	
	/**
	 * Runs on the handler's thread after AppInit finishes. The listener checks readiness again
	 * whenever a schedule service starts or a foreground service changes state, and the direct
	 * call at the end covers services that are already running.
	 */
	private void startAtServiceInit(Context context) {
		ServiceManager serviceManager = AppComponents.get(ServiceManager.class);
		serviceManager.updateActiveServices(context);
		serviceListener = new ServiceManager.OnServiceStateChangedListener() {
			@Override
			public void onScheduleServiceStarted(ScheduleService service) {
				startIfServiceInit(context);
			}

			@Override
			public void onForegroundServiceStateChanged(
					Class<? extends Service> serviceClass,
					ServiceManager.ServiceState state) {
				startIfServiceInit(context);
			}

			@Override
			public void onScheduleServiceStopped(ScheduleService service) {
			}
		};
		serviceManager.addOnServiceStateChangedListener(serviceListener);
		startIfServiceInit(context);
	}

	private void startIfServiceInit(Context context) {
		// Services are ready when UserService has started (if a user id is set) and
		// GenericProjectService has started (if an initial project sync is pending). The listener
		// is removed before starting so that no later callback starts a second run.
		if (cancelled || serviceListener == null) {
			return;
		}
		ServiceManager serviceManager = AppComponents.get(ServiceManager.class);
		AppState appState = AppState.getInstance();
		boolean hasUser = (appState.getUserid() != null);
		boolean initialProjectSync = appState.isInitialProjectSync();
		if (hasUser && !serviceManager.isScheduleServiceStarted(
				UserService.class)) {
			logger.info("R2D2 sync task waits until {} started", "UserService");
			return;
		}
		if (initialProjectSync && !serviceManager.isScheduleServiceStarted(
				GenericProjectService.class)) {
			logger.info("R2D2 sync task waits until {} started",
					"GenericProjectService");
			return;
		}
		logger.info("R2D2 sync task ready to start");
		serviceManager.removeOnServiceStateChangedListener(serviceListener);
		serviceListener = null;
		synchronized (lock) {
			// Checked again under lock, because cancel runs on the worker thread.
			if (cancelled) {
				return;
			}
			started = true;
			// Nothing to sync, so the run completes at once without starting a thread.
			if (!hasUser && !initialProjectSync) {
				completed = true;
				lock.notifyAll();
				return;
			}
			if (hasUser) {
				userSyncTask = new UserSyncTask();
			}
			if (initialProjectSync) {
				projectSyncTask = new ProjectSyncTask();
			}
			lock.notifyAll();
		}

		// Start tasks off thread
		new Thread() {
			public void run() {
				runTaskThread(context);
			}
		}.start();
	}

	private void triggerServiceInitTimeOut() {
		if (cancelled || serviceListener == null) {
			return;
		}
		logger.error("Services not initialized within time-out");
		ServiceManager serviceManager =
				AppComponents.get(ServiceManager.class);
		serviceManager.removeOnServiceStateChangedListener(serviceListener);
		serviceListener = null;
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			completed = true;
			lock.notifyAll();
		}
	}

	private void runTaskThread(Context context) {
		UserSyncTask userTask;
		ProjectSyncTask projectTask;
		// The tasks are copied under lock because cancel may null the fields; the user sync runs
		// before the project sync. If the task was cancelled meanwhile, cancel has already cleared
		// the fields and woken run.
		synchronized (lock) {
			userTask = userSyncTask;
			projectTask = projectSyncTask;
		}
		if (userTask != null) {
			userTask.run(context);
		}
		if (projectTask != null) {
			projectTask.run(context);
		}
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			userSyncTask = null;
			projectSyncTask = null;
			completed = true;
			lock.notifyAll();
		}
	}
}
