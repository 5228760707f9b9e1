package nl.zalleren.activitycoach.zgtdiameter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.JsonObject;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * This class creates the "new dialogue" notification.
 */
public class DialogueNotificationClass implements AppNotificationClass {
	@Override
	public String getNotificationClassId() {
		// The class ID and the tag are both the simple class name.
		return getClass().getSimpleName();
	}

	@Override
	public String getNotificationTag() {
		return getClass().getSimpleName();
	}

	@Override
	public int getNotificationId() {
		// ID 0 is shared by every notification class here, so only the tag tells their
		// notifications apart.
		return 0;
	}

	@Override
	public Notification createNotification(Context context,
			List<AppNotification> notifications) {
		NotificationCompat.Builder notifBuilder =
				new NotificationCompat.Builder(context, "message");

		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 with the same MainActivity intent gives back one shared PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes it rather than creating a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setSmallIcon(R.drawable.notification_message_icon);
		PackageManager pkgManager = context.getPackageManager();
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = pkgManager.getApplicationLabel(appInfo).toString();
		notifBuilder.setContentTitle(appName);
		// The text is a fixed translated string. The notifications list and their data are not
		// used here.
		notifBuilder.setContentText(I18n.t(context,
				"project_zgtdiameter_dialogue_notification"));
		notifBuilder.setDefaults(Notification.DEFAULT_ALL);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// Auto-cancel removes the notification when the user taps it.
		notifBuilder.setAutoCancel(true);
		return notifBuilder.build();
	}
	
	/**
	 * The data of the notification, which contains the dialogue ID and node ID
	 * where the dialogue should resume.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Data extends JsonObject {
		/**
		 * Both fields stay null when the JSON lacks them. Unknown JSON properties are ignored
		 * rather than rejected.
		 */
		private String dialogueId = null;
		private String nodeId = null;
		
		/**
		 * Returns the dialogue ID. Returns `null` if no dialogue ID is set.
		 *
		 * @return the dialogue ID or `null` if no dialogue ID is set
		 */
		public String getDialogueId() {
			return dialogueId;
		}
		
		/**
		 * Sets the dialogue ID.
		 *
		 * @param dialogueId the dialogue ID
		 */
		public void setDialogueId(String dialogueId) {
			this.dialogueId = dialogueId;
		}
		
		/**
		 * Returns the node ID where the dialogue should resume. Returns `null`
		 * if no node ID is set.
		 *
		 * @return the node ID or `null` if no node ID is set
		 */
		public String getNodeId() {
			return nodeId;
		}
		
		/**
		 * Sets the node ID where the dialogue should resume.
		 *
		 * @param nodeId the node ID
		 */
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		
		/**
		 * Parse the data of a notification and return the notification data
		 * object.
		 *
		 * @param notif the notification
		 * @return the notification data object or `null` if the notification
		 * has no data
		 */
		public static Data fromNotification(AppNotification notif) {
			// A notification without data gives null, not an empty Data object.
			if (notif.getData() == null) return null;
			try {
				return JsonMapper.parse(notif.getData(), Data.class);
			} catch (ParseException e) {
				// Malformed data becomes an unchecked exception, so callers do not have to catch
				// ParseException.
				throw new IllegalArgumentException("Invalid data string: " +
						e.getMessage(), e);
			}
		}
	}
}
