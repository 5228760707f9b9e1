/*
 * Builds the Android notification for the plan reminder. It shows the app's label as title and a
 * localized reminder text, opens MainActivity when tapped and dismisses itself. The class name
 * serves as both class id and tag, and the id is fixed at 0. The given notifications list is not
 * read, so the content is the same whatever it holds.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

public class SmartWorkPlanNotificationClass implements AppNotificationClass {
	@Override
	public String getNotificationClassId() {
		// SmartWorkPlanReminder looks up scheduled and active reminders by this id.
		return getClass().getName();
	}

	@Override
	public Notification createNotification(Context context,
										   List<AppNotification> notifications) {
		// Uses the "message" channel id. On Android 8 and later, posting needs a channel with that
		// id.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "message");
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for each reminder
		// instead of creating new ones.
		PendingIntent pending = PendingIntent.getActivity(context, 0,
				mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pending);
		builder.setSmallIcon(R.drawable.notification_message_icon);
		PackageManager pm = context.getPackageManager();
		ApplicationInfo info = context.getApplicationInfo();
		String appName = pm.getApplicationLabel(info).toString();
		builder.setContentTitle(appName);

		String text = I18n.ts(context, "project_smartwork_plan_reminder");
		builder.setContentText(text);

		// DEFAULT_ALL enables the default sound, vibration and lights. The priority only takes
		// effect below Android 8, where channels do not apply.
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		return builder.build();
	}

	@Override
	public String getNotificationTag() {
		return getClass().getName();
	}

	@Override
	public int getNotificationId() {
		return 0;
	}
}
