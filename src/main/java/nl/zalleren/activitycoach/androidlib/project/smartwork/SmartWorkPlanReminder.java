/*
 * Keeps plan-check reminders scheduled at 18:00 on the weekday of the user's plan. The constructor
 * registers a local broadcast receiver for NOTIFICATIONS_UPDATED and runs updateNotifications
 * once, and close unregisters it. updateNotifications acts only while the project main fragment is
 * visible. It cancels every scheduled reminder when no plan is set. Otherwise it cancels reminders
 * on other weekdays and schedules one for the next occurrence when none remain.
 * cancelActiveNotifications separately cancels reminders that are active now.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class SmartWorkPlanReminder {
	private static final String REMINDER_TIME = "18:00";

	/**
	 * Kept so close can reach the same LocalBroadcastManager the receiver was registered with.
	 */
	private Context context;
	private BroadcastReceiver broadcastReceiver;

	public SmartWorkPlanReminder(Context context) {
		this.context = context;
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNotifications(context);
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		broadcastManager.registerReceiver(broadcastReceiver, filter);
		updateNotifications(context);
	}

	public void close() {
		// Clearing the field makes repeated close calls do nothing.
		if (broadcastReceiver != null) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(context);
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	public static void cancelActiveNotifications(Context context) {
		// Only notifications active at this moment are matched and cancelled.
		DateTime now = new DateTime();

		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		AppNotificationClass notificationClass =
				new SmartWorkPlanNotificationClass();
		List<AppNotification> notifications =
				notificationManager.findActiveNotificationsWithClassId(
						notificationClass.getNotificationClassId(), now);
		for (AppNotification notification : notifications) {
			notificationManager.postCancelNotification(context, notification,
					null);
		}
	}

	public static void updateNotifications(Context context) {
		// Do nothing when the main fragment is not displayed
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;
		AppState appState = AppState.getInstance();

		// HH:mm gives 18:00 as the local reminder time each call.
		final LocalTime reminderTime = DateTimeFormat.forPattern("HH:mm")
				.parseLocalTime(REMINDER_TIME);
		String userId = appState.getUserid();
		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		AppNotificationClass notificationClass =
				new SmartWorkPlanNotificationClass();
		List<AppNotification> pendingNotifications =
				notificationManager.findScheduledNotificationsWithClassId(
						notificationClass.getNotificationClassId());
		// Throws IllegalArgumentException if a plan-day variable holds text that is not a weekday
		// name.
		SmartWorkPlanDialogues
				.CheckDialogueResult checkDialogue = SmartWorkPlanDialogues
				.getCheckDialogue();

		// Cancel all pending notifications if no check dialogue is found
		if (checkDialogue == null) {
			for (AppNotification notification : pendingNotifications) {
				notificationManager.postCancelNotification(context,
						notification, null);
			}
			return;
		}

		// Keep notifications on the check week day, cancel the others
		boolean hasPendingNotification = false;
		int checkWeekDay = checkDialogue.getWeekDay();
		// If several scheduled reminders fall on the check weekday, all of them are kept.
		for (AppNotification notification : pendingNotifications) {
			LocalDateTime notificationDateTime =
					notification.toLocalDateTime();
			int notificationWeekDay = notificationDateTime.toLocalDate()
					.getDayOfWeek();
			if (notificationWeekDay == checkWeekDay) {
				hasPendingNotification = true;
			} else {
				notificationManager.postCancelNotification(context,
						notification, null);
			}
		}
		if (hasPendingNotification) return;

		// Schedule the notification for the next occurrence of the check day
		LocalDateTime now = new DateTime().toLocalDateTime();
		LocalDate today = now.toLocalDate();
		// Days forward to the check weekday, from 0 to 6. With today Wednesday (3) and check
		// Monday (1), (1 + 7 - 3) % 7 = 5 days, which is Monday. When today is the check day the
		// offset is 0.
		LocalDate nextOccurrenceDate =
				today.plusDays((checkWeekDay + 7 - today.getDayOfWeek()) % 7);
		LocalDateTime nextOccurrence =
				nextOccurrenceDate.toLocalDateTime(reminderTime);
		// On the check day at or after 18:00, the reminder moves to the same weekday next week.
		if (!now.isBefore(nextOccurrence)) {
			nextOccurrence = nextOccurrence.plusDays(7);
		}
		AppNotification newNotification = new AppNotification(userId,
				nextOccurrence, notificationClass.getNotificationClassId());
		newNotification.setAlarmTime(nextOccurrence);
		// The end time is midnight after the reminder day, so the reminder stays valid only for
		// the rest of that day.
		LocalDateTime endTime = nextOccurrence.plusDays(1);
		endTime = endTime.withTime(0, 0, 0, 0);
		newNotification.setEndTime(endTime);
		newNotification.setPriority(200);
		notificationManager.postScheduleNotification(context,
				newNotification, null);
	}
}
