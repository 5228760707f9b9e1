package nl.zalleren.activitycoach.androidlib.notification;

import android.app.Notification;
import android.content.Context;

import eu.woolplatform.utils.exception.ParseException;

import java.util.List;

import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * Interface for classes that represent an application notification class.
 * Notification classes can be registered in the
 * AppNotificationClassRepository.
 */
public interface AppNotificationClass {

	/**
	 * Returns the identifier for this application notification class.
	 *
	 * @return the identifier
	 */
	String getNotificationClassId();

	/**
	 * Returns the unique identifier to use for the notification when the
	 * notification manager is used to create it.
	 *
	 * @return the ID number
	 */
	int getNotificationId();

	/**
	 * Returns the optional tag to use for the notification when the notification
	 * manager is used to create it.
	 *
	 * @return the tag, or null for no tag
	 */
	String getNotificationTag();

	/**
	 * Creates and returns a system notification object from the provided
	 * application notification model objects in the provided context. The
	 * system notification describes all provided application notifications in
	 * one notification.
	 *
	 * @param context the context
	 * @param notifs  the application notifications
	 * @return the system notification
	 * @throws ParseException if a problem occurs with parsing the provided
	 *                        application notifications
	 */
	Notification createNotification(Context context,
			List<AppNotification> notifs) throws ParseException;

}
