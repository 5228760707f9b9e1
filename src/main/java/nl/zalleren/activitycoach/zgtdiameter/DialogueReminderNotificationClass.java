/*
 * Builds the dialogue reminder notification with the app label as title. Its body text comes from
 * the JSON data of the first notification in the list, under the key notificationText. Tapping it
 * opens MainActivity and removes it.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * This class creates the "dialogue reminder" notification.
 */
public class DialogueReminderNotificationClass implements AppNotificationClass {
	/**
	 * Key in the notification's JSON data whose value becomes the body text. A missing key leaves
	 * the text null, and a non-string value fails the cast with ClassCastException.
	 */
	public static final String KEY_NOTIFICATION_TEXT = "notificationText";
	
	@Override
	public String getNotificationClassId() {
		return getClass().getSimpleName();
	}

	@Override
	public String getNotificationTag() {
		return getClass().getSimpleName();
	}

	@Override
	public int getNotificationId() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Notification createNotification(Context context,
			List<AppNotification> notifications) {
		// Only the first notification in the list is read, so an empty list throws
		// IndexOutOfBoundsException.
		String dataStr = notifications.get(0).getData();
		Map<String,Object> data;

		try {
			data = JsonMapper.parse(dataStr, Map.class);
		} catch (ParseException e) {
			throw new RuntimeException("Failed to parse notification data: " +
					e.getMessage(), e);
		}

		String notificationText =
				(String)data.get(KEY_NOTIFICATION_TEXT);

		NotificationCompat.Builder notifBuilder =
				new NotificationCompat.Builder(context, "message");
		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT shares one pending intent with every other
		// notification that uses request code 0 and the same MainActivity intent. That shared
		// intent is updated rather than duplicated.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setSmallIcon(R.drawable.notification_message_icon);
		PackageManager pkgManager = context.getPackageManager();
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = pkgManager.getApplicationLabel(appInfo).toString();
		notifBuilder.setContentTitle(appName);
		notifBuilder.setContentText(notificationText);
		notifBuilder.setDefaults(Notification.DEFAULT_ALL);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		notifBuilder.setAutoCancel(true);
		return notifBuilder.build();
	}
}
