/*
 * Keeps one user's scheduled dialogue notifications in step with their coaching settings and goal
 * state. Construction only posts a state load; when it succeeds and the project main fragment is
 * visible, the planner reads user and project, parses the fixed times and registers for
 * notification-update broadcasts and sample database events, then runs a first update. Each update
 * queries the sample database on the calling thread and posts the results to the main thread.
 * There they are compared with the already scheduled notifications of the dialogue class, which
 * are then cancelled or added. close() unregisters both listeners, and the closed flag is
 * rechecked at every main-thread step.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueTable;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettings;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria.And;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Equal;
import nl.zalleren.r2d2.dao.DatabaseCriteria.GreaterEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.LessThan;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

/**
 * Plans the weekly feedback and goal setting dialogues and the goal progress
 * dialogues for the user.
 */
public class ZGTDiameterDialoguePlanner {
	/**
	 * Parsed with pattern HH:mm:ss in onLoadState. Feedback and new-goal times are one and two
	 * seconds after the progress start, so each kind of dialogue on the same day gets its own
	 * time; findNotificationAtTime matches exact times, so equal times would make one dialogue's
	 * notification hide another's.
	 */
	private static final String PROGRESS_START_TIME = "10:00:00";
	private static final String PROGRESS_END_TIME = "23:00:00";
	private static final String FEEDBACK_TIME = "10:00:01";
	private static final String NEW_GOAL_TIME = "10:00:02";

	/* Day of week on which to schedule the feedback dialogue. 1 denotes
	   Monday. */
	private static final int SCHEDULE_DAY = 1;

	/**
	 * Possible values of the "doeltype" variable; only GOAL_STEPS is compared in this class, and
	 * it means no progress dialogue is planned.
	 */
	public static final String GOAL_STEPS = "stappen";
	public static final String GOAL_LESS_UNHEALTHY = "minderongezond";
	public static final String GOAL_MORE_HEALTHY = "meergezond";
	public static final String GOAL_CYCLING = "fietsen";

	private String user;
	private String project;
	private Context context;
	/**
	 * Query results and database events are posted through this main-looper handler, so visibility
	 * checks and notification changes run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private LocalTime progressStartTime, progressEndTime;
	private LocalTime feedbackTime, newGoalTime;
	private BroadcastReceiver broadcastReceiver = null;
	private DatabaseListener dbListener = null;
	/**
	 * Set once by close and never reset; each callback checks it so a load or query still pending
	 * at close changes nothing and logs no errors.
	 */
	private boolean closed = false;

	/**
	 * The user, project and time fields stay null until the state load succeeds; no listener is
	 * registered before then, so no update can run on unset fields.
	 */
	public ZGTDiameterDialoguePlanner(Context context) {
		this.context = context;
		ZGTDiameterStateLoader.postLoadState(context, new LoadStateListener(
				context));
	}

	private void onLoadState(Context context) {
		// onLoadState runs once per planner, so if it is skipped here the planner never registers
		// listeners and stays inactive.
		if (closed || !ScreenManager.isProjectMainFragmentVisible(context))
			return;
		AppComponents.getLogger(getClass().getSimpleName())
				.info("Init dialogue planner");

		AppState appState = AppState.getInstance();
		user = appState.getUserid();
		project = appState.getProject().getCode();

		DateTimeFormatter timeFormatter =
				DateTimeFormat.forPattern("HH:mm:ss");
		progressStartTime = timeFormatter.parseLocalTime(PROGRESS_START_TIME);
		progressEndTime = timeFormatter.parseLocalTime(PROGRESS_END_TIME);
		feedbackTime = timeFormatter.parseLocalTime(FEEDBACK_TIME);
		newGoalTime = timeFormatter.parseLocalTime(NEW_GOAL_TIME);

		// Any NOTIFICATIONS_UPDATED local broadcast triggers a full re-plan; local broadcasts are
		// delivered on the main thread, so the database queries then run there too.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSchedule();
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, filter);

		// Stored because each method reference is a new object, and close must remove the same
		// instance it registered.
		dbListener = this::onDatabaseEvent;
		DatabaseListenerRepository.getInstance()
				.addDatabaseListener("r2d2samples", dbListener);

