/*
 * Keeps the locally scheduled home-agent notification in step with the current smartwork
 * intervention on the server. Each update runs on a new background thread and fetches the current
 * intervention. Any intervention that has no extra data, or whose notification already ended, is
 * closed on the server and the current one is fetched again. The outcome is then posted to the
 * main thread, where onReadCurrentIntervention compares it with the scheduled intervention
 * notifications and cancels or schedules through ProjectNotificationManager. Updates start from
 * the constructor and from two local broadcasts until close unregisters the receiver.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationData;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotification;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotificationDate;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotificationDateTable;
import nl.zalleren.r2d2.client.project.smartwork.TriggeredIntervention;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

public class SmartWorkInterventionHandler {
	private static final String PROJECT = "smartwork";
	/**
	 * Source type written into the notifications built here, and used again to pick them out among
	 * all home-agent notifications.
	 */
	private static final String NOTIF_SOURCE_TYPE = "intervention";
	/**
	 * Intervention IDs with their own handling; any other ID finds no extra data and is closed on
	 * the server.
	 */
	private static final String INTERVENTION_FEEDBACK = "BIPNW_PA_TR7";
	private static final String INTERVENTION_INACTIVITY = "BIPNW_PA_TR9";

	/**
	 * Carries results from the background update thread back to the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private BroadcastReceiver broadcastReceiver;
	private boolean closed = false;
	/**
	 * User ID read once at construction; used for the new notification rows and the
	 * ended-notification query.
	 */
	private String user;

	/**
	 * Registers for the database sync and notifications-updated broadcasts, each of which triggers
	 * an update, then runs a first update at once.
	 */
	public SmartWorkInterventionHandler(Context context) {
		this.context = context;
		user = AppState.getInstance().getUserid();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateCurrentIntervention();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(
				"nl.zalleren.activitycoach.DATABASE_NORMAL_SYNC_COMPLETE");
		intentFilter.addAction("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, intentFilter);
		updateCurrentIntervention();
	}

	/**
	 * Unregisters the receiver only on the first call; the closed flag makes later calls do
	 * nothing.
	 */
	public void close() {
		if (closed)
			return;
		closed = true;
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	/**
	 * Returns the base URL of the smartwork project service.
	 *
	 * @return the base URL of the smartwork project service
	 */
	public static String getProjectServiceBaseUrl() {
		// Both the current-intervention read and the close call build their URLs on this base.
		return MobileAppConfig.getInstance().getR2D2ProjectBaseUrl() +
				"/smartwork/v6.0.3";
	}

	/**
	 * Does nothing until the initial project sync has run. The token is read on the calling thread
	 * and handed to a new thread, one thread per call.
	 */
	public void updateCurrentIntervention() {
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync())
			return;
		final String token = appState.getToken();
		new Thread(() -> runUpdateCurrentIntervention(token)).start();
	}

	/**
	 * Opens a database connection, initializes the smartwork sample database on it and closes the
	 * connection in every case. Database, HTTP, parse and I/O errors are logged and not rethrown,
	 * so no notification change is posted for that update.
	 */
	private void runUpdateCurrentIntervention(String token) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		try {
			DatabaseConnection connection = DatabaseLoader.openConnection();
			try {
				Database database = DatabaseLoader
						.initSampleDatabase(connection, PROJECT);
				runUpdateCurrentIntervention(token, database);
			} finally {
				connection.close();
			}
		} catch (DatabaseException | HttpClientException | ParseException |
				IOException ex) {
			logger.error("Failed to update current intervention: " +
					ex.getMessage(), ex);
		}
	}

	private void runUpdateCurrentIntervention(String token, Database database)
			throws DatabaseException, HttpClientException, ParseException,
				   IOException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// Loops until an intervention can be shown or none is current. Each intervention that
		// cannot be shown is closed on the server and the current intervention is read again. For
		// example, an inactivity intervention with no matching entry in the local table is closed,
		// and the next read decides what gets posted.
		while (true) {
			TriggeredIntervention intervention =
					readCurrentIntervention(token);
			logger.info("Current intervention: " + intervention);
			Object extraData = null;
			if (intervention != null) {
				try {
					extraData = getInterventionExtraData(database,
							intervention);
					logger.info("Extra intervention data: " + extraData);
				} catch (ExtraDataNotFoundException ex) {
					logger.info("Extra intervention data not found for " +
							"intervention \"" + intervention.getId() + "\": " +
							ex.getMessage(), ex);
					closeIntervention(token, intervention);
					continue;
				}

				// Extra data exists, but if the notification has already
				// ended then we close the intervention
				if (hasEndedNotification(database, intervention)) {
					closeIntervention(token, intervention);
					continue;
				}
			}

			// Handle the current intervention on the main thread
			final TriggeredIntervention finalIntervention = intervention;
			final Context finalContext = context;
			final Object finalExtraData = extraData;
			// A null intervention is posted too, so that the main-thread code can cancel stale
			// intervention notifications.
			handler.post(() -> onReadCurrentIntervention(finalContext,
					finalIntervention, finalExtraData));
			break;
		}
	}

	/**
	 * Sends a GET to interventions/current with the auth token and target=mobile. The value field
	 * of the JSON object holds the intervention as a map, or null when none is current, and that
	 * map is converted to a TriggeredIntervention.
	 */
	private TriggeredIntervention readCurrentIntervention(String token)
			throws HttpClientException, ParseException, IOException {
		String urlStr = getProjectServiceBaseUrl() + "/interventions/current";
		HttpClient client = new HttpClient(urlStr);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = client
					.addHeader("X-Auth-Token", token)
					.addQueryParam("target", "mobile")
					.readJson(Map.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> intervention =
					(Map<String, Object>)data.get("value");
			if (intervention == null)
				return null;
			DatabaseObjectMapper objectMapper = new DatabaseObjectMapper();
			return objectMapper.mapToObject(intervention,
					TriggeredIntervention.class, true);
		} finally {
			client.close();
		}
	}

	/**
	 * Sends a POST to interventions/close with the intervention's ID; the response body is read
	 * and ignored.
	 */
	private void closeIntervention(String token,
			TriggeredIntervention intervention) throws HttpClientException,
			ParseException, IOException {
		AppComponents.getLogger(getClass().getSimpleName())
				.info("Close intervention: " + intervention);
		String urlStr = getProjectServiceBaseUrl() + "/interventions/close";
		HttpClient client = new HttpClient(urlStr);
		try {
			client.setMethod("POST").addHeader("X-Auth-Token", token)
					.addQueryParam("intervention", intervention.getId())
					.readString();
		} finally {
			client.close();
		}
	}

	/**
	 * Looks for a stored notification already marked ended, of the home-agent class, for this user
	 * and the intervention's local time, whose embedded intervention has the same ID.
	 */
	private boolean hasEndedNotification(Database database,
			TriggeredIntervention intervention) throws DatabaseException {
		AppNotificationTable appNotifTable = new AppNotificationTable();
		HomeAgentNotificationClass haNotif =
					new HomeAgentNotificationClass();
		List<AppNotification> notifications = database.select(appNotifTable,
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", user),
						new DatabaseCriteria.Equal("localTime",
								intervention.getLocalTime()),
						new DatabaseCriteria.Equal("notificationClassId",
								haNotif.getNotificationClassId()),
						new DatabaseCriteria.Equal("ended", 1)
				), 0, null);
		DatabaseObjectMapper objectMapper = new DatabaseObjectMapper();
		for (AppNotification notif : notifications) {
			HomeAgentNotificationData data;
			try {
				data = HomeAgentNotificationData.parse(notif);
			} catch (ParseException ex) {
				// Rows whose data cannot be parsed are skipped rather than failing the lookup.
				continue;
			}
			if (!NOTIF_SOURCE_TYPE.equals(data.getSourceType()))
				continue;
			// Reads back the map that the create methods stored under the intervention key.
			TriggeredIntervention otherIntervention =
					objectMapper.mapToObject((Map)
							data.getSourceData().get("intervention"),
							TriggeredIntervention.class, true);
			if (intervention.getId().equals(otherIntervention.getId()))
				return true;
		}
		return false;
	}

	/**
	 * Returns null for the feedback intervention, which needs no extra data, and the matching
	 * inactivity notification for the inactivity intervention. It throws for a missing inactivity
	 * match or any other ID, which makes the caller close the intervention.
	 */
	private Object getInterventionExtraData(Database database,
			TriggeredIntervention intervention) throws DatabaseException,
			ExtraDataNotFoundException {
		if (intervention.getInterventionId().equals(INTERVENTION_FEEDBACK))
			return null;
		if (intervention.getInterventionId().equals(INTERVENTION_INACTIVITY)) {
			InactivityNotificationResult result =
					findInactivityNotification(database, intervention);
			if (result == null)
				throw new ExtraDataNotFoundException("Inactivity " +
						"notification not found for inactivity intervention");
			return result;
		}
		throw new ExtraDataNotFoundException("Intervention " +
				intervention.getInterventionId() + " not supported");
	}

	/**
	 * Inactivity notifications are stored per day under that day's midnight local time. For an
	 * intervention at 14:30, the row for that date at 00:00:00.000 is selected, formatted to match
	 * the stored localTime string. Within it, the notification whose time is exactly 14:30 is
	 * returned, and null is returned if the row, its data or that notification is missing.
	 */
	private InactivityNotificationResult findInactivityNotification(
			Database database, TriggeredIntervention intervention)
			throws DatabaseException {
		InactivityNotificationDateTable notifDateTable =
				new InactivityNotificationDateTable();
		LocalDateTime interventionDateTime = intervention.toLocalDateTime();
		LocalDateTime notifDateTime =
				intervention.toLocalDateTime().toLocalDate()
				.toLocalDateTime(new LocalTime(0, 0, 0));
		InactivityNotificationDate notifDate =
				database.selectOne(notifDateTable, new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user",
								intervention.getUser()),
						new DatabaseCriteria.Equal("localTime",
								notifDateTime.toString(
								"yyyy-MM-dd'T'HH:mm:ss.SSS"))
				), null);
		if (notifDate == null || notifDate.getDataObject() == null)
			// Couldn't find the inactivity notification
			return null;
		for (InactivityNotification notif : notifDate.getDataObject()
				.getNotifications()) {
			if (notif.getNotifTime().isEqual(interventionDateTime))
				return new InactivityNotificationResult(notifDate, notif);
		}
		return null;
	}

	private void onReadCurrentIntervention(Context context,
			TriggeredIntervention intervention, Object extraData) {
		// Returns when the project main fragment is not visible, leaving scheduled notifications
		// as they are.
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return;
		AppComponents.getLogger(getClass().getSimpleName())
				.info("Current intervention: " + intervention);
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		List<NotificationData> scheduledNotifs = findScheduledNotifications();
		if (intervention == null && !scheduledNotifs.isEmpty()) {
			// No current intervention: cancel all intervention notifications
			for (NotificationData data : scheduledNotifs)
				notifManager.postCancelNotification(context, data.notif, null);
		} else if (intervention != null) {
			// Current intervention available: if the first scheduled
			// notification is not for the current intervention, cancel all
			// scheduled notifications and add the intervention notification
			if (!scheduledNotifs.isEmpty()) {
				TriggeredIntervention currentIntervention =
						scheduledNotifs.get(0).intervention;
				// Only the first scheduled entry is compared; when its ID matches, every scheduled
				// notification is kept and nothing new is scheduled.
				if (intervention.getId().equals(currentIntervention.getId()))
					return;
				for (NotificationData data : scheduledNotifs)
					notifManager.postCancelNotification(context, data.notif,
							null);
			}
			notifManager.postScheduleNotification(context,
					createNotification(intervention, extraData), null);
		}
	}

	/**
	 * Collects the scheduled home-agent notifications whose data parses and whose source type is
	 * intervention, decoding the intervention embedded in each.
	 */
	private List<NotificationData> findScheduledNotifications() {
		HomeAgentNotificationClass haNotifClass =
				new HomeAgentNotificationClass();
		List<AppNotification> appNotifications =
				AppComponents.get(ProjectNotificationManager.class)
						.findScheduledNotificationsWithClassId(haNotifClass
								.getNotificationClassId());
		DatabaseObjectMapper objectMapper = new DatabaseObjectMapper();
		List<NotificationData> results = new ArrayList<>();
		for (AppNotification appNotification : appNotifications) {
			NotificationData data = new NotificationData();
			data.notif = appNotification;
			try {
				data.homeData = HomeAgentNotificationData
						.parse(appNotification);
			} catch (ParseException ex) {
				continue;
			}
			if (!NOTIF_SOURCE_TYPE.equals(data.homeData.getSourceType()))
				continue;
			Map intervention = (Map)data.homeData.getSourceData()
					.get("intervention");
			data.intervention = objectMapper.mapToObject(intervention,
					TriggeredIntervention.class, true);
			results.add(data);
		}
		return results;
	}

	/**
	 * Only feedback and inactivity interventions reach this point, since the update loop closes
	 * all others. Any non-feedback intervention therefore arrives with an
	 * InactivityNotificationResult.
	 */
	private AppNotification createNotification(
			TriggeredIntervention intervention, Object extraData) {
		if (intervention.getInterventionId().equals(INTERVENTION_FEEDBACK))
			return createFeedbackNotification(intervention);
		else
			return createInactiveNotification(intervention,
					(InactivityNotificationResult)extraData);
	}

	/**
	 * The notification time and alarm time are both the intervention's local time, and the end
	 * time is added when the intervention has one. The intervention is stored as a map under the
	 * intervention key of the source data, which is the key findScheduledNotifications and
	 * hasEndedNotification read back.
	 */
	private AppNotification createFeedbackNotification(
			TriggeredIntervention intervention) {
		HomeAgentNotificationClass haNotifClass =
				new HomeAgentNotificationClass();
		LocalDateTime localTime = intervention.toLocalDateTime();
		AppNotification notification = new AppNotification(user, localTime,
				haNotifClass.getNotificationClassId());
		notification.setAlarmTime(localTime);
		if (intervention.getEndTime() != null)
			notification.setEndTime(intervention.getEndTime().toLocalDateTime());
		notification.setPriority(200);
		HomeAgentNotificationData data = new HomeAgentNotificationData();
		data.setDialogueName("amelia-intervention-goal-achieved-notification");
		data.setNotificationTextId("project_smartwork_plan_reminder");
		data.setSourceType(NOTIF_SOURCE_TYPE);
		Map<String, Object> sourceData = new LinkedHashMap<>();
		sourceData.put("intervention", new DatabaseObjectMapper()
				.objectToMap(intervention, false));
		data.setSourceData(sourceData);
		notification.setData(JsonMapper.generate(data));
		return notification;
	}

	/**
	 * Same layout as the feedback notification, except that the dialogue comes from the matched
	 * inactivity notification.
	 */
	private AppNotification createInactiveNotification(
			TriggeredIntervention intervention,
			InactivityNotificationResult result) {
		HomeAgentNotificationClass haNotifClass =
				new HomeAgentNotificationClass();
		LocalDateTime localTime = intervention.toLocalDateTime();
		AppNotification notification = new AppNotification(user, localTime,
				haNotifClass.getNotificationClassId());
		notification.setAlarmTime(localTime);
		if (intervention.getEndTime() != null)
			notification.setEndTime(intervention.getEndTime().toLocalDateTime());
		notification.setPriority(200);
		HomeAgentNotificationData data = new HomeAgentNotificationData();
		data.setDialogueName(result.notif.getNotifDialogue());
		data.setNotificationTextId("project_smartwork_plan_reminder");
		data.setSourceType(NOTIF_SOURCE_TYPE);
		Map<String, Object> sourceData = new LinkedHashMap<>();
		sourceData.put("intervention", new DatabaseObjectMapper()
				.objectToMap(intervention, false));
		data.setSourceData(sourceData);
		notification.setData(JsonMapper.generate(data));
		return notification;
	}

	/**
	 * A scheduled notification together with its parsed home-agent data and decoded intervention.
	 */
	private static class NotificationData {
		public AppNotification notif;
		public HomeAgentNotificationData homeData;
		public TriggeredIntervention intervention;
	}

	/**
	 * The day row of inactivity notifications, plus the entry in it that matched the intervention
	 * time.
	 */
	private static class InactivityNotificationResult {
		public InactivityNotificationDate notifDate;
		public InactivityNotification notif;

		public InactivityNotificationResult(
				InactivityNotificationDate notifDate,
				InactivityNotification notif) {
			this.notifDate = notifDate;
			this.notif = notif;
		}
	}

	/**
	 * Thrown by getInterventionExtraData to tell the update loop to close the intervention on the
	 * server.
	 */
	private static class ExtraDataNotFoundException extends Exception {
		public ExtraDataNotFoundException(String message) {
			super(message);
		}
	}
}
