/*
 * Builds the reminder to sync the Fitbit tracker on the "warn" channel, titled with the app label
 * and using a fixed string resource as text. Tapping it opens MainActivity and dismisses it.
 * FitbitNotificationMonitor schedules it a day after the last tracker sync and finds it by its
 * class ID.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * This class creates the "sync Fitbit" notification.
 */
public class FitbitSyncNotificationClass implements AppNotificationClass {
	@Override
	public String getNotificationClassId() {
		// Must stay equal to what FitbitNotificationMonitor queries, because the monitor gets this
		// ID from a new instance of this class to find scheduled entries.
		return getClass().getSimpleName();
	}

	@Override
	public String getNotificationTag() {
		// The tag is the fully qualified name, whereas the class ID is the simple name.
		return getClass().getName();
	}

	@Override
	public int getNotificationId() {
		return 0;
	}

	@Override
	public Notification createNotification(Context context,
			List<AppNotification> notifications) {
		NotificationCompat.Builder notifBuilder =
				new NotificationCompat.Builder(context, "warn");

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setSmallIcon(R.drawable.notification_warn_icon);
		PackageManager pkgManager = context.getPackageManager();
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = pkgManager.getApplicationLabel(appInfo).toString();
		notifBuilder.setContentTitle(appName);
		notifBuilder.setContentText(context.getString(R.string.notif_fitbit_sync));
		notifBuilder.setDefaults(Notification.DEFAULT_ALL);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		notifBuilder.setAutoCancel(true);
		return notifBuilder.build();
	}
}
