/*
 * Plans motivational coaching messages as scheduled app notifications for the current user and
 * stores a record for each message whose alarm has fired. The constructor loads message
 * definitions from a project asset, then waits for the project state to load before listening for
 * notification broadcasts and settings-table changes. Each update request runs a chain: load the
 * stored messages in a database job, turn fired notifications not yet stored into records and save
 * them, then either check the one scheduled notification against the coaching settings or pick a
 * day, day part, definition and random minute for the next one. The pendingRequest and
 * runningRequest flags let one chain run at a time with at most one queued behind it. The chain's
 * branches end in onRequestFinished; a branch that skipped it would leave runningRequest set and
 * block every later update.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.io.FileUtils;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListenerWrapper;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessage;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageBehaviorGoal;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDatabase;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDayPart;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDefinition;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettings;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

/**
 * Create it with a context whose assets hold the project's messages.json, and call close to stop
 * it.
 */
public class MotivationalMessagePlanner {
	/**
	 * Holds every definition from messages.json; set once in the constructor and queried by
	 * tryScheduleMessageAt and selectDayPart.
	 */
	private ZGTDiameterMessageDatabase messageDb;

	/**
	 * Receives the load and save database jobs of each update chain; close cancels any it still
	 * holds.
	 */
	private SerialJobRunner jobRunner = new AndroidSerialJobRunner();
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that built this
	 * planner; used to bring database events back to that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared source for picking the day part, the definition and the minute of each message.
	 */
	private Random random = new Random();

	/**
	 * Set in onLoadState and cleared in close; null until the state has loaded.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Registered on the same database name in onLoadState and close; null until the state has
	 * loaded.
	 */
	private DatabaseListener dbListener = null;
	/**
	 * Set when an update is asked for while one runs; onRequestFinished consumes it to start one
	 * more run, so repeated requests collapse into one.
	 */
	private boolean pendingRequest = false;
	/**
	 * True from the moment a run starts until onRequestFinished clears it.
	 */
	private boolean runningRequest = false;
	/**
	 * Checked by onLoadState so a state load that completes after close registers no listeners.
	 */
	private boolean closed = false;
	