		updateSchedule();
	}

	public void close() {
		if (closed)
			return;
		closed = true;

		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context)
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		if (dbListener != null) {
			DatabaseListenerRepository.getInstance()
					.removeDatabaseListener("r2d2samples", dbListener);
			dbListener = null;
		}
	}

	private void onDatabaseEvent(DatabaseEvent event) {
		// Only settings and user-model table changes can alter the plan; events may arrive off the
		// main thread, so this only filters and posts.
		if (!event.getTable().equals("zgtdiameter_settings") &&
				!event.getTable().equals("yarrdn_user_models")) {
			return;
		}
		handler.post(this::onDatabaseEventUi);
	}

	private void onDatabaseEventUi() {
		if (closed || !ScreenManager.isProjectMainFragmentVisible(context))
			return;
		updateSchedule();
	}

	/**
	 * Opens one connection per update and always closes it in finally; on a connect or query
	 * failure the error is logged (unless closed) and the schedule is left unchanged.
	 */
	private void updateSchedule() {
		LocalDateTime now = new LocalDateTime();
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		DatabaseConnection dbConn;
		try {
			dbConn = DatabaseLoader.openConnection();
		} catch (IOException e) {
			if (!closed)
				logger.error("Can't connect to database: " + e.getMessage(), e);
			return;
		}
		try {
			Database sampleDb = DatabaseLoader.initSampleDatabase(dbConn,
					project);
			loadGoalDialogueState(sampleDb, now);
		} catch (DatabaseException e) {
			if (!closed)
				logger.error("Database error: " + e.getMessage(), e);
		} finally {
			dbConn.close();
		}
	}

	/**
	 * Today is the half-open range from midnight to the next midnight, compared as strings in the
	 * yyyy-MM-dd'T'HH:mm:ss.SSS form, whose text order matches time order.
	 */
	private void loadGoalDialogueState(Database sampleDb, LocalDateTime now)
			throws DatabaseException {
		VariableHistoryTable historyTable = new VariableHistoryTable();
		LocalDateTime todayStart = now.toLocalDate().toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime todayEnd = todayStart.plusDays(1);

		/* Get today's "doelbehaald" variable, the latest "doeltype" variable
		   and today's completed "Start" dialogue */

		VariableHistorySample goalAchieved = sampleDb.selectOne(historyTable,
				new And(new Equal("user", user),
						new Equal("variable", "doelbehaald"),
						new GreaterEqual("localTime", todayStart.toString(
								"yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new LessThan("localTime", todayEnd.toString(
								"yyyy-MM-dd'T'HH:mm:ss.SSS"))),
				new DatabaseSort[] { new DatabaseSort("localTime", true) });
		// Latest goal type over all days, newest utcTime first; null when the user never set one.
		VariableHistorySample goalTypeVar = sampleDb.selectOne(historyTable,
				new And(new Equal("user", user),
						new Equal("variable", "doeltype")),
				new DatabaseSort[] { new DatabaseSort("utcTime", false) });
		LoggedDialogueTable startDialogueTable = new LoggedDialogueTable();
		And startGoalDialogueCriteria = new And(new Equal("user", user),
				new Equal("dialogueName", "Start"),
				new Equal("completed", 1),
				new GreaterEqual("localTime", todayStart.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new LessThan("localTime", todayEnd.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] startGoalDialogueSorts = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};
		LoggedDialogue startDialogue = sampleDb.selectOne(startDialogueTable,
				startGoalDialogueCriteria, startGoalDialogueSorts);

		// Only whether today's goal-achieved sample and completed Start dialogue exist is passed
		// on; the decisions are made on the main thread.
		handler.post(() -> onLoadGoalProgressVariables(now, goalTypeVar,
				goalAchieved != null, startDialogue != null));
	}

	private void onLoadGoalProgressVariables(LocalDateTime now,
			VariableHistorySample lastGoalTypeVar, boolean goalAchievedToday,
			boolean startGoalDialogueExecutedToday) {
		// Rechecked because the planner may have closed or the fragment been hidden while the
		// query was posted.
		if (closed || !ScreenManager.isProjectMainFragmentVisible(context))
			return;

		ProjectNotificationManager notifMgr = AppComponents
				.get(ProjectNotificationManager.class);
		DialogueNotificationClass dialogueNotifClass =
				new DialogueNotificationClass();
		List<AppNotification> notifications = notifMgr
				.findScheduledNotificationsWithClassId(
						dialogueNotifClass.getNotificationClassId());
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Current scheduled notifications: " + notifications.size());
		for (AppNotification notif : notifications) {
			logger.info("- " + notif);
		}

		ZGTDiameterSettings settings = ZGTDiameterState.getInstance()
				.getSettings().getSettingsObj();
		String lastGoalType;
		if (lastGoalTypeVar == null) {
			lastGoalType = null;
		} else {
			lastGoalType = (String) lastGoalTypeVar.getValueObject();
		}
		// Order matters: disabled interventions cancel every dialogue notification; a missing goal
		// type, including a sample whose value is null, cancels all but the initial SetGoal; only
		// otherwise is the next dialogue planned.
		if (!settings.isCoachingInterventionsEnabled()) {
			updateDisabledSchedule(notifications);
		} else if (lastGoalType == null) {
			updateNoGoalSchedule(notifications);
		} else {
			updateEnabledSchedule(notifications, now, lastGoalTypeVar,
					goalAchievedToday, startGoalDialogueExecutedToday);
		}
	}

	private void updateDisabledSchedule(List<AppNotification> notifications) {
		if (notifications.isEmpty())
			return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		ProjectNotificationManager notifMgr = AppComponents
				.get(ProjectNotificationManager.class);
		logger.info("Cancel notifications because interventions disabled");
		for (AppNotification notification : notifications) {
			notifMgr.postCancelNotification(context, notification, null);
		}
	}

	private void updateNoGoalSchedule(List<AppNotification> notifications) {
		List<AppNotification> dialogueNotifs =
				getGoalFollowupDialogues(notifications);
		if (dialogueNotifs.isEmpty())
			return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Intervention goal not set, cancel all dialogues except SetGoal");
		ProjectNotificationManager notifMgr = AppComponents
				.get(ProjectNotificationManager.class);
		for (AppNotification notif : dialogueNotifs) {
			notifMgr.postCancelNotification(context, notif, null);
		}
	}

	/**
	 * Get all goal follow-up dialogue notifications (except new goal
	 * notifications).
	 *
	 * @param notifications all notifications
	 * @return the goal follow-up dialogue notifications (except new goal
	 * notifications)
	 */
	private List<AppNotification> getGoalFollowupDialogues(
			List<AppNotification> notifications) {
		// Notifications whose data can't be read or have no dialogue id count as follow-ups and
		// are cancelled. Only SetGoal without a node id is kept, which separates the initial goal
		// setting from the weekly SetGoal at node EVA_doel that scheduleFeedbackDialogue adds.
		List<AppNotification> result = new ArrayList<>();
		for (AppNotification notif : notifications) {
			DialogueNotificationClass.Data data =
					DialogueNotificationClass.Data.fromNotification(notif);
			if (data == null || data.getDialogueId() == null) {
				result.add(notif);
				continue;
			}
			/* Don't include first start goal dialogue (SetGoal without node identifier) */
			if (data.getDialogueId().equals("SetGoal") &&
					data.getNodeId() == null)
				continue;
			result.add(notif);
		}
		return result;
	}

	private void updateEnabledSchedule(List<AppNotification> notifications,
			LocalDateTime now, VariableHistorySample goalType,
			boolean goalAchievedToday, boolean startDialogueExecutedToday) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		if (goalType == null) {
			logger.info("Intervention goal not set, skip feedback dialogue planning");
			return;
		}

		/* Get date on which goal was set */
		LocalDate goalSetDate = goalType.toLocalDateTime().toLocalDate();

		LocalDateTime nextProgressDialogue = getNextProgressTime(now,
				goalSetDate, (String)goalType.getValueObject(),
				goalAchievedToday);
		LocalDateTime nextFeedbackTime = getNextFeedbackTime(now,
				goalSetDate, startDialogueExecutedToday);
		// The goal-setting dialogue falls on the feedback day, one second after the feedback
		// dialogue.
		LocalDateTime nextGoalSettingTime = nextFeedbackTime.toLocalDate()
				.toLocalDateTime(newGoalTime);

		// Only one dialogue is planned per update, and a tie goes to progress. Example: a
		// non-steps goal set before today, now Monday 09:00, not achieved: progress Monday
		// 10:00:00 is before feedback Monday 10:00:01, so progress is planned.
		if (nextProgressDialogue != null &&
				!nextProgressDialogue.isAfter(nextFeedbackTime)) {
			/* Plan next goal progress dialogue */
			scheduleProgressDialogue(nextProgressDialogue, notifications);
		} else {
			/* Plan next feedback and goal-setting dialogue */
			scheduleFeedbackDialogue(nextFeedbackTime, nextGoalSettingTime,
					notifications);
		}
	}

	private void scheduleProgressDialogue(LocalDateTime dialogueTime,
			List<AppNotification> notifications) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Next dialogue is goal progress dialogue at time: " +
				dialogueTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
		// A progress notification ends at 23:00 on its own day.
		LocalDateTime endTime = dialogueTime.toLocalDate().toLocalDateTime(
				progressEndTime);
		DialogueNotificationClass dialogueNotifClass =
				new DialogueNotificationClass();

		AppNotification existing = findNotificationAtTime(notifications,
				dialogueTime);
		logger.info("Existing notification at time: " + existing);
		// Any dialogue-class notification at exactly this time counts as existing; its dialogue id
		// is not compared.
		if (existing != null) {
			/* There is already a notification scheduled for this time */
			return;
		}

		AppNotification notification = new AppNotification(user, dialogueTime,
				dialogueNotifClass.getNotificationClassId());
		notification.setPriority(200);
		notification.setAlarmTime(dialogueTime);
		notification.setEndTime(endTime);
		DialogueNotificationClass.Data data =
				new DialogueNotificationClass.Data();
		data.setDialogueId("GoalProgress");
		notification.setData(JsonMapper.generate(data));
		AppComponents.get(ProjectNotificationManager.class)
				.postScheduleNotification(context, notification, null);
	}

	private void scheduleFeedbackDialogue(LocalDateTime dialogueTime,
			LocalDateTime goalSettingTime, List<AppNotification> notifications) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Next dialogue is feedback dialogue at time: " +
				dialogueTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
		// Both notifications end at midnight after the feedback day.
		LocalDateTime endTime = dialogueTime.plusDays(1).withTime(0, 0, 0, 0);
		DialogueNotificationClass dialogueNotifClass =
				new DialogueNotificationClass();

		AppNotification existing = findNotificationAtTime(notifications,
				dialogueTime);
		logger.info("Existing notification at time: " + existing);
		if (existing != null) {
			/* There is already a feedback notification scheduled for this
			   time */
			return;
		}

		// No data is set on the feedback notification here; it is matched to later plans only by
		// its time.
		AppNotification notification = new AppNotification(user, dialogueTime,
				dialogueNotifClass.getNotificationClassId());
		notification.setPriority(200);
		notification.setAlarmTime(dialogueTime);
		notification.setEndTime(endTime);
		ProjectNotificationManager notifNgr = AppComponents
				.get(ProjectNotificationManager.class);
		notifNgr.postScheduleNotification(context, notification, null);

		// The goal-setting notification is added only together with a new feedback notification;
		// its own existence is not checked separately.
		AppNotification settingGoalNotification = new AppNotification(user,
				goalSettingTime, dialogueNotifClass.getNotificationClassId());
		settingGoalNotification.setPriority(200);
		settingGoalNotification.setAlarmTime(goalSettingTime);
		settingGoalNotification.setEndTime(endTime);
		DialogueNotificationClass.Data data =
				new DialogueNotificationClass.Data();
		data.setDialogueId("SetGoal");
		data.setNodeId("EVA_doel");
		settingGoalNotification.setData(JsonMapper.generate(data));
		notifNgr.postScheduleNotification(context, settingGoalNotification,
				null);
	}

	private LocalDateTime getNextProgressTime(LocalDateTime now,
			LocalDate goalSetDate, String goalType,
			boolean goalAchievedToday) {
		// Steps goals get no progress dialogue, so updateEnabledSchedule always plans feedback for
		// them.
		if (goalType.equals(GOAL_STEPS))
			return null;

		LocalDate todayDate = now.toLocalDate();
		LocalDateTime todayProgressStart = todayDate.toLocalDateTime(
				progressStartTime);
		// Also covers a goal set date after today; the first progress dialogue is never on the day
		// the goal was set.
		if (!todayDate.isAfter(goalSetDate)) {
			/* Goal was set today */
			return todayProgressStart.plusDays(1);
		}
		/* From the day after the goal was set, a progress dialogue is
		   scheduled today unless the goal was already achieved today or the
		   progress period of today has ended. */
		if (goalAchievedToday ||
				!now.toLocalTime().isBefore(progressEndTime)) {
			return todayProgressStart.plusDays(1);
		}
		// Returns today's start even when now is later, for example now 15:00 gives 10:00 today,
		// which still precedes today's feedback time.
		return todayProgressStart;
	}

	private LocalDateTime getNextFeedbackTime(LocalDateTime now,
			LocalDate goalSetDate, boolean startGoalDialogueExecutedToday) {
		LocalDate todayDate = now.toLocalDate();
		// Joda numbers Monday 1 to Sunday 7, so this counts days to the next Monday: Monday 0,
		// Wednesday 5, Sunday 1.
		int daysUntilWeekday = (8 - todayDate.getDayOfWeek()) % 7;
		LocalDate feedbackSetDate = todayDate.plusDays(daysUntilWeekday);
		// On Monday feedback is today unless the Start dialogue was completed today, then it moves
		// one week on.
		if (feedbackSetDate.isEqual(todayDate) &&
				startGoalDialogueExecutedToday) {
			/* Pick date one week later */
			feedbackSetDate = feedbackSetDate.plusDays(7);
		}
		return feedbackSetDate.toLocalDateTime(feedbackTime);
	}

	private AppNotification findNotificationAtTime(
			List<AppNotification> notifications, LocalDateTime time) {
		// Linear scan returning the first notification at exactly the given time, or null.
		for (AppNotification notification : notifications) {
			if (notification.toLocalDateTime().isEqual(time))
				return notification;
		}
		return null;
	}

	/**
	 * Non-static so onSuccess can call onLoadState on this planner with the context from
	 * construction.
	 */
	private class LoadStateListener extends
			DatabaseJobAdapter<ZGTDiameterState> {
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
}
