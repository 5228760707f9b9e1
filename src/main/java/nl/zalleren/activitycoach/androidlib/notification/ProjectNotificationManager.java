/*
 * Keeps a project's scheduled app notifications in step across three places: the AppState list,
 * the "app_notifications" table of the project's sample database, and update tasks in the
 * TaskScheduler plus the notification shown by the OS. Each database write (insert, mark ended,
 * mark alarm triggered) is wrapped as a job on one serial job runner. Its listener then updates
 * AppState, schedules or cancels tasks, shows or cancels the OS notification and sends a
 * NOTIFICATIONS_UPDATED local broadcast. Three "posted" lists hold notifications whose jobs are
 * still pending, so lookups and alarm triggers take in-flight changes into account. A database
 * read-sync broadcast starts a background query whose result is compared with AppState on the main
 * thread.
 */
package nl.zalleren.activitycoach.androidlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;

/**
 * Helper class to manage the project app notifications: it schedules them for
 * update at the correct time, and triggers the alarm if active.
 */
public class ProjectNotificationManager {
	/**
	 * Notifications whose AddNotificationJob is queued but not finished.
	 * onAddNotificationJobCompleted removes each one, on success and on failure alike. Until then,
	 * findScheduledNotificationsWithClassId already counts it as scheduled.
	 */
	private List<AppNotification> postedScheduleNotifications =
			new ArrayList<>();
	/**
	 * Notifications whose SetEndedJob is pending. They are dropped from lookup results, and
	 * clearEndTimeNotifications skips them so a second cancel is not posted while the first is
	 * still queued.
	 */
	private List<AppNotification> postedCancelNotifications = new ArrayList<>();
	/**
	 * Notifications inside a pending SetAlarmTriggeredJob. postTriggerAlarm skips them, so a
	 * second trigger for the same class cannot post them again before the first job has marked
	 * them triggered.
	 */
	private List<AppNotification> postedAlarmTriggers = new ArrayList<>();
	/**
	 * Kept so onUnloadProject can unregister it; null when nothing is registered or after
	 * unloading.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Bound to the main looper; database query results from the background thread are handed back
	 * through it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private SerialJobRunner jobRunner = new AndroidSerialJobRunner();
	private Logger logger =
			AppComponents.getLogger(getClass().getSimpleName());

	/**
	 * Registers on the application context's LocalBroadcastManager, so the receiver does not
	 * depend on the caller's lifetime. Every read-sync-complete broadcast then leads to
	 * onDatabaseSyncComplete.
	 */
	public void registerDatabaseListener(Context context) {
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context.getApplicationContext());
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onDatabaseSyncComplete(context);
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		broadcastManager.registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Posts a job that adds a scheduled notification to the database.
	 *
	 * @param context the context
	 * @param notif the notification
	 * @param listener the job listener (may be null)
	 */
	public void postScheduleNotification(Context context,
			AppNotification notif, DatabaseJobListener<AppNotification> listener)
	{
		// Taken at post time and carried by the listener, so the elapsed end-time and alarm checks
		// after the insert compare against this moment rather than the completion time.
		DateTime now = new DateTime();
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userId = appState.getUserid();
		// Added before the job is posted, so lookups see the notification right away.
		postedScheduleNotifications.add(notif);
		jobRunner.postJob(new AddNotificationJob(projectCode, userId, notif),
				new AddNotificationListener(context, now, listener));
	}

	/**
	 * Posts a job that marks a scheduled notification as ended in the
	 * database.
	 *
	 * @param context the context
	 * @param notif the notification
	 * @param listener the job listener (may be null)
	 */
	public void postCancelNotification(Context context, AppNotification notif,
			DatabaseJobListener<AppNotification> listener)
	{
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userId = appState.getUserid();
		// Added before posting, so lookups stop returning this notification before the database
		// update runs.
		postedCancelNotifications.add(notif);
		jobRunner.postJob(new SetEndedJob(projectCode, userId, notif),
				new SetEndedListener(context, listener));
	}

