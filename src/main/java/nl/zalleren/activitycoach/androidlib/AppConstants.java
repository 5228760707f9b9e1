package nl.zalleren.activitycoach.androidlib;

/**
 * Application-wide constants.
 */
public class AppConstants {
	/**
	 * Log tag.
	 */
	public static final String LOGTAG = "ActivityCoach";

	/**
	 * Scheme for URL intents.
	 */
	public static final String INTENT_SCHEME = "rrdnlapp";

	/**
	 * Host name for URL intents.
	 */
	public static final String INTENT_HOST = "app.coach.example";

	/**
	 * UUID code for Bluetooth connections.
	 */
	public static final String BLUETOOTH_SPP =
			"00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Request code to request permissions.
	 */
	public static final int REQUEST_PERMISSIONS = 1;

	/**
	 * Subdirectory name for project files.
	 */
	public static final String PROJECT_DIR = "project";
}
