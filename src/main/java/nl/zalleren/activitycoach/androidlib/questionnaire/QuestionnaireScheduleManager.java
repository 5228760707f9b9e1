/*
 * Keeps the app's scheduled questionnaire notifications in line with the project's questionnaire
 * schedulers for the current user. The constructor and a local broadcast reload the schedulers,
 * grouped by questionnaire ID. A second broadcast, registered once schedulers exist, triggers a
 * background job on a serial job runner. That job reads the latest stored questionnaire data per
 * questionnaire. Its listener then works out each questionnaire's next time, schedules it if no
 * notification matches, and cancels stale notifications. `close` must be called to unregister both
 * receivers and cancel pending jobs.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationTime;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class QuestionnaireScheduleManager {
	private String project, user;
	/**
	 * Maps each questionnaire ID to its schedulers; the linked map keeps the order in which
	 * schedulers were first returned.
	 */
	private Map<String,List<QuestionnaireScheduler>> schedulerMap =
			new LinkedHashMap<>();
	private SerialJobRunner jobRunner;
	/**
	 * Set once by `close`, and checked when a job completes so that results arriving after closing
	 * are dropped.
	 */
	private boolean closed = false;
	private BroadcastReceiver scheduleBroadcastReceiver;
	/**
	 * Stays null until a scheduler update finds at least one scheduler, so the receiver is
	 * registered at most once.
	 */
	private BroadcastReceiver questionnaireBroadcastReceiver = null;

	/**
	 * Create a new questionnaire scheduler manager. The manager will
	 * immediately start listening for schedule update events. Anytime new
	 * schedulers are available, it will update all scheduled questionnaires.
	 *
	 * Note: Don't forget to call close() after using the manager to prevent
	 * memory leaks!
	 *
	 * @param context an Android context
	 */
	public QuestionnaireScheduleManager(Context context) {
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		jobRunner = new AndroidSerialJobRunner();
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		scheduleBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSchedulers(context);
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.QUESTIONNAIRE_SCHEDULERS_UPDATED");
		broadcastManager.registerReceiver(scheduleBroadcastReceiver,
				intentFilter);
		// The initial load runs synchronously in the constructor, so the first data job is already
		// posted when construction returns.
		updateSchedulers(context);
	}

	private void updateSchedulers(Context context) {
		// The map is rebuilt from scratch, so schedulers no longer returned for the user drop out.
		schedulerMap.clear();
		for (QuestionnaireScheduler scheduler : ProjectUIRepository
				.findProjectByCode(project)
				.getQuestionnaireSchedulers(context, user)) {
			String questionnaireId = scheduler.getQuestionnaireId();
			List<QuestionnaireScheduler> list =
					schedulerMap.get(questionnaireId);
			if (list == null) {
				list = new ArrayList<>();
				schedulerMap.put(questionnaireId, list);
			}
			list.add(scheduler);
		}
		// With no schedulers, nothing is scheduled or cancelled. The questionnaire receiver is
		// also not registered yet.
		if (schedulerMap.isEmpty()) return;
		if (questionnaireBroadcastReceiver == null) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(context);
			questionnaireBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateQuestionnaires(context);
				}
			};
			IntentFilter intentFilter = new IntentFilter(
					"nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED");
			broadcastManager.registerReceiver(questionnaireBroadcastReceiver,
					intentFilter);
		}
		updateQuestionnaires(context);
	}

	/**
	 * Closes the questionnaire scheduler manager.
	 *
	 * @param context an Android context
	 */
	public void close(Context context) {
		// Repeated calls do nothing after the first.
		if (closed) {
			return;
		}
		closed = true;
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		if (scheduleBroadcastReceiver != null) {
			broadcastManager.unregisterReceiver(scheduleBroadcastReceiver);
			scheduleBroadcastReceiver = null;
		}
		if (questionnaireBroadcastReceiver != null) {
			broadcastManager.unregisterReceiver(questionnaireBroadcastReceiver);
			questionnaireBroadcastReceiver = null;
		}
		if (jobRunner != null) {
			jobRunner.cancelJobs();
			jobRunner = null;
		}
	}

	private void updateQuestionnaires(Context context) {
		// The job gets its own copy of the map. A later `updateSchedulers` clears the field, and
		// without the copy the job would see an empty or changed map. The lists inside are shared,
		// not copied.
		Map<String,List<QuestionnaireScheduler>> schedulerMap =
				new LinkedHashMap<>(this.schedulerMap);
		jobRunner.postJob(new LoadQuestionnaireDataJob(context, schedulerMap),
				new LoadQuestionnaireDataListener());
	}

	private void loadQuestionnaireData(DatabaseConnection connection,
			LoadQuestionnaireDataJob job,
			Map<String,List<QuestionnaireScheduler>> schedulerMap)
			throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(connection,
				project);
		for (String questionnaireId : schedulerMap.keySet()) {
			loadQuestionnaireData(database, job, questionnaireId);
		}
	}

	private void loadQuestionnaireData(Database database,
			LoadQuestionnaireDataJob job, String questionnaireId)
			throws DatabaseException {
		// The query selects rows for this user and questionnaire, sorted by `utcTime` descending.
		// `selectOne` therefore yields the most recent record.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("questionnaireId", questionnaireId));
		QuestionnaireData lastData = database.selectOne(
				new QuestionnaireDataTable(), criteria,
				new DatabaseSort[] { new DatabaseSort("utcTime", false) });
		// Questionnaires with no stored data get no entry, so the later lookup yields null for
		// them.
		if (lastData != null) {
			job.lastStartTimeMap.put(questionnaireId,
					lastData.getScheduledTime());
		}
	}

	private void onLoadQuestionnaireData(Context context,
			Map<String,List<QuestionnaireScheduler>> schedulerMap,
			Map<String,LocalDateTime> lastStartTimeMap) {
		// A job can complete after `close`, and this check stops it from scheduling notifications
		// afterwards.
		if (closed) {
			return;
		}
		// One timestamp is taken for all questionnaires, so every comparison in this pass uses the
		// same "now".
		LocalDateTime currentTime = new DateTime().toLocalDateTime();
		for (String questionnaireId : schedulerMap.keySet()) {
			List<QuestionnaireScheduler> schedulers =
					schedulerMap.get(questionnaireId);
			LocalDateTime lastStartTime = lastStartTimeMap.get(questionnaireId);
			updateQuestionnaire(context, questionnaireId, schedulers,
					currentTime, lastStartTime);
		}
	}

	private void updateQuestionnaire(Context context, String questionnaireId,
			List<QuestionnaireScheduler> schedulers,
			LocalDateTime currentTime, LocalDateTime lastStartTime) {
		QuestionnaireManager questionnaireManager =
				AppComponents.get(QuestionnaireManager.class);
		List<AppNotification> scheduledQuestionnaires =
				questionnaireManager.findScheduledQuestionnaires(
				questionnaireId);
		if (!scheduledQuestionnaires.isEmpty()) {
			// The last entry in the list is the latest scheduled notification. If it is later than
			// the stored data, it replaces `lastStartTime`. For example, stored 09:00 and a
			// notification at 11:00 gives 11:00.
			AppNotification lastScheduledQuestionnaire =
					scheduledQuestionnaires.get(
							scheduledQuestionnaires.size()-1);
			LocalDateTime lastScheduledTime = lastScheduledQuestionnaire
					.toDateTime().toLocalDateTime();
			if (lastStartTime == null || lastScheduledTime
					.isAfter(lastStartTime)) {
				lastStartTime = lastScheduledTime;
			}
		}
		AppNotificationTime nextQuestionnaireTime = getNextQuestionnaireTime(
				schedulers, currentTime, lastStartTime);
		// With no next time, the method returns before the cancelling step below.
		if (nextQuestionnaireTime == null) return;

		boolean scheduled = false;
		for (AppNotification scheduledQuestionnaire : scheduledQuestionnaires) {
			LocalDateTime scheduledTime = scheduledQuestionnaire.toDateTime()
					.toLocalDateTime();
			// An existing notification with exactly the same start time means the questionnaire is
			// already scheduled. This prevents a duplicate on every update.
			if (nextQuestionnaireTime.getStartTime().isEqual(scheduledTime)) {
				scheduled = true;
				break;
			}
		}
		if (!scheduled) {
			LocalDateTime startTime = nextQuestionnaireTime.getStartTime();
			LocalDateTime endTime = nextQuestionnaireTime.getEndTime();
			LocalDateTime alarmTime = nextQuestionnaireTime.getAlarmTime();
			questionnaireManager.scheduleQuestionnaire(context, user,
					questionnaireId, startTime, endTime, alarmTime);
		}

		// This step looks at the manager's scheduled questionnaires for all questionnaire IDs, not
		// just `questionnaireId`.
		List<AppNotification> allQuestionnaires =
				questionnaireManager.getScheduledQuestionnaires();
		List<AppNotification> cancelQuestionnaires = new ArrayList<>();
		for (AppNotification questionnaire : allQuestionnaires) {
			LocalDateTime questionnaireTime =
					questionnaire.toDateTime().toLocalDateTime();
			// Notifications whose time equals `currentTime` also count as not in the future.
			if (!questionnaireTime.isAfter(currentTime)) {
				cancelQuestionnaires.add(questionnaire);
			}
		}
		// cancel all questionnaires that are not in the future, except the
		// last one
		for (int i=0; i<cancelQuestionnaires.size()-1; i++) {
			// For example, with three such notifications the first two (indices 0 and 1) are
			// cancelled; with zero or one, none are.
			AppNotification questionnaire = cancelQuestionnaires.get(i);
			questionnaireManager.cancelQuestionnaire(context, questionnaire);
		}
	}

	/**
	 * A "current" questionnaire takes priority over a "next" one. Among current times the latest
	 * start wins; among next times the earliest start wins. For example, current times 09:00 and
	 * 10:00 give 10:00. With no current time, next times 14:00 and 12:00 give 12:00.
	 */
	private AppNotificationTime getNextQuestionnaireTime(
			List<QuestionnaireScheduler> schedulers,
			LocalDateTime currentTime, LocalDateTime lastStartTime) {
		AppNotificationTime nextQuestionnaireTime = null;
		for (QuestionnaireScheduler scheduler : schedulers) {
			// Without an earlier start time, only schedulers that allow an immediate first
			// questionnaire are asked for a current one.
			if (!scheduler.canScheduleFirstImmediately() &&
					lastStartTime == null) {
				continue;
			}
			AppNotificationTime questionnaireTime =
					scheduler.getCurrentQuestionnaire(
					currentTime, lastStartTime);
			if (questionnaireTime != null && (nextQuestionnaireTime == null ||
					questionnaireTime.getStartTime().isAfter(
							nextQuestionnaireTime.getStartTime()))) {
				nextQuestionnaireTime = questionnaireTime;
			}
		}
		if (nextQuestionnaireTime != null) {
			return nextQuestionnaireTime;
		}
		// This second pass asks every scheduler, including those skipped above.
		for (QuestionnaireScheduler scheduler : schedulers) {
			AppNotificationTime nextTime =
					scheduler.getNextQuestionnaire(currentTime);
			if (nextTime != null && (nextQuestionnaireTime == null ||
					nextTime.getStartTime().isBefore(
					nextQuestionnaireTime.getStartTime()))) {
				nextQuestionnaireTime = nextTime;
			}
		}
		return nextQuestionnaireTime;
	}

	private class LoadQuestionnaireDataListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			LoadQuestionnaireDataJob loadQuestionnaireDataJob =
					(LoadQuestionnaireDataJob)job;
			// Failed jobs are ignored, so existing notifications stay as they were until the next
			// broadcast.
			if (loadQuestionnaireDataJob.isSuccess()) {
				onLoadQuestionnaireData(loadQuestionnaireDataJob.context,
						loadQuestionnaireDataJob.schedulerMap,
						loadQuestionnaireDataJob.lastStartTimeMap);
			}
		}

		@Override
		public void jobCancelled(Job job) {
			// Ignore
		}
	}

	/**
	 * As an inner class, the job uses the manager's `project` and `user` fields. It stores the
	 * per-questionnaire last start times that the listener reads.
	 */
	private class LoadQuestionnaireDataJob extends DatabaseJob<Object> {
		private Context context;
		private Map<String,List<QuestionnaireScheduler>> schedulerMap;
		private Map<String,LocalDateTime> lastStartTimeMap =
				new LinkedHashMap<>();

		public LoadQuestionnaireDataJob(Context context,
				Map<String,List<QuestionnaireScheduler>> schedulerMap) {
			super(project, user);
			this.context = context;
			this.schedulerMap = schedulerMap;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String projectCode, String userId) throws DatabaseException {
			// The project code and user passed in are not used; `loadQuestionnaireData` uses the
			// manager's own fields.
			loadQuestionnaireData(connection, this, schedulerMap);
			return null;
		}
	}
}
