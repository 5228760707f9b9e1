package nl.zalleren.activitycoach.androidlib.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Database of all application notification classes that can be used to create
 * notifications for the app user.
 */
public class AppNotificationClassRepository {
	private List<AppNotificationClass> notifClasses = new ArrayList<>();

	/**
	 * Adds the provided application notification class to the repository.
	 *
	 * @param appNotifClass the application notification class
	 */
	public void addAppNotificationClass(AppNotificationClass appNotifClass) {
		// IDs are not checked for duplicates. getAppNotificationClass returns the first class
		// added with a matching ID.
		notifClasses.add(appNotifClass);
	}

	/**
	 * Returns all application notification classes in this repository.
	 *
	 * @return the application notification classes
	 */
	public List<AppNotificationClass> getAppNotificationClasses() {
		// This returns the internal list itself, so changes made by the caller change the
		// repository.
		return notifClasses;
	}

	/**
	 * Returns the application notification class with the provided ID.
	 *
	 * @param id the class ID
	 * @return the matching notification class, or null if not found
	 */
	public AppNotificationClass getAppNotificationClass(String id) {
		for (AppNotificationClass appNotifClass : notifClasses) {
			if (appNotifClass.getNotificationClassId().equals(id)) return appNotifClass;
		}
		return null;
	}

}
