/*
 * Performs one-time application startup: it sets up logging, registers shared components in
 * AppComponents when they are absent, creates notification channels, then loads AppState on a
 * background thread. The result is posted back to the thread that started startup, which either
 * runs a project initialization first or finishes straight away. finishAppInit registers the
 * ServiceManager, restores the stored scheduled tasks and runs the code that callers passed to run
 * while startup was under way. STATIC_LOCK guards both flags and the queue.
 */
package nl.zalleren.activitycoach.androidlib;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.io.FileUtils;
import eu.woolplatform.utils.log.FileLogger;
import eu.woolplatform.utils.log.Logger;
import eu.woolplatform.utils.log.Slf4jLoggerFactory;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.db.AndroidSQLiteDatabaseFactory;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.log.AndroidLogDelegate;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.activitycoach.androidlib.service.StorageSpaceLogger;
import nl.zalleren.r2d2.client.model.MobileApp;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseFactory;

import org.slf4j.ILoggerFactory;

public class AppInit {
	private static final Object STATIC_LOCK = new Object();

	/**
	 * initializing is set by the first run call and never reset; initialized becomes true only in
	 * finishAppInit, so the startup sequence starts at most once.
	 */
	private static boolean initialized = false, initializing = false;
	/**
	 * Code passed to run before startup completes, kept in call order.
	 */
	private static List<Runnable> postInitQueue = new ArrayList<>();

