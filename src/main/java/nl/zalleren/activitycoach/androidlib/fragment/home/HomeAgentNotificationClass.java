/*
 * Turns home agent notifications into one Android notification that opens MainActivity when
 * tapped. createNotification parses only the first AppNotification's data into
 * HomeAgentNotificationData and uses its text id as a translation key for the body. The class id
 * and the tag are both the simple class name, and the id is fixed at 0, so every notification from
 * this class carries the same tag and id pair.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import eu.woolplatform.utils.exception.ParseException;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * Creates notifications from {@link HomeAgentNotificationData}.
 */
public class HomeAgentNotificationClass implements AppNotificationClass {
	@Override
	public String getNotificationClassId() {
		return getClass().getSimpleName();
	}

	@Override
	public Notification createNotification(Context context,
	List<AppNotification> notifications) throws ParseException {
		// Only the first entry is used, and an empty list throws here.
		AppNotification notif = notifications.get(0);
		HomeAgentNotificationData data = HomeAgentNotificationData.parse(notif);
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "message");
		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every notification
		// from this class, updating it instead of creating another.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.notification_message_icon);
		// The title is the app's own label from the package manager.
		builder.setContentTitle(context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo()).toString());
		builder.setContentText(I18n.ts(context, data.getNotificationTextId()));
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		return builder.build();
	}

	@Override
	public String getNotificationTag() {
		return getClass().getSimpleName();
	}

	@Override
	public int getNotificationId() {
		return 0;
	}
}
