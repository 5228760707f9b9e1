/*
 * Defines how questionnaire notifications are identified and shown. The class id is this class's
 * simple name, which QuestionnaireManager uses to schedule and find them. createNotification
 * builds one notification on the "message" channel that opens MainActivity.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

public class QuestionnaireNotificationClass implements AppNotificationClass {
	@Override
	public String getNotificationClassId() {
		// Renaming this class changes the id, so notifications stored under the old name would no
		// longer match.
		return getClass().getSimpleName();
	}

	@Override
	public Notification createNotification(Context context,
			List<AppNotification> notifications) {
		// The notification list is not read; the title and text are the same whatever is passed.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message");
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for MainActivity and
		// updates it on each build.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.notification_message_icon);

		// Set the caption title
		String appName = context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo()).toString();
		builder.setContentTitle(appName);

		// Set the notification text
		builder.setContentText(context.getString(R.string.userinput_notification_text));

		// Use default sound, vibration and lights
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		return builder.build();
	}

	@Override
	public String getNotificationTag() {
		// The tag uses the full class name while the class id uses the simple name.
		return getClass().getName();
	}

	@Override
	public int getNotificationId() {
		return 0;
	}
}
