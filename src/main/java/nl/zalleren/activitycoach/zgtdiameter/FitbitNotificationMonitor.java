/*
 * Keeps the scheduled Fitbit sync and battery notifications in line with the latest Fitbit state.
 * The constructor registers a listener on the FitbitState singleton and runs one update at once.
 * close removes that listener, so an instance that is never closed keeps reacting to changes. Each
 * update looks up the scheduled notifications of each class through ProjectNotificationManager by
 * class ID. It cancels wrong or surplus entries and schedules a new one only when none remains.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;

import java.util.Iterator;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitState;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;

/**
 * This class monitors Fitbit information updates to keep notifications about
 * the Fitbit sensors up to date, such as "Please sync your Fitbit" or
 * "Your Fitbit battery is running low".
 */
public class FitbitNotificationMonitor {
	/**
	 * Delay from the last tracker sync to the sync reminder, in minutes: 24 * 60 = 1440. A sync at
	 * 08:00 therefore gives a reminder at 08:00 the next day.
	 */
	public final static int SYNC_NOTIFICATION_MINUTES = 24 * 60; // 24 hours
	
	/**
	 * Kept so that close unregisters the same instance the constructor registered.
	 */
	private FitbitState.OnStateChangeListener listener;
	private Logger logger = AppComponents.getLogger(getClass().getSimpleName());

	/**
	 * Constructor. It starts the monitor to keep the Fitbit notifications up to
	 * date. Make sure to eventually stop the monitor by calling
	 * {@link #close()}.
	 *
	 * @param context the Android context
	 */
	public FitbitNotificationMonitor(final Context context) {
		logger.info("Start " + getClass().getSimpleName());
		listener = new FitbitState.OnStateChangeListener() {
			@Override
			public void onStateChange(FitbitState state) {
				updateNotifications(context);
			}
		};
		FitbitState.getInstance().addOnStateChangeListener(listener);

		// Update the notifications now, so we don't have to wait for a state
		// change to update the state
		updateNotifications(context);
	}
	
	public void close() {
		logger.info("Stop " + getClass().getSimpleName());
		FitbitState.getInstance().removeOnStateChangeListener(listener);
	}
	
	private void updateNotifications(Context context) {
		FitbitState state = FitbitState.getInstance();
		// Without a last update, both kinds of notification are left as they are, scheduled or
		// not.
		if (state.getLastUpdate() == null) {
			// No information about the Fitbit state is available yet
			return;
		}

		// Captured once and used only for the battery warning, which is scheduled for the current
		// moment.
		DateTime now = new DateTime();
		updateSyncNotification(context, state);
		updateBatteryNotification(context, state, now);
	}
	
