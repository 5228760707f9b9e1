package nl.zalleren.activitycoach.zgtdiameter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.core.app.NotificationCompat;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * All notifications of this class are shown as one generic message notification with a fixed text.
 */
public class MotivationalMessageNotificationClass implements AppNotificationClass {
    @Override
    public String getNotificationClassId() {
        return getClass().getSimpleName();
    }

    @Override
    public Notification createNotification(Context context,
                                           List<AppNotification> notifications) {
        // "message" is the notification channel id and must match a registered channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
		    "message");
        // Set intent to MainActivity
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
		    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Set the notification icon
        builder.setSmallIcon(R.drawable.notification_message_icon);
        // Set the title to the application name
        ApplicationInfo appInfo = context.getApplicationInfo();
        builder.setContentTitle(context.getPackageManager().getApplicationLabel(appInfo)
			    .toString());
        // Set the text to show
        builder.setContentText(context.getString(R.string.notif_new_message));
        // Set the default settings for notification's sound etc.
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Set priority message
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        // Automatically remove the notification when the user taps it
        builder.setAutoCancel(true);
        return builder.build();
    }

    @Override
    public String getNotificationTag() {
        return getClass().getName();
    }

    @Override
    public int getNotificationId() {
        // A fixed id with a fixed tag makes each new notification replace the one still shown.
        return 0;
    }
}
