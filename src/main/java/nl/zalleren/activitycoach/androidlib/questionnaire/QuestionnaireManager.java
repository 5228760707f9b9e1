/*
 * Tracks the one questionnaire the user should answer now and saves answers to it.
 * registerListeners must run first, because it sets the logger, project, user and job runner. It
 * then listens for notification updates; each update posts a job that finds the active
 * questionnaire notification on a handler thread, loads or creates its database row, and stores
 * the result in currentState. postSaveAnswer works out the next question from that state and posts
 * a job that updates the row; on completion the in-memory data is updated and
 * CURRENT_QUESTIONNAIRE_UPDATED is broadcast. Questionnaires are scheduled and cancelled as app
 * notifications of QuestionnaireNotificationClass that carry the questionnaire id as data.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nStringMapFinder;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.questionnaire.NextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.Question;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionData;
import nl.zalleren.r2d2.client.model.questionnaire.Questionnaire;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireNotificationData;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;

public class QuestionnaireManager {
	private Logger logger;
	private String project = null;
	private String user = null;
	private SerialJobRunner jobRunner = null;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Null while no questionnaire is active. It is replaced as a whole by onLoadQuestionnaireData
	 * and cleared on completion, on unregister, or when no active notification is found.
	 */
	private CurrentState currentState = null;

	/**
	 * startTime must be non-null because the log line formats it without a check; endTime and
	 * alarmTime may be null and are logged as "null".
	 */
	public void scheduleQuestionnaire(Context context, String userId,
			String questionnaireId, LocalDateTime startTime, LocalDateTime endTime,
			LocalDateTime alarmTime) {
		logger.info("Schedule questionnaire {}, start: {}, end: {}, alarm: {}",
				questionnaireId, startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
				endTime == null ? "null" : endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
				alarmTime == null ? "null" : alarmTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));

		String notificationClassId = new QuestionnaireNotificationClass()
				.getNotificationClassId();
		AppNotification notification = new AppNotification(userId, startTime,
				notificationClassId);
		notification.setEndTime(endTime);
		notification.setAlarmTime(alarmTime);
		notification.setPriority(200);
		// The questionnaire id stored here is what findScheduledQuestionnaires and
		// doUpdateActiveQuestionnaireInit read back through
		// QuestionnaireNotificationData.readData.
		notification.setData(questionnaireId);

		AppComponents.get(ProjectNotificationManager.class)
				.postScheduleNotification(context, notification, null);
	}

	public void cancelQuestionnaire(Context context, AppNotification notification) {
		AppComponents.get(ProjectNotificationManager.class)
				.postCancelNotification(context, notification, null);
	}

	/**
	 * Returns all scheduled questionnaire notifications.
	 *
	 * @return the list of all scheduled questionnaire notifications
	 */
	public List<AppNotification> getScheduledQuestionnaires() {
		return AppComponents.get(ProjectNotificationManager.class)
				.findScheduledNotificationsWithClassId(
						new QuestionnaireNotificationClass().getNotificationClassId());
	}

	/**
	 * Find all scheduled questionnaires with the provided questionnaire identifier.
	 *
	 * @param questionnaireId the questionnaire identifier
	 * @return the found scheduled questionnaires
	 */
	public List<AppNotification> findScheduledQuestionnaires(String questionnaireId) {
		List<AppNotification> result = new ArrayList<>();
		for (AppNotification notification : getScheduledQuestionnaires()) {
			QuestionnaireNotificationData data;
			try {
				// A notification whose data can't be parsed is logged and skipped, so it does not
				// stop the search over the rest.
				data = QuestionnaireNotificationData.readData(notification);
			} catch (ParseException e) {
				logger.warn("Can't parse questionnaire notification data: " + e.getMessage());
				continue;
			}
			if (data.getQuestionnaireId().equals(questionnaireId)) {
				result.add(notification);
			}
		}
		return result;
	}

	public Question getCurrentQuestion() {
		if (currentState == null) return null;
		// The questionnaire resolves the stored current question id against the answers given so
		// far, so navigation depends on both.
		return currentState.questionnaire.findCurrentQuestion(
				currentState.data.getCurrentQuestionId(),
				currentState.data.getAnswerMap());
	}

	public StringResourceResolver getCurrentStrings(MainActivity activity) {
		// currentState is used without a null check, so this may only be called while a
		// questionnaire is active.
		I18nStringMapFinder stringMapFinder = new I18nStringMapFinder(currentState.stringMaps);
		Map<String, String> questionnaireStringMap = stringMapFinder.find();
		Map<String, String> stringMap;
		// Questionnaire strings override project strings that have the same key. When there are
		// none, the project map is used directly.
		if (questionnaireStringMap.isEmpty()) {
			stringMap = activity.getScreenManager().getProjectStrings();
		} else {
			// Copies the project strings into a new map so the overrides from putAll do not change
			// the map the screen manager returned.
			stringMap = new LinkedHashMap<>(activity.getScreenManager().getProjectStrings());
			stringMap.putAll(questionnaireStringMap);
		}
		StringResourceResolver resolver = new StringResourceResolver(stringMap);
		Map<String, Object> variables = getVariables(null);
		variables.put("strings", stringMap);
		resolver.setVariables(variables);
		return resolver;
	}

	/**
	 * Returns the current questionnaire data, or null if there is no current questionnaire.
	 *
	 * @return the current questionnaire data, or null if there is no current questionnaire
	 */
	public QuestionnaireData getQuestionnaireData() {
		if (currentState == null) return null;
		return currentState.data;
	}

	/**
	 * Maps each answered question id to its answer data, with the pending answer added last. The
	 * current question's condition variables are put in last, so they win on equal keys. For
	 * example, answers to q1 and pending q2 give keys q1 and q2 plus the condition variables.
	 */
	private Map<String, Object> getVariables(QuestionData pendingAnswer) {
		Map<String, Object> result = new LinkedHashMap<>();
		List<QuestionData> answerList = new ArrayList<>(currentState.data.getAnswerList());
		if (pendingAnswer != null) {
			// Include the pending answer as well
			answerList.add(pendingAnswer);
		}
		for (QuestionData answer : answerList) {
			result.put(answer.getQuestionId(), answer.getData());
		}
		result.putAll(getCurrentQuestion().getConditionVariables(currentState.data));
		return result;
	}

	/**
	 * Returns the fragment class for the current question, or null if no questionnaire is running.
	 *
	 * @return the fragment class for the current question, or null if no questionnaire
	 * is running
	 */
	public Class<? extends ActivityCoachFragment> getCurrentQuestionFragment() {
		Question question = getCurrentQuestion();
		if (question == null) return null;
		return QuestionFragmentRepository.getFragmentForQuestion(question.getClass());
	}

	/**
	 * Schedules an asynchronous job to save the answer to questionnaire data. When the answer
	 * is saved it will send notifications to mark the update.
	 *
	 * @param context the application context
	 * @param questionnaireData the questionnaire data
	 * @param answer the user's answer to questionnaire data
	 * @param nextQuestion the next question or questionnaire, or null to retrieve the next
	 * question based on next questions conditions in the answer
	 * @param listener the job listener
	 */
	public void postSaveAnswer(Context context, QuestionnaireData questionnaireData,
			QuestionData answer, NextQuestion nextQuestion,
			DatabaseJobListener<QuestionnaireData> listener) {
		// Ignores an answer for data that is no longer the current questionnaire, for instance
		// after the active notification changed.
		if (currentState == null ||
				!currentState.data.getId().equals(questionnaireData.getId())) {
			return;
		}
		Question currentQuestion = currentState.questionnaire.findCurrentQuestion(
				questionnaireData.getCurrentQuestionId(), questionnaireData.getAnswerMap());
		if (currentQuestion == null) return;
		// The duplicate-answer check is repeated in saveAnswer and onSaveAnswer, because the job
		// runs later and state may change in between.
		if (questionnaireData.findAnswer(answer.getQuestionId()) != null) {
			// The answer has already been given, skip this update
			return;
		}
		Map<String, ?> answerData = answer.getData();
		Map<String, Object> variables = getVariables(answer);
		String nextQuestionId;
		// A null nextQuestion asks the questionnaire for its default next question from the answer
		// data. A question target is resolved with the variables, including this pending answer. A
		// questionnaire target schedules that questionnaire to start now and ends this one. isNone
		// ends it too.
		if (nextQuestion == null) {
			nextQuestionId = currentState.questionnaire.findDefaultNextQuestionId(
					questionnaireData, answerData);
		} else if (!nextQuestion.isNone()) {
			if (!nextQuestion.isQuestionnaire()) {
				String targetQuestionId = nextQuestion.getNextQuestionId(variables);
				nextQuestionId = currentState.questionnaire.findNextQuestionId(
						targetQuestionId, questionnaireData, answerData);
			} else {
				String nextQuestionnaireId = nextQuestion.getNextQuestionnaireId(variables);
				LocalDateTime startTime = new LocalDateTime();
				// The new notification gets no end time and takes the current notification's end
				// time as its alarm time.
				scheduleQuestionnaire(context, questionnaireData.getUser(), nextQuestionnaireId,
						startTime, null, currentState.notification.getEndTime());
				nextQuestionId = null;
			}
		} else {
			nextQuestionId = null;
		}
		// Passes currentState.data, which has the same id as questionnaireData per the check
		// above. It is not changed in memory until onSaveAnswer runs after the database update.
		jobRunner.postJob(new SaveAnswerJob(context, currentState.data, answer, nextQuestionId),
				new SaveAnswerListener(listener));
	}

	/**
	 * Saves the answer to questionnaire data to the database.
	 *
	 * @param conn the database connection
	 * @param project the project code
	 * @param questionnaireData the questionnaire data
	 * @param answer the user's answer to the current question
	 * @param nextQuestionId the next question identifier, or null if this is the last question
	 * @throws DatabaseException if a database error occurs
	 */
	private void saveAnswer(DatabaseConnection conn, String project,
			QuestionnaireData questionnaireData, QuestionData answer, String nextQuestionId)
			throws DatabaseException {
		if (questionnaireData.findAnswer(answer.getQuestionId()) != null) {
			// The answer has already been given, skip this update
			return;
		}

		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		// Works on a copy so the in-memory data stays unchanged if the update fails; onSaveAnswer
		// applies the same change to the original afterwards.
		QuestionnaireData newData = new QuestionnaireData();
		newData.copyFrom(questionnaireData);
		// A null nextQuestionId is stored as the current question, which marks the questionnaire
		// as finished.
		newData.setCurrentQuestionId(nextQuestionId);
		newData.getAnswerList().add(answer);
		db.update("questionnaire_data", newData);

		logger.info("Saved answer to questionnaire {}, question {} to database, " +
				"next question: {}", questionnaireData.getQuestionnaireId(),
				answer.getQuestionId(), nextQuestionId);
	}

	/**
	 * Runs from SaveAnswerListener after a successful save. It checks again that the job's data is
	 * still current and not yet answered before changing anything.
	 */
	private void onSaveAnswer(SaveAnswerJob job) {
		if (currentState == null ||
				!currentState.data.getId().equals(job.questionnaireData.getId())) {
			return;
		}
		if (job.questionnaireData.findAnswer(job.questionData.getQuestionId()) != null) {
			// The answer has already been given, skip this update
			return;
		}

		// Mirrors the change saveAnswer wrote to the database, so memory and the stored row match.
		job.questionnaireData.setCurrentQuestionId(job.nextQuestionId);
		job.questionnaireData.getAnswerList().add(job.questionData);

		String questionnaireId = job.questionnaireData.getQuestionnaireId();
		logger.info("Processed answer to questionnaire {}, question {}, next question: {}",
				questionnaireId, job.questionData.getQuestionId(), job.nextQuestionId);

		// No next question means the questionnaire is done. Its notification is cancelled and the
		// state is cleared, so getCurrentQuestion returns null.
		if (job.nextQuestionId == null) {
			// Cancel this questionnaire
			AppComponents.get(ProjectNotificationManager.class).postCancelNotification(
					job.context, currentState.notification, null);
			currentState = null;
			logger.info("Completed questionnaire " + questionnaireId);

		}

		// Notify the update
		LocalBroadcastManager.getInstance(job.context).sendBroadcast(
				new Intent("nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED"));
	}

	public void registerListeners(Context context) {
		AppState appState = AppState.getInstance();
		// Project and user are captured once here and passed to every job this manager creates.
		project = appState.getProject().getCode();
		user = appState.getUserid();
		logger = AppComponents.getLogger(getClass().getSimpleName());
		jobRunner = new AndroidSerialJobRunner();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateActiveQuestionnaire(context);
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, filter);
		// Loads the current questionnaire right away instead of waiting for the first notification
		// broadcast.
		updateActiveQuestionnaire(context);
	}

	public void unregisterListeners(Context context) {
		// The null checks let this run even when registerListeners was never called or unregister
		// already ran.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (jobRunner != null) {
			jobRunner.cancelJobs();
			jobRunner = null;
		}
		// Cancelled jobs no longer update state, and this broadcast tells listeners that there is
		// now no questionnaire.
		currentState = null;
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED"));
	}

	private void updateActiveQuestionnaire(Context context) {
		// Captured when the job is posted, then used both to find active notifications and as the
		// creation time of any new data row.
		DateTime now = new DateTime();
		jobRunner.postJob(new UpdateActiveQuestionnaireJob(context, now),
				new UpdateActiveQuestionnaireListener());
	}

	/**
	 * Runs on the job runner thread. The notification lookup is posted to job.handler while this
	 * thread waits on job.lock until the lookup completes or cancel wakes it. Only then does the
	 * database step run here.
	 */
	private void doUpdateActiveQuestionnaire(final Context context,
			DatabaseConnection conn, String project, String user, final UpdateActiveQuestionnaireJob job)
			throws DatabaseException {
		job.handler.post(() -> {
			synchronized (job.lock) {
				// If the job was cancelled before the handler got to it, the lookup is skipped and
				// the waiting thread returns.
				if (job.cancelled) return;
				doUpdateActiveQuestionnaireInit(context, job);
				job.initComplete = true;
				job.lock.notifyAll();
			}
		});
		synchronized (job.lock) {
			while (!job.cancelled && !job.initComplete) {
				try {
					job.lock.wait();
				} catch (InterruptedException e) {
					// An interrupt while waiting is rethrown unchecked, so the job ends without
					// data.
					throw new RuntimeException("Thread interrupted: " + e.getMessage(), e);
				}
			}
			if (job.cancelled) return;
		}
		// questionnaire stays null when nothing is active, when the notification is unchanged, or
		// when loading failed. job.data then stays null, so the listener keeps the current state.
		if (job.questionnaire == null) {
			// No active questionnaire
			LocalBroadcastManager.getInstance(job.context).sendBroadcast(
					new Intent("nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED"));
			return;
		}

		LocalDateTime startTime = job.notification.toDateTime().toLocalDateTime();
		job.data = loadQuestionnaireData(conn, project, user, job.questionnaire, startTime, job.now);
	}

	/**
	 * Run on the handler of the job, before the job continues with the database.
	 *
	 * @param context the application context
	 * @param job the job to process
	 */
	private void doUpdateActiveQuestionnaireInit(Context context, UpdateActiveQuestionnaireJob job) {
		// Only the first active notification is used, whatever else is active.
		List<AppNotification> notifications = AppComponents
				.get(ProjectNotificationManager.class)
				.findActiveNotificationsWithClassId(
						new QuestionnaireNotificationClass().getNotificationClassId(), job.now);
		if (notifications.isEmpty()) {
			// No active questionnaire
			if (currentState != null) {
				logger.info("Current questionnaire: null");
				currentState = null;
			}
			return;
		}

		AppNotification notification = notifications.get(0);
		QuestionnaireNotificationData data;
		try {
			data = QuestionnaireNotificationData.readData(notification);
		} catch (ParseException e) {
			logger.warn("Can't parse questionnaire notification data: " + e.getMessage());
			// A notification that can't be parsed is cancelled, so later updates do not keep
			// hitting it.
			cancelQuestionnaire(context, notification);
			return;
		}
		String questionnaireId = data.getQuestionnaireId();
		LocalDateTime startTime = notification.toDateTime().toLocalDateTime();
		// If the same questionnaire with the same start time is already current, nothing is loaded
		// and the in-progress state is kept.
		if (currentState != null &&
				currentState.questionnaire.getId().equals(questionnaireId) &&
				currentState.startTime.isEqual(startTime)) {
			return;
		}

		Questionnaire questionnaire;
		try {
			// A questionnaire embedded in the notification data takes precedence over loading one
			// by id.
			if (data.getQuestionnaire() != null) {
				questionnaire = data.getQuestionnaire();
			} else {
				questionnaire = QuestionnaireLoader.load(job.context, project, questionnaireId);
			}
			job.stringMaps = data.getStringMaps();
		} catch (IOException e) {
			logger.error("Can't load questionnaire: " + e.getMessage(), e);
			// A questionnaire that can't be loaded has its notification cancelled and leaves the
			// job without a questionnaire.
			cancelQuestionnaire(context, notification);
			return;
		}

		job.notification = notification;
		job.questionnaire = questionnaire;
		job.startTime = startTime;
	}

	private QuestionnaireData loadQuestionnaireData(DatabaseConnection conn, String project, String user,
			Questionnaire questionnaire, LocalDateTime startTime, DateTime now)
			throws DatabaseException {
		// Truncated to whole seconds before comparing with the stored scheduledTime, so
		// 10:00:00.250 becomes 10:00:00.000.
		startTime = startTime.withMillisOfSecond(0);
		
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		QuestionnaireDataTable table = new QuestionnaireDataTable();
		// Selects one row for this user and questionnaire, with the rows ordered by scheduledTime.
		QuestionnaireData existingData = db.selectOne(table, new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("questionnaireId", questionnaire.getId())
		), new DatabaseSort[] { new DatabaseSort("scheduledTime", false) });
		Question currentQuestion = null;
		if (existingData != null && existingData.getCurrentQuestionId() != null) {
			currentQuestion = questionnaire.findCurrentQuestion(
					existingData.getCurrentQuestionId(), existingData.getAnswerMap());
		}
		// A row is discarded if it has no current question id or its id no longer resolves in the
		// questionnaire.
		if (currentQuestion == null) {
			existingData = null;
		}
		LocalDateTime existingDataStartTime = (existingData == null ? null :
				existingData.getScheduledTime());
		// The row is reused only if its scheduled time equals this notification's start time.
		// Otherwise a new row is inserted that starts at the questionnaire's start question.
		if (existingDataStartTime != null && existingDataStartTime.isEqual(startTime)) {
			return existingData;
		}
		QuestionnaireData result = new QuestionnaireData(user, now);
		result.setQuestionnaireId(questionnaire.getId());
		result.setScheduledTime(startTime);
		result.setCurrentQuestionId(questionnaire.findStartQuestionId());
		db.insert(table.getName(), result);
		return result;
	}

	/**
	 * Called from the listener only when the job succeeded with data. It replaces the whole state
	 * at once, so no mix of old and new fields is ever left behind.
	 */
	private void onLoadQuestionnaireData(UpdateActiveQuestionnaireJob job) {
		currentState = new CurrentState();
		currentState.notification = job.notification;
		currentState.startTime = job.startTime;
		currentState.questionnaire = job.questionnaire;
		currentState.stringMaps = job.stringMaps;
		currentState.data = job.data;

		logger.info("Current questionnaire: {}, startTime: {}, data: {}",
				job.questionnaire.getId(),
				job.startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
				job.data);

		// Notify the update
		LocalBroadcastManager.getInstance(job.context).sendBroadcast(
				new Intent("nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED"));
	}

	/**
	 * The active questionnaire. Its startTime, taken from the notification, is how an update tells
	 * whether the notification has changed.
	 */
	private static class CurrentState {
		public AppNotification notification;
		public LocalDateTime startTime;
		public Questionnaire questionnaire;
		public Map<String, Map<String, String>> stringMaps;
		public QuestionnaireData data;
	}

	private class UpdateActiveQuestionnaireJob extends DatabaseJob<Object> {
		/**
		 * Guards cancelled and initComplete between the handler thread and the job thread. The
		 * result fields are written on the handler thread before initComplete is set.
		 */
		private final Object lock = new Object();
		private Context context;
		private Handler handler;
		private boolean cancelled = false;
		private boolean initComplete = false;
		private DateTime now;

		private AppNotification notification = null;
		private Questionnaire questionnaire = null;
		private Map<String, Map<String, String>> stringMaps = new LinkedHashMap<>();
		private LocalDateTime startTime = null;
		private QuestionnaireData data = null;

		public UpdateActiveQuestionnaireJob(Context context, DateTime now) {
			super(QuestionnaireManager.this.project, QuestionnaireManager.this.user);
			this.context = context;
			// new Handler() binds to the Looper of the thread that creates the job, so the lookup
			// step runs on that thread.
			this.handler = new Handler();
			this.now = now;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			doUpdateActiveQuestionnaire(context, conn, project, user, this);
			return null;
		}

		@Override
		public void cancel() {
			// Sets the flag under the lock and wakes the waiting job thread. A second call returns
			// without notifying again.
			super.cancel();
			synchronized (lock) {
				if (cancelled) return;
				cancelled = true;
				lock.notifyAll();
			}
		}
	}

	private class UpdateActiveQuestionnaireListener implements JobListener {
		@Override
		public void jobCompleted(Job j) {
			UpdateActiveQuestionnaireJob job = (UpdateActiveQuestionnaireJob)j;
			// A failed job, or one that found nothing new, leaves currentState as it was.
			if (!job.isSuccess()) return;
			if (job.data == null) return;
			onLoadQuestionnaireData(job);
		}

		@Override
		public void jobCancelled(Job job) {
			// Do nothing
		}
	}

	private class SaveAnswerJob extends DatabaseJob<QuestionnaireData> {
		private Context context;
		private QuestionnaireData questionnaireData;
		private QuestionData questionData;
		private String nextQuestionId;

		public SaveAnswerJob(Context context, QuestionnaireData questionnaireData,
				QuestionData questionData, String nextQuestionId) {
			super(QuestionnaireManager.this.project, QuestionnaireManager.this.user);
			this.context = context;
			this.questionnaireData = questionnaireData;
			this.questionData = questionData;
			this.nextQuestionId = nextQuestionId;
		}

		@Override
		protected QuestionnaireData runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			saveAnswer(conn, project, questionnaireData, questionData, nextQuestionId);
			// Returns the same data object it was given, which onSaveAnswer then updates in
			// memory.
			return questionnaireData;
		}
	}

	private class SaveAnswerListener implements JobListener {
		private DatabaseJobListener<QuestionnaireData> clientListener;

		public SaveAnswerListener(DatabaseJobListener<QuestionnaireData> listener) {
			this.clientListener = listener;
		}

		@Override
		public void jobCompleted(Job j) {
			SaveAnswerJob job = (SaveAnswerJob)j;
			// On success the manager's state is updated first, then the client is called. IO and
			// database failures go to their own callbacks.
			if (job.isSuccess()) {
				onSaveAnswer(job);
				if (clientListener != null) {
					// By now job.questionnaireData holds the new answer, if it was still the
					// current data when onSaveAnswer ran.
					clientListener.onSuccess(job, job.questionnaireData);
				}
			} else if (job.getException() instanceof IOException) {
				if (clientListener != null) {
					clientListener.onIOException(job, (IOException)job.getException());
				}
			} else if (job.getException() instanceof DatabaseException) {
				if (clientListener != null) {
					clientListener.onDatabaseException(job,
							(DatabaseException)job.getException());
				}
			}
		}

		@Override
		public void jobCancelled(Job j) {
			SaveAnswerJob job = (SaveAnswerJob)j;
			if (clientListener != null) {
				clientListener.onCancelled(job);
			}
		}
	}
}