	private void updateSyncNotification(Context context, FitbitState state) {
		ProjectNotificationManager notifMan = AppComponents.get(
				ProjectNotificationManager.class);
		String classId = (new FitbitSyncNotificationClass())
				.getNotificationClassId();
		List<AppNotification> notifications = notifMan
				.findScheduledNotificationsWithClassId(classId);
		LocalDateTime newNotifTime = getSyncNotifTime(state);

		if (newNotifTime == null) {
			// Remove all notifications if there is no Fitbit sync date
			for (AppNotification notif : notifications) {
				logger.info(String.format("Cancel notification \"%s\" " +
						"because no Fitbit sync found", classId) + ": " + notif);
				notifMan.postCancelNotification(context, notif, null);
			}
			return;
		}

		// Remove notifications with the wrong notification time
		Iterator<AppNotification> notifIt = notifications.iterator();
		while (notifIt.hasNext()) {
			AppNotification notif = notifIt.next();
			LocalDateTime oldNotifTime = notif.toDateTime().toLocalDateTime();
			// Exact match is required: a sync reminder survives only if its time equals the last
			// sync plus SYNC_NOTIFICATION_MINUTES, so any newer sync replaces it.
			if (!newNotifTime.isEqual(oldNotifTime)) {
				logger.info(String.format("Cancel notification \"%s\" because " +
						"previous notification time %s different than new " +
						"notification time %s", classId,
						oldNotifTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
						newNotifTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")) +
						": " + notif);
				notifMan.postCancelNotification(context, notif, null);
				// Removing the entry from the list as well limits the duplicate and empty checks
				// below to entries that stay scheduled.
				notifIt.remove();
			}
		}

		// Remove duplicate notifications
		while (notifications.size() > 1) {
			// Removing from index 0 until one entry is left keeps the last entry in the list. For
			// three matching entries, the first two are cancelled.
			AppNotification notif = notifications.remove(0);
			logger.info(String.format("Cancel duplicate notification \"%s\"",
					classId) + ": " + notif);
			notifMan.postCancelNotification(context, notif, null);
		}

		if (!notifications.isEmpty()) {
			// There is (now) just one correctly scheduled notification
			return;
		}
		
		String userid = AppState.getInstance().getUserid();
		AppNotification notif = new AppNotification(userid, newNotifTime,
				classId);
		notif.setAlarmTime(newNotifTime);
		notif.setPriority(200);
		logger.info(String.format("Schedule notification \"%s\"", classId) +
				": " + notif);
		notifMan.postScheduleNotification(context, notif, null);
	}
	
	private LocalDateTime getSyncNotifTime(FitbitState state) {
		FitbitUpdateSample sample = state.getLastUpdate();
		if (sample == null) return null;
		DateTime lastTrackerSyncTime = sample.getLastTrackerSyncTime();
		// Either missing value yields null, which makes updateSyncNotification cancel every
		// scheduled sync reminder.
		if (lastTrackerSyncTime == null) return null;
		return lastTrackerSyncTime.toLocalDateTime()
				.plusMinutes(SYNC_NOTIFICATION_MINUTES);
	}
	
	private void updateBatteryNotification(Context context, FitbitState state,
			DateTime now) {
		ProjectNotificationManager notifMan = AppComponents.get(
				ProjectNotificationManager.class);
		String classId = (new FitbitBatteryNotificationClass())
				.getNotificationClassId();
		List<AppNotification> notifications = notifMan
				.findScheduledNotificationsWithClassId(classId);

		// Remove duplicate notifications
		while (notifications.size() > 1) {
			// Same duplicate pruning as for the sync reminder. The time of the remaining entry is
			// never compared, because a battery warning is due at once.
			AppNotification notif = notifications.remove(0);
			logger.info(String.format("Cancel duplicate notification \"%s\"",
					classId) + ": " + notif);
			notifMan.postCancelNotification(context, notif, null);
		}

		boolean batteryLow = isFitbitBatteryLow(state);
		// Four cases: low with none scheduled schedules one now, and not low with one scheduled
		// cancels it. Low with one already scheduled, or not low with none, changes nothing.
		if (batteryLow && notifications.isEmpty()) {
			String userid = AppState.getInstance().getUserid();
			LocalDateTime notifTime = now.toLocalDateTime();
			AppNotification notif = new AppNotification(userid, notifTime,
					classId);
			notif.setAlarmTime(notifTime);
			notif.setPriority(200);
			logger.info(String.format("Schedule notification \"%s\"", classId) +
					": " + notif);
			notifMan.postScheduleNotification(context, notif, null);
		} else if (!batteryLow && !notifications.isEmpty()) {
			AppNotification notif = notifications.get(0);
			logger.info(String.format("Cancel notification \"%s\" because " +
					"battery no longer low", classId) + ": " + notif);
			notifMan.postCancelNotification(context, notif, null);
		}
	}
	
	/**
	 * Low means the device battery string is "low" or "empty" in any letter case. No sample, no
	 * device object or no battery value counts as not low.
	 */
	private boolean isFitbitBatteryLow(FitbitState state) {
		FitbitUpdateSample sample = state.getLastUpdate();
		if (sample == null || sample.getDeviceObject() == null) return false;
		String battery = sample.getDeviceObject().getBattery();
		if (battery == null) return false;
		battery = battery.toLowerCase();
		return (battery.equals("low") || battery.equals("empty"));
	}
}