	/**
	 * Throws RuntimeException if the asset can't be read or parsed; listeners are set up later,
	 * once ZGTDiameterStateLoader reports success.
	 */
	public MotivationalMessagePlanner(Context context) {
		AppComponents.getLogger(getClass().getSimpleName()).info(
				"Init motivational message planner");
		String projectCode = AppState.getInstance().getProject().getCode();
		String filename = "project/" + projectCode + "/messages.json";
		try (InputStream in = context.getAssets().open(filename)) {
			String json = FileUtils.readFileString(in);
			List<ZGTDiameterMessageDefinition> messages = JsonMapper.parse(
					json,
					new TypeReference<List<ZGTDiameterMessageDefinition>>() {}
			);
			messageDb = new ZGTDiameterMessageDatabase();
			messageDb.setMessages(messages);
		} catch (ParseException e) {
			throw new RuntimeException("Can't parse message definitions: " +
					e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("Can't load message definitions: " +
					e.getMessage(), e);
		}
		// Listening starts only after this load, and the scheduling code reads its settings from
		// ZGTDiameterState.
		ZGTDiameterStateLoader.postLoadState(context,
				new LoadStateListener(context));
	}
	
	/**
	 * Later state loads are ignored, both listeners are removed and any queued jobs are cancelled.
	 */
	public void close(Context context) {
		closed = true;
		if (broadcastReceiver != null) {
			LocalBroadcastManager manager =
					LocalBroadcastManager.getInstance(context);
			manager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (dbListener != null) {
			DatabaseListenerRepository repo =
					DatabaseListenerRepository.getInstance();
			// Must name the same database as in onLoadState for the listener to be found and
			// removed.
			repo.removeDatabaseListener("r2d2samples", dbListener);
			dbListener = null;
		}
		jobRunner.cancelJobs();
	}

	private void onLoadState(Context context) {
		if (closed) return;
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		// Any NOTIFICATIONS_UPDATED broadcast asks for an update; it is coalesced if one is
		// already running.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				requestUpdateMessages(context);
			}
		};
		IntentFilter broadcastFilter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		broadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);
		// The listener keeps the application context, so the long-lived lambda holds no reference
		// to the passed context itself.
		Context appContext = context.getApplicationContext();
		dbListener = event -> onDatabaseEvent(appContext, event);
		DatabaseListenerRepository repo =
				DatabaseListenerRepository.getInstance();
		repo.addDatabaseListener("r2d2samples", dbListener);
		// Runs one update right away so a schedule exists without waiting for an event.
		requestUpdateMessages(context);
	}
	
	/**
	 * Only events on the settings table trigger an update; changes to other tables of the database
	 * are ignored.
	 */
	private void onDatabaseEvent(Context context, DatabaseEvent event) {
		if (event.getTable().equals("zgtdiameter_settings")) {
			onSettingsTableEvent(context);
		}
	}
	
	private void onSettingsTableEvent(Context context) {
		// Posting moves the request onto the handler's thread, so the request flags are read and
		// changed there rather than on the thread that delivered the event.
		handler.post(() -> requestUpdateMessages(context));
	}

	/**
	 * While a run is active the first call sets pendingRequest and further calls are dropped; e.g.
	 * three calls during one run give exactly one follow-up run.
	 */
	private void requestUpdateMessages(Context context) {
		if (pendingRequest) return;
		if (runningRequest) {
			pendingRequest = true;
			return;
		}
		runningRequest = true;
		runUpdateMessages(context.getApplicationContext());
	}
	
	/**
	 * Keeps runningRequest true across the handover to the queued run, so no call in between can
	 * start a second run alongside it.
	 */
	private void onRequestFinished(Context context) {
		AppComponents.getLogger(getClass().getSimpleName()).info(
				"End update motivational messages");
		runningRequest = false;
		if (!pendingRequest) return;
		pendingRequest = false;
		runningRequest = true;
		runUpdateMessages(context.getApplicationContext());
	}

	/**
	 * Does no work while the project main fragment is hidden, but still ends the run so the flags
	 * reset; a later request does the update.
	 */
	private void runUpdateMessages(Context context) {
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			onRequestFinished(context);
			return;
		}
		AppComponents.getLogger(getClass().getSimpleName()).info(
				"Start update motivational messages");
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();
		// The wrapper routes this job's outcome to LoadMessagesListener, which continues the chain
		// in onLoadMessages.
		jobRunner.postJob(new LoadMessagesJob(projectCode, userid),
				new DatabaseJobListenerWrapper<>(new LoadMessagesListener(
						context), LoadMessagesJob.class));
	}

	/**
	 * Runs inside LoadMessagesJob and stores all of the user's saved messages on the job, sorted
	 * on utcTime; later steps take the last entry of a date as its latest message.
	 */
	private void runLoadMessages(LoadMessagesJob job, DatabaseConnection conn,
			String projectCode, String userid) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		DatabaseCriteria filter = new DatabaseCriteria.Equal("user", userid);
		DatabaseSort[] sort = {
				new DatabaseSort("utcTime", true)
		};
		job.messages = db.select(new ZGTDiameterMessageTable(), filter, 0,
				sort);
	}
	
	/**
	 * A notification becomes a new record only if its alarm has triggered and no stored message
	 * shares its scheduled time, so reruns do not store it twice.
	 */
	private void onLoadMessages(Context context, LoadMessagesJob job) {
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			onRequestFinished(context);
			return;
		}
		Logger logger = AppComponents
				.getLogger(getClass().getSimpleName());
		logger.info("Loaded past messages from database");
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();

		DateTime now = new DateTime();
		String messageNotifClassId =
				new MotivationalMessageNotificationClass().
						getNotificationClassId();
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		List<AppNotification> activeNotifs =
				notifManager.findActiveNotificationsWithClassId(
						messageNotifClassId, now);
		// Kept apart so only the new records are inserted, while job.messages also gets them for
		// scheduling.
		List<ZGTDiameterMessage> triggeredMessages = new ArrayList<>();
		for (AppNotification notif : activeNotifs) {
			// Create new triggered message if the notification has triggered
			// its alarm
			if (!notif.isAlarmTriggered()) continue;
			ZGTDiameterMessageDefinition msgDef;
			try {
				msgDef = JsonMapper.parse(notif.getData(),
						ZGTDiameterMessageDefinition.class);
			} catch (ParseException e) {
				logger.error("Failed to parse notification data: " +
						e.getMessage(), e);
				// A notification whose data can't be parsed is cancelled and this whole run ends,
				// leaving the remaining notifications for a later run.
				notifManager.postCancelNotification(context, notif, null);
				onRequestFinished(context);
				return;
			}
			// Check if the message already exists
			if (findNotificationMessage(notif, job.messages) != null) {
				// Message already exists
				continue;
			}
			// The record's scheduled time comes from the notification, which is what
			// findNotificationMessage compares on later runs.
			LocalDateTime msgTime = notif.toLocalDateTime();
			ZGTDiameterMessage zgtMsg = new ZGTDiameterMessage(userid, now);
			zgtMsg.setScheduledTime(msgTime);
			zgtMsg.setMessageId(msgDef.getMessageId());
			zgtMsg.setText(msgDef.getText());
			ZGTDiameterMessage.ExtraData extraData =
					new ZGTDiameterMessage.ExtraData();
			// Triggered time records when this run noticed the alarm, which can be later than the
			// scheduled time.
			extraData.setTriggeredTime(now.toLocalDateTime());
			zgtMsg.setExtraData(extraData);
			logger.info("Save triggered message scheduled at " +
					msgTime.toString("yyyy-MM-dd'T'HH:mm:ss") + ": " +
					zgtMsg);
			triggeredMessages.add(zgtMsg);
		}
		if (triggeredMessages.isEmpty()) {
			// Just update the schedule
			// Note that updateSchedule calls onRequestFinished
			updateSchedule(context, job.messages);
		} else {
			// Save the triggered messages and update the schedule
			// Note that the save job's follow-up calls onRequestFinished
			job.messages.addAll(triggeredMessages);
			// Appending to job.messages first lets scheduling count the new records toward the
			// date's limit of two messages and their used day parts.
			jobRunner.postJob(new SaveTriggeredMessagesJob(projectCode, userid,
					triggeredMessages, job.messages),
					new DatabaseJobListenerWrapper<>(
							new SaveTriggeredMessagesListener(context),
							SaveTriggeredMessagesJob.class));
		}
	}

	/**
	 * Matches only on scheduled time; the first stored message with the same local date-time
	 * counts as the notification's record.
	 */
	private ZGTDiameterMessage findNotificationMessage(AppNotification notif,
			List<ZGTDiameterMessage> messages) {
		for (ZGTDiameterMessage message : messages) {
			if (message.getScheduledTime().equals(notif.toLocalDateTime())) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Runs inside SaveTriggeredMessagesJob and inserts only the newly triggered records.
	 */
	private void runSaveTriggeredMessages(SaveTriggeredMessagesJob job,
			DatabaseConnection conn, String projectCode)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, projectCode);
		db.insert(new ZGTDiameterMessageTable().getName(),
				job.triggeredMessages);
	}

	/**
	 * Continues with the combined list of stored and new messages, unless the fragment was hidden
	 * meanwhile.
	 */
	private void onSaveTriggeredMessages(Context context,
			SaveTriggeredMessagesJob job) {
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			onRequestFinished(context);
			return;
		}
		updateSchedule(context, job.allMessages);
	}

	/**
	 * Keeps at most one motivational notification scheduled: if one exists it is only checked
	 * against the settings and nothing new is planned this run; otherwise a message is planned
	 * from the current time. Every branch calls onRequestFinished.
	 */
	private void updateSchedule(Context context,
			List<ZGTDiameterMessage> messages) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		AppNotification currentNotif = findScheduledNotification();
		logger.info("Current scheduled notification: " + currentNotif);
		if (currentNotif != null) {
			// Message already scheduled
			processActiveNotification(context, currentNotif);
			onRequestFinished(context);
			return;
		}
		ZGTDiameterSettings settings =
				ZGTDiameterState.getInstance().getSettings().getSettingsObj();
		List<String> multicoachingCompat = settings.getMulticoachingCompat();
		// An empty list means no coaching type is selected.
		if (multicoachingCompat.isEmpty()) {
			// Coaching disabled: schedule nothing
			onRequestFinished(context);
			return;
		}
		AppState appState = AppState.getInstance();
		String userid = appState.getUserid();
		logger.info("Schedule next motivational message for " +
				multicoachingCompat);
		tryScheduleMessageAt(context, userid, new LocalDateTime(),
				messages);
		onRequestFinished(context);
	}

	/**
	 * Cancels the notification when its goal is PA without activity coaching, DIET without
	 * nutrition coaching, or when no coaching type is set; otherwise it is left alone. Its data is
	 * the definition JSON written by scheduleMessage.
	 */
	private void processActiveNotification(Context context,
			AppNotification notif) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		ZGTDiameterSettings settings =
				ZGTDiameterState.getInstance().getSettings().getSettingsObj();
		List<String> multicoachingCompat = settings.getMulticoachingCompat();
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		ZGTDiameterMessageDefinition msgDef;
		try {
			msgDef = JsonMapper.parse(notif.getData(),
					ZGTDiameterMessageDefinition.class);
		} catch (ParseException e) {
			logger.error("Failed to parse notification data: " + e.getMessage(),
					e);
			notifManager.postCancelNotification(context, notif, null);
			return;
		}
		if (!multicoachingCompat.contains("activity") && msgDef.getBehaviorGoal()
				== ZGTDiameterMessageBehaviorGoal.PA) {
			// Cancel any current activity messages
			logger.info("Coaching of activity disabled: cancel message " +
					"scheduled at {}", notif.toLocalDateTime().
					toString("yyyy-MM-dd'T'HH:mm:ss"));
			notifManager.postCancelNotification(context, notif, null);
			return;
		}
		if (!multicoachingCompat.contains("nutrition") &&
				msgDef.getBehaviorGoal() == ZGTDiameterMessageBehaviorGoal.DIET) {
			// Cancel any current nutrition messages
			logger.info("Coaching of nutrition disabled: cancel message " +
					"scheduled at {}", notif.toLocalDateTime().
					toString("yyyy-MM-dd'T'HH:mm:ss"));
			notifManager.postCancelNotification(context, notif, null);
			return;
		}
		// With an empty list, PA and DIET messages were already cancelled above, so this covers
		// any other goal.
		if (multicoachingCompat.isEmpty()) {
			// Cancel any current messages
			logger.info("Coaching disabled: cancel message scheduled at {}",
					notif.toLocalDateTime().toString("yyyy-MM-dd'T'HH:mm:ss"));
			notifManager.postCancelNotification(context, notif, null);
		}
	}

	/**
	 * Returns the first scheduled notification of the motivational class, or null if there is
	 * none; updateSchedule treats it as the only one.
	 */
	private AppNotification findScheduledNotification() {
		String messageNotifClassId =
				new MotivationalMessageNotificationClass().
						getNotificationClassId();
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		List<AppNotification> notifs =
				notifManager.findScheduledNotificationsWithClassId(
						messageNotifClassId);
		if (notifs.isEmpty()) return null;
		return notifs.get(0);
	}

	/**
	 * Retries itself from midnight of the next date whenever a date is full or has no usable slot;
	 * it returns without scheduling only when no definition matches the filter for a date.
	 */
	private void tryScheduleMessageAt(Context context, String userid,
			LocalDateTime time, List<ZGTDiameterMessage> messages) {
		// Load the user's multi-coaching type (activity, nutrition or both)
		//     from the settings
		// Load the current program day number from the program start date
		// Select messages from the database with the wanted parameters:
		//   * Program day number
		//   * Wanted behavior goals
		//   * Start-of-program messages preferred (assign earlier if possible)
		//   * Exclude end-of-program messages
		// If no message was found and start-of-program messages were preferred,
		//     search again without that preference
		// If there is no time slot available on the date of the given time,
		//     or no slot with a matching message is available: retry for
		//     the next day
		// Select a time slot: a random timeslot after the given time that
		//     matches a message and is not yet assigned (max two messages 2
		//     hours apart)
		// Select a message for the selected time slot matching the wanted
		//     parameters
		// Schedule the message at a random time within the selected time slot
		Logger logger = AppComponents
				.getLogger(getClass().getSimpleName());
		logger.info("Try to schedule message at or after " +
				time.toString("yyyy-MM-dd'T'HH:mm:ss"));
		LocalDate date = time.toLocalDate();

		// Load settings
		ZGTDiameterSettings settings =
				ZGTDiameterState.getInstance().getSettings().getSettingsObj();
		List<String> multicoachingCompat = settings.getMulticoachingCompat();
		LocalDate startDate = settings.getStartDate();

		// Calculate program day number for this date
		int daysBetween =
				Days.daysBetween(startDate, date).getDays();
		// The start date itself is day 1; e.g. a date three days after the start gives daysBetween
		// 3 and programDayNum 4.
		int programDayNum = daysBetween + 1;
		logger.info("Message day number for start date {}, date {}: {}",
				startDate.toString("yyyy-MM-dd"),
				date.toString("yyyy-MM-dd"), programDayNum);

		// Select messages for this date
		Map<String, Object> messageFilter = new LinkedHashMap<>();
		messageFilter.put("dayNum", programDayNum);
		List<ZGTDiameterMessageBehaviorGoal> behaviorGoals = new ArrayList<>();
		if (multicoachingCompat.contains("activity")) {
			behaviorGoals.add(ZGTDiameterMessageBehaviorGoal.PA);
		}
		if (multicoachingCompat.contains("nutrition")) {
			behaviorGoals.add(ZGTDiameterMessageBehaviorGoal.DIET);
		}
		messageFilter.put("behaviorGoals", behaviorGoals.toArray(
				new ZGTDiameterMessageBehaviorGoal[0]));
		// Start-of-program messages are preferred only while the user has no stored messages, i.e.
		// for the very first message.
		boolean preferStart = messages.isEmpty();
		messageFilter.put("start", preferStart);
		messageFilter.put("end", false);
		List<ZGTDiameterMessageDefinition> msgDefs =
				messageDb.findMessages(messageFilter);
		if (msgDefs.isEmpty() && preferStart) {
			// If no messages found: try again without start-of-program messages
			messageFilter.put("start", false);
			msgDefs = messageDb.findMessages(messageFilter);
		}
		// Returning here instead of trying the next date means a program day with no matching
		// definitions leaves nothing scheduled in this run.
		if (msgDefs.isEmpty()) {
			// No messages found at all
			logger.info("No messages for filter: " + messageFilter);
			return;
		}

		// Select already scheduled messages for this date
		List<ZGTDiameterMessage> dateMsgs = getDateMessages(date, messages);
		StringBuilder dateMsgTimesBuilder = new StringBuilder();
		for (ZGTDiameterMessage dateMsg : dateMsgs) {
			if (dateMsgTimesBuilder.length() > 0) {
				dateMsgTimesBuilder.append(", ");
			}
			dateMsgTimesBuilder.append(
					dateMsg.getScheduledTime().toString("HH:mm:ss"));
		}
		logger.info("Messages given at date {} at scheduled times: [{}]",
				date.toString("yyyy-MM-dd"),
				dateMsgTimesBuilder);

		// Select next date if:
		// - Hours are over
		// - Max 2 messages given
		// - No message for next day part
		LocalDateTime nextDateTime =
				date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		// nextDateTime is the midnight after this date, so a retry sees the whole next day; two
		// messages per date is the limit.
		if (dateMsgs.size() >= 2) {
			// Already two messages given today
			logger.info("Already 2 messages given at date " +
					date.toString("yyyy-MM-dd") +
					": try next date");
			tryScheduleMessageAt(context, userid, nextDateTime, messages);
			return;
		}
		ZGTDiameterMessageDayPart timeDayPart = selectDayPart(time, dateMsgs,
				msgDefs);
		// selectDayPart returns null when no day part is left after time, each remaining one
		// already has a message, or no definition allows any of them.
		if (timeDayPart == null) {
			tryScheduleMessageAt(context, userid, nextDateTime, messages);
			return;
		}

		// Select a message for this time of day
		messageFilter.clear();
		messageFilter.put("dayPart", timeDayPart);
		// The pick below draws from msgDefs as it stands after this call with the dayPart filter.
		messageDb.filterMessages(msgDefs, messageFilter);
		int n = random.nextInt(msgDefs.size());
		ZGTDiameterMessageDefinition selectedMsgDef = msgDefs.get(n);

		// Calculate the minimum time that the new message can be scheduled:
		// the given time, or at least 2 hours after the last message on this
		// date, truncated to minutes (e.g. even though there is a past message
		// at 12:02:24, the minimum time will become 14:02)
		LocalDateTime lastScheduledMsg = null;
		if (!dateMsgs.isEmpty()) {
			lastScheduledMsg = dateMsgs.get(dateMsgs.size() - 1).
					toLocalDateTime();
		}
		LocalDateTime minimumMessageTime = time.withSecondOfMinute(0)
				.withMillisOfSecond(0);
		if (lastScheduledMsg != null) {
			LocalDateTime longestMinimumMessageTime = lastScheduledMsg.
					plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
			if (longestMinimumMessageTime.isAfter(minimumMessageTime)) {
				minimumMessageTime = longestMinimumMessageTime;
			}
		}
		LocalDateTime dayPartStartTime = date.toLocalDateTime(new LocalTime(
				timeDayPart.startHour(), 0, 0));
		LocalDateTime dayPartEndTime = date.toLocalDateTime(new LocalTime(
				timeDayPart.endHour(), 0, 0));
		// The slot starts at the later of the day part's start hour and the minimum time; its end
		// stays at the day part's end hour.
		if (minimumMessageTime.isAfter(dayPartStartTime)) {
			dayPartStartTime = minimumMessageTime;
		}

		// Select a time slot between the start and end time
		int startMinute =
				dayPartStartTime.getHourOfDay() * 60 +
						dayPartStartTime.getMinuteOfHour();
		int endMinute =
				dayPartEndTime.getHourOfDay() * 60 +
						dayPartEndTime.getMinuteOfHour();
		// A minimum time past the day part's end moves to the next date; e.g. a last message at
		// 16:30 and a part ending at hour 18 give a start of 18:30, so startMinute 1110 exceeds
		// endMinute 1080.
		if (startMinute > endMinute) {
			tryScheduleMessageAt(context, userid, nextDateTime, messages);
			return;
		}
		// The offset lies in [0, endMinute - startMinute), so the message lands at least a minute
		// before the part ends; e.g. from 14:02 (842) to 18:00 (1080) it falls between 14:02 and
		// 17:59.
		int randomMinute = random.nextInt(endMinute - startMinute);
		LocalDateTime msgTime =
				dayPartStartTime.plusMinutes(randomMinute);
		scheduleMessage(context, userid, selectedMsgDef, timeDayPart, msgTime);
	}

	/**
	 * Picks the day part for the next message on time's date, or null to move to the next date.
	 */
	private ZGTDiameterMessageDayPart selectDayPart(LocalDateTime time,
			List<ZGTDiameterMessage> dateMsgs,
			List<ZGTDiameterMessageDefinition> msgDefs) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// Day parts whose end hour is still above time's hour, i.e. not yet over.
		Set<ZGTDiameterMessageDayPart> availableDayParts =
				getDayPartsFrom(time);
		if (availableDayParts.isEmpty()) {
			logger.info("No available time slots after " +
					time.toString("HH:mm:ss") + ": try next date");
			return null;
		}
		// A day part that already holds a message on this date is not used again, so two messages
		// on one date fall in different day parts.
		availableDayParts.removeAll(getMessageDayParts(dateMsgs));
		if (availableDayParts.isEmpty()) {
			logger.info("Messages already given at available day parts: try " +
					"next date");
			return null;
		}

		// Select day part matching one of the available day parts
		Set<ZGTDiameterMessageDayPart> msgDayParts = new HashSet<>();
		for (ZGTDiameterMessageDefinition msgDef : msgDefs) {
			Set<ZGTDiameterMessageDayPart> defDayParts = messageDb.
					getMessageDayParts(msgDef);
			Set<ZGTDiameterMessageDayPart> availableDefDayParts =
					new HashSet<>(availableDayParts);
			availableDefDayParts.retainAll(defDayParts);
			msgDayParts.addAll(availableDefDayParts);
		}
		if (msgDayParts.isEmpty()) {
			logger.info("No messages found for available day parts: try next " +
					"date");
			return null;
		}
		// Keeps the enum's declaration order, so the random choice below is over the first entries
		// of that order.
		List<ZGTDiameterMessageDayPart> msgDayPartList = new ArrayList<>(
				Arrays.asList(ZGTDiameterMessageDayPart.values()));
		msgDayPartList.retainAll(msgDayParts);
		// The caller has already moved on when two messages exist, so this is 1 or 2.
		int wantedTimeSlots = 2 - dateMsgs.size();
		// If more time slots are available than wanted, the last time slots
		// are set aside for messages later in the day
		ZGTDiameterMessageDayPart dayPart;
		if (msgDayPartList.size() > wantedTimeSlots) {
			// E.g. three parts and no message yet: wanted is 2, nextInt(2) picks index 0 or 1 and
			// the last part is kept for the second message; with one message already, nextInt(3)
			// may pick any of the three.
			int n = random.nextInt(msgDayPartList.size() + 1 - wantedTimeSlots);
			dayPart = msgDayPartList.get(n);
		} else {
			// With no more parts than wanted, the first in declaration order is used.
			dayPart = msgDayPartList.get(0);
		}
		return dayPart;
	}

	/**
	 * A part counts while the hour is below its end hour; e.g. at 17:45 a part ending at hour 18
	 * still counts, since only the hour is compared. ALLDAYPARTS is never included.
	 */
	private Set<ZGTDiameterMessageDayPart> getDayPartsFrom(LocalDateTime time) {
		Set<ZGTDiameterMessageDayPart> result = new HashSet<>();
		int hour = time.getHourOfDay();
		for (ZGTDiameterMessageDayPart dayPart :
				ZGTDiameterMessageDayPart.values()) {
			if (dayPart == ZGTDiameterMessageDayPart.ALLDAYPARTS) continue;
			if (hour < dayPart.endHour()) {
				result.add(dayPart);
			}
		}
		return result;
	}

	/**
	 * Returns the messages dated on date in the order they have in messages; walks from the end
	 * and stops at the first message dated after date.
	 */
	private List<ZGTDiameterMessage> getDateMessages(LocalDate date,
			List<ZGTDiameterMessage> messages) {
		List<ZGTDiameterMessage> dateMsgs = new ArrayList<>();
		for (int i=messages.size()-1; i>=0; i--) {
			ZGTDiameterMessage msg = messages.get(i);
			LocalDate msgDate = msg.toLocalDateTime().toLocalDate();
			if (date.isBefore(msgDate)) break;
			if (date.isEqual(msgDate)) {
				dateMsgs.add(0, msg);
			}
		}
		return dateMsgs;
	}
	
	/**
	 * Gives the day parts already used by the messages; duplicates collapse in the set.
	 */
	private Set<ZGTDiameterMessageDayPart> getMessageDayParts(
			List<ZGTDiameterMessage> messages) {
		Set<ZGTDiameterMessageDayPart> dayParts = new HashSet<>();
		for (ZGTDiameterMessage msg : messages) {
			ZGTDiameterMessageDayPart dayPart = getMessageDayPart(msg);
			dayParts.add(dayPart);
		}
		return dayParts;
	}
	
	/**
	 * Maps the scheduled hour to the first day part in declaration order, other than ALLDAYPARTS,
	 * whose end hour is above it; an hour past every end hour falls back to EVENING.
	 */
	private ZGTDiameterMessageDayPart getMessageDayPart(ZGTDiameterMessage msg) {
		int hour = msg.getScheduledTime().getHourOfDay();
		for (ZGTDiameterMessageDayPart dayPart :
				ZGTDiameterMessageDayPart.values()) {
			if (dayPart == ZGTDiameterMessageDayPart.ALLDAYPARTS) continue;
			if (hour < dayPart.endHour()) {
				return dayPart;
			}
		}
		return ZGTDiameterMessageDayPart.EVENING;
	}

	/**
	 * The notification stays valid until the chosen day part's end hour on the message's date and
	 * carries the definition as JSON, which onLoadMessages and processActiveNotification parse
	 * back.
	 */
	private void scheduleMessage(Context context, String userid,
			ZGTDiameterMessageDefinition msgDef,
			ZGTDiameterMessageDayPart timeDayPart, LocalDateTime msgTime) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Schedule message {} at {} (day part {})",
				msgDef.getMessageId(),
				msgTime.toString("yyyy-MM-dd'T'HH:mm:ss"),
				timeDayPart);
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		MotivationalMessageNotificationClass notifClass =
				new MotivationalMessageNotificationClass();
		LocalDate alarmDate = msgTime.toLocalDate();
		LocalDateTime endTime = alarmDate.toLocalDateTime(new LocalTime(
				timeDayPart.endHour(), 0, 0));
		AppNotification notification = new AppNotification(userid, msgTime,
				notifClass.getNotificationClassId());
		notification.setAlarmTime(msgTime);
		notification.setEndTime(endTime);
		notification.setPriority(200);
		notification.setData(JsonMapper.generate(msgDef));
		notifManager.postScheduleNotification(context, notification, null);
	}

	/**
	 * Only success is handled: if the state fails to load, onLoadState never runs and no listener
	 * is registered.
	 */
	private class LoadStateListener extends DatabaseJobAdapter<ZGTDiameterState> {
		private Context context;
		
		public LoadStateListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onSuccess(DatabaseJob<ZGTDiameterState> job,
				ZGTDiameterState state) {
			onLoadState(context);
		}
	}
	
	/**
	 * Errors end the run with the schedule left as it was; success continues through
	 * onLoadMessages.
	 */
	private class LoadMessagesListener extends DatabaseJobAdapter<Object> {
		private Context context;
		
		public LoadMessagesListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The cast holds because this listener is attached only to LoadMessagesJob posts in
			// runUpdateMessages.
			onLoadMessages(context, (LoadMessagesJob)job);
		}
		
		@Override
		public void onIOException(DatabaseJob<Object> job, IOException exception) {
			onRequestFinished(context);
		}
		
		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException exception) {
			onRequestFinished(context);
		}
	}

	/**
	 * On errors the new records are not scheduled against and the run ends; success continues
	 * through onSaveTriggeredMessages.
	 */
	private class SaveTriggeredMessagesListener extends DatabaseJobAdapter<Object> {
		private Context context;

		public SaveTriggeredMessagesListener(Context context) {
			this.context = context;
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onSaveTriggeredMessages(context, (SaveTriggeredMessagesJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job,
				IOException exception) {
			onRequestFinished(context);
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException exception) {
			onRequestFinished(context);
		}
	}

	/**
	 * Carries the loaded list from the database job to onLoadMessages; the job's own result is
	 * always null.
	 */
	private class LoadMessagesJob extends DatabaseJob<Object> {
		private List<ZGTDiameterMessage> messages;

		public LoadMessagesJob(String projectCode, String userid) {
			super(projectCode, userid);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userid) throws DatabaseException {
			runLoadMessages(this, conn, projectCode, userid);
			return null;
		}
	}

	/**
	 * Holds both the new records to insert and the full list that scheduling continues with.
	 */
	private class SaveTriggeredMessagesJob extends DatabaseJob<Object> {
		private List<ZGTDiameterMessage> triggeredMessages;
		private List<ZGTDiameterMessage> allMessages;

		public SaveTriggeredMessagesJob(String projectCode, String userid,
				List<ZGTDiameterMessage> triggeredMessages,
				List<ZGTDiameterMessage> allMessages) {
			super(projectCode, userid);
			this.triggeredMessages = triggeredMessages;
			this.allMessages = allMessages;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userid) throws DatabaseException {
			runSaveTriggeredMessages(this, conn, projectCode);
			return null;
		}
	}
}