	/**
	 * Posts a job that will update the scheduled notifications.
	 *
	 * @param context the context
	 */
	public void postUpdateNotifications(Context context) {
		// The job body is empty and the listener does the work. The update therefore runs only
		// after every job posted before it has completed.
		jobRunner.postJob(new UpdateNotificationsJob(),
				new UpdateNotificationsListener(context));
	}

	/**
	 * When initializing a project: schedules the project notifications that
	 * are currently in AppState. The notifications are not read from the
	 * database.
	 *
	 * @param context the context
	 */
	public void initProjectNotifications(Context context) {
		DateTime now = new DateTime();
		AppState appState = AppState.getInstance();
		List<AppNotification> notifications = new ArrayList<>(
				appState.getScheduledNotifications());
		for (AppNotification notif : notifications) {
			logger.info("Schedule notification on init project: " + notif);
			// Each notification gets the same handling as a freshly added one: it is cancelled if
			// its end time has passed, otherwise it gets update tasks and its alarm is triggered
			// if due.
			scheduleAddedNotification(context, now, notif);
		}
	}

	private void onDatabaseSyncComplete(Context context) {
		// Broadcasts arriving while another screen is shown are ignored entirely; no later
		// catch-up happens here.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			// Only update while the project main screen is visible
			return;
		}
		AppState appState = AppState.getInstance();
		// Project code and user id are read here, before the thread starts, so the query uses the
		// project that was current when the broadcast arrived.
		final String projectCode = appState.getProject().getCode();
		final String userId = appState.getUserid();
		// A new thread per broadcast keeps the database query off the thread that delivered the
		// broadcast.
		new Thread() {
			@Override
			public void run() {
				runUpdateDatabaseNotifications(context, projectCode, userId);
			}
		}.start();
	}

	/**
	 * Opens a connection, runs the query and closes the connection in finally, even when the query
	 * throws. Failures are only logged, and AppState stays as it was.
	 */
	private void runUpdateDatabaseNotifications(Context context,
			String projectCode, String userId)
	{
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			try {
				runUpdateDatabaseNotifications(context, conn,
						projectCode, userId);
			}
			catch (DatabaseException e) {
				logger.error(
						"Database error: " + e.getMessage(), e);
			}
			finally {
				conn.close();
			}
		}
		catch (IOException e) {
			logger.error(
					"Can't open database connection: " + e.getMessage(), e);
		}
	}

	private void runUpdateDatabaseNotifications(Context context,
			DatabaseConnection conn, String projectCode, String userId)
			throws DatabaseException
	{
		// Selects this user's rows with ended = 0, sorted on utcTime. The resulting list is the
		// reference for what should be scheduled.
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		DatabaseCriteria user = new DatabaseCriteria.Equal("user", userId);
		DatabaseCriteria ended = new DatabaseCriteria.Equal("ended", 0);
		DatabaseCriteria criteria =
				new DatabaseCriteria.And(user, ended);
		DatabaseSort[] sort =
				new DatabaseSort[] { new DatabaseSort("utcTime", true) };
		List<AppNotification> notifications =
				db.select(new AppNotificationTable(), criteria, 0, sort);
		// Process the result on the main thread
		handler.post(() -> onReadDatabaseNotifications(context, notifications));
	}

	/**
	 * Matches by id. Example: AppState holds {a, b} and the database returns {b, c}. Then c is
	 * added and scheduled, a is removed and its tasks cancelled, b is untouched, and a broadcast
	 * is sent.
	 */
	private void onReadDatabaseNotifications(Context context,
			List<AppNotification> notifications) {
		AppState appState = AppState.getInstance();
		// Checked again because the screen may have changed while the query ran on the background
		// thread.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			// Only update while the project main screen is visible
			return;
		}
		// Check which notifications have been added, or are missing
		List<String> databaseNotifs = new ArrayList<>();
		for (AppNotification notif : notifications) {
			databaseNotifs.add(notif.getId());
		}
		// Snapshot taken before additions, so the removal loop below only looks at notifications
		// that were scheduled before this sync.
		List<AppNotification> scheduledNotifications =
				new ArrayList<>(appState.getScheduledNotifications());
		List<String> scheduledNotifIds = new ArrayList<>();
		for (AppNotification notif : scheduledNotifications) {
			scheduledNotifIds.add(notif.getId());
		}
		DateTime now = new DateTime();
		boolean updated = false;
		for (AppNotification notif : notifications) {
			if (!scheduledNotifIds.contains(notif.getId())) {
				logger.info("Schedule new notification from database: " + notif);
				// Added to AppState before scheduling, because postTriggerAlarm searches
				// AppState's list for due alarms and would otherwise miss this notification.
				appState.addScheduledNotification(context, notif);
				scheduleAddedNotification(context, now, notif);
				updated = true;
			}
		}
		for (AppNotification scheduledNotif : scheduledNotifications) {
			if (!databaseNotifs.contains(scheduledNotif.getId())) {
				logger.info("Notification ended in database: " +
						scheduledNotif);
				// Removed before cancelEndedNotification, so hasActiveAlarms no longer counts it.
				// The class's OS notification can then be cancelled if no other active triggered
				// alarm remains.
				appState.removeScheduledNotification(context, scheduledNotif);
				cancelEndedNotification(context, now, scheduledNotif);
				updated = true;
			}
		}
		// The broadcast is sent only if something was added or removed.
		if (updated) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(context);
			broadcastManager.sendBroadcast(new Intent(
					"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED"));
		}
	}

	/**
	 * Runs from UpdateNotificationsListener. It first posts cancels for elapsed end times, then
	 * triggers due alarms. postTriggerAlarm gathers every due notification of a class itself, so
	 * it is called once per class. Example: x1 and x2 of class A and y of class B are due, which
	 * gives two calls, one for A and one for B.
	 */
	private void updateNotifications(Context context) {
		DateTime now = new DateTime();
		clearEndTimeNotifications(context, now);
		List<AppNotification> notifications = getAlarmNotifications(now);
		List<String> classIds = new ArrayList<>();
		for (AppNotification notif : notifications) {
			String classId = notif.getNotificationClassId();
			if (classIds.contains(classId)) {
				continue;
			}
			classIds.add(classId);
			postTriggerAlarm(context, now, classId);
		}

		// Send broadcast to notify app screens
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		// Unlike the database-sync path, this broadcast is sent even when nothing changed.
		broadcastManager.sendBroadcast(new Intent(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED"));
	}

	/**
	 * Returns all scheduled notifications that "belong" to a notification
	 * class. This method checks the notifications in AppState as well as the
	 * notifications linked to current jobs that add or cancel the notification
	 * in the database.
	 *
	 * @param classId the notification class ID
	 * @return the scheduled notifications of that class
	 */
	public List<AppNotification> findScheduledNotificationsWithClassId(
			String classId)
	{
		// The result is AppState's notifications of this class, plus pending adds, minus pending
		// cancels. Pending cancels are removed with List.remove, which matches by equals.
		AppState appState = AppState.getInstance();
		List<AppNotification> result = new ArrayList<>();
		for (AppNotification notif : appState.getScheduledNotifications()) {
			if (notif.getNotificationClassId().equals(classId)) {
				result.add(notif);
			}
		}
		for (AppNotification notif : postedScheduleNotifications) {
			if (notif.getNotificationClassId().equals(classId)) {
				result.add(notif);
			}
		}
		for (AppNotification notif : postedCancelNotifications) {
			result.remove(notif);
		}
		return result;
	}

	/**
	 * Returns all scheduled active notifications that "belong" to a notification
	 * class. This method checks the notifications in AppState as well as the
	 * notifications linked to current jobs that add or cancel the notification
	 * in the database. Active notifications are notifications that are active
	 * at the specified time.
	 *
	 * @param classId the notification class ID
	 * @param when the date/time
	 * @return the active scheduled notifications of that class
	 */
	public List<AppNotification> findActiveNotificationsWithClassId(
			String classId, DateTime when)
	{
		// Starts from the same union as findScheduledNotificationsWithClassId, then keeps only
		// those whose isActive(when) is true.
		List<AppNotification> notifications =
				findScheduledNotificationsWithClassId(classId);
		List<AppNotification> activeNotifications = new ArrayList<>();
		for (AppNotification notif : notifications) {
			if (notif.isActive(when)) {
				activeNotifications.add(notif);
			}
		}
		return activeNotifications;
	}

	/**
	 * Tears down in this order: receiver, queued jobs, pending lists, OS notifications, tasks. The
	 * OS notifications are looked up through the projectCode argument rather than AppState.
	 */
	public void onUnloadProject(Context context, String projectCode) {
		if (broadcastReceiver != null) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(context.getApplicationContext());
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		// The pending lists are cleared after the jobs are cancelled, so no queued job is left
		// referring to an entry that is no longer tracked.
		jobRunner.cancelJobs();
		postedScheduleNotifications.clear();
		postedCancelNotifications.clear();
		postedAlarmTriggers.clear();

		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (AppNotificationClass notificationClass :
				ProjectUIRepository.findProjectByCode(projectCode)
						.getAppNotificationClassRepository()
						.getAppNotificationClasses()) {
			// The OS notification of every class in the project is cancelled, whether or not it
			// was shown.
			notificationManager.cancel(notificationClass.getNotificationTag(),
					notificationClass.getNotificationId());
		}

		// Cancel all notification tasks
		TaskScheduler taskScheduler =
				AppComponents.get(TaskScheduler.class);
		// Removes every AppNotificationTask, including any that scheduleUpdate created for
		// notifications of this project.
		taskScheduler.cancelTasksWithClass(context,
				AppNotificationTask.class);
	}

	/**
	 * Runs on the job runner inside AddNotificationJob. It inserts the notification as a new row
	 * of app_notifications.
	 */
	private void addNotification(DatabaseConnection conn, String projectCode,
			AppNotification notif) throws DatabaseException
	{
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		db.insert("app_notifications", notif);
	}

	/**
	 * The pending entry is removed first, on success and on failure alike. A failure is reported
	 * to the listener with a null first argument. An IOException goes to onIOException, and any
	 * other exception is cast to DatabaseException.
	 */
	private void onAddNotificationJobCompleted(Context context, DateTime now,
			AddNotificationJob job, DatabaseJobListener<AppNotification> listener)
	{
		postedScheduleNotifications.remove(job.notif);
		if (job.isSuccess()) {
			onAddNotification(context, now, job.notif, listener);
			return;
		}
		if (listener == null) {
			return;
		}
		Exception exception = job.getException();
		if (exception instanceof IOException) {
			listener.onIOException(null, (IOException) exception);
		}
		else {
			listener.onDatabaseException(null, (DatabaseException) exception);
		}
	}

	/**
	 * Order: add to AppState, schedule tasks, notify the caller's listener, broadcast. By the time
	 * the listener's onSuccess runs, AppState already holds the notification.
	 */
	private void onAddNotification(Context context, DateTime now,
			AppNotification notif, DatabaseJobListener<AppNotification> listener)
	{
		AppState appState = AppState.getInstance();
		appState.addScheduledNotification(context, notif);
		logger.info("Scheduled notification: " + notif);
		scheduleAddedNotification(context, now, notif);
		if (listener != null) {
			listener.onSuccess(null, notif);
		}

		// Send broadcast to notify app screens
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		broadcastManager.sendBroadcast(new Intent(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED"));
	}

	/**
	 * Example with now at 10:00. If the end time is 09:30, or exactly 10:00, a cancel is posted
	 * and no tasks are made. If the end is 12:00 and an untriggered alarm is at 11:00, tasks are
	 * made at the reference time, 11:00 and 12:00. If the alarm is at 09:00 instead, tasks are
	 * made at the reference time and 12:00, and the alarm is triggered now.
	 */
	private void scheduleAddedNotification(Context context, DateTime now,
			AppNotification notif)
	{
		// End notifications with elapsed end times
		LocalDateTime nowTime = now.toLocalDateTime();
		if (notif.getEndTime() != null && !nowTime.isBefore(notif.getEndTime()))
		{
			logger.info(
					"Cancel notification with elapsed end time: " + notif);
			postCancelNotification(context, notif, null);
			return;
		}

		// Schedule update at reference time
		LocalDateTime timeRef = notif.toDateTime().toLocalDateTime();
		// The reference time comes from notif.toDateTime() converted to local time. It is
		// scheduled whether or not it has already passed.
		scheduleUpdate(context, notif, timeRef);

		// Check if alarm time is elapsed: if so trigger alarm, otherwise
		// schedule update at alarm time
		if (notif.getAlarmTime() != null && !notif.isAlarmTriggered()) {
			// An alarm time equal to now is treated as elapsed and triggers at once.
			if (nowTime.isBefore(notif.getAlarmTime())) {
				scheduleUpdate(context, notif, notif.getAlarmTime());
			}
			else {
				postTriggerAlarm(context, now, notif.getNotificationClassId());
			}
		}

		// Schedule update at end time
		if (notif.getEndTime() != null) {
			scheduleUpdate(context, notif, notif.getEndTime());
		}
	}

	/**
	 * Each call creates a new task with a freshly generated id. Repeated calls for the same
	 * notification add more tasks. cancelEndedNotification removes all of them by matching the
	 * notification id.
	 */
	private void scheduleUpdate(Context context, AppNotification notif,
			LocalDateTime scheduledTime)
	{
		TaskScheduler taskScheduler = AppComponents.get(TaskScheduler.class);
		String taskId = taskScheduler.generateTaskId();
		AppNotificationTask task =
				new AppNotificationTask(notif, scheduledTime);
		taskScheduler.scheduleTask(context, task, taskId);
	}

	/**
	 * Sets ended = 1 on the row matching both user and id. The row stays in the table, and the
	 * sync query's ended = 0 filter then excludes it.
	 */
	private void setEndedDb(DatabaseConnection conn, String projectCode,
			String userId, String notifId) throws DatabaseException
	{
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		DatabaseCriteria userCriteria = new DatabaseCriteria.Equal("user", userId);
		DatabaseCriteria notifCriteria = new DatabaseCriteria.Equal("id",
				notifId);
		DatabaseCriteria criteria =
				new DatabaseCriteria.And(userCriteria, notifCriteria);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("ended", 1);
		db.update("app_notifications", criteria, values);
	}

	/**
	 * Same shape as onAddNotificationJobCompleted: the pending cancel is removed first, then
	 * either success handling or error forwarding.
	 */
	private void onSetEndedJobCompleted(Context context, SetEndedJob job,
			DatabaseJobListener<AppNotification> listener)
	{
		postedCancelNotifications.remove(job.notif);
		if (job.isSuccess()) {
			onSetEndedDb(context, job.notif, listener);
			return;
		}
		if (listener == null) {
			return;
		}
		Exception exception = job.getException();
		if (exception instanceof IOException) {
			listener.onIOException(null, (IOException) exception);
		}
		else {
			listener.onDatabaseException(null, (DatabaseException) exception);
		}
	}

	/**
	 * Uses the completion time as now. The notification is removed from AppState before
	 * cancelEndedNotification, so its own triggered alarm does not keep the OS notification alive.
	 */
	private void onSetEndedDb(Context context, AppNotification notif,
			DatabaseJobListener<AppNotification> listener)
	{
		DateTime now = new DateTime();
		AppState appState = AppState.getInstance();
		appState.removeScheduledNotification(context, notif);
		notif.setEnded(true);
		cancelEndedNotification(context, now, notif);
		if (listener != null) {
			listener.onSuccess(null, notif);
		}

		// Send broadcast to notify app screens
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		broadcastManager.sendBroadcast(new Intent(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED"));
	}

	/**
	 * The OS notification is shared by a whole class (one tag and id per class). It is cancelled
	 * only when no other active notification of that class in AppState has a triggered alarm.
	 * Callers must remove notif from AppState first.
	 */
	private void cancelEndedNotification(Context context, DateTime now,
			AppNotification notif)
	{
		// Cancel the update tasks of that notification
		TaskScheduler taskScheduler = AppComponents.get(TaskScheduler.class);
		for (AppNotificationTask task : taskScheduler.findTasksWithClass(
				AppNotificationTask.class)) {
			if (task.getNotification().getId().equals(notif.getId())) {
				taskScheduler.cancelTask(context, task.getId());
			}
		}

		// Cancel the notification alarm
		String classId = notif.getNotificationClassId();
		AppNotificationClass notifClass = findNotificationClass(classId);
		if (notifClass != null) {
			boolean hasActiveAlarms = hasActiveAlarms(classId, now);
			if (!hasActiveAlarms) {
				NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notifClass.getNotificationTag(),
						notifClass.getNotificationId());
			}
		}
		logger.info("Cancelled notification: " + notif);
	}

	/**
	 * Returns true as soon as one AppState notification of the class is both active at now and
	 * marked alarm-triggered.
	 */
	private boolean hasActiveAlarms(String classId, DateTime now) {
		AppState appState = AppState.getInstance();
		for (AppNotification notif : appState.getScheduledNotifications()) {
			String notifClassId = notif.getNotificationClassId();
			if (!notifClassId.equals(classId)) {
				continue;
			}
			if (notif.isActive(now)) {
				if (notif.isAlarmTriggered()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps AppState notifications of the class that are active, not pending a trigger, have an
	 * alarm time that is not after now, and are not yet triggered. Example: alarms at 09:00 and
	 * 11:00, now 10:00, gives one notification. With no match, no job is posted.
	 */
	private void postTriggerAlarm(final Context context, DateTime now,
			final String notifClassId)
	{
		LocalDateTime nowTime = now.toLocalDateTime();
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userId = appState.getUserid();
		final List<AppNotification> notifications = new ArrayList<>();
		List<String> notifIds = new ArrayList<>();
		for (AppNotification notif : appState.getScheduledNotifications()) {
			if (!notif.getNotificationClassId().equals(notifClassId)) {
				continue;
			}
			if (!notif.isActive(now)) {
				continue;
			}
			if (postedAlarmTriggers.contains(notif)) {
				continue;
			}
			if (notif.getAlarmTime() == null) {
				continue;
			}
			if (notif.isAlarmTriggered()) {
				continue;
			}
			if (nowTime.isBefore(notif.getAlarmTime())) {
				continue;
			}
			notifications.add(notif);
			notifIds.add(notif.getId());
		}
		if (notifications.isEmpty()) {
			return;
		}
		// Marked pending before posting, so calls made before the job completes skip these
		// notifications.
		postedAlarmTriggers.addAll(notifications);
		jobRunner.postJob(
				new SetAlarmTriggeredJob(projectCode, userId, notifIds),
				new SetAlarmTriggeredListener(context, notifications));
	}

	/**
	 * Issues one update per id, each restricted to this user, setting alarmTriggered = 1.
	 */
	private void setAlarmTriggeredDb(DatabaseConnection conn,
			String projectCode, String userId, List<String> notifIds)
			throws DatabaseException
	{
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		for (String notifId : notifIds) {
			DatabaseCriteria userCriteria = new DatabaseCriteria.Equal("user", userId);
			DatabaseCriteria notifCriteria = new DatabaseCriteria.Equal("id",
					notifId);
			DatabaseCriteria criteria =
					new DatabaseCriteria.And(userCriteria, notifCriteria);
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("alarmTriggered", 1);
			db.update("app_notifications", criteria, values);
		}
	}

	private void onSetAlarmTriggered(Context context,
			List<AppNotification> notifications)
	{
		// The list is never empty, because postTriggerAlarm posts no job for an empty one. All
		// entries share one class, so the first entry gives it.
		String notifClassId = notifications.get(0).getNotificationClassId();

		// Mark the notifications as triggered in the scheduled notifications
		AppState appState = AppState.getInstance();
		for (AppNotification notif : notifications) {
			// These are the same objects collected from AppState, so the flag changes AppState's
			// list directly; setScheduledNotificationsUpdated then reports the change.
			notif.setAlarmTriggered(true);
		}
		appState.setScheduledNotificationsUpdated(context);

		// Notify the OS
		AppNotificationClass notifClass =
				findNotificationClass(notifClassId);
		// An unknown class still gets its notifications marked triggered, but no OS notification
		// is shown.
		if (notifClass == null) {
			return;
		}
		Logger logger =
				AppComponents.getLogger(getClass().getSimpleName());
		Notification notification;
		try {
			notification = notifClass.createNotification(context, notifications);
		}
		catch (ParseException e) {
			logger.error(
					"Failed to parse notification data: " + e.getMessage(), e);
			// On a parse failure the flags stay set but nothing is shown.
			return;
		}
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the class's tag and id, so it replaces any notification already shown for the
		// class.
		notificationManager.notify(notifClass.getNotificationTag(),
				notifClass.getNotificationId(), notification);
		for (AppNotification notif : notifications) {
			logger.info("Triggered alarm for notification: " + notif);
		}
	}

	/**
	 * Looks the class up in the current AppState project. A missing class is logged and returned
	 * as null, and callers then skip the OS work.
	 */
	private AppNotificationClass findNotificationClass(String classId) {
		AppState appState = AppState.getInstance();
		AppNotificationClass notifClass =
				ProjectUIRepository.findProjectByCode(
						appState.getProject().getCode())
						.getAppNotificationClassRepository()
						.getAppNotificationClass(classId);
		if (notifClass == null) {
			logger.error(
					"Notification class " + classId + " not found");
		}
		return notifClass;
	}

	/**
	 * Uses the same due-alarm filter as postTriggerAlarm, but across all classes and without the
	 * pending check. updateNotifications only uses it to find which classes to trigger.
	 */
	private List<AppNotification> getAlarmNotifications(DateTime now) {
		AppState appState = AppState.getInstance();
		List<AppNotification> notifications = new ArrayList<>();
		for (AppNotification notif : appState.getScheduledNotifications()) {
			if (!notif.isActive(now)) {
				continue;
			}
			if (notif.isAlarmTriggered()) {
				continue;
			}
			if (notif.getAlarmTime() == null) {
				continue;
			}
			if (now.toLocalDateTime().isBefore(notif.getAlarmTime())) {
				continue;
			}
			notifications.add(notif);
		}
		return notifications;
	}

	/**
	 * Notifications already pending a cancel are removed from the copy, so each elapsed one gets a
	 * single cancel job. An end time equal to now counts as elapsed.
	 */
	private void clearEndTimeNotifications(Context context, DateTime now) {
		List<AppNotification> notifications = new ArrayList<>(
				AppState.getInstance().getScheduledNotifications());
		notifications.removeAll(postedCancelNotifications);
		for (AppNotification notif : notifications) {
			if (notif.getEndTime() != null &&
					!now.toLocalDateTime().isBefore(notif.getEndTime())) {
				logger.info(
						"Cancel notification with elapsed end time: " +
								notif);
				postCancelNotification(context, notif, null);
			}
		}
	}

	/**
	 * Forwards completion to updateNotifications. A cancelled update job does nothing.
	 */
	private class UpdateNotificationsListener implements JobListener {
		private Context context;

		public UpdateNotificationsListener(Context context) {
			this.context = context;
		}

		@Override
		public void jobCompleted(Job job) {
			updateNotifications(context);
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * Implements Job directly rather than DatabaseJob, so no database connection is involved.
	 */
	private static class UpdateNotificationsJob implements Job {
		@Override
		public void run() {
			// This job doesn't do anything. The actual work is done in the
			// listener so that it's done serially.
		}

		@Override
		public void cancel() {
		}
	}

	/**
	 * Carries the exact notification objects of the trigger. They are removed from the pending
	 * list whether the job succeeded or not; after a failure they stay untriggered and a later
	 * trigger can pick them up again.
	 */
	private class SetAlarmTriggeredListener implements JobListener {
		private Context context;
		private List<AppNotification> notifs;

		public SetAlarmTriggeredListener(Context context,
				List<AppNotification> notifs)
		{
			this.context = context;
			this.notifs = notifs;
		}

		@Override
		public void jobCompleted(Job job) {
			postedAlarmTriggers.removeAll(notifs);
			// The OS notification is shown only when every database update succeeded.
			if (((SetAlarmTriggeredJob)job).isSuccess()) {
				onSetAlarmTriggered(context, notifs);
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * Its base class is given the project code and user id, which come back with a connection in
	 * runDatabaseJob. The result is unused, hence null.
	 */
	private class SetAlarmTriggeredJob extends DatabaseJob<Object> {
		private List<String> notifIds;

		public SetAlarmTriggeredJob(String projectCode,
				String userId, List<String> notifIds)
		{
			super(projectCode, userId);
			this.notifIds = notifIds;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userId) throws DatabaseException
		{
			setAlarmTriggeredDb(conn, projectCode, userId, notifIds);
			return null;
		}
	}

	/**
	 * Completion goes to onSetEndedJobCompleted. On cancellation only the caller's listener, if
	 * any, hears of it, with a null first argument.
	 */
	private class SetEndedListener implements JobListener {
		private Context context;
		private DatabaseJobListener<AppNotification> listener;

		public SetEndedListener(Context context,
				DatabaseJobListener<AppNotification> listener)
		{
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void jobCompleted(Job job) {
			onSetEndedJobCompleted(context, (SetEndedJob)job, listener);
		}

		@Override
		public void jobCancelled(Job job) {
			if (listener != null) {
				listener.onCancelled(null);
			}
		}
	}

	/**
	 * Writes only the ended flag. The in-memory cleanup happens in onSetEndedDb after completion.
	 */
	private class SetEndedJob extends DatabaseJob<Object> {
		private AppNotification notif;

		public SetEndedJob(String projectCode,
				String userId, AppNotification notif)
		{
			super(projectCode, userId);
			this.notif = notif;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userId) throws DatabaseException
		{
			setEndedDb(conn, projectCode, userId, notif.getId());
			return null;
		}
	}

	/**
	 * Holds the post-time now for scheduleAddedNotification, and the optional caller listener that
	 * is told of success, errors or cancellation.
	 */
	private class AddNotificationListener implements JobListener {
		private Context context;
		private DateTime now;
		private DatabaseJobListener<AppNotification> listener;

		public AddNotificationListener(Context context, DateTime now,
				DatabaseJobListener<AppNotification> listener)
		{
			this.context = context;
			this.now = now;
			this.listener = listener;
		}

		@Override
		public void jobCompleted(Job job) {
			onAddNotificationJobCompleted(context, now, (AddNotificationJob)job,
					listener);
		}

		@Override
		public void jobCancelled(Job job) {
			if (listener != null) {
				listener.onCancelled(null);
			}
		}
	}

	/**
	 * notif is public so onAddNotificationJobCompleted can read it back from the completed job.
	 * The userId given to the base is not used by addNotification.
	 */
	private class AddNotificationJob extends DatabaseJob<Object> {
		public AppNotification notif;

		public AddNotificationJob(String projectCode,
				String userId, AppNotification notif)
		{
			super(projectCode, userId);
			this.notif = notif;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userId) throws DatabaseException
		{
			addNotification(conn, projectCode, notif);
			return null;
		}
	}
}