	private static class ProjectInitListener implements
			ProjectInitRunner.OnProjectInitListener {
		@Override
		public void onProjectInitComplete(Context context) {
			finishAppInit(context);
		}

		@Override
		public void onProjectInitException(Context context, Exception e) {
			// Rethrown, so initialized stays false and initializing stays true; later run calls
			// only add to the queue.
			throw new RuntimeException("Project init failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Runs the initialization required before any screens can be run. This sets
	 * up the components and state of the application. The app state is loaded
	 * in a background thread. When the app is not initialized, the block
	 * of code will be executed after initialization is completed. Otherwise it
	 * runs directly.
	 *
	 * @param context    the application context
	 * @param postInitCode the block of code to run after initialization is
	 *                   completed
	 */
	public static void run(final Context context, final Runnable postInitCode) {
		synchronized (STATIC_LOCK) {
			if (initialized) {
				if (postInitCode != null) postInitCode.run();
				return;
			}

			// Callers arriving while startup is already under way queue their code here and leave
			// at the initializing check below.
			if (postInitCode != null) postInitQueue.add(postInitCode);
			// The Handler takes the Looper of the calling thread, so the continuation of
			// loadAppState comes back to the first caller's thread; that thread must have a
			// Looper, as the main thread does.
			final Handler handler = new Handler();
			if (initializing) return;
			initializing = true;

			AppComponents appComponents = AppComponents.getInstance();
			// Logging is set up only when no logger factory is registered yet, so an existing one
			// is kept.
			if (!appComponents.hasComponent(ILoggerFactory.class)) {
				AndroidLogDelegate logDelegate = new AndroidLogDelegate();
				logDelegate.setCaptureStdErr(true);
				// If the file logger cannot be created, the error goes to the Android log and
				// logging continues without file output.
				try {
					File logDir = new File(context.getFilesDir(), "log");
					FileLogger fileLogger = new FileLogger(logDir);
					fileLogger.setArchiveDelay(1);
					fileLogger.setPurgeDelay(4);
					logDelegate.setFileLogger(fileLogger);
				} catch (IOException e) {
					Log.e(AppConstants.LOGTAG, "Can't create file logger: " +
							e.getMessage(), e);
				}
				logDelegate.setLogLevel(Log.DEBUG);
				Logger.setLogDelegate(logDelegate);
				appComponents.addComponent(new Slf4jLoggerFactory());
			}
			final org.slf4j.Logger logger = AppComponents.getLogger(
					AppConstants.LOGTAG);

			PackageInfo packageInfo;
			try {
				// The app's own package info is expected to exist; its absence is treated as
				// fatal.
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Can't get package info: " +
						e.getMessage(), e);
			}
			logger.info("Application: " + MobileApp.forAppPackage(
					context.getPackageName()).appName());
			logger.info("Application version: " + packageInfo.versionName);
			logger.info("SDK version: " + Build.VERSION.SDK_INT);
			logger.info("Screen density: " +
					context.getResources().getDisplayMetrics().density);
			new StorageSpaceLogger(context).runFilesDatabases();
			logger.info("Application config: " +
					MobileAppConfig.createInstance(context));

			// Each component is added only if absent, so one registered beforehand takes
			// precedence over these defaults.
			if (!appComponents.hasComponent(Encryption.class)) {
				appComponents.addComponent(new Encryption(context));
			}

			if (!appComponents.hasComponent(DatabaseFactory.class)) {
				AndroidSQLiteDatabaseFactory databaseFactory =
						new AndroidSQLiteDatabaseFactory();
				databaseFactory.setContext(context);
				databaseFactory.setSyncEnabled(true);
				databaseFactory.setSaveSyncedRemoteActions(false);
				appComponents.addComponent(databaseFactory);
			}

			if (!appComponents.hasComponent(TaskScheduler.class)) {
				appComponents.addComponent(new AndroidTaskScheduler(context));
			}

			if (!appComponents.hasComponent(ProjectNotificationManager.class)) {
				ProjectNotificationManager notificationManager =
						new ProjectNotificationManager();
				appComponents.addComponent(notificationManager);
			}

			if (!appComponents.hasComponent(QuestionnaireManager.class)) {
				QuestionnaireManager questionnaireManager =
						new QuestionnaireManager();
				appComponents.addComponent(questionnaireManager);
			}

			// Notification channels exist only from API 26, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				initNotificationChannelsV26(context);
			}

			final AppState state = AppState.getInstance();
			// State loading runs off the calling thread; the lock is released when run returns,
			// long before loading ends.
			new Thread() {
				@Override
				public void run() {
					loadAppState(context, handler, state);
				}
			}.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void initNotificationChannelsV26(Context context) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Three channels are created with ids "measure", "message" and "warn"; only the first uses
		// low importance.
		String channelId = "measure";
		CharSequence channelName = context.getString(
				R.string.notify_channel_measurement);
		NotificationChannel channel = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_LOW);
		notificationManager.createNotificationChannel(channel);

		channelId = "message";
		channelName = context.getString(R.string.notify_channel_messages);
		channel = new NotificationChannel(channelId, channelName,
				NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(channel);

		channelId = "warn";
		channelName = context.getString(R.string.notify_channel_warnings);
		channel = new NotificationChannel(channelId, channelName,
				NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Returns whether the app was fully initialized.
	 * 
	 * @return whether the app was fully initialized
	 */
	public static boolean isInitialized() {
		synchronized (STATIC_LOCK) {
			return initialized;
		}
	}

	/**
	 * Clears local data that was saved for the app: the local project files
	 * and the project sample and object databases.
	 *
	 * @param context the application context
	 * @return whether it was deleted successfully
	 */
	public static boolean clearLocalStorage(Context context) {
		org.slf4j.Logger logger = AppComponents.getLogger(AppConstants.LOGTAG);
		boolean success = true;
		File projectDir = new File(context.getFilesDir(),
				AppConstants.PROJECT_DIR);
		// Each deletion is tried independently: any failure sets success to false but does not
		// skip the later steps.
		try {
			FileUtils.deleteTree(projectDir);
			logger.info("Deleted project directory: " +
					projectDir.getAbsolutePath());
		} catch (IOException e) {
			logger.error("Can't delete project directory: " + e.getMessage(),
					e);
			success = false;
		}
		// con stays null if opening the connection throws, so the finally block closes only a
		// connection that was opened.
		DatabaseConnection con = null;
		try {
			con = DatabaseLoader.openConnection();
			try {
				DatabaseLoader.dropProjectSampleDatabase(con);
				logger.info("Deleted project sample database");
			} catch (DatabaseException e) {
				logger.warn("Can't delete project sample database: " +
						e.getMessage());
				success = false;
			}
			try {
				DatabaseLoader.dropProjectObjectDatabase(con);
				logger.info("Deleted project object database");
			} catch (DatabaseException e) {
				logger.warn("Can't delete project object database: " +
						e.getMessage());
				success = false;
			}
		} catch (IOException e) {
			logger.error("Failed to drop databases: " + e.getMessage(), e);
			success = false;
		} finally {
			if (con != null)
				con.close();
		}
		return success;
	}

	private static void loadAppState(final Context context, Handler handler,
			final AppState state) {
		// state.load runs on the background thread; the rest is posted back to the handler's
		// thread.
		state.load(context);
		handler.post(() -> {
			// With an initial project sync pending, ProjectInitRunner runs first and
			// ProjectInitListener calls finishAppInit when it completes; otherwise startup
			// finishes now.
			if (state.isInitialProjectSync()) {
				ProjectInitRunner runner = new ProjectInitRunner(context,
						new ProjectInitListener());
				runner.start();
			} else {
				finishAppInit(context);
			}
		});
	}

	private static void finishAppInit(Context context) {
		synchronized (STATIC_LOCK) {
			// initialized is set before the queue is drained, so a run call made from queued code
			// on this thread (the lock is reentrant) executes its code directly instead of queuing
			// it again.
			initialized = true;
			AppState state = AppState.getInstance();
			TaskScheduler taskScheduler =
					AppComponents.get(TaskScheduler.class);
			ServiceManager serviceManager = new ServiceManager(context);
			if (state.isInitialProjectSync()) {
				serviceManager.setProjectServicesActive();
			}
			AppComponents.getInstance().addComponent(serviceManager);
			// A copy of the stored task list is passed, so the scheduler iterates its own list
			// rather than AppState's.
			taskScheduler.initScheduledTasks(context,
					new ArrayList<>(state.getScheduledTasks()));
			serviceManager.updateActiveServices(context);
			// Wakes any thread waiting on STATIC_LOCK.
			STATIC_LOCK.notifyAll();
			// Queued code runs on this thread in call order while the lock is held, so a slow
			// block delays other callers of run and isInitialized.
			while (!postInitQueue.isEmpty()) {
				Runnable code = postInitQueue.remove(0);
				code.run();
			}
		}
	}
}
