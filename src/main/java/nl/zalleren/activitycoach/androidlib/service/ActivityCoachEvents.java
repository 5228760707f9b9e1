package nl.zalleren.activitycoach.androidlib.service;

/**
 * Keys, ids, channel ids, tags and broadcast actions shared between the services and the UI.
 * Receivers match on the string values, so changing a value breaks any sender or receiver that
 * still uses the old one.
 */
public class ActivityCoachEvents {
	/**
	 * Intent extra names. EXTRA_FCM_TOKEN carries the new token in ACTION_FCM_TOKEN_REFRESH
	 * broadcasts.
	 */
	public static final String EXTRA_FCM_TOKEN = "token";
	public static final String EXTRA_PROJECT = "project";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_TABLE = "table";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_CLASS = "class";
	public static final String EXTRA_IS_OBJECT_DB = "isObjectDb";
	public static final String EXTRA_MESSAGE = "message";

	public static final String WAKE_LOCK_TAG_NOTIFICATION = "notification";

	/**
	 * Notification ids must stay distinct and non-zero: NOTIFY_MEASURE_ID is passed to
	 * startForeground, which does not accept 0.
	 */
	public static final int NOTIFY_MESSAGE_ID = 1;
	public static final int NOTIFY_WARN_ID = 2;
	public static final int NOTIFY_MEASURE_ID = 3;

	/**
	 * Notification channel ids. The foreground notification of the continuous service is built on
	 * the measure channel.
	 */
	public static final String NOTIFY_MESSAGE_CHANNEL_ID = "message";
	public static final String NOTIFY_WARN_CHANNEL_ID = "warn";
	public static final String NOTIFY_MEASURE_CHANNEL_ID = "measure";

	/**
	 * Notification tags. Android identifies a notification by tag plus id, so several tagged
	 * notifications can share one id and still be replaced or cancelled separately.
	 */
	public static final String NOTIF_TAG_SENSOR_DISCONNECTED =
			"sensor_disconnected";
	public static final String NOTIF_TAG_USER_INPUT =
			"user_input";
	public static final String NOTIF_TAG_MOX2_CHARGE_BATTERY =
			"mox2_charge_battery";
	public static final String NOTIF_TAG_NOKIA_SCALE_LINK_REMOVED =
			"nokia_scale_link_removed";
	public static final String NOTIF_TAG_FITBIT_LINK_REMOVED =
			"fitbit_link_removed";

	/**
	 * Broadcast action: the token for Firebase Cloud Messaging is refreshed.
	 * The new token is passed as an extra {@link #EXTRA_FCM_TOKEN}.
	 */
	public static final String ACTION_FCM_TOKEN_REFRESH =
			"nl.zalleren.activitycoach.FCM_TOKEN_REFRESH";

	/**
	 * Broadcast action: incoming hub message.
	 */
	public static final String ACTION_INCOMING_HUB_MESSAGE =
			"nl.zalleren.activitycoach.INCOMING_HUB_MESSAGE";

	/**
	 * Broadcast action: outgoing hub message.
	 */
	public static final String ACTION_OUTGOING_HUB_MESSAGE =
			"nl.zalleren.activitycoach.OUTGOING_HUB_MESSAGE";

	/**
	 * Broadcast action: request to start a project data sync.
	 */
	public static final String ACTION_PUSH_TO_SYNC =
			"nl.zalleren.activitycoach.PUSH_TO_SYNC";

	/**
	 * Broadcast action: reading data from the remote R2D2 server has
	 * completed.
	 */
	public static final String ACTION_DATABASE_READ_SYNC_COMPLETE =
			"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE";

	/**
	 * Broadcast action: writing data to the R2D2 server has completed.
	 */
	public static final String ACTION_DATABASE_WRITE_SYNC_COMPLETE =
			"nl.zalleren.activitycoach.DATABASE_WRITE_SYNC_COMPLETE";

	/**
	 * Broadcast action: a normal data sync has completed.
	 */
	public static final String ACTION_DATABASE_NORMAL_SYNC_COMPLETE =
			"nl.zalleren.activitycoach.DATABASE_NORMAL_SYNC_COMPLETE";

	/**
	 * Broadcast action: the user profiles have changed.
	 */
	public static final String ACTION_USER_PROFILES_CHANGED =
			"nl.zalleren.activitycoach.USER_PROFILED_CHANGED";

	/**
	 * Broadcast action: the linked sensors have changed.
	 */
	public static final String ACTION_LINKED_SENSORS_CHANGED =
			"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED";

	/**
	 * Broadcast action: a change in sensor connection state.
	 */
	public static final String ACTION_SENSOR_CONNECTION_STATE_CHANGED =
			"nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED";

	/**
	 * Broadcast action: questionnaire schedulers are updated.
	 */
	public static final String ACTION_QUESTIONNAIRE_SCHEDULERS_UPDATED =
			"nl.zalleren.activitycoach.QUESTIONNAIRE_SCHEDULERS_UPDATED";

	/**
	 * Broadcast action: the current questionnaire is updated.
	 */
	public static final String ACTION_CURRENT_QUESTIONNAIRE_UPDATED =
			"nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED";

	/**
	 * Broadcast action: notifications are updated.
	 */
	public static final String ACTION_NOTIFICATIONS_UPDATED =
			"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED";

	/**
	 * Broadcast action: request to load a new fragment.
	 */
	public static final String ACTION_LOAD_NEW_FRAGMENT =
			"nl.zalleren.activitycoach.LOAD_NEW_FRAGMENT";

	/**
	 * Broadcast action: the hub is ready for use.
	 */
	public static final String ACTION_HUB_READY =
			"nl.zalleren.activitycoach.HUB_READY";
}
